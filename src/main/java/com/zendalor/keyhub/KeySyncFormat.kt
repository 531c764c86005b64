/*
 * Builds the sync status text from the last sync time in SettingsStore and the last error and key
 * count in RemoteKeySync.
 */
package com.zendalor.keyhub

import android.content.Context
import com.zendalor.R
import com.zendalor.data.SettingsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object KeySyncFormat {

    fun statusLine(context: Context): String {
        val at = SettingsStore.keyCatalogLastSyncAt(context)
        // When no sync time is recorded (zero or negative), the text shows the last error if there
        // is one, and the never-synced text otherwise.
        if (at <= 0L) {
            val err = RemoteKeySync.lastError
            return if (!err.isNullOrBlank()) {
                context.getString(R.string.keys_sync_fail_detail, err)
            } else {
                context.getString(R.string.keys_sync_never)
            }
        }
        val syncedAt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(at))
        val base = context.getString(R.string.keys_sync_status, syncedAt)
        val n = RemoteKeySync.lastKeyCount
        // The count is appended only when positive, for example "… · 12".
        return if (n > 0) "$base · $n" else base
    }
}
