/*
 * Chooses the physical network that sits under a VPN, preferring Wi-Fi to cellular. Each transport
 * picker first accepts the active network if it is usable and of that transport. Otherwise it
 * scans all networks and returns the last validated match, or failing that, the last usable one.
 * isPhysicalUsable filters out VPN, suspended and non-internet networks, and label turns a network
 * into a short transport name.
 */
package com.zendalor.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

object VpnNetworkPicker {

    /**
     * Cellular is tried only when no usable Wi-Fi exists, even if the Wi-Fi that was found is
     * unvalidated.
     */
    fun best(cm: ConnectivityManager): Network? {
        val wifi = bestWifi(cm)
        if (wifi != null) return wifi
        return bestCellular(cm)
    }

    fun bestWifi(cm: ConnectivityManager): Network? {
        var lastWifi: Network? = null
        var readyWifi: Network? = null

        // The active network is returned at once even when it is not validated, ahead of any
        // validated Wi-Fi the scan would find.
        cm.activeNetwork?.let { active ->
            val caps = cm.getNetworkCapabilities(active)
            if (caps != null &&
                isPhysicalUsable(caps) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            ) {
                return active
            }
        }

        // lastWifi is the last match in allNetworks order. A validated network wins over an
        // unvalidated one.
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (!isPhysicalUsable(caps)) continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            lastWifi = net
            if (isReady(caps)) readyWifi = net
        }
        return readyWifi ?: lastWifi
    }

    /**
     * Mirrors bestWifi with TRANSPORT_CELLULAR. A network that has only ethernet transport passes
     * isPhysicalUsable, yet neither picker returns it.
     */
    fun bestCellular(cm: ConnectivityManager): Network? {
        var lastCell: Network? = null
        var readyCell: Network? = null

        cm.activeNetwork?.let { active ->
            val caps = cm.getNetworkCapabilities(active)
            if (caps != null &&
                isPhysicalUsable(caps) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ) {
                return active
            }
        }
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (!isPhysicalUsable(caps)) continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue
            lastCell = net
            if (isReady(caps)) readyCell = net
        }
        return readyCell ?: lastCell
    }

    fun hasWifi(cm: ConnectivityManager): Boolean = bestWifi(cm) != null

    fun isPhysicalUsable(caps: NetworkCapabilities): Boolean {
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // Rejecting VPN transport keeps a VPN from being chosen as the network under the tunnel.
        if (caps.isVpnTransport()) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    fun isReady(caps: NetworkCapabilities): Boolean =
        isPhysicalUsable(caps) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    fun label(cm: ConnectivityManager, network: Network): String {
        val caps = cm.getNetworkCapabilities(network) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> cellularLabel(caps)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * On API 29 and later it guesses a generation from the advertised downlink. For example,
     * 150,000 kbps gives 5g, 3,000 gives mobile, and 0 or 20,000 give 4g. Older releases always
     * get 4g.
     */
    private fun cellularLabel(caps: NetworkCapabilities): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val downlink = caps.linkDownstreamBandwidthKbps
            when {
                downlink >= 100_000 -> "5g"
                downlink in 1..4_999 -> "mobile"
                else -> "4g"
            }
        } else {
            "4g"
        }

    private fun NetworkCapabilities.isVpnTransport(): Boolean =
        hasTransport(NetworkCapabilities.TRANSPORT_VPN)
}
