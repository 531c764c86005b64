/*
 * Finds which of a fixed list of Telegram-style clients are installed. resolveInstalled keeps the
 * order of ALL, so its first element is the highest-priority installed client, and installed only
 * checks that the result is non-empty.
 */
package com.zendalor.telegram

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object TelegramPackages {

    /** Известные пакеты Telegram-подобных клиентов (порядок = приоритет выбора). */
    val ALL: List<String> = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "click.vpgram.messenger",
        "org.thunderdog.challegram",
        "com.exteragram.messenger",
        "com.radolyn.ayugram",
        "com.iMe.android",
        "org.nivera.nicegram",
        "nekox.messenger",
    )

    fun resolveInstalled(context: Context): List<String> {
        val pm = context.packageManager
        // Order follows ALL, not install order: with only nicegram and exteragram present, the
        // result is [com.exteragram.messenger, org.nivera.nicegram].
        return ALL.filter { pkg -> isInstalled(pm, pkg) }
    }

    fun installed(context: Context): Boolean = resolveInstalled(context).isNotEmpty()

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean {
        // Packages without a launcher activity still count if getApplicationInfo finds them below.
        if (pm.getLaunchIntentForPackage(pkg) != null) return true
        return try {
            // API 33+ needs the ApplicationInfoFlags overload, and older releases use the int
            // overload; NameNotFoundException means the package is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(pkg, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
