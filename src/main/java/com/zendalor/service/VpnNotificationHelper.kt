/*
 * Builds the tunnel's status notification on a low-importance channel. ensureChannel creates that
 * channel on Android O and later, where a notification needs an existing channel. build returns a
 * notification whose text may carry speeds and totals. Its buttons send PAUSE or RESUME, plus
 * STOP, straight to ZendaLorService, and tapping the body opens MainActivity.
 */
package com.zendalor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zendalor.R
import com.zendalor.core.TunnelStats
import com.zendalor.ui.MainActivity

object VpnNotificationHelper {
    const val CHANNEL: String = "zendalor_vpn"
    const val NOTIFICATION_ID: Int = 42

    fun ensureChannel(context: Context) {
        // Notification channels do not exist before Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id does not reset the user's
        // settings for it, so repeated calls are harmless.
        nm.createNotificationChannel(ch)
    }

    fun build(
        context: Context,
        statusText: String,
        paused: Boolean,
        showSpeed: Boolean,
        downBps: Double,
        upBps: Double,
        totalDown: Long = 0,
        totalUp: Long = 0,
    ): Notification {
        // Each PendingIntent gets its own request code, 0 to 3. FLAG_IMMUTABLE is required for
        // them on API 31 and later.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val stop = PendingIntent.getService(
            context, 1,
            Intent(context, ZendaLorService::class.java).setAction(VpnController.STOP),
            flags
        )
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_power)
            .setContentIntent(open)
            .setOngoing(!paused)
            .setOnlyAlertOnce(true)

        var text = statusText
        // Example: with speeds shown and both totals zero, the text is statusText followed by the
        // down and up speeds, with no Σ part; the totals are added once either one is above zero.
        // Speeds are never shown while paused.
        if (showSpeed && !paused) {
            val down = TunnelStats.formatSpeed(downBps)
            val up = TunnelStats.formatSpeed(upBps)
            val totals = if (totalDown > 0 || totalUp > 0) {
                " · Σ↓${TunnelStats.formatTotal(totalDown)} Σ↑${TunnelStats.formatTotal(totalUp)}"
            } else ""
            text = "$statusText · ↓$down ↑$up$totals"
        }
        builder.setContentText(text)

        // Paused shows Resume and Stop; otherwise Pause and Stop. Stop is always the last button.
        if (paused) {
            val resume = PendingIntent.getService(
                context, 2,
                Intent(context, ZendaLorService::class.java).setAction(VpnController.RESUME),
                flags
            )
            builder.addAction(R.drawable.ic_power, context.getString(R.string.action_resume), resume)
        } else {
            val pause = PendingIntent.getService(
                context, 3,
                Intent(context, ZendaLorService::class.java).setAction(VpnController.PAUSE),
                flags
            )
            builder.addAction(R.drawable.ic_power, context.getString(R.string.action_pause), pause)
        }
        builder.addAction(R.drawable.ic_power, context.getString(R.string.action_stop), stop)

        return builder.build()
    }
}
