/*
 * Drives RemoteKeySync against local HTTP servers: a CatalogServer started from a temp file, and a
 * JDK HttpServer that serves a fixed text. The first test syncs the catalog and checks the stored
 * keys, labels, prefix and applied settings. It then serves a catalog signed with a different key
 * and expects a true result from the cache with an error message. The second test shows a tampered
 * or unsigned catalog with nothing cached makes sync fail. Each server registers its stop action
 * in servers, and @After runs them all.
 */
package com.zendalor.keyhub

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.zendalor.R
import com.zendalor.core.MaintenanceGate
import com.zendalor.data.SettingsStore
import com.zendalor.outline.KeySource
import com.zendalor.outline.SectionKind
import com.zendalor.outline.ServerRegistry
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.catalog.CatalogServer

/**
 * The key catalog is fetched from the catalog server stand-in, checked against the app's
 * Ed25519 key, stored with its settings; a catalog that fails the check leaves the cache in use.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteKeySyncTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Stop actions of both helpers; stopServers runs each one so no server keeps running past its
     * test.
     */
    private val servers = mutableListOf<() -> Unit>()

    /**
     * Two URL keys and one JSON config make three entries; the second key has no id, so its id is
     * derived from its URL. The maintenance end is an hour ahead, so the gate reads as active
     * after a sync.
     */
    private val catalog = JSONObject(
        """{"version":3,"updatedAt":1767225600000,
        "keys":[{"id":"k-ss","url":"ss://chacha20-ietf-poly1305:a@127.0.0.1:8388/?prefix=%16%03%01#Free%20one"},
                {"url":"vless://u@127.0.0.1:8443?type=tcp#V @MVibePVN"}],
        "configs":[{"id":"k-json","label":"Cfg","json":"{\"outbounds\":[{\"protocol\":\"shadowsocks\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":8389}]}}]}"}],
        "appSettings":{"maintenance":{"enabled":true,"endsAt":${System.currentTimeMillis() + 3_600_000},"title":"Works"},
                       "use_mux":true,"tun_mtu":1400}}""",
    )

    @After
    fun stopServers() = servers.forEach { it() }

    /** Serves [body] at /catalog.json on loopback; returns its URL. */
    private fun serve(body: String): String {
        // Port 0 lets the system pick a free port, read back from server.address; a backlog of 0
        // means the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request gets status 200 and the same body, with the length set from its byte
        // count.
        server.createContext("/catalog.json") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}/catalog.json"
    }

    private fun standIn(root: JSONObject): CatalogServer {
        // deleteOnExit removes the temp file when the JVM ends; the first sync succeeding from
        // url() shows this server sends the catalog in a form the app accepts.
        val file = File.createTempFile("catalog", ".json").apply { deleteOnExit(); writeText(root.toString()) }
        return CatalogServer.start(file, 0).also { servers += it::stop }
    }

    @Test
    fun syncsSignedCatalogThenFallsBackToCacheOnForeignSignature() {
        SettingsStore.saveKeyCatalogUrl(ctx, standIn(catalog).url())
        assertTrue(RemoteKeySync.sync(ctx))
        assertFalse(RemoteKeySync.lastFromCache)
        // Three: the two URL keys and the config entry.
        assertEquals(3, RemoteKeySync.lastKeyCount)
        val keys = RemoteKeyStore.keys(ctx)
        // The id-less key's id comes from stableId of its URL after the tag in its fragment is
        // rewritten, not from the URL as served.
        assertEquals(listOf("k-ss", CatalogNormalizer.stableId("vless://u@127.0.0.1:8443?type=tcp#V%20%40ZendaLor"), "k-json"), keys.map { it.id })
        assertEquals(listOf("Free one @ZendaLor", "V @ZendaLor", "Cfg @ZendaLor"), keys.map { it.label })
        assertTrue(keys.all { it.source == KeySource.REMOTE_MVIBE })
        // The percent-encoded prefix parameter of the first key is stored as raw bytes, one per
        // %XX.
        assertArrayEquals(byteArrayOf(0x16, 0x03, 0x01), keys.first().prefix)
        // The FREE section lists the remote keys in catalog order.
        assertEquals(keys.map { it.id }, ServerRegistry.sections(ctx).first { it.kind == SectionKind.FREE }.keys.map { it.id })
        // The catalog's app settings are applied.
        assertTrue(MaintenanceGate.isActive(ctx))
        assertEquals("Works", SettingsStore.maintenanceTitle(ctx))
        assertTrue(SettingsStore.muxEnabled(ctx))
        assertEquals(1400, SettingsStore.tunMtu(ctx))
        assertTrue(SettingsStore.keyCatalogLastSyncAt(ctx) > 0)

        // A catalog signed well, but with a key other than the app's: the cache stays in use.
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The encoded Ed25519 public key ends with its 32 raw key bytes, which takeLast(32)
        // extracts.
        val pub = Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray())
        // The copy names the new key in signPub, carries a single "evil" key and no configs, and
        // turns maintenance off, so any of it being applied would show in the checks below.
        val foreign = JSONObject(catalog.toString()).put("signPub", pub)
            .put("keys", org.json.JSONArray().put(JSONObject().put("id", "evil").put("url", "ss://m:p@127.0.0.1:9#x")))
            .put("configs", org.json.JSONArray())
            .put("appSettings", JSONObject().put("maintenance", JSONObject().put("enabled", false)))
        val sig = Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            // The payload is built by CatalogNormalizer itself, so the signature is valid for pub.
            update(CatalogNormalizer.signingPayload(foreign).toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val wrapped = JSONObject().put("record", JSONObject(foreign.toString()).put("sig", sig)).toString()
        // Checked against pub, the wrapped record verifies, so the later rejection comes from pub
        // not being the app's key.
        assertEquals(listOf("evil"), KeyCatalogDto.fromJsonVerified(wrapped, pub).keys.map { it.id })

        SettingsStore.saveKeyCatalogUrl(ctx, serve(wrapped))
        // sync still returns true when it falls back to the cached keys; lastFromCache and
        // lastError tell this case apart.
        assertTrue(RemoteKeySync.sync(ctx))
        assertTrue(RemoteKeySync.lastFromCache)
        assertEquals("Подпись каталога не совпала — обнови приложение", RemoteKeySync.lastError)
        // The cached k- keys remain and no evil key was stored; the filter leaves out the derived
        // id.
        assertEquals(listOf("k-ss", "k-json"), RemoteKeyStore.keys(ctx).map { it.id }.filter { it.startsWith("k-") })
        // The foreign catalog's maintenance-off setting was not applied.
        assertTrue(MaintenanceGate.isActive(ctx))
    }

    @Test
    fun tamperedCatalogWithoutCacheFails() {
        // The catalog text comes already signed; changing one URL afterwards makes the signature
        // no longer match the content.
        val signed = JSONObject(standIn(catalog).signedCatalog())
        signed.getJSONArray("keys").getJSONObject(0).put("url", "ss://chacha20-ietf-poly1305:a@127.0.0.1:9999#Free%20one")
        SettingsStore.saveKeyCatalogUrl(ctx, serve(signed.toString()))
        // No earlier sync in this test, so there is no cache: sync returns false, the store stays
        // empty and no setting is applied.
        assertFalse(RemoteKeySync.sync(ctx))
        assertFalse(RemoteKeySync.lastSyncSuccess)
        assertTrue(RemoteKeyStore.keys(ctx).isEmpty())
        assertFalse(MaintenanceGate.isActive(ctx))
        // On failure the status line is the fail text built from lastError.
        assertEquals(ctx.getString(R.string.keys_sync_fail_detail, RemoteKeySync.lastError), KeySyncFormat.statusLine(ctx))

        val unsigned = serve(catalog.toString())
        SettingsStore.saveKeyCatalogUrl(ctx, unsigned)
        assertFalse(RemoteKeySync.sync(ctx))
        // A catalog with no signature fields gives its own error message.
        assertEquals("catalog signature missing", RemoteKeySync.lastError)
    }
}
