/*
 * Shows the promo sheet only when it is enabled and has a non-blank id, body and URL. The id must
 * also differ from the last dismissed id, so a dismissal lasts until the id changes.
 */
package com.zendalor.core

import android.content.Context
import com.zendalor.data.SettingsStore

object PromoBannerGate {
    fun shouldShow(ctx: Context): Boolean {
        if (!SettingsStore.promoSheetEnabled(ctx)) return false
        val id = SettingsStore.promoSheetId(ctx)
        if (id.isBlank()) return false
        if (SettingsStore.promoSheetDismissedId(ctx) == id) return false
        val body = SettingsStore.promoSheetBody(ctx)
        val url = SettingsStore.promoSheetUrl(ctx)
        return body.isNotBlank() && url.isNotBlank()
    }
}
