/*
 * Probes whether YouTube, video and Instagram endpoints are reachable through a local SOCKS proxy,
 * using the host and port stored in SettingsStore. quickCheck runs the YouTube and video groups on
 * two parallel threads and waits a bounded time; fullCheck runs all three checks one after
 * another; verify picks one of them and stores the outcome. Each URL is tried with HEAD and,
 * unless disabled, then with GET, and a group passes as soon as one URL answers.
 */
package com.zendalor.core

import android.content.Context
import com.zendalor.data.SettingsStore
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object ConnectivityChecker {

    data class Result(
        val youtube: Boolean,
        val googlevideo: Boolean,
        val instagram: Boolean
    ) {
        /**
         * Depends only on youtube, so a quickCheck result (where instagram is always false) can
         * still satisfy it, while okFull never holds after quickCheck.
         */
        val okForVpn: Boolean get() = youtube
        val okFull: Boolean get() = youtube && googlevideo && instagram
    }

    /**
     * These timeouts apply separately to the connect and the read of each request, so one probeAny
     * over three URLs with GET fallback can take several times this long.
     */
    private const val FAST_TIMEOUT_MS = 4000
    private const val FULL_TIMEOUT_MS = 5000

    /**
     * probeAny tries the entries in this order and stops at the first success, so a success on the
     * first entry skips the rest.
     */
    private val YT_URLS = arrayOf(
        "https://i.ytimg.com/generate_204",
        "https://www.youtube.com/",
        "https://m.youtube.com/"
    )

    private val VIDEO_URLS = arrayOf(
        "https://i.ytimg.com/generate_204",
        "https://youtubei.googleapis.com/",
        "https://redirector.googlevideo.com/"
    )

    /**
     * Sent as the User-Agent on every HEAD and GET probe.
     */
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /** Быстрая проверка YouTube и googlevideo (не ждём Instagram). */
    fun quickCheck(context: Context): Result {
        // Built once and shared by both probe threads.
        val p = proxy(context)
        val yt = AtomicBoolean(false)
        val gv = AtomicBoolean(false)
        // The count of 2 matches the two threads below; each one stores its flag and then counts
        // down exactly once.
        val latch = CountDownLatch(2)

        thread(name = "mvibe-chk-yt") {
            // headOnly is false here but true for the video group, so the video endpoints are only
            // ever tried with HEAD in a quick check.
            yt.set(probeAny(p, FAST_TIMEOUT_MS, false, *YT_URLS))
            latch.countDown()
        }
        thread(name = "mvibe-chk-gv") {
            gv.set(probeAny(p, FAST_TIMEOUT_MS, true, *VIDEO_URLS))
            latch.countDown()
        }
        // Waits at most 4500 ms (4000 + 500) and ignores whether the wait timed out; a thread
        // still running leaves its flag false and keeps running after the Result is built, and the
        // atomic flags make finished writes visible here.
        latch.await(FAST_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)
        return Result(
            youtube = yt.get(),
            googlevideo = gv.get(),
            instagram = false
        )
    }

    fun verifyTelegram(context: Context): Boolean {
        val host = SettingsStore.proxyHost(context)
        // Uses the same host as the HTTP checks but a separate port.
        val socksPort = SettingsStore.TELEGRAM_PORT.toInt()
        return verifyOutlineSocks(host, socksPort)
    }

    /** Outline/Shadowsocks: проверяем реальный SOCKS5 CONNECT к Telegram DC, не обычный HTTP GET. */
    fun verifyOutlineSocks(host: String = "127.0.0.1", port: Int = 1082): Boolean {
        return probeSocksTcp(proxyOnPort(host, port), "149.154.167.51", 443, FAST_TIMEOUT_MS)
    }

    private fun probeSocksTcp(proxy: Proxy, targetHost: String, targetPort: Int, timeoutMs: Int): Boolean {
        return try {
            // Connecting a proxied Socket performs the SOCKS handshake and the CONNECT to the
            // target; no data is sent, and use closes the socket once the tunnel has opened.
            Socket(proxy).use { sock -> sock.connect(InetSocketAddress(targetHost, targetPort), timeoutMs) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Полная проверка, включая Instagram. */
    fun fullCheck(context: Context): Result {
        // The three checks run in sequence, so the worst-case duration is the sum of all three.
        val p = proxy(context)
        // Unlike quickCheck, the video group here falls back to GET after a failed HEAD.
        return Result(
            youtube = probeAny(p, FULL_TIMEOUT_MS, false, *YT_URLS),
            googlevideo = probeAny(p, FULL_TIMEOUT_MS, false, *VIDEO_URLS),
            instagram = probe(p, "https://www.instagram.com/", FULL_TIMEOUT_MS)
        )
    }

    /** Проверка с записью в SettingsStore. */
    fun verify(context: Context, fast: Boolean = false): Result {
        val r = if (fast) quickCheck(context) else fullCheck(context)
        // All three flags are saved even after a fast check, where instagram is stored as false.
        SettingsStore.saveCheckResults(context, r.youtube, r.googlevideo, r.instagram)
        return r
    }

    private fun proxy(context: Context): Proxy {
        val host = SettingsStore.proxyHost(context)
        // Falls back to 1080 when the stored port is not an integer, for example an empty string
        // or "abc".
        val port = SettingsStore.proxyPort(context).toIntOrNull() ?: 1080
        return proxyOnPort(host, port)
    }

    private fun proxyOnPort(host: String, port: Int): Proxy =
        Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port))

    private fun probeAny(proxy: Proxy, timeoutMs: Int, headOnly: Boolean, vararg urls: String): Boolean {
        for (u in urls) {
            // For example, if the first URL fails both HEAD and GET but the second answers HEAD
            // with 200, the result is true and the third URL is never tried.
            if (probe(proxy, u, timeoutMs, headOnly)) return true
        }
        return false
    }

    private fun probe(
        proxy: Proxy,
        url: String,
        timeoutMs: Int,
        headOnly: Boolean = false
    ): Boolean {
        // HEAD comes first; GET is tried only when HEAD fails and headOnly is false.
        if (probeHead(proxy, url, timeoutMs)) return true
        if (headOnly) return false
        return probeGet(proxy, url, timeoutMs)
    }

    private fun probeHead(proxy: Proxy, url: String, timeoutMs: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", UA)
            val code = conn.responseCode
            // Any answer from the server, including 403, proves that the route through the proxy
            // works: 204 or 301 passes, 404 or 500 fails, and an exception such as a timeout
            // fails.
            code in 200..399 || code == 403
        } catch (_: Exception) {
            false
        } finally {
            // Runs whether the request succeeded or threw, so the connection is released in every
            // case.
            conn?.disconnect()
        }
    }

    private fun probeGet(proxy: Proxy, url: String, timeoutMs: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", UA)
            val code = conn.responseCode
            // Applies the same status rule as probeHead before touching the body.
            if (code !in 200..399 && code != 403) return false
            try {
                // Reads one byte to see that the body starts to arrive; any error here is
                // swallowed, so the result rests on the status code alone.
                conn.inputStream.use { it.read() }
            } catch (_: Throwable) { }
            true
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

}
