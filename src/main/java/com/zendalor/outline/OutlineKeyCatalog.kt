package com.zendalor.outline

import android.content.Context
import com.zendalor.data.SettingsStore
import com.zendalor.keyhub.RemoteKeyStore

object OutlineKeyCatalog {

    /** Section title for free keys. */
    const val FREE_SECTION_TITLE = "Бесплатные сервера от Mvibe"

    /** Retired bundled tunnel ids, kept for migration. */
    val RETIRED_BUILTIN_IDS = setOf("nl", "nl217", "tw1", "tw2")

    /** Hide retired bundled ids and clear the pinned key if it was one of them. */
    fun retireOldBuiltins(context: Context) {
        RETIRED_BUILTIN_IDS.forEach { HiddenBuiltinStore.hide(context, it) }
        val chosen = SettingsStore.outlineKeyId(context)
        // Clear only a pinned id that is retired, so it is no longer chosen; other pinned ids
        // stay.
        if (chosen in RETIRED_BUILTIN_IDS) {
            SettingsStore.clearOutlineKeyId(context)
        }
    }

    /** Ключи из RemoteKeyStore и FreeKeyStore без дублей по id. Без context — пусто. */
    fun freeKeys(context: Context? = null): List<OutlineKey> {
        if (context == null) return emptyList()
        // Remote keys come first, so on an id clash distinctBy keeps the RemoteKeyStore entry and
        // drops the FreeKeyStore one.
        return (RemoteKeyStore.keys(context) +
            FreeKeyStore.load(context)).distinctBy { it.id }
    }

    /** Поиск по id через ServerRegistry; без context — null. */
    fun byId(id: String, context: Context? = null): OutlineKey? =
        context?.let { ServerRegistry.byId(it, id) }

    /** Первый бесплатный ключ или null. */
    fun defaultKey(context: Context): OutlineKey? =
        freeKeys(context).firstOrNull()
}
