package com.zendalor.outline

import android.content.Context
import com.zendalor.core.LocalhostAuth
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 19: a SOCKS5 client goes through OutlinePrefixSocks (with the localhost credentials) to a
 * Shadowsocks peer written here, which checks the salt prefix and reads the stream with OutlineSsAead.
 */
@RunWith(RobolectricTestRunner::class)
class OutlinePrefixSocksTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val peer = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val prefix = byteArrayOf(0x16, 0x03, 0x01, 0x00, 0xC2.toByte())
    private val key = ProxyKeyParser.parse(
        "k", "ss://chacha20-ietf-poly1305:peer-pass@127.0.0.1:${peer.localPort}?outline=1&prefix=%16%03%01%00%C2#p",
    )
    @Volatile private var seen: String? = null
    private val socksPort = ServerSocket(0).use { it.localPort }

    @After
    fun stop() {
        OutlinePrefixSocks.stop()
        peer.close()
    }

    /** Shadowsocks peer: salt (must start with the key prefix) → subkey → address, then an echo in upper case. */
    private fun runPeer() = Thread {
        peer.accept().use { s ->
            val salt = ByteArray(32).also { DataInputStream(s.getInputStream()).readFully(it) }
            check(salt.copyOf(prefix.size).contentEquals(prefix)) { "salt without prefix" }
            val stream = OutlineSsAead.SsStream(s, subkey("peer-pass", salt))
            val buf = ByteArray(512)
            val n = stream.read(buf)
            val a = buf.copyOf(n)
            check(a[0].toInt() == 1) { "not an IPv4 address" }
            seen = "${InetAddress.getByAddress(a.copyOfRange(1, 5)).hostAddress}:${((a[5].toInt() and 0xff) shl 8) or (a[6].toInt() and 0xff)}"
            val m = stream.read(buf)
            stream.write(String(buf, 0, m).uppercase().toByteArray())
            stream.closeWrite()
            stream.read(buf)
        }
    }.apply { isDaemon = true; start() }

    private fun subkey(password: String, salt: ByteArray): ByteArray {
        // EVP_BytesToKey(MD5) master key, then HKDF-SHA1 with info "ss-subkey".
        var master = ByteArray(0)
        var last = ByteArray(0)
        while (master.size < 32) {
            last = MessageDigest.getInstance("MD5").digest(last + password.toByteArray())
            master += last
        }
        fun hmac(k: ByteArray, d: ByteArray) = Mac.getInstance("HmacSHA1").run { init(SecretKeySpec(k, "HmacSHA1")); doFinal(d) }
        return hmac(hmac(salt, master.copyOf(32)), "ss-subkey".toByteArray() + 1.toByte()).copyOf(32)
    }

    private fun connectSocks(): Socket {
        repeat(100) {
            runCatching { return Socket(InetAddress.getLoopbackAddress(), socksPort) }
            Thread.sleep(20)
        }
        error("prefix socks not listening")
    }

    private fun greet(s: Socket, user: String, pass: String): Int {
        val out = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())
        out.write(byteArrayOf(5, 1, 2))
        assertArrayEquals(byteArrayOf(5, 2), ByteArray(2).also { inp.readFully(it) })
        out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
        return ByteArray(2).also { inp.readFully(it) }[1].toInt()
    }

    @Test
    fun relaysThroughShadowsocksWithLocalCredentials() {
        val (user, pass) = LocalhostAuth.credentials(ctx)!!
        OutlinePrefixSocks.start(ctx, key, socksPort)
        runPeer()
        connectSocks().use { s ->
            assertEquals(0, greet(s, user, pass))
            val inp = DataInputStream(s.getInputStream())
            s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 10, 1, 2, 3, 0x1F, 0x90.toByte()))
            val reply = ByteArray(10).also { inp.readFully(it) }
            assertEquals(0, reply[1].toInt())
            s.getOutputStream().write("hello ss".toByteArray())
            val back = ByteArray(8).also { inp.readFully(it) }
            assertEquals("HELLO SS", String(back))
        }
        assertEquals("10.1.2.3:8080", seen)
    }

    @Test
    fun refusesWrongCredentialsAndNoAuthClients() {
        LocalhostAuth.credentials(ctx)
        OutlinePrefixSocks.start(ctx, key, socksPort)
        connectSocks().use { s -> assertEquals(1, greet(s, "mvibe_x", "wrong")) }
        connectSocks().use { s ->
            s.getOutputStream().write(byteArrayOf(5, 1, 0))
            val r = ByteArray(2).also { DataInputStream(s.getInputStream()).readFully(it) }
            assertEquals(0xFF, r[1].toInt() and 0xff)
        }
    }
}
