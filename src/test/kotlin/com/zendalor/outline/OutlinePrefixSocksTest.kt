/*
 * Runs OutlinePrefixSocks against an ss-server child process and a loopback echo socket. The tests
 * check the SOCKS5 greeting, CONNECT and a byte-exact relay, repeated restarts on one port, and
 * refusal of bad or missing credentials. The Shadowsocks and SOCKS ports come from sockets that
 * are bound and closed at once, so the ports are free but not held, and connect() polls until
 * something listens. stop() runs after every test and tears down the proxy, the child process and
 * the echo socket.
 */
package com.zendalor.outline

import android.content.Context
import com.zendalor.core.LocalhostAuth
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A SOCKS5 client goes through OutlinePrefixSocks (with the localhost credentials) and
 * Debian's ss-server, the reference Shadowsocks server, to an echo server of the test.
 */
@RunWith(RobolectricTestRunner::class)
class OutlinePrefixSocksTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Bound on loopback with a backlog of 8 and kept open until stop(), so the echo port stays
     * reserved for the whole test.
     */
    private val echo = ServerSocket(0, 8, loopback)
    private val ssPort = ServerSocket(0).use { it.localPort }
    private val socksPort = ServerSocket(0).use { it.localPort }
    /**
     * The same five bytes as the percent-encoded prefix query value in the key URL below; only
     * used to compare the start of the client's salt.
     */
    private val prefix = byteArrayOf(0x16, 0x03, 0x01, 0x00, 0xC2.toByte())
    /**
     * The key's host port is the ss-server port, and its method and password match the ss-server
     * command line in the relay test.
     */
    private val key = ProxyKeyParser.parse(
        "k", "ss://chacha20-ietf-poly1305:peer-pass@127.0.0.1:$ssPort/?outline=1&prefix=%16%03%01%00%C2#p",
    )
    private var ssServer: Process? = null

    @After
    fun stop() {
        // The proxy stops first so it relays nothing more, then the server process is destroyed;
        // ssServer is null in tests that never launch it, so let skips it.
        OutlinePrefixSocks.stop()
        ssServer?.let { p -> ProcessHandle.of(p.pid()).ifPresent { it.destroy() } }
        echo.close()
    }

    /**
     * Tries up to 5000 times with a 1 ms sleep between attempts and returns the first socket that
     * connects. Its 10 s read timeout makes a missing reply fail the test instead of hanging it.
     */
    private fun connect(port: Int): Socket {
        repeat(5000) {
            runCatching { return Socket(loopback, port).apply { soTimeout = 10_000 } }
            Thread.sleep(1)
        }
        error("nothing listens on $port")
    }

    /**
     * SOCKS5 method negotiation offers exactly one method, 2 (username/password), and requires the
     * server to pick it. Then comes the version-1 subnegotiation with length-prefixed user and
     * password; the returned second reply byte is the status, 0 meaning accepted. Lengths are
     * String.length cast to Byte, so they match the byte counts only for ASCII names under 128
     * characters.
     */
    private fun greet(s: Socket, user: String, pass: String): Int {
        val out = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())
        out.write(byteArrayOf(5, 1, 2))
        assertArrayEquals(byteArrayOf(5, 2), ByteArray(2).also { inp.readFully(it) })
        out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
        return ByteArray(2).also { inp.readFully(it) }[1].toInt()
    }

    @Test
    fun relaysThroughShadowsocksServerWithLocalCredentials() {
        // stderr is merged into stdout, and stdout is discarded, so the child's output never fills
        // a pipe that nobody reads.
        ssServer = ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "$ssPort", "-k", "peer-pass", "-m", "chacha20-ietf-poly1305")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Waits until ss-server accepts, then drops that probe connection before the real traffic
        // starts.
        connect(ssPort).close()
        // Accepts a single connection only and echoes its bytes until EOF; the thread is a daemon
        // so it cannot keep the JVM alive.
        Thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }.apply { isDaemon = true; start() }
        val (user, pass) = LocalhostAuth.credentials(ctx)!!
        OutlinePrefixSocks.start(ctx, key, socksPort)
        connect(socksPort).use { s ->
            assertEquals(0, greet(s, user, pass))
            val inp = DataInputStream(s.getInputStream())
            val port = echo.localPort
            s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
            // An IPv4 reply is 10 bytes (4 header, 4 address, 2 port); byte 1 is the reply code, 0
            // meaning success.
            assertEquals(0, ByteArray(10).also { inp.readFully(it) }[1].toInt())
            // The second payload spans several chunks of at most 16383 bytes.
            for (payload in listOf("hello ss".toByteArray(), ByteArray(40_000) { (it * 7).toByte() })) {
                s.getOutputStream().write(payload)
                assertArrayEquals(payload, ByteArray(payload.size).also { inp.readFully(it) })
            }
        }
        // The client's salt starts with the key's prefix.
        ServerSocket(0, 8, loopback).use { raw ->
            OutlineSsAead.connect(key.copy(port = raw.localPort), "127.0.0.1", 80).close()
            raw.accept().use { c ->
                val salt = ByteArray(32).also { DataInputStream(c.getInputStream()).readFully(it) }
                // Only the prefix length is compared; the rest of the salt is not fixed.
                assertArrayEquals(prefix, salt.copyOf(prefix.size))
            }
        }
    }

    @Test
    fun servesAfterEachRestartOnItsPort() {
        val (user, pass) = LocalhostAuth.credentials(ctx)!!
        var clients = emptyList<Socket>()
        // 1000 rounds of start on the same port, each with the previous round's two clients still
        // open until just before the restart.
        repeat(1000) {
            // The last round's clients close as the proxy restarts on its port, as restartTun does.
            clients.forEach { it.close() }
            OutlinePrefixSocks.start(ctx, key, socksPort)
            // Two clients per round, so the proxy must serve more than one connection after each
            // start.
            clients = List(2) { connect(socksPort).apply { assertEquals(0, greet(this, user, pass)) } }
        }
        // The proxy itself is stopped by stop().
        clients.forEach { it.close() }
    }

    @Test
    fun refusesWrongCredentialsAndNoAuthClients() {
        // Return value discarded; the call runs before the proxy starts.
        LocalhostAuth.credentials(ctx)
        OutlinePrefixSocks.start(ctx, key, socksPort)
        // A user and password that differ from the local credentials must get status 1.
        connect(socksPort).use { s -> assertEquals(1, greet(s, "mvibe_x", "wrong")) }
        connect(socksPort).use { s ->
            s.getOutputStream().write(byteArrayOf(5, 1, 0))
            val r = ByteArray(2).also { DataInputStream(s.getInputStream()).readFully(it) }
            // 0xFF means no acceptable method; the mask is needed because the Byte is signed and
            // 0xFF reads as -1.
            assertEquals(0xFF, r[1].toInt() and 0xff)
        }
    }
}
