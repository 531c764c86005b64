package com.zendalor.ui

import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.zendalor.R
import com.zendalor.keyhub.KeySyncFormat
import com.zendalor.keyhub.RemoteKeySync
import com.zendalor.outline.OutlineKeyStatus
import com.zendalor.outline.OutlineSnapshot

/**
 * Shared remote key sync flow for the UI: updates the status line and buttons
 * and reports the result in a toast.
 */
object KeySyncActions {

    fun bindStatus(textView: TextView) {
        textView.text = KeySyncFormat.statusLine(textView.context)
    }

    /**
     * Syncs the remote keys; with [deepProbe] the keys are also probed. Disables the
     * buttons and shows a busy text in [statusView] while running, then finishes with
     * a success/failure toast and calls [onDone].
     */
    fun run(
        activity: AppCompatActivity,
        syncButton: MaterialButton?,
        refreshButton: MaterialButton?,
        statusView: TextView?,
        deepProbe: Boolean = false,
        onDone: ((OutlineSnapshot) -> Unit)? = null,
    ) {
        // Both buttons stay disabled until finish runs, so repeated taps cannot start overlapping
        // syncs.
        syncButton?.isEnabled = false
        refreshButton?.isEnabled = false
        statusView?.text = activity.getString(R.string.keys_sync_busy)

        // The outcome is read from RemoteKeySync's last* fields, not from snap. onDone runs only
        // after the buttons are re-enabled and the toast is shown.
        val finish: (OutlineSnapshot) -> Unit = { snap ->
            statusView?.text = KeySyncFormat.statusLine(activity)
            syncButton?.isEnabled = true
            refreshButton?.isEnabled = true
            if (RemoteKeySync.lastSyncSuccess) {
                val n = RemoteKeySync.lastKeyCount
                val msg = if (RemoteKeySync.lastFromCache) {
                    activity.getString(R.string.keys_sync_ok_cache, n)
                } else {
                    activity.getString(R.string.keys_sync_ok_count, n)
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            } else {
                // A blank error is treated like a missing one and gets the generic failure text.
                val err = RemoteKeySync.lastError?.takeIf { it.isNotBlank() }
                val msg = if (err != null) {
                    activity.getString(R.string.keys_sync_fail_detail, err)
                } else {
                    activity.getString(R.string.keys_sync_fail)
                }
                // Failures use the long toast so the error detail can be read.
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
            onDone?.invoke(snap)
        }

        // Only deepProbe selects the probing sync; the default is the fast path.
        if (deepProbe) {
            OutlineKeyStatus.syncKeysAndProbe(activity, true, finish)
        } else {
            OutlineKeyStatus.syncKeysFast(activity, finish)
        }
    }
}
