/*
 * Opens a SOCKS proxy deep link in an installed Telegram-style client so the client can apply or
 * clear that proxy. applySocksProxy pairs the host from SettingsStore with
 * SettingsStore.TELEGRAM_PORT, and clearSocksProxy sends an empty server with port "0". Both go
 * through openProxyLink, which targets the first installed client from TelegramPackages and tries
 * three link forms in order.
 */
package com.zendalor.telegram

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.zendalor.data.SettingsStore

/** Configures the Telegram SOCKS proxy via deep links. */
object TelegramHelper {
    private const val TAG = "TelegramHelper"

    fun applySocksProxy(context: Context): Boolean {
        val host = SettingsStore.proxyHost(context)
        return openProxyLink(context, host, SettingsStore.TELEGRAM_PORT)
    }

    fun clearSocksProxy(context: Context): Boolean {
        return openProxyLink(context, "", "0")
    }

    private fun openProxyLink(context: Context, server: String, port: String): Boolean {
        val links = listOf(
            "tg://socks?server=$server&port=$port",
            "tg://proxy?server=$server&port=$port",
            "https://t.me/socks?server=$server&port=$port",
        )
        // When no listed client is installed this is null, no package is set, and the system
        // resolves each link to any handler.
        val targetPkg = TelegramPackages.resolveInstalled(context).firstOrNull()
        for (link in links) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                    // NEW_TASK lets the intent start from a context that is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    targetPkg?.let { setPackage(it) }
                }
                context.startActivity(intent)
                Log.i(TAG, "opened proxy link: $link pkg=$targetPkg")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "link failed $link: ${e.message}")
            }
        }
        // False only after all three links failed.
        return false
    }
}
