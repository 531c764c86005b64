package com.zendalor.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Binds the process to the Network picked by [VpnNetworkPicker].
 */
object NetworkBinder {
    private const val TAG = "NetworkBinder"

    /** bind to the picked VPN-client Network; no-op if none. */
    fun bindUnderlying(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return bindToNetwork(cm, VpnNetworkPicker.best(cm))
    }

    /** bind to a specific Network, or the picked VPN client one. */
    fun bindToNetwork(context: Context, network: Network?): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // A null network falls back to the picker's choice.
        return bindToNetwork(cm, network ?: VpnNetworkPicker.best(cm))
    }

    private fun bindToNetwork(cm: ConnectivityManager, network: Network?): Boolean {
        // False when neither the caller nor the picker supplies a network.
        network ?: return false
        return try {
            val ok = cm.bindProcessToNetwork(network)
            Log.i(TAG, "bind ${VpnNetworkPicker.label(cm, network)} ok=$ok")
            ok
        } catch (e: SecurityException) {
            Log.w(TAG, "bind denied: ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "bind failed", e)
            false
        }
    }

    /** Unbind (null) — restores the process default network. */
    fun unbind(context: Context) {
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.bindProcessToNetwork(null) ?: return
            Log.i(TAG, "unbind")
        } catch (e: Exception) {
            Log.w(TAG, "unbind failed", e)
        }
    }

    /**
     * Open HttpURLConnection to [url] over the picked VPN-client Network.
     * Falls back to the default network if none is picked.
     */
    @Throws(IOException::class)
    fun openHttp(context: Context, url: String): HttpURLConnection {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm?.let { VpnNetworkPicker.best(it) }
        // Side effect: the whole process is also bound to this network, and a failed bind is
        // ignored.
        if (network != null) bindToNetwork(context, network)

        val urlObj = URL(url)
        if (network != null) {
            // Routes this connection over the picked network, whether or not the process bind
            // succeeded.
            val conn = (network.openConnection(urlObj) as HttpURLConnection)
            Log.i(TAG, "openHttp via ${VpnNetworkPicker.label(cm!!, network)}")
            return conn
        }
        // No network is picked, so the process binding is left as it is.
        return urlObj.openConnection() as HttpURLConnection
    }
}
