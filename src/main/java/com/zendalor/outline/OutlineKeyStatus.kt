/*
 * Tracks which server keys are reachable and how fast, and picks one to connect with. Each probe
 * goes through measureKey, which does a TCP connect and, for deep checks or Xray-based protocols,
 * a session probe. Results land in a ping cache keyed by key id, and reloadSnapshot and
 * bestFromSnapshot read that cache. The snapshot field holds the sections, the scanning flag and
 * the pinned id; it is replaced as a whole, and listeners get each new copy on the main thread.
 * Two AtomicBoolean flags allow only one audit and one probe scan to run at a time.
 */
package com.zendalor.outline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zendalor.R
import com.zendalor.data.SettingsStore
import com.zendalor.keyhub.RemoteKeySync
import com.zendalor.xray.XrayCore
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object OutlineKeyStatus {
    /**
     * A key that passed the audit's quick probe, with its delay in milliseconds; lists of these
     * are sorted fastest first.
     */
    data class QuickHit(val key: OutlineKey, val ping: Int)

    /**
     * Per-connect TCP timeouts in milliseconds: runProbe uses the quick and deep values, and
     * findBestParallel uses the quick one.
     */
    private const val QUICK_TCP_MS = 1200
    private const val DEEP_TCP_MS = 2500
    private const val QUICK_SCAN_SEC = 2.5
    private const val DEEP_SCAN_SEC = 4L
    /**
     * Used by quickReachable, and by markKeyVerified when it falls back to a TCP connect.
     */
    private const val CONNECT_TCP_MS = 900
    private const val AUDIT_QUICK_TCP_MS = 700
    private const val AUDIT_QUICK_WAIT_SEC = 3L
    private const val AUDIT_QUICK_POOL = 10
    private const val AUDIT_DEEP_TOP = 3
    /**
     * A deep-checked audit finalist faster than this many milliseconds stops the finalist loop.
     */
    private const val AUDIT_EARLY_EXIT_MS = 150
    /**
     * Readers ignore entries older than this, but expired entries stay in the map until they are
     * overwritten or removed.
     */
    private const val PING_CACHE_TTL_MS = 45_000L

    /**
     * Mirrors the saved setting and is volatile, so pool threads and the main thread read the
     * latest pin.
     */
    @Volatile
    private var pinnedId: String? = null
    /**
     * True while runProbe's pool is working. compareAndSet turns a second scan away, and publish
     * with done clears the flag.
     */
    private val scanning = AtomicBoolean(false)
    private val auditing = AtomicBoolean(false)
    /**
     * Written from many pool threads at once, hence a concurrent map.
     */
    private val pingCache = ConcurrentHashMap<String, PingCacheEntry>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var snapshot = OutlineSnapshot(emptyList(), false, null)

    /**
     * Rereads the saved pin so that changes stored through SettingsStore are picked up, and keeps
     * the snapshot's pin in step.
     */
    fun loadPinned(context: Context) {
        pinnedId = SettingsStore.outlineKeyId(context)
        snapshot = snapshot.copy(pinnedKeyId = pinnedId)
    }

    /**
     * Memory, storage and snapshot are all updated, so the next keyForConnect call returns this
     * key unless its id is excluded or it has neither a host nor a config.
     */
    fun pinKey(context: Context, key: OutlineKey) {
        pinnedId = key.id
        SettingsStore.saveOutlineKeyId(context, key.id)
        snapshot = snapshot.copy(pinnedKeyId = key.id)
    }

    /**
     * Returns null when nothing is pinned; otherwise returns whatever the registry resolves for
     * the id.
     */
    fun pinnedKey(context: Context): OutlineKey? {
        val id = pinnedId ?: return null
        return ServerRegistry.byId(context, id)
    }

    /**
     * Does no probing: when nothing is pinned it relies only on results already in the snapshot.
     */
    fun selectedKey(context: Context): OutlineKey? {
        return pinnedKey(context) ?: bestFromSnapshot(emptySet())
    }

    fun keyForConnect(context: Context): OutlineKey? =
        keyForConnectExcluding(context, emptySet())

    /**
     * Tries, in order, a usable pinned key outside exclude, then the fastest ok item in the
     * current snapshot, then a fresh parallel race. The race blocks the caller for up to about two
     * seconds.
     */
    fun keyForConnectExcluding(context: Context, exclude: Set<String>): OutlineKey? {
        loadPinned(context)
        val pinned = pinnedKey(context)
        // A key counts as usable when it has a host or a non-blank full config; the same test
        // recurs in every filter below.
        if (pinned != null && pinned.id !in exclude &&
            (pinned.host.isNotBlank() || pinned.fullConfigJson?.isNotBlank() == true)
        ) {
            return pinned
        }
        bestFromSnapshot(exclude)?.let { return it }
        return findBestParallel(context, exclude)
    }

    fun isAuditRunning(): Boolean = auditing.get()

    /**
     * Returns false at once if an audit is already running. Otherwise the work runs on a daemon
     * thread, and both callbacks are invoked on that thread, not the main one. Progress runs 2 and
     * 6 for setup, 8 to 45 for the quick scan, 48 to 90 for the deep check, then 100. onComplete
     * receives the best key, the number of keys audited and the number of quick hits.
     */
    fun runServerAudit(
        context: Context,
        onProgress: (Int, String) -> Unit,
        onComplete: (OutlineKey?, Int, Int) -> Unit
    ): Boolean {
        // This is the only guard; the finally block resets it on every exit, including early
        // returns and exceptions.
        if (!auditing.compareAndSet(false, true)) return false
        Thread {
            try {
                onProgress(2, context.getString(R.string.server_audit_sync))
                // The sync runs before loading so the audit covers the refreshed key list.
                RemoteKeySync.sync(context.applicationContext)
                onProgress(6, context.getString(R.string.server_audit_loading))
                reloadSnapshot(context)
                val keys = auditKeysOrdered(context)
                if (keys.isEmpty()) {
                    onComplete(null, 0, 0)
                    return@Thread
                }
                val total = keys.size
                onProgress(8, context.getString(R.string.server_audit_quick_scan, total))
                val quickHits = quickProbeParallel(context, keys) { done, t, key, ping, ok ->
                    val pct = 8 + (done * 37 / t.coerceAtLeast(1))
                    val msg = if (ok && ping >= 0) {
                        context.getString(R.string.server_audit_quick_progress, done, t, key.label, ping)
                    } else {
                        context.getString(R.string.server_audit_quick_skip, done, t, key.label)
                    }
                    onProgress(pct, msg)
                }
                if (quickHits.isEmpty()) {
                    reloadSnapshot(context)
                    onProgress(100, context.getString(R.string.server_audit_done))
                    onComplete(null, total, 0)
                    return@Thread
                }
                // Only the fastest AUDIT_DEEP_TOP quick hits get the slower deep check.
                val finalists = quickHits.take(AUDIT_DEEP_TOP)
                val needsXrayProbe = finalists.any { usesXrayProbe(it.key) }
                if (needsXrayProbe) {
                    XrayCore.init(context.applicationContext)
                }
                var best: OutlineKey? = null
                var bestPing = Int.MAX_VALUE
                for ((idx, hit) in finalists.withIndex()) {
                    // With three finalists, idx 0, 1 and 2 give 48, 62 and 76.
                    val pct = 48 + (idx * 42 / finalists.size.coerceAtLeast(1))
                    onProgress(pct, context.getString(R.string.server_audit_deep_final, hit.key.label))
                    val (ping, ok) = measureKey(context, hit.key, DEEP_TCP_MS, deep = true)
                    if (!ok || ping < 0) {
                        // Dropping the cached quick result stops a later snapshot from showing the
                        // key as ok.
                        invalidateKey(hit.key.id)
                        continue
                    }
                    cacheResult(hit.key, ping, ssOk = true)
                    if (ping < bestPing) {
                        bestPing = ping
                        best = hit.key
                    }
                    // A fast enough finalist ends the deep check early.
                    if (ping < AUDIT_EARLY_EXIT_MS) break
                }
                // If no finalist passes the deep check, the fastest quick hit that was not a failed
                // finalist is still returned and cached as ok; with none left there is no best.
                val fallback = quickHits.getOrNull(finalists.size)
                if (best == null && fallback != null) {
                    best = fallback.key
                    cacheResult(fallback.key, fallback.ping, ssOk = true)
                }
                reloadSnapshot(context)
                onProgress(100, context.getString(R.string.server_audit_done))
                onComplete(best, total, quickHits.size)
            } catch (_: Exception) {
                onComplete(null, 0, 0)
            } finally {
                auditing.set(false)
            }
        }.apply {
            isDaemon = true
            name = "server-audit"
        }.start()
        return true
    }

    /**
     * Orders keys as pinned first, then ids starting with free_dyn_, then SUBSCRIPTION and
     * MVIBE_PAID sources, then the rest, with ties broken by label. For duplicate ids the first
     * occurrence is kept. The order decides which probes are submitted first.
     */
    private fun auditKeysOrdered(context: Context): List<OutlineKey> {
        loadPinned(context)
        val all = ServerRegistry.allKeys(context)
            .filter { it.host.isNotBlank() || it.fullConfigJson?.isNotBlank() == true }
            .distinctBy { it.id }
        return all.sortedWith(
            compareBy<OutlineKey> { key ->
                when {
                    key.id == pinnedId -> 0
                    key.id.startsWith("free_dyn_") -> 1
                    key.source == KeySource.SUBSCRIPTION || key.source == KeySource.MVIBE_PAID -> 2
                    else -> 3
                }
            }.thenBy { it.label }
        )
    }

    /**
     * Probes keys on at most AUDIT_QUICK_POOL threads and returns the hits fastest first. onItem
     * runs on pool threads as each key finishes, so done counts up in completion order, not list
     * order.
     */
    private fun quickProbeParallel(
        context: Context,
        keys: List<OutlineKey>,
        onItem: (done: Int, total: Int, key: OutlineKey, ping: Int, ok: Boolean) -> Unit
    ): List<QuickHit> {
        if (keys.isEmpty()) return emptyList()
        val results = ConcurrentHashMap<String, QuickHit>()
        val latch = CountDownLatch(keys.size)
        val done = AtomicInteger(0)
        val pool = Executors.newFixedThreadPool(AUDIT_QUICK_POOL.coerceAtMost(keys.size))
        for (key in keys) {
            pool.submit {
                try {
                    // A fresh cache entry marked ok skips the network. Its ping is reused, and
                    // cacheResult below restamps its time.
                    val cached = pingCache[key.id]?.takeIf {
                        System.currentTimeMillis() - it.at < PING_CACHE_TTL_MS && it.ssOk
                    }
                    val (ping, ok) = if (cached != null) {
                        cached.pingMs to true
                    } else {
                        measureKey(context, key, AUDIT_QUICK_TCP_MS, deep = false)
                    }
                    if (ok && ping >= 0) {
                        results[key.id] = QuickHit(key, ping)
                        cacheResult(key, ping, ssOk = true)
                    } else {
                        invalidateKey(key.id)
                    }
                    val n = done.incrementAndGet()
                    onItem(n, keys.size, key, ping, ok)
                } finally {
                    latch.countDown()
                }
            }
        }
        // Waits at most AUDIT_QUICK_WAIT_SEC. Keys still being measured when the wait ends are
        // left out of the returned list, and shutdownNow keeps queued tasks from starting.
        latch.await(AUDIT_QUICK_WAIT_SEC, TimeUnit.SECONDS)
        pool.shutdownNow()
        return results.values.sortedBy { it.ping }
    }

    /** Быстрая проверка доступности ключа. */
    fun quickReachable(context: Context, key: OutlineKey): Boolean {
        // Xray-based keys get a deep probe here; other keys only need a TCP connect within
        // CONNECT_TCP_MS. Success refreshes the cache entry and failure removes it.
        if (key.host.isBlank() && key.fullConfigJson?.isNotBlank() != true) return false
        val (ping, ok) = measureKey(context, key, CONNECT_TCP_MS, deep = usesXrayProbe(key))
        if (ok && ping >= 0) {
            cacheResult(key, ping, ssOk = true)
            return true
        }
        invalidateKey(key.id)
        return false
    }

    fun invalidateKey(keyId: String) {
        pingCache.remove(keyId)
    }

    fun markKeyVerified(context: Context, key: OutlineKey) {
        // Takes the first non-negative value among the running Xray delay, a TCP connect and 0, so
        // the key is always cached as ok before the snapshot is rebuilt.
        val ping = XrayCore.measureRunningDelayMs().takeIf { it >= 0 }
            ?: tcpPing(key, CONNECT_TCP_MS).takeIf { it >= 0 }
            ?: 0
        cacheResult(key, ping, ssOk = true)
        reloadSnapshot(context)
    }

    fun snapshot(): OutlineSnapshot = snapshot

    /**
     * Rebuilds the snapshot from the registry's sections and the cache; keys without a fresh entry
     * get OutlineKeyItem's default ping and status.
     */
    fun reloadSnapshot(context: Context) {
        val sections = ServerRegistry.sections(context).map { section ->
            OutlineSectionSnapshot(
                section = section,
                items = section.keys.map { key -> itemFromCache(key) }
            )
        }
        snapshot = OutlineSnapshot(sections, scanning.get(), pinnedId)
    }

    private fun itemFromCache(key: OutlineKey): OutlineKeyItem {
        val entry = pingCache[key.id]?.takeIf { System.currentTimeMillis() - it.at < PING_CACHE_TTL_MS }
        if (entry == null) {
            return OutlineKeyItem(key)
        }
        return OutlineKeyItem(key, pingMs = entry.pingMs, ssOk = entry.ssOk)
    }

    private fun cacheResult(key: OutlineKey, pingMs: Int, ssOk: Boolean) {
        pingCache[key.id] = PingCacheEntry(pingMs, ssOk, System.currentTimeMillis())
    }

    /**
     * Returns the lowest cached ping among usable ok items whose id is not excluded, or null if
     * there are none.
     */
    private fun bestFromSnapshot(exclude: Set<String>): OutlineKey? {
        return snapshot.items
            .filter {
                it.ssOk && it.key.id !in exclude &&
                    (it.key.host.isNotBlank() || it.key.fullConfigJson?.isNotBlank() == true)
            }
            .minByOrNull { it.pingMs }
            ?.key
    }

    /**
     * Races every usable, non-excluded key on 8 threads and returns the key with the lowest ping
     * that finished within two seconds. Every success is cached as it arrives.
     */
    private fun findBestParallel(context: Context, exclude: Set<String>): OutlineKey? {
        val keys = ServerRegistry.allKeys(context).filter {
            it.id !in exclude &&
                (it.host.isNotBlank() || it.fullConfigJson?.isNotBlank() == true)
        }
        if (keys.isEmpty()) return null
        XrayCore.init(context.applicationContext)
        val result = AtomicReference<Pair<OutlineKey, Int>?>(null)
        val latch = CountDownLatch(keys.size)
        val pool = Executors.newFixedThreadPool(8)
        for (key in keys) {
            pool.submit {
                try {
                    val (ping, ok) = measureKey(context, key, QUICK_TCP_MS, deep = usesXrayProbe(key))
                    if (ok && ping >= 0) {
                        cacheResult(key, ping, ssOk = true)
                        // updateAndGet retries under contention, so the minimum holds whatever the
                        // finish order: A at 300 then B at 120 gives B, and a later C at 200 keeps
                        // B.
                        result.updateAndGet { cur ->
                            if (cur == null || ping < cur.second) key to ping else cur
                        }
                    }
                } finally {
                    latch.countDown()
                }
            }
        }
        latch.await(2, TimeUnit.SECONDS)
        pool.shutdownNow()
        return result.get()?.first
    }

    /**
     * Syncs off the main thread, then reloads and calls the listener on the main thread. The
     * listener always sees scanning as false, whatever the flag holds.
     */
    fun syncKeysFast(context: Context, listener: (OutlineSnapshot) -> Unit) {
        Thread {
            RemoteKeySync.sync(context.applicationContext)
            Handler(Looper.getMainLooper()).post {
                reloadSnapshot(context)
                listener(snapshot.copy(scanning = false))
            }
        }.apply { isDaemon = true; name = "outline-key-sync" }.start()
    }

    /**
     * When deep is true, a full deep probe runs after the sync; otherwise this behaves like
     * syncKeysFast.
     */
    fun syncKeysAndProbe(context: Context, deep: Boolean = false, listener: (OutlineSnapshot) -> Unit) {
        Thread {
            RemoteKeySync.sync(context.applicationContext)
            Handler(Looper.getMainLooper()).post {
                if (deep) runProbe(context, true, listener)
                else {
                    reloadSnapshot(context)
                    listener(snapshot.copy(scanning = false))
                }
            }
        }.apply { isDaemon = true; name = "outline-key-sync" }.start()
    }

    /**
     * Only switches to the main thread; runProbe itself runs there and hands the measuring to its
     * pool.
     */
    fun startProbe(context: Context, deep: Boolean = false, listener: (OutlineSnapshot) -> Unit) {
        Thread {
            Handler(Looper.getMainLooper()).post { runProbe(context, deep, listener) }
        }.apply {
            isDaemon = true
            name = "outline-probe"
        }.start()
    }

    /**
     * If a scan is already running, the listener gets the current snapshot and nothing more.
     * Otherwise usable items are marked checking and published, each is then measured on the pool
     * and published again, and a watcher thread publishes the final state.
     */
    private fun runProbe(context: Context, deep: Boolean, listener: (OutlineSnapshot) -> Unit) {
        reloadSnapshot(context)
        if (!scanning.compareAndSet(false, true)) {
            listener(snapshot)
            return
        }
        val hasXrayKeys = snapshot.items.any { usesXrayProbe(it.key) }
        if (deep || hasXrayKeys) {
            XrayCore.init(context.applicationContext)
        }
        val tcpTimeout = if (deep) DEEP_TCP_MS else QUICK_TCP_MS
        val pool = Executors.newFixedThreadPool(if (deep) 4 else 8)

        val sections = snapshot.sections.map { sec ->
            sec.copy(items = sec.items.map {
                if (it.key.host.isNotBlank() || it.key.fullConfigJson?.isNotBlank() == true) it.copy(checking = true) else it
            })
        }
        snapshot = snapshot.copy(sections = sections, scanning = true)
        listener(snapshot)

        // A working copy of each section's items. Pool threads replace entries by index under a
        // lock on results, so the indices collected below stay valid.
        val results = snapshot.sections.map { sec -> sec.section to sec.items.map { it.copy() }.toMutableList() }.toMutableList()
        val pinned = pinnedId
        val jobs = mutableListOf<Pair<Int, Int>>()
        for (sIdx in results.indices) {
            for (iIdx in results[sIdx].second.indices) {
                val item = results[sIdx].second[iIdx]
                if (item.key.host.isNotBlank() || item.key.fullConfigJson?.isNotBlank() == true) {
                    jobs.add(sIdx to iIdx)
                }
            }
        }
        // Sorting descending on a boolean puts the pinned key's job first. The sort is stable, so
        // the other jobs keep their order.
        val sortedJobs = jobs.sortedByDescending { (s, i) -> results[s].second[i].key.id == pinned }

        for ((sIdx, iIdx) in sortedJobs) {
            pool.submit {
                var entry = results[sIdx].second[iIdx]
                val key = entry.key
                val xrayProbe = usesXrayProbe(key)
                // Xray-based keys always get the deep path, even in a quick scan.
                val (ping, ssOk) = measureKey(context, key, tcpTimeout, deep || xrayProbe)
                // Failures are cached too, with ssOk false, so the next snapshot shows them as
                // failed rather than unknown.
                cacheResult(key, ping, ssOk)
                entry = entry.copy(pingMs = ping, ssOk = ssOk, checking = false)
                synchronized(results) {
                    results[sIdx].second[iIdx] = entry
                }
                publish(results, listener)
            }
        }

        // shutdown lets queued jobs run but accepts no new ones, which awaitTermination below
        // relies on.
        pool.shutdown()
        Thread {
            // Waits longest for deep scans and for lists containing Xray keys, since those probes
            // are slower.
            val maxWait = when {
                deep -> 60L
                hasXrayKeys -> 30L
                else -> 8L
            }
            pool.awaitTermination(maxWait, TimeUnit.SECONDS)
            // Runs even when the wait times out, so the scanning flag is cleared either way.
            publish(results, listener, done = true)
        }.apply { isDaemon = true; name = "outline-ping-done" }.start()
    }

    /**
     * Hysteria2 and VLESS always use Xray; FULL_CONFIG uses it only when the JSON is non-blank.
     */
    private fun usesXrayProbe(key: OutlineKey): Boolean =
        when (key.protocol) {
            KeyProtocol.HYSTERIA2, KeyProtocol.VLESS -> true
            KeyProtocol.FULL_CONFIG -> key.fullConfigJson?.isNotBlank() == true
            else -> false
        }

    /**
     * Builds the snapshot on the calling thread and stores it at once; only the listener call is
     * posted to the main thread. toList copies each item list, so later writes to results do not
     * change a published snapshot.
     */
    private fun publish(
        results: MutableList<Pair<ServerSection, MutableList<OutlineKeyItem>>>,
        listener: (OutlineSnapshot) -> Unit,
        done: Boolean = false
    ) {
        // Clearing the flag first makes the final snapshot report scanning as false.
        if (done) scanning.set(false)
        val secs = results.map { (section, items) ->
            OutlineSectionSnapshot(section, items.toList())
        }
        val snap = OutlineSnapshot(secs, scanning.get(), pinnedId)
        snapshot = snap
        mainHandler.post { listener(snap) }
    }

    /** TCP ping + Shadowsocks-сессия (Xray для vless/hysteria2). */
    private fun measureKey(
        context: Context,
        key: OutlineKey,
        tcpTimeoutMs: Int,
        deep: Boolean
    ): Pair<Int, Boolean> {
        // Returns the ping in milliseconds, or -1, paired with ok. For Xray-based keys a quick
        // check accepts any TCP connect. Otherwise the Xray delay probe is tried, and a TCP
        // success still counts as ok if that probe fails. The result is -1 and false only when
        // both fail.
        if (usesXrayProbe(key)) {
            val tcp = tcpPing(key, tcpTimeoutMs)
            if (!deep && tcp >= 0) return tcp to true
            XrayCore.init(context.applicationContext)
            val opts = com.zendalor.xray.TunnelBuildOptions.fromContext(context.applicationContext)
            val xrayPing = com.zendalor.xray.XrayConfigBuilder.probeDelay(key, opts)
            if (xrayPing >= 0) return xrayPing to true
            if (tcp >= 0) return tcp to true
            return -1 to false
        }
        // Non-Xray keys must connect over TCP first; a deep check then adds probeKey but keeps the
        // TCP ping even when the probe fails.
        val ping = tcpPing(key, tcpTimeoutMs)
        if (ping < 0) return -1 to false
        if (!deep) return ping to true
        val ok = probeKey(context, key, ping)
        return ping to ok
    }

    /**
     * Checks in order: a full config goes to the Xray probe; a blank host fails; a key with a
     * prefix passes on its TCP result; the key currently running and ready passes without a new
     * probe; any other protocol except Shadowsocks goes to the Xray probe; and Shadowsocks is
     * probed through Xray only after a successful ping.
     */
    private fun probeKey(context: Context, key: OutlineKey, ping: Int): Boolean {
        if (key.protocol == KeyProtocol.FULL_CONFIG && key.fullConfigJson != null) {
            val opts = com.zendalor.xray.TunnelBuildOptions.fromContext(context.applicationContext)
            return com.zendalor.xray.XrayConfigBuilder.probe(key, opts)
        }
        if (key.host.isBlank()) return false
        if (key.prefix != null) return ping >= 0
        if (OutlineRuntime.currentKey()?.id == key.id && OutlineRuntime.ready()) return true
        if (key.protocol != KeyProtocol.SHADOWSOCKS) {
            val opts = com.zendalor.xray.TunnelBuildOptions.fromContext(context.applicationContext)
            return com.zendalor.xray.XrayConfigBuilder.probe(key, opts)
        }
        if (ping < 0) return false
        return com.zendalor.xray.XrayConfigBuilder.probe(
            key,
            com.zendalor.xray.TunnelBuildOptions.fromContext(context.applicationContext)
        )
    }

    /**
     * Measures wall-clock time around building the address and connecting, so host resolution is
     * counted in the ping. Any failure or timeout returns -1, and use closes the socket either
     * way.
     */
    private fun tcpPing(key: OutlineKey, timeoutMs: Int): Int {
        val host = key.host
        if (host.isBlank()) return -1
        val start = System.currentTimeMillis()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, key.port), timeoutMs)
                (System.currentTimeMillis() - start).toInt()
            }
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * at is System.currentTimeMillis() when the entry was stored, and every reader compares it
     * against PING_CACHE_TTL_MS.
     */
    private data class PingCacheEntry(val pingMs: Int, val ssOk: Boolean, val at: Long)
}
