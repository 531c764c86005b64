/*
 * Reads the stored maintenance flag and end timestamp, checks them against the current wall clock,
 * and turns a remaining span into a clock-style countdown string.
 */
package com.zendalor.core

import android.content.Context
import com.zendalor.data.SettingsStore

/** Maintenance gate: active while maintenance is enabled and its end time is still ahead. */
object MaintenanceGate {

    fun isActive(ctx: Context): Boolean {
        if (!SettingsStore.maintenanceEnabled(ctx)) return false
        return SettingsStore.maintenanceEndsAt(ctx) > System.currentTimeMillis()
    }

    fun remainingMs(ctx: Context): Long {
        val end = SettingsStore.maintenanceEndsAt(ctx)
        return (end - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun formatRemaining(ms: Long): String {
        // Rounds up to whole seconds, so 1 ms shows 00:01 and only 0 ms shows 00:00; 3661000 ms
        // gives 01:01:01.
        val s = (ms + 999) / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%02d:%02d:%02d".format(h, m, sec)
               else "%02d:%02d".format(m, sec)
    }
}
