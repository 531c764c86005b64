/*
 * Keeps one process-wide tunnel state and sends a bare ACTION broadcast whenever it changes. set
 * applies a state pushed by callers. sync rederives the state from whether the service is listed
 * as running and from the service's active flag. Receivers get no payload and must read state
 * themselves.
 */
package com.zendalor.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

/** Holds the tunnel state and broadcasts its changes. */
object StatusBus {
    const val ACTION: String = "com.zendalor.STATUS"

    /**
     * Volatile, so a write on one thread is seen by readers on other threads; only this object can
     * assign it.
     */
    @Volatile var state: VpnState = VpnState.OFF
        private set

    fun set(newState: VpnState, context: Context? = null) {
        // A repeated value sends nothing, and a null context changes the state without any
        // broadcast.
        if (state == newState) return
        state = newState
        context?.sendBroadcast(Intent(ACTION))
    }

    fun sync(context: Context) {
        val prev = state
        val serviceUp = isServiceRunning(context)
        val serviceAlive = serviceUp || ZendaLorService.active
        // ERROR survives every sync and can only be left through set. Example: if prev is
        // DISCONNECTING and the service is still listed, the state stays DISCONNECTING; once the
        // service is gone and inactive, it becomes OFF.
        state = when {
            prev == VpnState.ERROR -> VpnState.ERROR
            prev == VpnState.PAUSED && serviceUp -> VpnState.PAUSED
            // Stay in DISCONNECTING until the service is gone.
            prev == VpnState.DISCONNECTING -> if (serviceAlive) VpnState.DISCONNECTING else VpnState.OFF
            ZendaLorService.active -> VpnState.ON
            serviceUp && prev == VpnState.CONNECTING -> VpnState.CONNECTING
            serviceUp -> VpnState.CONNECTING     // service running but not active yet
            prev == VpnState.CONNECTING -> VpnState.OFF
            else -> VpnState.OFF
        }
        if (state != prev) context.sendBroadcast(Intent(ACTION))
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The deprecated call still returns the caller's own services on newer releases, which is
        // enough because only this app's service class is matched.
        return am.getRunningServices(Int.MAX_VALUE).any { it.service.className == ZendaLorService::class.java.name }
    }
}
