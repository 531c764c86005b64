/*
 * Serves subscription bodies from a JDK HttpServer on loopback and drives ClipboardImporter and
 * SubscriptionStore against it. The tests check the parsed profile fields, key labels, order and
 * ids, replacement on refresh, paid tagging, and that each failing fetch returns null and leaves
 * the stored keys as they were. status and body are volatile because the handler reads them on the
 * server's thread while the test thread rewrites them between calls.
 */
package com.zendalor.outline

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A subscription URL is fetched from an HTTP server, kept, refreshed, and a failing one keeps nothing. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionFetchTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    @Volatile private var status = 200
    @Volatile private var body = ""
    /**
     * Port 0 picks a free port; a backlog of 0 leaves the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // status and body are read per request, so changing them between calls changes only the
        // next response.
        createContext("/sub") { ex ->
            val bytes = body.toByteArray()
            // The length comes from the encoded bytes, not the string's character count.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/sub"

    @After
    fun stop() = server.stop(0)

    @Test
    fun importsAndRefreshesASubscription() {
        // Besides the two listed keys, the body has an indented line, a duplicate of "one", a
        // malformed ss line and a vless line; the assertions below show that only "one" and "two"
        // are kept, in order.
        body = """
            #profile-title: My Sub
            #subscription-userinfo: upload=0; download=0; total=10; expire=1893456000
            ss://chacha20-ietf-poly1305:a@127.0.0.1:8001#one
              ss://chacha20-ietf-poly1305:b@127.0.0.1:8002#two
            ss://chacha20-ietf-poly1305:a@127.0.0.1:8001#one
            ss://not-a-key
            vless://u@127.0.0.1:9?type=tcp#not-listed
        """.trimIndent()
        // The URL is padded with spaces, yet profile.url equals the bare url, so the importer
        // trims it.
        val result = ClipboardImporter.importText(ctx, " $url ")!!
        assertEquals(ClipboardImporter.Result.Kind.SUBSCRIPTION_URL, result.kind)
        val profile = result.profile!!
        // Title comes from the profile-title line, expireAt from the expire field of the userinfo
        // line.
        assertEquals(listOf("My Sub", url, 1893456000L), listOf(profile.title, profile.url, profile.expireAt))

        val keys = SubscriptionStore.keys(ctx)
        assertEquals(listOf("one", "two"), keys.map { it.label })
        // Ids are the profile id, an underscore and the zero-based position, e.g. the second key
        // gets "${profile.id}_1".
        assertEquals(listOf("${profile.id}_0", "${profile.id}_1"), keys.map { it.id })
        assertTrue(keys.all { it.source == KeySource.SUBSCRIPTION && it.subscriptionTitle == "My Sub" })

        // A refetch replaces the keys in the same profile; a paid import is tagged as such.
        body = "ss://chacha20-ietf-poly1305:c@127.0.0.1:8003#three"
        val refreshed = SubscriptionStore.refreshProfile(ctx, profile)!!
        // The new body has no header lines: the title stays "My Sub" but expireAt becomes null.
        assertEquals(listOf("My Sub", null), listOf(refreshed.title, refreshed.expireAt))
        assertEquals(listOf("three"), SubscriptionStore.keys(ctx).map { it.label })
        assertEquals(1, SubscriptionStore.profiles(ctx).size)
        // The "?paid" query makes a different URL, so a second profile is added rather than the
        // first being refreshed; the set of sources shows both profiles' keys are kept.
        SubscriptionStore.importSubscriptionUrl(ctx, "$url?paid", paid = true)
        assertEquals(setOf(KeySource.SUBSCRIPTION, KeySource.MVIBE_PAID), SubscriptionStore.keys(ctx).map { it.source }.toSet())
    }

    @Test
    fun failingFetchKeepsWhatIsStored() {
        body = "ss://chacha20-ietf-poly1305:a@127.0.0.1:8001#one"
        val profile = SubscriptionStore.importSubscriptionUrl(ctx, url)!!

        status = 500
        // A 500 reply makes the refresh return null.
        assertNull(SubscriptionStore.refreshProfile(ctx, profile))
        // The importer entry point returns null on the same 500 reply.
        assertNull(ClipboardImporter.importSubscriptionUrl(ctx, "$url?other"))
        status = 200
        // A body with only a comment line yields no keys, and the import returns null.
        body = "# nothing here\n"
        assertNull(SubscriptionStore.importSubscriptionUrl(ctx, "$url?empty"))
        // Nothing is expected on port 1, so the connection fails and the refresh returns null.
        assertNull(SubscriptionStore.refreshProfile(ctx, profile.copy(url = "http://127.0.0.1:1/sub")))
        // After all the failed calls, only the first import's key is stored.
        assertEquals(listOf("one"), SubscriptionStore.keys(ctx).map { it.label })
    }
}
