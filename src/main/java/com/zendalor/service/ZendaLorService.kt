package com.zendalor.service

import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import com.zendalor.R
import com.zendalor.core.ConnectivityChecker
import com.zendalor.core.MvibeAppLog
import com.zendalor.core.NativeBridge
import com.zendalor.core.NetworkMonitor
import com.zendalor.core.PerAppVpnHelper
import com.zendalor.core.ProfileCatalog
import com.zendalor.core.ProxyRuntime
import com.zendalor.core.SplitTunnel
import com.zendalor.core.TunnelHevConfig
import com.zendalor.core.VpnRoutes
import com.zendalor.data.SettingsStore
import com.zendalor.outline.OutlineKeyStatus
import com.zendalor.outline.OutlineRuntime
import com.zendalor.xray.TunnelBuildOptions
import com.zendalor.xray.XrayCore
import java.io.File
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The tunnel. "universal" runs the proxy engine with a tun2socks bridge in front of it;
 * "telegram" hands the tun to Xray with an Outline key. Commands run one after another on
 * [worker], so a stop never overlaps a start, even across service instances.
 */
class ZendaLorService : VpnService() {
    companion object {
        private const val TAG = "ZendaLorService"
        private const val TUN_ADDRESS = "10.10.10.10"
        private const val TICK_MS = 1000L

        /** True while a tunnel carries traffic; read by the controller, the tile and StatusBus. */
        @Volatile var active: Boolean = false

        private val worker = Executors.newSingleThreadExecutor { Thread(it, "zendalor-vpn").apply { isDaemon = true } }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var tun: ParcelFileDescriptor? = null
    private var tunnelStarted = false
    private var wakeLock: PowerManager.WakeLock? = null
    @Volatile private var mode = SettingsStore.CONNECTION_UNIVERSAL
    @Volatile private var totalUp = 0L
    @Volatile private var totalDown = 0L

    /** Once a second while on and the setting allows: speed and totals in the notification. */
    private val ticker = object : Runnable {
        override fun run() {
            if (!active || !SettingsStore.showSpeedInNotification(this@ZendaLorService)) return
            // Xray reports what moved since the last poll; the tunnel bridge reports running totals.
            val (up, down) = if (mode == SettingsStore.CONNECTION_TELEGRAM) {
                XrayCore.pollTraffic()?.let { it.uplink to it.downlink }
            } else {
                NativeBridge.tunnelStats()?.let { (it.txBytes - totalUp) to (it.rxBytes - totalDown) }
            } ?: (0L to 0L)
            totalUp += up
            totalDown += down
            notifyStatus(onText(), down = down.toDouble(), up = up.toDouble())
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A foreground start must be answered at once; STOP and PAUSE come by plain startService.
        if (action != VpnController.STOP && action != VpnController.PAUSE) {
            VpnNotificationHelper.ensureChannel(this)
            startForeground(VpnNotificationHelper.NOTIFICATION_ID, notification(getString(R.string.state_connecting)))
        }
        worker.execute {
            when (action) {
                VpnController.STOP -> stop()
                VpnController.PAUSE -> pause()
                // Only a telegram tunnel has a key to leave; otherwise this rebuilds as RECONNECT.
                VpnController.ROTATE -> connect(SettingsStore.connectionMode(this), setOfNotNull(OutlineRuntime.currentKey()?.id))
                VpnController.RECONNECT, VpnController.RESUME -> connect(SettingsStore.connectionMode(this))
                // START, a restart by the system (no intent) or always-on VPN (the VpnService action).
                else -> connect(intent?.getStringExtra(VpnController.EXTRA_CONNECTION_MODE) ?: SettingsStore.connectionMode(this))
            }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        worker.execute { stop() }
    }

    override fun onDestroy() {
        worker.execute { stopAll(keepTun = false) }
        super.onDestroy()
    }

    private fun connect(newMode: String, exclude: Set<String> = emptySet()) {
        // With the kill switch the old tun stays until the new one replaces it.
        stopAll(keepTun = SettingsStore.killSwitchEnabled(this))
        mode = newMode
        totalUp = 0
        totalDown = 0
        StatusBus.set(VpnState.CONNECTING, this)
        if (prepare(this) != null) return fail("no VPN consent")
        val profile = ProfileCatalog.forMode(mode)
        try {
            if (mode == SettingsStore.CONNECTION_TELEGRAM) startTelegram(exclude) else startUniversal(profile.args)
        } catch (e: Exception) {
            return fail("start failed ($mode): ${e.message}", e)
        }
        active = true
        notifyStatus(onText())
        StatusBus.set(VpnState.ON, this)
        NetworkMonitor.attachVpn(
            this,
            onHandoff = { crossSession, _ ->
                if (crossSession && SettingsStore.autoReconnectEnabled(this)) worker.execute { handoff(profile.args) }
            },
            onFallback = { worker.execute { if (active) fail("no physical network") } },
        )
        if (SettingsStore.keepAwakeEnabled(this)) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZendaLor:vpn").apply { acquire() }
        }
        handler.post(ticker)
        // The check goes through the engine's SOCKS port, which only universal mode has.
        if (mode == SettingsStore.CONNECTION_UNIVERSAL && SettingsStore.realCheckEnabled(this)) {
            thread(name = "zendalor-check") {
                val result = ConnectivityChecker.verify(this)
                SettingsStore.saveConnectionLog(this, profile.id, result.youtube, result.googlevideo, result.instagram)
            }
        }
    }

    private fun startUniversal(args: String) {
        check(ProxyRuntime.start(this, args)) { "engine did not start" }
        val fd = establish()
        // The engine's SOCKS port takes no credentials; only the Telegram tunnel's local proxies check them.
        val config = File(filesDir, "tunnel.yml")
        config.writeText(
            TunnelHevConfig.build(
                TUN_ADDRESS, SettingsStore.tunMtu(this),
                SettingsStore.proxyHost(this), SettingsStore.proxyPort(this), "udp",
                SettingsStore.fragmentEnabled(this),
            )
        )
        tunnelStarted = true
        NativeBridge.startTunnel(config.absolutePath, fd)
    }

    /** Tries the pinned or best key, then each next one, until Xray runs and passes the check. */
    private fun startTelegram(exclude: Set<String>) {
        val failed = exclude.toMutableSet()
        var key = checkNotNull(OutlineKeyStatus.keyForConnectExcluding(this, failed)) { "no key" }
        val fd = establish()
        val options = TunnelBuildOptions.fromContext(this)
        val perApp = SettingsStore.isPerAppVpnMode(this)
        while (!runCatching {
                OutlineRuntime.startTunAndWait(this, key, fd) && XrayCore.verifyTunnel(key, options, perAppSplit = perApp)
            }.getOrDefault(false)
        ) {
            MvibeAppLog.w(TAG, "key ${key.id} failed")
            failed += key.id
            key = checkNotNull(OutlineKeyStatus.keyForConnectExcluding(this, failed)) { "no working key" }
        }
    }

    /** Builds the tun: one app in per-app mode, Telegram clients or the split list, else all. */
    private fun establish(): Int {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(SettingsStore.tunMtu(this))
            .addAddress(TUN_ADDRESS, 32)
            .addDnsServer(SettingsStore.dns(this))
        VpnRoutes.applyIpv4(builder, SettingsStore.excludeLanRoutes(this))
        val perAppPackage = SettingsStore.perAppVpnPackage(this)
        when {
            SettingsStore.isPerAppVpnMode(this) && perAppPackage != null -> SplitTunnel.applySingleApp(builder, this, perAppPackage)
            mode == SettingsStore.CONNECTION_TELEGRAM -> SplitTunnel.applyTelegram(builder, this)
            SettingsStore.splitTunnelEnabled(this) -> SplitTunnel.apply(builder, this)
        }
        NetworkMonitor.underlyingNetworks(this)?.let { builder.setUnderlyingNetworks(it) }
        val old = tun
        val pfd = checkNotNull(builder.establish()) { "tun not established" }
        tun = pfd
        old?.close()
        return pfd.fd
    }

    /** Wi-Fi/cellular switch: only the part bound to the old network is restarted. */
    private fun handoff(args: String) {
        val fd = tun?.fd ?: return
        if (!active) return
        StatusBus.set(VpnState.CONNECTING, this)
        notifyStatus(getString(R.string.state_reconnecting))
        val ok = runCatching {
            if (mode == SettingsStore.CONNECTION_TELEGRAM) OutlineRuntime.restartTun(this, fd) else ProxyRuntime.start(this, args)
        }.getOrDefault(false)
        if (!ok) return fail("reconnect after network change failed")
        notifyStatus(onText())
        StatusBus.set(VpnState.ON, this)
    }

    private fun pause() {
        stopAll(keepTun = false)
        notifyStatus(getString(R.string.state_paused), paused = true)
        StatusBus.set(VpnState.PAUSED, this)
    }

    private fun stop() {
        stopAll(keepTun = false)
        StatusBus.set(VpnState.OFF, this)
        val perAppPackage = SettingsStore.perAppVpnPackage(this)
        if (SettingsStore.isPerAppVpnMode(this) && perAppPackage != null) PerAppVpnHelper.refreshAfterDisconnect(this, perAppPackage)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Everything started is stopped and the reason logged. With the kill switch an open tun stays
     * with nothing behind it, so traffic is dropped instead of going around the tunnel.
     */
    private fun fail(reason: String, t: Throwable? = null) {
        MvibeAppLog.e(TAG, reason, t)
        MvibeAppLog.persist(this)
        val keepTun = SettingsStore.killSwitchEnabled(this) && tun != null
        stopAll(keepTun)
        StatusBus.set(VpnState.ERROR, this)
        if (keepTun) {
            notifyStatus(getString(R.string.state_error))
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopAll(keepTun: Boolean) {
        active = false
        handler.removeCallbacks(ticker)
        NetworkMonitor.unregister(this)
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        if (tunnelStarted) NativeBridge.stopTunnel()
        tunnelStarted = false
        ProxyRuntime.stop()
        OutlineRuntime.stop()
        if (!keepTun) {
            runCatching { tun?.close() }
            tun = null
        }
    }

    private fun onText(): String = getString(
        if (mode == SettingsStore.CONNECTION_TELEGRAM) R.string.state_on_telegram else R.string.state_on
    )

    private fun notification(text: String, paused: Boolean = false, down: Double = 0.0, up: Double = 0.0) =
        VpnNotificationHelper.build(
            this, text, paused, active && SettingsStore.showSpeedInNotification(this), down, up, totalDown, totalUp,
        )

    private fun notifyStatus(text: String, paused: Boolean = false, down: Double = 0.0, up: Double = 0.0) {
        getSystemService(NotificationManager::class.java)
            .notify(VpnNotificationHelper.NOTIFICATION_ID, notification(text, paused, down, up))
    }
}
