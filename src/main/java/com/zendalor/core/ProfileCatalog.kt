/*
 * Maps profile ids and modes to entries that pair a display title with an argument string from
 * SettingsStore. Unknown ids, and any mode other than "telegram", resolve to the universal entry.
 * Both list functions return only that entry and ignore the context.
 */
package com.zendalor.core

import android.content.Context
import com.zendalor.data.SettingsStore

object ProfileCatalog {
    data class Entry(
        val id: String,
        val title: String,
        val args: String,
    )

    val all = listOf(
        Entry("universal", "Универсальный", SettingsStore.UNIVERSAL_PROFILE),
        Entry("telegram", "Telegram", SettingsStore.TELEGRAM_PROFILE),
    )

    fun universal() = all.first()
    /**
     * Builds a new Entry with the same values as the second item of all, so it compares equal to
     * that item.
     */
    fun telegram() = Entry("telegram", "Telegram", SettingsStore.TELEGRAM_PROFILE)

    fun forMode(mode: String): Entry =
        if (mode == "telegram") telegram() else universal()

    fun connectList(context: Context): List<Entry> = listOf(universal())

    fun ordered(context: Context): List<Entry> = listOf(universal())

    fun titleForId(id: String): String =
        all.find { it.id == id }?.title ?: universal().title

    /**
     * Returns false for every id.
     */
    fun isCarrierProfile(id: String): Boolean = false
}
