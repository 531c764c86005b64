/*
 * Exposes the tunnel as a Quick Settings toggle whose look follows the shared state. While the
 * tile is listening, a receiver for StatusBus.ACTION redraws it on each status broadcast. The
 * receiver is registered in onStartListening and removed in onStopListening. A click runs only
 * after the device is unlocked. If the tile setting is off, the click opens the main screen.
 * Otherwise it toggles the tunnel, first showing the VPN consent screen when consent is missing.
 */
package com.zendalor.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.zendalor.R
import com.zendalor.data.SettingsStore
import com.zendalor.ui.MainActivity

class MvibeQuickTile : TileService() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTile()
        }
    }

    override fun onStartListening() {
        val filter = IntentFilter(StatusBus.ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload with an export flag exists from API 33, so older releases fall back to
            // the plain overload.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        updateTile()
    }

    override fun onStopListening() {
        // Unregistering a receiver that is not registered throws, so an unmatched stop is
        // swallowed here instead of crashing the tile.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
    }

    override fun onClick() {
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        if (!SettingsStore.quickTileEnabled(this)) {
            unlockAndRun {
                startActivityAndCollapse(
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        unlockAndRun {
            // Refreshes StatusBus from the running services before the tunnel is toggled.
            StatusBus.sync(this)
            if (ZendaLorService.active) {
                VpnController.disconnect(this)
            } else {
                // A non-null intent means consent is still missing, so only the consent screen is
                // shown and connect is not called on this tap.
                val consent = VpnService.prepare(this)
                if (consent != null) {
                    consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivityAndCollapse(consent)
                } else {
                    VpnController.connect(this)
                }
            }
            updateTile()
        }
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val on = ZendaLorService.active
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.app_name)
        // When on, the subtitle is the active profile name, or the generic on label if that name
        // is blank.
        tile.subtitle = if (on) SettingsStore.activeProfileName(this).ifBlank { getString(R.string.state_on) } else getString(R.string.state_off)
        tile.updateTile()
    }
}
