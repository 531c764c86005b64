/*
 * Wraps the libv2ray core as a single process-wide object: init prepares the core environment
 * under the app's files directory and creates one controller, which start and stop then drive.
 * pollTraffic and hasTunnelTraffic read the controller's counters, and the probe methods measure
 * delay either on a standalone config or through the running core. start and the standalone probes
 * call initRequired, so init must run first. init, start and stop share the object's monitor,
 * while standalone probes take a separate lock. verifyTunnel combines counters and probes under a
 * time budget to decide whether the running tunnel works.
 */
package com.zendalor.xray

import android.content.Context
import android.util.Log
import com.zendalor.core.MvibeAppLog
import com.zendalor.outline.KeyProtocol
import com.zendalor.outline.OutlineKey
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object XrayCore {
    private const val TAG = "XrayCore"

    /**
     * Volatile because running, pollTraffic and the probes read it without holding the monitor
     * that init writes it under.
     */
    @Volatile
    private var controller: CoreController? = null

    /**
     * Set only after the controller exists, so initRequired can trust the pair.
     */
    @Volatile
    private var initialized = false

    /** Probe URLs, tried in this order. */
    private val PROBE_URLS = listOf(
        "https://cp.cloudflare.com/",
        "http://www.msftconnecttest.com/connecttest.txt",
        "https://connectivitycheck.gstatic.com/generate_204",
        "https://www.google.com/generate_204",
    )

    /**
     * Lets only one standalone probe run at a time without blocking start or stop, which use the
     * object monitor instead.
     */
    private val probeLock = Any()

    /**
     * Passed to the controller; each hook returns 0, and status messages are only logged.
     */
    private val callback = object : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, msg: String): Long {
            Log.d(TAG, "status $code: $msg")
            return 0
        }
    }

    @Synchronized
    fun init(context: Context) {
        // A second call returns at once, so the first context's files directory fixes the core's
        // working directory for the whole process.
        if (initialized) return
        val dir = File(context.filesDir, "xray")
        // The directory is created before initCoreEnv receives its path; the mkdirs result is not
        // checked.
        dir.mkdirs()
        Libv2ray.initCoreEnv(dir.absolutePath, "")
        controller = Libv2ray.newCoreController(callback)
        initialized = true
        Log.i(TAG, Libv2ray.checkVersionX())
    }

    @Synchronized
    fun start(config: String, tunFd: Int) {
        // Throws IllegalStateException before init, rather than letting the safe call skip
        // starting without any sign.
        initRequired()
        controller?.startLoop(config, tunFd)
    }

    @Synchronized
    fun stop() {
        // Failures from stopLoop are swallowed, so stop can be called when nothing was started.
        runCatching { controller?.stopLoop() }
    }

    fun running(): Boolean {
        // Reads the volatile field once so the null check and isRunning use the same controller.
        val ctrl = controller
        return ctrl != null && ctrl.isRunning
    }

    data class TrafficDelta(val uplink: Long, val downlink: Long)

    fun pollTraffic(): TrafficDelta? {
        return try {
            val ctrl = controller ?: return null
            if (!ctrl.isRunning) return null
            // Takes the first source with data: the parsed all-outbound stats, then the proxy
            // counters, and only if both proxy counters are zero, proxy plus tun-in. Negative
            // counters are clamped to 0. Example: proxy 0/0 and tun-in 500/1200 give
            // TrafficDelta(500, 1200).
            parseAllStats(ctrl.queryAllOutboundTrafficStats()) ?: run {
                val up = ctrl.queryStats("proxy", "uplink").coerceAtLeast(0)
                val down = ctrl.queryStats("proxy", "downlink").coerceAtLeast(0)
                if (up > 0 || down > 0) {
                    TrafficDelta(up, down)
                } else {
                    val tunUp = ctrl.queryStats("tun-in", "uplink").coerceAtLeast(0)
                    val tunDown = ctrl.queryStats("tun-in", "downlink").coerceAtLeast(0)
                    TrafficDelta(up + tunUp, down + tunDown)
                }
            }
        } catch (e: Exception) {
            MvibeAppLog.w(TAG, "pollTraffic failed: ${e.message}", e)
            null
        }
    }

    /** Sums counters from `tag,uplink,N;tag,downlink,M;...` */
    private fun parseAllStats(raw: String?): TrafficDelta? {
        // Null or blank output returns null so pollTraffic falls back to the per-tag queries.
        if (raw.isNullOrBlank()) return null
        var up = 0L
        var down = 0L
        for (part in raw.split(';')) {
            val cols = part.split(',')
            // Skips pieces with fewer than three fields, such as the empty one after a trailing
            // semicolon. An unparsable count adds 0. Example: "a,uplink,10;b,downlink,5;" gives up
            // 10 and down 5.
            if (cols.size < 3) continue
            val dir = cols[1].trim().lowercase()
            val n = cols[2].trim().toLongOrNull() ?: 0
            when (dir) {
                "uplink" -> up += n
                "downlink" -> down += n
            }
        }
        // All-zero totals return null instead of an empty delta, so the caller moves on to the
        // next source.
        if (up <= 0 && down <= 0) return null
        return TrafficDelta(up, down)
    }

    /** One-shot delay probe on a standalone config; does not use the running core. */
    fun measureOutboundDelay(config: String, url: String = PROBE_URLS.first()): Boolean =
        measureOutboundDelayMs(config, url) >= 0

    fun measureOutboundDelayMs(config: String, url: String = PROBE_URLS.first()): Int =
        synchronized(probeLock) {
            try {
                initRequired()
                // Any negative result from the library becomes -1. Because initRequired runs
                // inside the try, calling this before init yields -1 rather than throwing.
                Libv2ray.measureOutboundDelay(config, url).toInt().coerceAtLeast(-1)
            } catch (e: Exception) {
                Log.d(TAG, "probe failed ($url): ${e.message}")
                -1
            }
        }

    /** Delay probe through the running core. */
    fun measureRunningDelayMs(url: String = PROBE_URLS.first()): Int =
        try {
            (controller?.measureDelay(url) ?: -1L).toInt().coerceAtLeast(-1)
        } catch (e: Exception) {
            // Also returns -1 when there is no controller; unlike the standalone probe, this does
            // not check init.
            Log.d(TAG, "running probe failed ($url): ${e.message}")
            -1
        }

    /** Tries the probe URLs in order; stops at the first success. */
    fun measureOutboundDelayAny(config: String, maxAttempts: Int = PROBE_URLS.size): Boolean =
        measureOutboundDelayAnyMs(config, maxAttempts) >= 0

    fun measureOutboundDelayAnyMs(config: String, maxAttempts: Int = PROBE_URLS.size): Int {
        // Tries the first maxAttempts URLs in list order and returns the first non-negative delay,
        // or -1 if every attempt fails. The probe lock is taken per URL, so other probes can run
        // between attempts.
        for (url in PROBE_URLS.take(maxAttempts)) {
            val ms = measureOutboundDelayMs(config, url)
            if (ms >= 0) {
                Log.i(TAG, "probe ok via $url (${ms}ms)")
                return ms
            }
        }
        return -1
    }

    /** Delay probe through the running core. */
    fun measureRunningDelay(url: String = PROBE_URLS.first()): Boolean =
        try {
            (controller?.measureDelay(url) ?: -1L) >= 0L
        } catch (e: Exception) {
            Log.d(TAG, "running probe failed ($url): ${e.message}")
            false
        }

    /**
     * Checks that the running tunnel works.
     * Without handoff, SS/VLESS/Hysteria2 are trusted after a traffic poll; otherwise:
     * outbound probe first, then traffic counters, then probes through the running core.
     */
    @Throws(InterruptedException::class)
    fun verifyTunnel(
        key: OutlineKey,
        options: TunnelBuildOptions = TunnelBuildOptions(),
        handoff: Boolean = false,
        perAppSplit: Boolean = false,
    ): Boolean {
        // Fails at once if the core is not running.
        if (!running()) return false
        val t0 = System.currentTimeMillis()
        // The handoff case is checked first, so a 5 s budget applies only to per-app split without
        // handoff.
        val budgetMs = when {
            handoff -> 6_000L
            perAppSplit -> 5_000L
            else -> 6_000L
        }
        val deadline = t0 + budgetMs

        // Without handoff these protocols always return true. The loop polls counters every 100 ms
        // until the deadline, and only the log line shows whether traffic was seen.
        val quickTrustedProto = !handoff &&
            (key.protocol == KeyProtocol.SHADOWSOCKS ||
                key.protocol == KeyProtocol.VLESS ||
                key.protocol == KeyProtocol.HYSTERIA2)
        if (quickTrustedProto) {
            if (hasTunnelTraffic()) {
                Log.i(TAG, "tunnel ok via traffic (${System.currentTimeMillis() - t0}ms, quick)")
                return true
            }
            while (!expired(deadline)) {
                sleepMs(deadline, 100)
                if (hasTunnelTraffic()) {
                    Log.i(TAG, "tunnel ok via traffic poll (${System.currentTimeMillis() - t0}ms, quick)")
                    return true
                }
            }
            Log.i(
                TAG,
                "tunnel ok via proto-trust (${System.currentTimeMillis() - t0}ms, ${key.protocol})",
            )
            return true
        }

        val outbound = XrayConfigBuilder.buildOutboundProbe(key, options)
        // A single standalone probe against the first URL only. It is not bounded by the deadline,
        // hence the expiry check after it.
        if (measureOutboundDelayAny(outbound, maxAttempts = 1)) {
            Log.i(
                TAG,
                "tunnel ok via outbound (${System.currentTimeMillis() - t0}ms, handoff=$handoff)",
            )
            return true
        }

        if (expired(deadline)) {
            logVerifyFail(key, handoff, perAppSplit, t0)
            return false
        }
        // A short pause, clipped to the time left, gives the counters a chance to move before they
        // are checked.
        sleepMs(deadline, if (handoff) 300L else 200L)
        if (hasTunnelTraffic()) {
            Log.i(TAG, "tunnel ok via traffic (${System.currentTimeMillis() - t0}ms)")
            return true
        }

        val tunProbeUrls = PROBE_URLS.take(2)
        // Up to two rounds over the first two URLs through the running core, with a 250 ms pause
        // after the first round. The deadline is checked only between probes, so a single probe
        // can overrun it.
        repeat(2) { attempt ->
            if (expired(deadline)) return@repeat
            for (url in tunProbeUrls) {
                if (measureRunningDelay(url)) {
                    Log.i(TAG, "tunnel ok via $url (${System.currentTimeMillis() - t0}ms)")
                    return true
                }
                if (expired(deadline)) break
            }
            if (attempt == 0) sleepMs(deadline, 250)
        }
        logVerifyFail(key, handoff, perAppSplit, t0)
        return false
    }

    private fun expired(deadline: Long): Boolean = System.currentTimeMillis() >= deadline

    @Throws(InterruptedException::class)
    private fun sleepMs(deadline: Long, ms: Long) {
        // Never sleeps past the deadline. Example: with 150 ms left, a request of 250 ms sleeps
        // 150 ms, and nothing is slept once the deadline has passed.
        val left = deadline - System.currentTimeMillis()
        if (left > 0) Thread.sleep(ms.coerceAtMost(left))
    }

    private fun logVerifyFail(key: OutlineKey, handoff: Boolean, perAppSplit: Boolean, t0: Long) {
        val ms = System.currentTimeMillis() - t0
        MvibeAppLog.w(
            TAG,
            "tunnel verify failed proto=${key.protocol} host=${key.host} handoff=$handoff perApp=$perAppSplit ${ms}ms",
        )
    }

    private fun hasTunnelTraffic(): Boolean =
        try {
            val ctrl = controller ?: return false
            // Any positive uplink or downlink on proxy, tun-in or outbound counts as traffic. The
            // checks short-circuit, and a query exception counts as no traffic.
            tagHasBytes(ctrl, "proxy") || tagHasBytes(ctrl, "tun-in") || tagHasBytes(ctrl, "outbound")
        } catch (_: Exception) {
            false
        }

    private fun tagHasBytes(ctrl: CoreController, tag: String): Boolean =
        ctrl.queryStats(tag, "uplink") > 0L || ctrl.queryStats(tag, "downlink") > 0L

    private fun initRequired() {
        // check throws IllegalStateException with this message when init has not completed.
        check(initialized && controller != null) { "XrayCore not initialized" }
    }
}
