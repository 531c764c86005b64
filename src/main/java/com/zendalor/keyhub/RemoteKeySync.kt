/*
 * Downloads a signed key catalog over HTTP, verifies it, stores it, and reports the result through
 * volatile status fields that other threads can read. sync checks the URL first, then
 * syncFromNetwork tries httpGet up to three times with growing pauses. A successful attempt saves
 * the catalog, applies its app settings, records the sync time and warms the DNS route cache. If
 * every attempt fails, a stored catalog is reapplied and reported as a cached success.
 * restoreState rebuilds the status at startup from the stored time and cache.
 */
package com.zendalor.keyhub

import android.content.Context
import android.util.Log
import com.zendalor.R
import com.zendalor.core.MvibeAppLog
import com.zendalor.core.NetworkBinder
import com.zendalor.data.SettingsStore
import com.zendalor.net.DnsRouteCache
import java.net.HttpURLConnection
import java.net.UnknownHostException

object RemoteKeySync {
    @Volatile
    var lastSyncSuccess = false
        private set
    @Volatile
    var lastError: String? = null
        private set
    @Volatile
    var lastFromCache = false
        private set
    @Volatile
    var lastKeyCount = 0
        private set
    @Volatile
    var lastSyncAt = 0L
        private set

    private const val TAG = "RemoteKeySync"
    private const val RETRIES = 3
    private const val CONNECT_MS = 12000
    private const val READ_MS = 20000

    /**
     * Marks success only when both a saved sync time and cached keys exist; otherwise the defaults
     * stay, and lastFromCache is never touched here.
     */
    fun restoreState(context: Context) {
        lastSyncAt = SettingsStore.keyCatalogLastSyncAt(context)
        val cached = RemoteKeyStore.load(context)
        if (lastSyncAt > 0 && cached.keys.isNotEmpty()) {
            lastKeyCount = cached.keys.size
            lastSyncSuccess = true
            lastError = null
        }
    }

    /**
     * A user-set URL overrides the bundled default; a whitespace-only value counts as unset.
     */
    fun catalogUrl(context: Context): String {
        val custom = SettingsStore.keyCatalogUrl(context).trim()
        if (custom.isNotBlank()) return custom
        return context.getString(R.string.default_key_catalog_url).trim()
    }

    /**
     * Synchronized so concurrent callers cannot interleave writes to the status fields or the
     * stored catalog.
     */
    @Synchronized
    fun sync(context: Context): Boolean {
        val url = catalogUrl(context)
        if (url.isBlank()) {
            lastError = "catalog url empty"
            lastSyncSuccess = false
            lastFromCache = false
            return false
        }

        return syncFromNetwork(context)
    }

    private fun syncFromNetwork(context: Context): Boolean {
        val url = catalogUrl(context)
        val accessKey = context.getString(R.string.default_key_catalog_access_key).trim()
        val verifyKey = context.getString(R.string.catalog_verify_public_key).trim()
        var lastEx: Throwable? = null
        // Pauses grow linearly: 400 ms after the first attempt, 800 ms after the second, and none
        // after the last.
        for (attempt in 0 until RETRIES) {
            try {
                val json = httpGet(context, url, accessKey)
                val catalog = KeyCatalogDto.fromJsonVerified(json, verifyKey)
                // An empty but verified catalog counts as a failed attempt, so it is retried and
                // never overwrites the stored catalog.
                if (catalog.keys.isEmpty()) {
                    throw IllegalStateException("catalog empty")
                }
                RemoteKeyStore.save(context, catalog)
                SettingsStore.applyCatalogSettings(context, catalog.appSettings)
                val now = System.currentTimeMillis()
                lastSyncAt = now
                lastKeyCount = catalog.keys.size
                SettingsStore.saveKeyCatalogLastSyncAt(context, now)
                lastError = null
                lastSyncSuccess = true
                lastFromCache = false
                Log.i(TAG, "sync ok: ${catalog.keys.size} keys (attempt ${attempt + 1})")
                DnsRouteCache.warmup(context)
                return true
            } catch (e: Throwable) {
                lastEx = e
                Log.w(TAG, "sync attempt ${attempt + 1} failed: ${e.message}", e)
                if (attempt < RETRIES - 1) {
                    Thread.sleep((attempt + 1) * 400L)
                }
            }
        }

        // Fall back to the cached catalog if it holds keys or app settings
        val cached = RemoteKeyStore.load(context)
        // A cache that holds only app settings and no keys still returns true, with lastKeyCount
        // set to 0.
        if (cached.keys.isNotEmpty() || cached.appSettings != null) {
            SettingsStore.applyCatalogSettings(context, cached.appSettings)
            lastKeyCount = cached.keys.size
            lastSyncSuccess = true
            lastFromCache = true
            // lastError stays set even on this cached success, so callers can show why the network
            // path failed.
            lastError = friendlySyncError(lastEx)
            Log.w(TAG, "sync failed, using cache (${cached.keys.size} keys): ${lastEx?.message}")
            return true
        }

        lastError = friendlySyncError(lastEx)
        lastSyncSuccess = false
        lastFromCache = false
        MvibeAppLog.w(TAG, "sync failed: $lastError", lastEx)
        return false
    }

    /**
     * Maps a host-resolution failure and a signature mismatch to fixed user-facing hints; any
     * other error falls back to its message, then its class name, then a generic text.
     */
    private fun friendlySyncError(cause: Throwable?): String {
        val msg = cause?.message.orEmpty()
        return when {
            cause is UnknownHostException || msg.contains("Unable to resolve host", true) ->
                "Нет DNS для api.jsonbin.io — отключи Private DNS (AdGuard) или VPN"
            msg.contains("catalog signature invalid", true) ->
                "Подпись каталога не совпала — обнови приложение"
            else -> cause?.message ?: cause?.javaClass?.simpleName ?: "sync failed"
        }
    }

    private fun httpGet(context: Context, urlString: String, accessKey: String): String {
        val conn: HttpURLConnection = NetworkBinder.openHttp(context.applicationContext, urlString)
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_MS
        conn.readTimeout = READ_MS
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "ZendaLor-KeySync/1.3")
        if (accessKey.isNotBlank()) {
            conn.setRequestProperty("X-Access-Key", accessKey)
        }
        try {
            val code = conn.responseCode
            // Any non-2xx status becomes an exception carrying the error body, which the retry
            // loop handles like any other failure.
            return if (code in 200..299) {
                conn.inputStream.bufferedReader().readText()
            } else {
                val err = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                throw IllegalStateException("HTTP $code: $err")
            }
        } finally {
            conn.disconnect()
            NetworkBinder.unbind(context.applicationContext)
        }
    }
}
