/*
 * Gathers every setting that shapes a tunnel config into one snapshot of read-only values. Each
 * field has a default, and the companion factory fills all fourteen fields: thirteen come from
 * SettingsStore, and the localhost credentials come from LocalhostAuth. Because it is a data
 * class, two snapshots holding equal settings compare equal.
 */
package com.zendalor.xray

import android.content.Context

import com.zendalor.core.LocalhostAuth
import com.zendalor.data.SettingsStore

/**
 * Settings-derived inputs for building a tunnel config: the TUN MTU, Mux /
 * Fragment / Noise blocks, and the localhost credentials. [fromContext] reads them
 * all from the settings store.
 */
data class TunnelBuildOptions(
    val mtu: Int = 1500,
    val muxEnabled: Boolean = false,
    val muxConcurrency: Int = 8,
    val muxXudpConcurrency: Int = 16,
    val muxXudpUdp443: String = "reject",
    val fragmentEnabled: Boolean = false,
    val fragmentPackets: String = "tlshello",
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",
    val noiseEnabled: Boolean = false,
    val noiseType: String = "rand",
    val noisePacket: String = "10-20",
    val noiseDelay: String = "10-16",
    /** Localhost credentials, or null when none are set. */
    val localhostAuth: Pair<String, String>? = null,
) {
    /**
     * The factory passes every parameter explicitly, so the constructor defaults take effect only
     * when an instance is built directly.
     */
    companion object {
        /**
         * Each call reads the stores anew; a setting changed afterwards is not reflected in an
         * instance already built, so callers must call this again to pick it up.
         */
        fun fromContext(ctx: Context) = TunnelBuildOptions(
            mtu = SettingsStore.tunMtu(ctx),
            muxEnabled = SettingsStore.muxEnabled(ctx),
            muxConcurrency = SettingsStore.muxConcurrency(ctx),
            muxXudpConcurrency = SettingsStore.muxXudpConcurrency(ctx),
            muxXudpUdp443 = SettingsStore.muxXudpUdp443(ctx),
            fragmentEnabled = SettingsStore.fragmentEnabled(ctx),
            fragmentPackets = SettingsStore.fragmentPackets(ctx),
            fragmentLength = SettingsStore.fragmentLength(ctx),
            fragmentInterval = SettingsStore.fragmentInterval(ctx),
            noiseEnabled = SettingsStore.noiseEnabled(ctx),
            noiseType = SettingsStore.noiseType(ctx),
            noisePacket = SettingsStore.noisePacket(ctx),
            noiseDelay = SettingsStore.noiseDelay(ctx),
            localhostAuth = LocalhostAuth.credentials(ctx),
        )
    }
}
