/*
 * Runs one Xray tunnel at a time for an OutlineKey, either as a local SOCKS endpoint or over a TUN
 * descriptor. Each start stops what ran before, binds outgoing sockets to the underlying network,
 * builds a JSON config and passes it to XrayCore, then records activeKey. Shadowsocks keys with a
 * prefix go through OutlinePrefixSocks first. Start, restart and stop share the object lock, while
 * the *AndWait helpers poll outside it.
 */
package com.zendalor.outline

import android.content.Context
import android.util.Log
import com.zendalor.core.MvibeAppLog
import com.zendalor.core.NetworkBinder
import com.zendalor.xray.TunnelBuildOptions
import com.zendalor.xray.XrayConfigBuilder
import com.zendalor.xray.XrayCore

/**
 * Текущий туннель через Xray.
 */
object OutlineRuntime {
    private const val TAG = "OutlineRuntime"

    /**
     * Written only under the lock and volatile so currentKey() reads it without locking;
     * restartTun keeps it and rebuilds from it.
     */
    @Volatile
    private var activeKey: OutlineKey? = null

    @Synchronized
    fun startSocks(context: Context, key: OutlineKey, port: Int = XrayConfigBuilder.SOCKS_PORT) {
        // A different key, or a stopped core, gets a full stop and restart.
        if (activeKey?.id == key.id && XrayCore.running()) return
        stop()
        val opts = TunnelBuildOptions.fromContext(context.applicationContext)
        XrayCore.init(context.applicationContext)
        // Привязываем исходящие сокеты к underlying-сети до старта Xray.
        NetworkBinder.bindUnderlying(context.applicationContext)
        val json = XrayConfigBuilder.buildSocks(key, port, opts)
        Log.i(TAG, "xray socks start key=${key.id} proto=${key.protocol} port=$port")
        // Passes 0 where startTun passes the TUN descriptor.
        XrayCore.start(json, 0)
        // Set only after start returns, so if start throws, activeKey stays null from stop().
        activeKey = key
    }

    /** Ждём [XrayCore.running] после старта. */
    fun startSocksAndWait(context: Context, key: OutlineKey, port: Int = XrayConfigBuilder.SOCKS_PORT, timeoutMs: Long = 5000): Boolean {
        startSocks(context, key, port)
        return waitRunning(timeoutMs)
    }

    @Synchronized
    fun startTun(context: Context, key: OutlineKey, tunFd: Int) {
        // There is no same-key shortcut here; every call tears everything down first.
        stop()
        val opts = TunnelBuildOptions.fromContext(context.applicationContext)
        XrayCore.init(context.applicationContext)
        // Привязываем исходящие сокеты Xray к underlying-сети до старта.
        NetworkBinder.bindUnderlying(context.applicationContext)
        // The prefix branch starts OutlinePrefixSocks on PREFIX_SOCKS_PORT before Xray and builds
        // the config from options alone, without the key.
        val json = if (key.prefix != null && key.protocol == KeyProtocol.SHADOWSOCKS) {
            OutlinePrefixSocks.start(context, key, XrayConfigBuilder.PREFIX_SOCKS_PORT)
            Log.i(TAG, "xray tun+prefix start key=${key.id} fd=$tunFd")
            XrayConfigBuilder.buildTunViaPrefixSocks(options = opts)
        } else {
            Log.i(TAG, "xray tun start key=${key.id} proto=${key.protocol} fd=$tunFd")
            XrayConfigBuilder.buildTun(key, opts)
        }
        XrayCore.start(json, tunFd)
        activeKey = key
    }

    fun startTunAndWait(context: Context, key: OutlineKey, tunFd: Int, timeoutMs: Long = 5000): Boolean {
        startTun(context, key, tunFd)
        return waitRunning(timeoutMs)
    }

    private fun waitRunning(timeoutMs: Long): Boolean {
        // Polls every 80 ms, then checks once more after the deadline; 5000 ms gives about 60
        // checks.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (XrayCore.running()) return true
            Thread.sleep(80)
        }
        return XrayCore.running()
    }

    /** Перезапуск только Xray при живом TUN. */
    @Synchronized
    fun restartTun(context: Context, tunFd: Int): Boolean {
        // With no active key, for example after stop(), nothing is touched.
        val key = activeKey ?: return false
        val opts = TunnelBuildOptions.fromContext(context.applicationContext)
        OutlinePrefixSocks.stop()
        // Stop failures are ignored so the rebuild proceeds, and XrayCore.init is not called
        // again.
        runCatching { XrayCore.stop() }
        // Перепривязываем к лучшей сети (Wi-Fi, иначе сотовая) до старта.
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as? android.net.ConnectivityManager
        // Wi-Fi wins when VpnNetworkPicker reports one; active is null if the connectivity service
        // is missing.
        val active = cm?.let {
            if (com.zendalor.core.VpnNetworkPicker.hasWifi(it)) {
                com.zendalor.core.VpnNetworkPicker.bestWifi(it)
            } else {
                com.zendalor.core.VpnNetworkPicker.bestCellular(it)
            }
        }
        NetworkBinder.bindToNetwork(context.applicationContext, active)
        val json = if (key.prefix != null && key.protocol == KeyProtocol.SHADOWSOCKS) {
            OutlinePrefixSocks.start(context, key, XrayConfigBuilder.PREFIX_SOCKS_PORT)
            Log.i(TAG, "xray tun restart+prefix key=${key.id} fd=$tunFd")
            XrayConfigBuilder.buildTunViaPrefixSocks(options = opts)
        } else {
            Log.i(TAG, "xray tun restart key=${key.id} fd=$tunFd")
            XrayConfigBuilder.buildTun(key, opts)
        }
        XrayCore.start(json, tunFd)
        // This wait holds the lock, so other start or stop calls block up to 5 s.
        val ok = waitRunning(5000)
        if (!ok) {
            MvibeAppLog.w(TAG, "xray tun restart failed key=${key.id}")
        }
        return ok
    }

    @Synchronized
    fun stop() {
        // activeKey is cleared last, after which restartTun returns false.
        OutlinePrefixSocks.stop()
        XrayCore.stop()
        activeKey = null
    }

    fun currentKey(): OutlineKey? = activeKey

    fun ready(): Boolean = XrayCore.running()
}
