/*
 * Decides whether a key may be deleted, removes it from the store matching its source, then clears
 * the saved selection if it pointed at that key.
 */
package com.zendalor.outline

import android.content.Context
import com.zendalor.data.SettingsStore

object ServerAdmin {

    fun canDelete(key: OutlineKey): Boolean =
        key.host.isNotBlank() && key.source != KeySource.REMOTE_MVIBE

    fun delete(context: Context, key: OutlineKey): Boolean {
        if (!canDelete(key)) return false
        when (key.source) {
            KeySource.FREE_MVIBE -> {
                // Keys with this id prefix are removed by URL; other free keys are only hidden by
                // id.
                if (key.id.startsWith("free_dyn_")) {
                    FreeKeyStore.removeByUrl(context, key.rawUrl)
                } else {
                    HiddenBuiltinStore.hide(context, key.id)
                }
            }
            KeySource.SUBSCRIPTION, KeySource.MVIBE_PAID -> SubscriptionStore.removeKey(context, key)
            KeySource.REMOTE_MVIBE -> return false
            else -> Unit
        }
        // Sources without a store branch also reach here and return true.
        if (SettingsStore.outlineKeyId(context) == key.id) {
            SettingsStore.clearOutlineKeyId(context)
        }
        return true
    }
}
