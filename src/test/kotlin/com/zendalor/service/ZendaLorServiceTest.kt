/*
 * Starts ZendaLorService through Robolectric service controllers with the intents VpnController
 * sends. Each test waits on StatusBus states and checks the engine's listening port, the tun
 * builder's parameters, the notification and whether the service stopped itself. setUp grants VPN
 * consent, resets the state and key status, and gives the engine a newly found free port with the
 * real check off. tearDown destroys every controller, closes peer sockets and waits until
 * ProxyRuntime and XrayCore both report stopped, so no engine runs into the next test. Other tests
 * cover NetworkMonitor's handoff choice, the quick tile and the boot receiver.
 */
package com.zendalor.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.service.quicksettings.Tile
import com.zendalor.R
import com.zendalor.core.MvibeAppLog
import com.zendalor.core.NetworkMonitor
import com.zendalor.core.ProxyRuntime
import com.zendalor.data.SettingsStore
import com.zendalor.outline.FreeKeyStore
import com.zendalor.outline.OutlineKeyStatus
import com.zendalor.outline.OutlineRuntime
import com.zendalor.outline.ServerRegistry
import com.zendalor.xray.XrayCore
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import stubs.tun.ShadowVpnServiceBuilder

/**
 * The tunnel service started with the intents VpnController sends, on the engine,
 * tunnel, Xray and tun stand-ins; the quick tile and the boot receiver in front of it.
 */
@RunWith(RobolectricTestRunner::class)
class ZendaLorServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by start() is recorded so tearDown destroys it even when an assertion
     * fails midway.
     */
    private val services = mutableListOf<ServiceController<ZendaLorService>>()
    /**
     * Listening sockets opened by a test; tearDown closes them.
     */
    private val peers = mutableListOf<ServerSocket>()
    private var port = 0

    @Before
    fun setUp() {
        // Consent given, as VpnController's callers ensure before they connect.
        ShadowVpnService.setPrepareResult(null)
        StatusBus.set(VpnState.OFF)
        OutlineKeyStatus.reloadSnapshot(ctx)
        // The port is found by binding and releasing a socket; the engine binds it later, and
        // engineAccepts probes it.
        port = ServerSocket(0).use { it.localPort }
        // commit() writes synchronously, so the service sees the port and the disabled real check
        // as soon as it starts.
        SettingsStore.prefs(ctx).edit().putString("proxy_port", "$port").putBoolean("real_check", false).commit()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        peers.forEach { it.close() }
        await("teardown") { !ProxyRuntime.running && !XrayCore.running() }
    }

    /** Starts the service as VpnController does: the mode saved, then START with the mode. */
    private fun start(mode: String): ServiceController<ZendaLorService> {
        SettingsStore.saveConnectionMode(ctx, mode)
        val i = Intent(ctx, ZendaLorService::class.java).setAction(VpnController.START)
            .putExtra(VpnController.EXTRA_CONNECTION_MODE, mode)
        // create() then startCommand with flags 0 and start id 1.
        return Robolectric.buildService(ZendaLorService::class.java, i).create().startCommand(0, 1).also { services += it }
    }

    private fun ServiceController<ZendaLorService>.send(action: String) =
        withIntent(Intent(ctx, ZendaLorService::class.java).setAction(action)).startCommand(0, 2)

    /**
     * Polls every 50 ms for up to 20 s and idles the main looper each round so posted state and
     * notification work runs. On timeout the message carries the current state and the app log.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what (${StatusBus.state}): ${MvibeAppLog.snapshot()}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // One more idle flushes work posted after the condition became true, before the caller
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    private fun awaitState(s: VpnState) = await("$s") { StatusBus.state == s }

    /**
     * Registers the package with the shadow package manager so split-tunnel and per-app lookups
     * find it.
     */
    private fun install(pkg: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } },
    )

    /**
     * True only if a TCP connect to the engine port succeeds within 500 ms.
     */
    private fun engineAccepts() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess

    private fun notification(): Notification =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(VpnNotificationHelper.NOTIFICATION_ID)

    /**
     * True once the service has called stopSelf.
     */
    private fun ServiceController<ZendaLorService>.stoppedBySelf() = shadowOf(get()).isStoppedBySelf

    @Test
    fun universalStartRunsEngineAndTunUntilStop() {
        install("com.google.android.youtube")
        // With split tunnel on and one package installed, the tun must allow exactly that package.
        SettingsStore.saveSplitTunnel(ctx, true)
        val service = start(SettingsStore.CONNECTION_UNIVERSAL)
        awaitState(VpnState.ON)
        assertTrue(ZendaLorService.active)
        assertTrue(engineAccepts())
        // The last tun built by the shadowed VpnService.Builder, kept to check its routes and
        // later its descriptor.
        val tun = ShadowVpnServiceBuilder.lastEstablished()
        assertEquals(listOf("com.google.android.youtube"), tun.allowedApplications)
        assertEquals(listOf(SettingsStore.DEFAULT_DNS), tun.dnsServers)
        assertEquals(1500, tun.mtu)
        // Exclude-LAN is on by default: the internet in 30 routes, none of them 192.168/16.
        assertEquals(30, tun.routes.size)
        assertFalse("192.168.0.0/16" in tun.routes)
        // The engine config read back from filesDir, to check the address, the port and that no
        // username is set.
        val config = File(ctx.filesDir, "tunnel.yml").readText()
        // Localhost auth is on by default, but the engine's port takes no credentials.
        assertTrue("address: 127.0.0.1" in config && "port: $port" in config && "username" !in config)
        // The notification text starts with the "on" state string.
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(ctx.getString(R.string.state_on)))

        service.send(VpnController.STOP)
        awaitState(VpnState.OFF)
        // The state reaches OFF before the service stops itself, so the test waits on both.
        await("stop") { service.stoppedBySelf() }
        assertFalse(ZendaLorService.active)
        assertFalse(engineAccepts())
        // STOP closes the tun's file descriptor as well as the engine port.
        assertFalse(tun.descriptor.fileDescriptor.valid())
    }

    @Test
    fun pauseKeepsServiceWithResumeAndResumeReconnects() {
        val service = start(SettingsStore.CONNECTION_UNIVERSAL)
        awaitState(VpnState.ON)
        // PAUSE ends the engine but not the service, so the notification stays and swaps its first
        // action to resume.
        service.send(VpnController.PAUSE)
        awaitState(VpnState.PAUSED)
        assertFalse(ZendaLorService.active)
        assertFalse(engineAccepts())
        assertFalse(service.stoppedBySelf())
        assertEquals(ctx.getString(R.string.action_resume), notification().actions[0].title)

        // RESUME reconnects on the same port from setUp.
        service.send(VpnController.RESUME)
        awaitState(VpnState.ON)
        assertTrue(engineAccepts())
        assertEquals(ctx.getString(R.string.action_pause), notification().actions[0].title)
    }

    @Test
    fun killSwitchKeepsTunWhenRebuildFails() {
        val service = start(SettingsStore.CONNECTION_UNIVERSAL)
        awaitState(VpnState.ON)
        // The first tun is kept to check that it stays open after the rebuild fails.
        val tun = ShadowVpnServiceBuilder.lastEstablished()
        // Split tunnel with none of its apps installed: the new tun cannot be built.
        SettingsStore.saveSplitTunnel(ctx, true)
        service.send(VpnController.RECONNECT)
        // The failed rebuild ends in ERROR, but the old tun stays valid and the service keeps
        // running while the engine is down.
        awaitState(VpnState.ERROR)
        assertTrue(tun.descriptor.fileDescriptor.valid())
        assertFalse(service.stoppedBySelf())
        assertFalse(engineAccepts())
        // The log names the reason the tun could not be built.
        assertTrue("no target apps installed" in MvibeAppLog.snapshot())
    }

    @Test
    fun telegramStartsOnPinnedKeyAndRotatesToNextKey() {
        install("org.telegram.messenger")
        // A listening socket, never accepted from, whose backlog completes the TCP handshake for
        // the "Next" key's probe.
        val peer = ServerSocket(0).also { peers += it }
        FreeKeyStore.add(ctx, "ss://chacha20-ietf-poly1305:pw@127.0.0.1:${peer.localPort}#Next")
        // The "Pinned" key is added second and pinned below.
        FreeKeyStore.add(ctx, "ss://chacha20-ietf-poly1305:pw@127.0.0.1:9#Pinned")
        val pinned = ServerRegistry.allKeys(ctx).single { it.label == "Pinned" }
        OutlineKeyStatus.pinKey(ctx, pinned)

        val service = start(SettingsStore.CONNECTION_TELEGRAM)
        awaitState(VpnState.ON)
        // The pinned key is in use once the state is ON.
        assertEquals(pinned, OutlineRuntime.currentKey())
        assertEquals(listOf("org.telegram.messenger"), ShadowVpnServiceBuilder.lastEstablished().allowedApplications)
        // Only the text before the " · " separator is compared.
        assertEquals(ctx.getString(R.string.state_on_telegram), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().substringBefore(" · "))

        // The pinned key is left; the other one is probed on its local server and taken.
        StatusBus.set(VpnState.CONNECTING)
        service.send(VpnController.ROTATE)
        awaitState(VpnState.ON)
        // After ROTATE the key on the listening peer is in use.
        assertEquals("Next", OutlineRuntime.currentKey()?.label)
    }

    @Test
    fun telegramWithoutKeyEndsInError() {
        install("org.telegram.messenger")
        // No key was added, so the Telegram start ends in ERROR and the service stops itself.
        val service = start(SettingsStore.CONNECTION_TELEGRAM)
        awaitState(VpnState.ERROR)
        await("stop") { service.stoppedBySelf() }
        assertFalse(ZendaLorService.active)
        assertTrue("no key" in MvibeAppLog.snapshot())
    }

    @Test
    fun networkHandoffSkipsCellularWhileWifiStays() {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // Removes the shadow's default networks so only the two added below exist.
        cm.clearAllNetworks()
        // Builds a network with a CONNECTED legacy NetworkInfo of the given type and capabilities
        // holding the given transport plus INTERNET and NOT_SUSPENDED.
        fun add(id: Int, transport: Int, type: Int) = ShadowNetwork.newInstance(id).also { n ->
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            cm.addNetwork(n, info)
            cm.setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also { c ->
                shadowOf(c).addTransportType(transport)
                shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            })
        }
        val wifi = add(1, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI)
        val cell = add(2, NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE)
        val handoffs = mutableListOf<String>()
        // The service is only built, not created; the callback records each handoff label.
        NetworkMonitor.attachVpn(Robolectric.buildService(ZendaLorService::class.java).get(), { _, label -> handoffs += label })
        try {
            // Exactly one network callback must be registered.
            val cb = cm.networkCallbacks.single()
            cb.onAvailable(cell)
            cb.onCapabilitiesChanged(cell, ctx.getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(cell)!!)
            // While Wi-Fi is present, cellular appearing causes no handoff.
            assertEquals(emptyList<String>(), handoffs)
            // Wi-Fi gone: cellular is now the network to hand off to.
            cm.removeNetwork(wifi)
            cb.onAvailable(cell)
            // With Wi-Fi removed, the same cellular event hands off with the label "4g".
            assertEquals(listOf("4g"), handoffs)
        } finally {
            // Unregistered in finally so the callback does not outlive a failed assertion.
            NetworkMonitor.unregister(ctx)
        }
    }

    @Test
    fun quickTileTurnsRunningTunnelOff() {
        val service = start(SettingsStore.CONNECTION_UNIVERSAL)
        awaitState(VpnState.ON)
        // The quick-tile setting is on before the tile is built.
        SettingsStore.saveQuickTile(ctx, true)
        val tile = Robolectric.buildService(MvibeQuickTile::class.java).create().get()
        // The click sets OFF and the inactive tile state at once.
        tile.onClick()
        assertEquals(VpnState.OFF, StatusBus.state)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The tile sends STOP as a started-service intent; Robolectric only records it, so the
        // test takes it from the queue and delivers it to the running controller with start id 3.
        val stop = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(VpnController.STOP, stop.action)
        service.withIntent(stop).startCommand(0, 3)
        await("stop") { service.stoppedBySelf() }
        assertFalse(engineAccepts())
    }

    @Test
    fun bootStartsNothingWithAutostartOff() {
        // With autostart on this would reach VpnController.connect, whose IconGuard ends the
        // process on the placeholder icon; so only the off side can run here.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The autostart setting is never saved here, so its default is in effect, and no service
        // start is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }
}
