/*
 * Turns user actions into intents for ZendaLorService, each tagged with one of the action strings
 * below. Connecting goes through start, which stores the chosen mode, stops the proxy runtime and
 * starts the service in the foreground with the mode as an extra. rotate and reconnect connect
 * afresh when the active flag is false, while pause then does nothing. Several methods set
 * StatusBus first, so listeners see CONNECTING or DISCONNECTING at once. disconnect forces the
 * flag and the state off itself.
 */
package com.zendalor.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.zendalor.core.IconGuard
import com.zendalor.core.ProxyRuntime
import com.zendalor.data.SettingsStore

/**
 * Starts, stops and retunes the tunnel service.
 */
object VpnController {
    const val START: String = "com.zendalor.START"
    const val STOP: String = "com.zendalor.STOP"
    const val ROTATE: String = "com.zendalor.ROTATE"
    const val RECONNECT: String = "com.zendalor.RECONNECT"
    const val PAUSE: String = "com.zendalor.PAUSE"
    const val RESUME: String = "com.zendalor.RESUME"

    /** Connect in the given mode. Call only after VpnService.prepare() returns null. */
    fun connect(context: Context, mode: String = SettingsStore.CONNECTION_UNIVERSAL) {
        start(context, mode)
    }

    /** Connects in Telegram mode. */
    fun connectTelegram(context: Context) {
        start(context, SettingsStore.CONNECTION_TELEGRAM)
    }

    private fun start(context: Context, mode: String) {
        IconGuard.enforce(context.applicationContext)
        // The mode is stored before the service starts, so rotate and reconnect can later reuse it
        // through connectionMode.
        SettingsStore.saveConnectionMode(context, mode)
        ProxyRuntime.stop(true)
        val intent = Intent(context, ZendaLorService::class.java)
            .setAction(START)
            .putExtra(EXTRA_CONNECTION_MODE, mode)
        // A foreground start is used because callers include the boot receiver and the tile, which
        // are not in the foreground.
        ContextCompat.startForegroundService(context, intent)
    }

    /** Sends ROTATE to a running tunnel; connects if none is up. */
    fun rotate(context: Context) {
        if (!ZendaLorService.active) {
            connect(context, SettingsStore.connectionMode(context))
            return
        }
        StatusBus.set(VpnState.CONNECTING, context)
        val intent = Intent(context, ZendaLorService::class.java).setAction(ROTATE)
        // Failures are ignored here; unlike reconnect, there is no fallback to a fresh connect.
        try {
            context.startService(intent)
        } catch (_: Exception) {
            // best-effort
        }
    }

    /**
     * Retune while the tunnel stays up. Delivers RECONNECT to the existing service;
     * falls back to a fresh connect if that fails.
     */
    fun reconnect(context: Context) {
        if (!ZendaLorService.active) {
            connect(context, SettingsStore.connectionMode(context))
            return
        }
        StatusBus.set(VpnState.CONNECTING, context)
        val intent = Intent(context, ZendaLorService::class.java).setAction(RECONNECT)
        try {
            context.startService(intent)
        } catch (_: Exception) {
            // If the intent cannot be delivered, a full connect is made with the stored mode.
            connect(context, SettingsStore.connectionMode(context))
        }
    }

    fun pause(context: Context) {
        // pause leaves StatusBus unchanged and only forwards the PAUSE intent.
        if (!ZendaLorService.active) return
        val intent = Intent(context, ZendaLorService::class.java).setAction(PAUSE)
        try {
            context.startService(intent)
        } catch (_: Exception) {
            // ignore
        }
    }

    fun resume(context: Context) {
        // Unlike the other actions, resume checks no flag and always uses a foreground start.
        StatusBus.set(VpnState.CONNECTING, context)
        val intent = Intent(context, ZendaLorService::class.java).setAction(RESUME)
        ContextCompat.startForegroundService(context, intent)
    }

    fun disconnect(context: Context) {
        // Show teardown immediately.
        StatusBus.set(VpnState.DISCONNECTING, context)
        val intent = Intent(context, ZendaLorService::class.java).setAction(STOP)
        try {
            // STOP goes to the running service first; stopService and the local cleanup below then
            // run even if delivery failed.
            context.startService(intent)
        } catch (_: Exception) {
            // ignore
        }
        context.stopService(Intent(context, ZendaLorService::class.java))
        ProxyRuntime.stop(true)
        // The flag and the state are forced off here, so a later sync moves from DISCONNECTING to
        // OFF only once the service is no longer listed.
        ZendaLorService.active = false
        StatusBus.set(VpnState.OFF, context)
    }

    /**
     * Extra key under which start passes the connection mode to the service.
     */
    const val EXTRA_CONNECTION_MODE = "connection_mode"
}
