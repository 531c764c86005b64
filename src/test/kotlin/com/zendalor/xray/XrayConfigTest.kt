/*
 * Builds Xray JSON configs with XrayConfigBuilder from keys parsed by ProxyKeyParser and checks
 * their fields through small JSON helpers. It then runs XrayCore against a loopback HTTP server to
 * check start, traffic polling, delay probes and stop. Options come either from saved settings
 * through TunnelBuildOptions.fromContext or from a TunnelBuildOptions built directly. In the first
 * test, later assertions depend on settings saved earlier in that test.
 */
package com.zendalor.xray

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.zendalor.core.LocalhostAuth
import com.zendalor.data.SettingsStore
import com.zendalor.outline.ProxyKeyParser
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Xray configs for each protocol and option, and the core started, probed and stopped on them. */
@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val ss = ProxyKeyParser.parse("s", "ss://chacha20-ietf-poly1305:pw@127.0.0.1:8388?prefix=%16%03#ss")

    /**
     * Throws if an element is not a JSON object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.list() = (0 until length()).map { get(it) }
    /**
     * Index 0 by default, which the proxy outbound occupies in these configs.
     */
    private fun JSONObject.outbound(i: Int = 0) = getJSONArray("outbounds").getJSONObject(i)
    /**
     * Walks the names from the root, using each as an array index when the current node is a
     * JSONArray and as a key otherwise; e.g. ("inbounds", "0", "protocol") gives
     * inbounds[0].protocol. get() throws on a missing key, so an absent field fails the test.
     */
    private fun JSONObject.path(vararg names: String): Any = names.fold(this as Any) { o, n ->
        if (o is JSONArray) o.get(n.toInt()) else (o as JSONObject).get(n)
    }

    @Test
    fun shadowsocksConfigsCarryTheSettings() {
        SettingsStore.saveTunMtu(ctx, 1400)
        SettingsStore.saveMuxEnabled(ctx, true)
        SettingsStore.saveMuxConcurrency(ctx, 4)
        SettingsStore.saveFragmentEnabled(ctx, true)
        SettingsStore.saveNoiseEnabled(ctx, true)
        // Read after all the saves, so the options carry MTU 1400, mux with concurrency 4,
        // fragment and noise.
        val opts = TunnelBuildOptions.fromContext(ctx)
        val (user, pass) = LocalhostAuth.credentials(ctx)!!

        val tun = JSONObject(XrayConfigBuilder.buildTun(ss, opts))
        // The tun inbound's MTU key is upper case.
        assertEquals(listOf("tun", 1400), listOf(tun.path("inbounds", "0", "protocol"), tun.path("inbounds", "0", "settings", "MTU")))
        // Four outbounds in exactly this order.
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), tun.getJSONArray("outbounds").objects().map { it.getString("tag") })
        val proxy = tun.outbound()
        assertEquals(listOf("shadowsocks", "chacha20-ietf-poly1305", "pw", "127.0.0.1", 8388),
            listOf("protocol", "settings/servers/0/method", "settings/servers/0/password", "settings/servers/0/address", "settings/servers/0/port")
                .map { proxy.path(*it.split('/').toTypedArray()) })
        // Mux is on with the saved concurrency of 4.
        assertEquals(listOf(true, 4), listOf(proxy.path("mux", "enabled"), proxy.path("mux", "concurrency")))
        val stream = proxy.getJSONObject("streamSettings")
        // The fragment packets value is "tlshello" and the first noise type is "rand".
        assertEquals(listOf("tcp", "tlshello", "rand"),
            listOf(stream.get("network"), stream.path("sockopt", "fragment", "packets"), stream.path("noises", "0", "type")))
        val rules = tun.path("routing", "rules") as JSONArray
        // Two rules route to dns-out before the proxy rule; Xray applies the first matching rule,
        // so the order matters.
        assertEquals(listOf("dns-out", "dns-out", "proxy"), rules.objects().map { it.getString("outboundTag") })

        // A SOCKS-only config on port 10900.
        val socks = JSONObject(XrayConfigBuilder.buildSocks(ss, 10900, opts))
        val inbound = socks.path("inbounds", "0") as JSONObject
        // The inbound listens on loopback and requires the local credentials.
        assertEquals(listOf("socks", "127.0.0.1", 10900, "password", user, pass),
            listOf(inbound["protocol"], inbound["listen"], inbound["port"], inbound.path("settings", "auth"),
                inbound.path("settings", "accounts", "0", "user"), inbound.path("settings", "accounts", "0", "pass")))
        // The config has no inbound besides SOCKS.
        assertEquals(1, socks.getJSONArray("inbounds").length())
        // The config has no dns-out outbound or rule.
        assertFalse(socks.toString().contains("dns-out"))

        // A tun config whose proxy outbound goes to a local SOCKS port, 10907, with the local
        // user.
        val via = JSONObject(XrayConfigBuilder.buildTunViaPrefixSocks(10907, opts))
        assertEquals(listOf("socks", 10907, user), listOf(via.outbound().get("protocol"),
            via.outbound().path("settings", "servers", "0", "port"), via.outbound().path("settings", "servers", "0", "users", "0", "user")))
        // The proxy rule is restricted to tcp.
        assertEquals("tcp", (via.path("routing", "rules") as JSONArray).objects().first { it.optString("outboundTag") == "proxy" }["network"])

        SettingsStore.saveLocalhostAuthEnabled(ctx, false)
        // The options are rebuilt after disabling localhost auth, so the inbound becomes "noauth".
        val open = JSONObject(XrayConfigBuilder.buildSocks(ss, 10900, TunnelBuildOptions.fromContext(ctx)))
        assertEquals("noauth", open.path("inbounds", "0", "settings", "auth"))
        // A plain key with default options gets no stream settings at all.
        val plain = ProxyKeyParser.parse("p", "ss://chacha20-ietf-poly1305:pw@127.0.0.1:8388")
        // buildTun with no options argument uses the defaults.
        assertFalse(JSONObject(XrayConfigBuilder.buildTun(plain)).outbound().has("streamSettings"))
    }

    @Test
    fun vlessHysteriaAndFullConfigOutbounds() {
        // Options with only mux enabled.
        val muxOn = TunnelBuildOptions(muxEnabled = true)
        val reality = ProxyKeyParser.parse("v", "vless://uid@example.org:443?security=reality&pbk=PBK&sid=ab&spx=%2F&fp=chrome&sni=sni.example&flow=xtls-rprx-vision#v")
        // A probe config has no inbounds.
        val probe = JSONObject(XrayConfigBuilder.buildOutboundProbe(reality, muxOn))
        assertEquals(0, probe.getJSONArray("inbounds").length())
        val v = probe.outbound()
        // Mux comes out disabled for this key even though muxOn is passed.
        assertEquals(listOf("vless", "uid", "xtls-rprx-vision", false, "reality"),
            listOf(v["protocol"], v.path("settings", "vnext", "0", "users", "0", "id"), v.path("settings", "vnext", "0", "users", "0", "flow"),
                v.path("mux", "enabled"), v.path("streamSettings", "security")))
        val rs = v.path("streamSettings", "realitySettings") as JSONObject
        // Every key of realitySettings is collected into the map, so any extra or missing key
        // fails the equality.
        assertEquals(mapOf("serverName" to "sni.example", "fingerprint" to "chrome", "publicKey" to "PBK", "shortId" to "ab", "spiderX" to "/", "show" to false),
            rs.keys().asSequence().associateWith { rs[it] })

        val grpc = ProxyKeyParser.parse("g", "vless://u@g.example:443?type=grpc&serviceName=svc&mode=multi&alpn=http/1.1&security=tls#g")
        val g = JSONObject(XrayConfigBuilder.buildTun(grpc, muxOn)).outbound()
        // mode=multi becomes multiMode; "h2" is put before the given alpn value, the server name
        // falls back to the host, and mux stays on here.
        assertEquals(listOf("svc", true, listOf("h2", "http/1.1"), "g.example", true),
            listOf(g.path("streamSettings", "grpcSettings", "serviceName"), g.path("streamSettings", "grpcSettings", "multiMode"),
                (g.path("streamSettings", "tlsSettings", "alpn") as JSONArray).list(), g.path("streamSettings", "tlsSettings", "serverName"), g.path("mux", "enabled")))

        val hy2 = JSONObject(XrayConfigBuilder.buildTun(ProxyKeyParser.parse("h", "hy2://pw@h.example:8443?obfs=salamander&obfs-password=op#h"))).outbound()
        // hy2 becomes the hysteria protocol, version 2, with the URL user as auth, the obfs fields
        // and TLS on the host with alpn h3.
        assertEquals(listOf("hysteria", 2, "pw", "salamander", "op", "tls", "h.example", listOf("h3")),
            listOf(hy2["protocol"], hy2.path("settings", "version"), hy2.path("streamSettings", "hysteriaSettings", "auth"),
                hy2.path("streamSettings", "hysteriaSettings", "obfs"), hy2.path("streamSettings", "hysteriaSettings", "obfs-password"),
                hy2.path("streamSettings", "security"), hy2.path("streamSettings", "tlsSettings", "serverName"),
                (hy2.path("streamSettings", "tlsSettings", "alpn") as JSONArray).list()))
        val insecure = ProxyKeyParser.parse("i", "hy2://pw@h.example:8443?insecure=1")
        // With insecure=1, streamSettings has no security field.
        assertFalse(JSONObject(XrayConfigBuilder.buildTun(insecure)).outbound().getJSONObject("streamSettings").has("security"))

        // A complete Xray JSON config parsed as a key.
        val full = ProxyKeyParser.parse("f", """{"inbounds":[{"protocol":"tun"},{"protocol":"socks","port":1},{"protocol":"http","port":2}],
            "outbounds":[{"protocol":"freedom","tag":"direct"},{"protocol":"vless","tag":"proxy","settings":{"vnext":[{"address":"f.example","port":443}]}}],
            "routing":{"rules":[{"type":"field","outboundTag":"direct"}]}}""")
        val merged = JSONObject(XrayConfigBuilder.buildTun(full))
        // The inbounds keep their order.
        assertEquals(listOf("tun", "socks", "http"), merged.getJSONArray("inbounds").objects().map { it.getString("protocol") })
        // The tun inbound gets the tag "tun-in".
        assertEquals("tun-in", merged.path("inbounds", "0", "tag"))
        // The config's own routing is kept.
        assertEquals("direct", merged.path("routing", "rules", "0", "outboundTag"))
        // A policy section is added.
        assertTrue(merged.has("policy"))
        val fullProbe = JSONObject(XrayConfigBuilder.buildOutboundProbe(full))
        // The probe puts the proxy outbound first, followed by freedom and blackhole outbounds.
        assertEquals(listOf("vless", "freedom", "blackhole"), fullProbe.getJSONArray("outbounds").objects().map { it.getString("protocol") })
        assertEquals("f.example", fullProbe.outbound().path("settings", "vnext", "0", "address"))
    }

    @Test
    fun coreStartsProbesAndStops() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // /ok answers 204 and any other path 500; a length of -1 sends no body.
            createContext("/") { ex -> ex.sendResponseHeaders(if (ex.requestURI.path == "/ok") 204 else 500, -1); ex.close() }
            start()
        }
        val base = "http://127.0.0.1:${http.address.port}"
        try {
            XrayCore.init(ctx)
            // A malformed config makes start throw, and the core stays stopped.
            assertTrue(runCatching { XrayCore.start("{not json", 0) }.isFailure)
            assertFalse(XrayCore.running())

            XrayCore.start(XrayConfigBuilder.buildTun(ss), 42)
            assertTrue(XrayCore.running())
            // The first poll after start reports a zero delta.
            assertEquals(XrayCore.TrafficDelta(0, 0), XrayCore.pollTraffic())
            val probe = XrayConfigBuilder.buildOutboundProbe(ss)
            // A probe returns a delay of at least 0 on the 204 path and -1 on the 500 path.
            assertTrue(XrayCore.measureOutboundDelayMs(probe, "$base/ok") >= 0)
            assertEquals(-1, XrayCore.measureOutboundDelayMs(probe, "$base/bad"))
            assertTrue(XrayCore.measureRunningDelayMs("$base/ok") >= 0)
            // The boolean running check is false on the 500 path.
            assertFalse(XrayCore.measureRunningDelay("$base/bad"))

            XrayCore.stop()
            assertFalse(XrayCore.running())
            // Once stopped, polling returns null and the running probe returns -1.
            assertEquals(null, XrayCore.pollTraffic())
            assertEquals(-1, XrayCore.measureRunningDelayMs("$base/ok"))
        } finally {
            // Stopped again in finally so the core does not keep running after a failed assertion.
            XrayCore.stop()
            http.stop(0)
        }
    }
}
