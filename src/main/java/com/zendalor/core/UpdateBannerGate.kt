/*
 * Shows the update banner only when it is enabled in settings, a positive minimum version is
 * stored, and the installed version code is below that minimum.
 */
package com.zendalor.core

import android.content.Context

import com.zendalor.BuildConfig
import com.zendalor.data.SettingsStore

object UpdateBannerGate {

    fun shouldShow(ctx: Context): Boolean {
        if (!SettingsStore.updateBannerEnabled(ctx)) return false
        val min = SettingsStore.updateBannerMinVersion(ctx)
        if (min <= 0) return false
        return BuildConfig.VERSION_CODE < min
    }
}
