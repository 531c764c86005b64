package com.zendalor.net

import android.content.Context
import android.util.Log
import com.zendalor.keyhub.RemoteKeyStore
import java.net.InetAddress

/** Прогрев DNS для хостов ключей каталога, чтобы первое подключение не ждало резолва. */
object DnsRouteCache {
    private const val TAG = "DnsRouteCache"

    /**
     * Resolves every distinct host of the synced keys on a background thread. Lookups that fail
     * are skipped; the resolver keeps the ones that succeed.
     */
    fun warmup(context: Context) {
        val app = context.applicationContext
        Thread({
            // Keys without a port (a full config with no endpoint) carry no real host.
            val hosts = RemoteKeyStore.keys(app).filter { it.port > 0 }.map { it.host }.distinct()
            var ok = 0
            for (host in hosts) {
                try {
                    InetAddress.getAllByName(host)
                    ok++
                } catch (e: Exception) {
                    Log.w(TAG, "resolve $host failed: ${e.message}")
                }
            }
            Log.i(TAG, "warmup: $ok/${hosts.size} hosts resolved")
        }, "dns-warmup").apply { isDaemon = true; start() }
    }
}
