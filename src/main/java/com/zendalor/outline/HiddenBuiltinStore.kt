/*
 * Keeps the ids of hidden keys as one JSON array string in SettingsStore and removes those keys
 * from catalogs. Every call rereads the stored set, and each write replaces the whole array.
 * filter drops only FREE_MVIBE keys whose id is in the set, so keys from other sources pass
 * through even if their id was hidden.
 */
package com.zendalor.outline

import android.content.Context
import com.zendalor.data.SettingsStore
import org.json.JSONArray

/**
 * Скрытые встроенные бесплатные ключи (канал mvibe). Скрытый ключ не
 * показывается в списке, но остаётся в памяти и может быть восстановлен.
 */
object HiddenBuiltinStore {

    private const val KEY = "hidden_builtin_keys"

    fun hide(context: Context, keyId: String) {
        val ids = loadIds(context).toMutableSet()
        ids.add(keyId)
        save(context, ids)
    }

    fun unhide(context: Context, keyId: String) {
        val ids = loadIds(context).toMutableSet()
        // Storage is rewritten only when the id was actually present.
        if (ids.remove(keyId)) save(context, ids)
    }

    fun isHidden(context: Context, keyId: String): Boolean =
        loadIds(context).contains(keyId)

    /** Каталог для UI: скрывает только встроенные бесплатные ключи. */
    fun filter(context: Context, keys: List<OutlineKey>): List<OutlineKey> {
        return keys.filterNot {
            // isHidden rereads storage for each FREE_MVIBE key in the list.
            it.source == KeySource.FREE_MVIBE && isHidden(context, it.id)
        }
    }

    private fun loadIds(context: Context): Set<String> {
        // A missing value and bad JSON both give an empty set, which unhides everything.
        val raw = SettingsStore.prefsRaw(context, KEY) ?: return emptySet()
        return try {
            val arr = org.json.JSONArray(raw)
            val set = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                set.add(arr.getString(i))
            }
            set
        } catch (_: Exception) {
            emptySet()
        }
    }

    private fun save(context: Context, ids: Set<String>) {
        val arr = org.json.JSONArray(ids.toList())
        SettingsStore.saveRaw(context, KEY, arr.toString())
    }
}
