package com.zendalor.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.zendalor.data.SettingsStore

/** Starts the tunnel after device boot when the autostart setting is enabled. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The intent may be null or carry another action; only BOOT_COMPLETED starts anything.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!SettingsStore.bootAutostartEnabled(context)) return
        // Needs VPN consent to exist already; VpnService.prepare returns intent if not.
        if (VpnService.prepare(context) != null) return
        // Connects in the default universal mode, not the last saved mode.
        VpnController.connect(context)
    }
}
