/*
 * Keeps a VpnService's underlying network set to a usable physical network and follows
 * Wi‑Fi/cellular changes. attachVpn stores the service and callbacks, registers a
 * ConnectivityManager callback and picks a first network via applyBest. Callback events and the
 * cellular poll all end in applyUnderlying, which calls setUnderlyingNetworks and records
 * lastNetwork and lastLabel. When nothing usable is found, switchToCellular polls for cellular;
 * after the poll limit, scheduleFallback waits and fires onFallback if there is still no network.
 * unregister cancels pending runnables and clears all shared state.
 */
package com.zendalor.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

object NetworkMonitor {
    private const val TAG = "NetworkMonitor"

    /**
     * Wait before onFallback fires, counted from when scheduleFallback is called.
     */
    private const val FALLBACK_AFTER_MS = 12_000L
    /**
     * 30 attempts 200 ms apart, with the first run posted at once, give roughly 5.8 s of polling
     * before the fallback timer starts.
     */
    private const val CELLULAR_POLL_MS = 200L
    private const val CELLULAR_POLL_MAX = 30

    private var vpnService: VpnService? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Compared by networkHandle to detect a real switch. It is cleared on loss so the fallback
     * check and underlyingNetworks no longer use it.
     */
    private var lastNetwork: Network? = null
    /**
     * Label of lastNetwork, used as the "from" side of isCrossHandoff.
     */
    private var lastLabel: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private var fallbackRunnable: Runnable? = null
    private var cellularPollRunnable: Runnable? = null
    private var cellularPollAttempts = 0
    /**
     * Invoked with true and the new label after a Wi‑Fi/cellular switch, or with false and "none"
     * when applyBest finds nothing and notifyHandoff is set.
     */
    private var onHandoff: ((crossSession: Boolean, label: String) -> Unit)? = null
    private var onFallback: (() -> Unit)? = null

    /**
     * Callbacks are stored before registering so early events can use them. The first
     * applyUnderlying sees a null lastLabel, so it never reports a cross handoff, and
     * notifyHandoff=false suppresses a "none" report at attach.
     */
    fun attachVpn(
        service: VpnService,
        onHandoff: ((crossSession: Boolean, label: String) -> Unit)? = null,
        onFallback: (() -> Unit)? = null
    ) {
        this.vpnService = service
        this.onHandoff = onHandoff
        this.onFallback = onFallback
        registerCallback(service)
        applyBest(service, notifyHandoff = false)
    }

    /**
     * Pending runnables are cancelled before state is cleared, so no poll or fallback acts after
     * teardown.
     */
    fun unregister(context: Context) {
        cancelPending()
        unregisterCallback(context)
        vpnService = null
        onHandoff = null
        onFallback = null
        lastNetwork = null
        lastLabel = null
    }

    /**
     * Falls back to the remembered lastNetwork when the picker has no best network. Returns null
     * when neither exists or there is no ConnectivityManager.
     */
    fun underlyingNetworks(context: Context): Array<Network>? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val best = VpnNetworkPicker.best(cm) ?: lastNetwork ?: return null
        return arrayOf(best)
    }

    private fun registerCallback(context: Context) {
        // Dropping any earlier callback keeps at most one registered when attachVpn is called
        // again.
        unregisterCallback(context)
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A newly available network ends any wait for cellular, even if this network is
                // then rejected below.
                cancelCellularPoll()
                val caps = cm.getNetworkCapabilities(network) ?: return
                if (!VpnNetworkPicker.isPhysicalUsable(caps)) return
                // Cellular that stays up beside Wi-Fi is not the best network, so it is not taken.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && VpnNetworkPicker.hasWifi(cm)) return
                applyUnderlying(context, network, caps, "available")
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Events for a VPN-transport network are ignored, so the VPN is never chosen as
                // its own underlying network.
                if (caps.isVpnTransport()) return
                if (!VpnNetworkPicker.isPhysicalUsable(caps)) return
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && VpnNetworkPicker.hasWifi(cm)) return
                applyUnderlying(context, network, caps, "capabilities")
            }

            override fun onLost(network: Network) {
                val label = VpnNetworkPicker.label(cm, network)
                Log.i(TAG, "physical network lost: $label")
                cancelCellularPoll()
                // Only clears when the lost network is the one currently held.
                if (lastNetwork?.networkHandle == network.networkHandle) lastNetwork = null
                // Wi‑Fi ушёл → срочно cellular + poll
                if (label != "wifi" && VpnNetworkPicker.hasWifi(cm)) {
                    // Example: losing a cellular network while Wi‑Fi remains re-runs applyBest and
                    // may report "none". Losing a network labelled "wifi", or any loss with no
                    // Wi‑Fi left, goes to switchToCellular.
                    applyBest(context, notifyHandoff = true)
                } else {
                    switchToCellular(context, cm, "lost-wifi")
                }
            }
        }
        callback = cb

        // Callbacks only fire for networks that have internet capability and are not suspended.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .build()

        try {
            // On the main looper the callbacks and the poll and fallback runnables never run at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cm.registerNetworkCallback(req, cb, handler)
            } else {
                cm.registerNetworkCallback(req, cb)
            }
            Log.i(TAG, "registered (wifi/4g handoff)")
        } catch (e: Exception) {
            Log.w(TAG, "register failed", e)
            // With callback null, unregisterCallback skips it, and only the initial applyBest
            // result is applied.
            callback = null
        }
    }

    private fun switchToCellular(
        context: Context,
        cm: ConnectivityManager,
        reason: String
    ) {
        val cell = VpnNetworkPicker.bestCellular(cm)
        if (cell != null) {
            // If the capabilities can't be read, it returns without starting a poll.
            val caps = cm.getNetworkCapabilities(cell) ?: return
            if (VpnNetworkPicker.isPhysicalUsable(caps)) {
                applyUnderlying(context, cell, caps, reason)
                return
            }
        }
        Log.i(TAG, "cellular not ready, polling...")
        startCellularPoll(context)
    }

    private fun startCellularPoll(context: Context) {
        cancelCellularPoll()
        cellularPollAttempts = 0
        // Stops at the first usable cellular network. Otherwise it reposts itself until
        // CELLULAR_POLL_MAX attempts, then hands off to the fallback timer.
        cellularPollRunnable = Runnable {
            cellularPollAttempts++
            val cm = context.getSystemService(ConnectivityManager::class.java)
            if (cm != null) {
                val cell = VpnNetworkPicker.bestCellular(cm)
                val caps = cell?.let { cm.getNetworkCapabilities(it) }
                if (cell != null && caps != null && VpnNetworkPicker.isPhysicalUsable(caps)) {
                    applyUnderlying(context, cell, caps, "cell-poll-$cellularPollAttempts")
                    return@Runnable
                }
            }
            if (cellularPollAttempts < CELLULAR_POLL_MAX) {
                // Reposts through the field, so once cancelCellularPoll nulls it, no further run
                // is queued.
                cellularPollRunnable?.let { handler.postDelayed(it, CELLULAR_POLL_MS) }
            } else {
                Log.w(TAG, "cellular poll timeout")
                scheduleFallback()
            }
        }
        handler.post(cellularPollRunnable!!)
    }

    private fun unregisterCallback(context: Context) {
        val cb = callback ?: return
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
        callback = null
    }

    private fun applyUnderlying(
        context: Context,
        network: Network,
        caps: NetworkCapabilities,
        reason: String
    ) {
        val service = vpnService ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val label = VpnNetworkPicker.label(cm, network)
        val changed = lastNetwork?.networkHandle != network.networkHandle
        // A cross-session switch needs a different handle and a wifi-like/cell-like label change.
        // For example, "wifi" to "4g" counts, but "4g" to "5g" does not.
        val crossSession = changed && isCrossHandoff(lastLabel, label)

        try {
            service.setUnderlyingNetworks(arrayOf(network))
        } catch (e: Exception) {
            // Failure is only logged, and lastNetwork is still updated to this network.
            Log.w(TAG, "setUnderlyingNetworks failed", e)
        }

        lastNetwork = network
        lastLabel = label
        // A network is now held, so a pending fallback is no longer needed.
        cancelFallback()

        // Readiness is only logged and does not affect the choice.
        val validated = VpnNetworkPicker.isReady(caps)
        Log.i(
            TAG,
            "handoff -> $label ($reason, validated=$validated, cross=$crossSession)"
        )
        if (crossSession) onHandoff?.invoke(true, label)
    }

    private fun applyBest(context: Context, notifyHandoff: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val best = VpnNetworkPicker.best(cm)
        if (best != null) {
            val caps = cm.getNetworkCapabilities(best)
            if (caps != null && VpnNetworkPicker.isPhysicalUsable(caps)) {
                applyUnderlying(context, best, caps, "refresh")
                return
            }
        }
        // With Wi‑Fi present but nothing usable picked, it reports "none" if asked and starts the
        // fallback timer. Without Wi‑Fi it tries cellular instead.
        if (VpnNetworkPicker.hasWifi(cm)) {
            Log.i(TAG, "handoff -> none (refresh)")
            if (notifyHandoff) onHandoff?.invoke(false, "none")
            scheduleFallback()
        } else {
            switchToCellular(context, cm, "refresh-no-wifi")
        }
    }

    private fun scheduleFallback() {
        // Nothing is scheduled when attachVpn got no onFallback.
        if (onFallback == null) return
        cancelFallback()
        fallbackRunnable = Runnable {
            val ctx = vpnService ?: return@Runnable
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return@Runnable
            // Fires only if, after the delay, there is still neither a best network nor a
            // remembered one.
            if (VpnNetworkPicker.best(cm) == null && lastNetwork == null) {
                Log.w(TAG, "no physical network ${FALLBACK_AFTER_MS}ms — fallback")
                onFallback?.invoke()
            }
        }
        handler.postDelayed(fallbackRunnable!!, FALLBACK_AFTER_MS)
    }

    private fun isCrossHandoff(from: String?, to: String): Boolean {
        // A null previous label, the same label, or any label outside both sets yields false.
        if (from == null || from == to) return false
        val wifiLike = setOf("wifi", "ethernet")
        val cellLike = setOf("4g", "5g", "mobile")
        return (from in wifiLike && to in cellLike) || (from in cellLike && to in wifiLike)
    }

    private fun NetworkCapabilities.isVpnTransport(): Boolean =
        hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    private fun cancelCellularPoll() {
        cellularPollRunnable?.let { handler.removeCallbacks(it) }
        cellularPollRunnable = null
        // Resetting the counter keeps the next poll's numbering at 1.
        cellularPollAttempts = 0
    }

    private fun cancelFallback() {
        fallbackRunnable?.let { handler.removeCallbacks(it) }
        fallbackRunnable = null
    }

    private fun cancelPending() {
        cancelCellularPoll()
        cancelFallback()
    }
}
