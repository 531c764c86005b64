package com.zendalor.outline

import android.content.Context
import com.zendalor.data.SettingsStore
import java.security.MessageDigest
import org.json.JSONArray

/**
 * Локальный список прокси-ключей, добавленных пользователем через
 * универсальный import.
 */
object FreeKeyStore {

    private const val KEY = "outline_free_dynamic"

    fun load(context: Context): List<OutlineKey> {
        val raw = SettingsStore.prefsRaw(context, KEY) ?: return emptyList()
        return try {
            val json = org.json.JSONArray(raw)
            (0 until json.length()).mapNotNull { i ->
                val url = json.getString(i)
                // The id comes from the URL hash, so the same URL gets the same id on every load.
                // An entry that does not parse is skipped; the others stay.
                runCatching {
                    ProxyKeyParser.parse(
                        "free_dyn_${hash(url)}",
                        url,
                        source = KeySource.FREE_MVIBE
                    )
                }.getOrNull()
            }
        } catch (_: Exception) {
            // Bad JSON gives an empty list. A later add or remove then rewrites storage from that
            // empty list.
            emptyList()
        }
    }

    fun add(context: Context, url: String) {
        val trimmed = url.trim()
        val cur = loadUrls(context).toMutableList()
        if (cur.any { it == trimmed }) return
        // The newest entry goes first. Past 30 entries the oldest are dropped.
        cur.add(0, trimmed)
        while (cur.size > 30) cur.removeLast()
        saveUrls(context, cur)
    }

    fun removeByUrl(context: Context, url: String) {
        val cur = loadUrls(context).filterNot { it == url }
        saveUrls(context, cur)
    }

    private fun loadUrls(context: Context): List<String> = load(context).map { it.rawUrl }

    private fun saveUrls(context: Context, urls: List<String>) {
        val arr = org.json.JSONArray(urls)
        SettingsStore.saveRaw(context, KEY, arr.toString())
    }

    private fun hash(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The first 8 digest bytes give 16 hex characters.
        return md.digest(s.toByteArray()).take(8).joinToString("") {
            "%02x".format(it)
        }
    }
}
