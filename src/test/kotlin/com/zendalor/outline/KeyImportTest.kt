/*
 * Checks ProxyKeyParser on shadowsocks, vless, hysteria2 and full JSON configs and the inputs it
 * rejects. Then ClipboardImporter, the free and subscription stores and ServerAdmin.delete are
 * driven through the app's settings, so steps within one test build on each other. The last test
 * runs OutlineKeyStatus.runServerAudit against a loopback socket.
 */
package com.zendalor.outline

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.zendalor.data.SettingsStore
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Key parsing of each scheme and the import of keys into the app's sections. */
@RunWith(RobolectricTestRunner::class)
class KeyImportTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * The password holds an encoded colon; each %XX in the prefix becomes one byte, so %C2%A8
     * gives two bytes, not one character.
     */
    private val ssPrefixed =
        "ss://chacha20-ietf-poly1305:s3cr%3At@127.0.0.1:8388/?outline=1&prefix=%16%03%01%00%C2%A8%01%01#My%20key"
    private val vless = "vless://0b6f7c2e-1111-4222-8333-944445555666@example.org:443" +
        "?type=ws&path=%2Fws&host=cdn.example.org&fp=chrome&pbk=PBK&sid=ab12&spx=%2Fsp&flow=xtls-rprx-vision#Node"

    @Test
    fun parsesEachScheme() {
        // The first argument is the key's id; the rest comes from the URL.
        val ss = ProxyKeyParser.parse("a", ssPrefixed)
        assertEquals(KeyProtocol.SHADOWSOCKS, ss.protocol)
        assertEquals("chacha20-ietf-poly1305", ss.method)
        assertEquals("s3cr:t", ss.password)
        // endpoint() joins host and port with a colon.
        assertEquals("127.0.0.1:8388", ss.endpoint())
        assertEquals("My key", ss.label)
        assertArrayEquals(byteArrayOf(0x16, 0x03, 0x01, 0x00, 0xC2.toByte(), 0xA8.toByte(), 0x01, 0x01), ss.prefix)

        // Legacy form: base64url(method:password), no label → host:port.
        val b64 = Base64.getUrlEncoder().encodeToString("aes-256-gcm:pw:x".toByteArray())
        // The text starts with '=' and still parses; the decoded pair splits at its first colon
        // only, so the password keeps "pw:x", and without a fragment the label is host:port.
        val legacy = ProxyKeyParser.parse("b", "=ss://$b64@h.example:443")
        assertEquals(listOf("aes-256-gcm", "pw:x", "h.example:443", null), listOf(legacy.method, legacy.password, legacy.label, legacy.prefix))

        // A slash with no query, and a prefix that ends at the next '&'.
        for (raw in listOf("ss://m:p@203.0.113.4:1234/", "ss://m:p@203.0.113.4:1234/#Tag")) {
            // A trailing slash, with or without a fragment after it, leaves host and port intact.
            assertEquals("203.0.113.4:1234", ProxyKeyParser.parse("g", raw).endpoint())
        }
        // The prefix ends at the next '&', so outline=1 does not become part of the bytes.
        assertArrayEquals(byteArrayOf(0x16, 0x03, 0x01), ProxyKeyParser.parse("h", "ss://m:p@h.example:1/?prefix=%16%03%01&outline=1").prefix)

        // Source and subscription title come from the arguments and are kept on the key.
        val v = ProxyKeyParser.parse("c", vless, source = KeySource.SUBSCRIPTION, subscriptionTitle = "T")
        assertEquals(KeyProtocol.VLESS, v.protocol)
        assertEquals("reality", v.vlessSecurity) // pbk without an explicit security
        // With no sni parameter, the sni is the URL's host.
        assertEquals(
            listOf("ws", "/ws", "cdn.example.org", "chrome", "PBK", "ab12", "/sp", "example.org", "xtls-rprx-vision", "T"),
            listOf(v.vlessNetwork, v.vlessPath, v.vlessHost, v.vlessFp, v.vlessPbk, v.vlessSid, v.vlessSpiderX, v.vlessSni, v.vlessFlow, v.subscriptionTitle),
        )
        // splithttp is xhttp; a listed transport on 443 without security gets tls; base64url body.
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString("u1@x.example:443?type=splithttp&mode=packet-up&extra=%7B%22a%22%3A1%7D".toByteArray())
        // The body is base64url without padding and is decoded before parsing; the uuid is the
        // part before '@' and the extra JSON is percent-decoded.
        val x = ProxyKeyParser.parse("d", "vless://$body#X")
        assertEquals(listOf("u1", "xhttp", "tls", "packet-up", "{\"a\":1}", "X"), listOf(x.vlessUuid, x.vlessNetwork, x.vlessSecurity, x.vlessXhttpMode, x.vlessXhttpExtra, x.label))

        // Hysteria2 keys reuse the vlessSni and vlessSecurity fields; for this key the security
        // reads "none".
        val h = ProxyKeyParser.parse("e", "hy2://pw@example.net:8443?obfs=salamander&obfs-password=op&sni=s.example.net&insecure=1#H")
        assertEquals(KeyProtocol.HYSTERIA2, h.protocol)
        assertEquals(listOf("pw", "salamander", "op", "s.example.net", "none", "example.net:8443"),
            listOf(h.hy2Password, h.hy2Obfs, h.hy2ObfsPassword, h.vlessSni, h.vlessSecurity, h.endpoint()))

        // The first outbound is skipped; the endpoint comes from the vless outbound's first vnext
        // entry, the label from remarks, and the JSON is kept as given.
        val json = """{"remarks":"Cfg","outbounds":[{"tag":"direct","protocol":"freedom"},""" +
            """{"protocol":"vless","settings":{"vnext":[{"address":"j.example","port":2053}]}}]}"""
        val full = ProxyKeyParser.parse("f", json)
        assertEquals(listOf(KeyProtocol.FULL_CONFIG, "Cfg", "j.example:2053", json),
            listOf(full.protocol, full.label, full.endpoint(), full.fullConfigJson))
    }

    @Test
    fun rejectsBadKeys() {
        assertFalse(ProxyKeyParser.canParse("http://example.org/x"))
        // Each must throw: an unknown scheme, no '@', a non-numeric port, an empty vless user,
        // hysteria2 without a password, and broken JSON.
        for (bad in listOf("trojan://x@h:1", "ss://no-at-sign", "ss://m:p@host:notaport", "vless://@h:443", "hy2://h:443", "{broken")) {
            assertTrue(bad, runCatching { ProxyKeyParser.parse("x", bad) }.isFailure)
        }
        // Text that is not a key gives null instead of a result, as does a plain http URL sent to
        // the free section.
        assertNull(ClipboardImporter.importText(ctx, "just text"))
        assertNull(ClipboardImporter.importProxy(ctx, "http://example.org", ImportTarget.FREE))
    }

    @Test
    fun importsFromClipboardIntoSectionsAndDeletes() {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // Spaces and a newline around the clip must not stop it being seen as a proxy key.
        cm.setPrimaryClip(ClipData.newPlainText("k", "  $ssPrefixed \n"))
        val peek = ClipboardImporter.peek(ctx)
        assertEquals(ClipboardImporter.Result.Kind.PROXY_KEY, peek.kind)

        // Keys imported into the free section get ids starting with free_dyn_.
        val free = ClipboardImporter.importText(ctx, peek.text, ImportTarget.FREE)!!.key!!
        assertTrue(free.id.startsWith("free_dyn_"))
        ClipboardImporter.importText(ctx, peek.text, ImportTarget.FREE) // a duplicate is not stored twice
        assertEquals(1, FreeKeyStore.load(ctx).size)
        val sub = ClipboardImporter.importText(ctx, vless)!!.key!! // no target: subscription
        assertEquals(KeySource.SUBSCRIPTION, sub.source)

        // Maps each section kind to its key ids, so each key must show up in exactly the section
        // it was imported into.
        val sections = ServerRegistry.sections(ctx).associate { it.kind to it.keys.map(OutlineKey::id) }
        assertEquals(listOf(free.id), sections[SectionKind.FREE])
        assertEquals(listOf(sub.id), sections[SectionKind.SUBSCRIPTION])
        assertEquals(sub.rawUrl, ServerRegistry.byId(ctx, sub.id)!!.rawUrl)

        // Deleting clears a pin on that key; a built-in key is hidden, a remote one stays.
        SettingsStore.saveOutlineKeyId(ctx, free.id)
        // Deleting both keys returns true and also clears the stored selection that pointed at the
        // free key.
        assertTrue(ServerAdmin.delete(ctx, free))
        assertTrue(ServerAdmin.delete(ctx, sub))
        assertNull(SettingsStore.outlineKeyId(ctx))
        assertTrue(ServerRegistry.allKeys(ctx).isEmpty())
        assertTrue(SubscriptionStore.profiles(ctx).isEmpty())
        // The id "nl" counts as built-in: delete records it in HiddenBuiltinStore, whose filter
        // then drops it and keeps other keys.
        val builtin = free.copy(id = "nl")
        assertTrue(ServerAdmin.delete(ctx, builtin))
        assertEquals(listOf(free), HiddenBuiltinStore.filter(ctx, listOf(builtin, free)))
        // A key from the remote catalog is not deletable, so delete returns false.
        assertFalse(ServerAdmin.delete(ctx, free.copy(source = KeySource.REMOTE_MVIBE)))
    }

    @Test
    fun storesKeepTheOtherKeysAndNoStaleSelectionOnDelete() {
        // A stored free key that no longer parses is skipped, and an add keeps the rest.
        SettingsStore.saveRaw(ctx, "outline_free_dynamic", JSONArray(listOf("trojan://x@h:1", "ss://m:p@127.0.0.1:1#Kept")).toString())
        // The trojan entry fails to parse and is skipped; the parsable one still loads.
        assertEquals(listOf("Kept"), FreeKeyStore.load(ctx).map { it.label })
        FreeKeyStore.add(ctx, "ss://m:p@127.0.0.1:2#New")
        // add puts the new key before the existing ones.
        assertEquals(listOf("New", "Kept"), FreeKeyStore.load(ctx).map { it.label })

        // Deleting a subscription key renumbers the later ones: a selection among them is not moved to another server.
        SubscriptionStore.addProfile(ctx, SubscriptionProfile("sub_t", "S", rawKeys = (1..3).map { "ss://m:p@127.0.0.1:$it#K$it" }))
        // Takes the first two of the profile's three keys.
        val (k1, k2) = SubscriptionStore.keys(ctx)
        SettingsStore.saveOutlineKeyId(ctx, k2.id)
        assertTrue(ServerAdmin.delete(ctx, k1))
        val selected = SettingsStore.outlineKeyId(ctx)
        // Either the selection is cleared or the stored id still finds k2's raw URL; pointing at
        // another server fails the check.
        assertTrue("$selected", selected == null || ServerRegistry.byId(ctx, selected)?.rawUrl == k2.rawUrl)
    }

    @Test
    fun auditGivesNoKeyWhenItsOnlyHitFailsTheDeepCheck() {
        // The catalog URL points at loopback, so any catalog fetch during the audit stays on this
        // machine.
        SettingsStore.saveKeyCatalogUrl(ctx, "http://127.0.0.1:9/catalog")
        // Port 0 picks a free port, bound to loopback only; the socket is never accepted from, so
        // connections are only queued in its backlog.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        FreeKeyStore.add(ctx, "ss://chacha20-ietf-poly1305:pw@127.0.0.1:${server.localPort}#Only")
        val done = CountDownLatch(1)
        // result is written by the callback and read only after await returns, which makes the
        // write visible here.
        var result: Pair<OutlineKey?, Int>? = null
        // The server takes the quick TCP probe, then is gone for the deep check (progress 48).
        val started = OutlineKeyStatus.runServerAudit(ctx, { pct, _ -> if (pct >= 48) server.close() }) { best, _, working ->
            result = best to working
            // Progress at 48 or above closes the socket, so the deep check finds no server after
            // the quick probe succeeded.
            done.countDown()
        }
        // The audit must start and call back within 20 seconds.
        assertTrue(started && done.await(20, TimeUnit.SECONDS))
        // The quick probe counts one working key, but no key passes the deep check, so no best key
        // is given.
        assertEquals(null to 1, result)
    }
}
