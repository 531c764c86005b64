/*
 * Restricts a VPN builder so that only chosen apps go through the tunnel: a fixed
 * YouTube/Instagram set, the installed Telegram clients, or one given package. Each public entry
 * hands its list to applyPackages, which skips packages that are not installed. If no package was
 * added, it throws IllegalStateException with the caller's message.
 */
package com.zendalor.core

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService

import com.zendalor.telegram.TelegramPackages

object SplitTunnel {
    private val YT_IG_PACKAGES = listOf(
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.google.android.youtube.go",
        "app.revanced.android.youtube",
        "app.revanced.android.apps.youtube.music",
        "com.instagram.android",
        "com.instagram.lite",
    )

    fun apply(builder: VpnService.Builder, context: Context) {
        applyPackages(builder, context, YT_IG_PACKAGES, "no target apps installed")
    }

    fun applyTelegram(builder: VpnService.Builder, context: Context) {
        val pkgs = TelegramPackages.resolveInstalled(context)
        // Fails early when resolveInstalled finds nothing, with the same message applyPackages
        // would give for an empty list.
        check(pkgs.isNotEmpty()) { "Telegram not installed" }
        applyPackages(builder, context, pkgs, "Telegram not installed")
    }

    fun applySingleApp(builder: VpnService.Builder, context: Context, packageName: String) {
        applyPackages(builder, context, listOf(packageName), "app not installed")
    }

    private fun applyPackages(
        builder: VpnService.Builder,
        context: Context,
        packages: List<String>,
        errorMessage: String,
    ) {
        val pm = context.packageManager
        var added = 0
        for (pkg in packages) {
            // Either call throws NameNotFoundException for an absent package, and the catch skips
            // it, so added counts only packages actually allowed. For example, with only Instagram
            // installed from the fixed list, added ends at 1 and the check passes.
            try {
                pm.getApplicationInfo(pkg, 0)
                builder.addAllowedApplication(pkg)
                added++
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        check(added > 0) { errorMessage }
    }
}
