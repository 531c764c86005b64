package com.zendalor.outline

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlin.text.Charsets

/**
 * SOCKS5 server on the loopback interface that relays each CONNECT request
 * through a Shadowsocks-AEAD stream to an Outline server (see [OutlineSsAead]).
 *
 * When [com.zendalor.core.LocalhostAuth] provides credentials, clients must
 * authenticate with a matching username/password pair.
 */
object OutlinePrefixSocks {

  private const val TAG = "OutlinePrefixSocks"

  @Volatile private var server: java.net.ServerSocket? = null
  @Volatile private var thread: Thread? = null
  @Volatile private var auth: Pair<String, String>? = null
  private val running = java.util.concurrent.atomic.AtomicBoolean(false)

  fun start(context: android.content.Context, key: OutlineKey, port: Int) {
    stop()
    auth = com.zendalor.core.LocalhostAuth.credentials(context.applicationContext)
    running.set(true)
    thread = Thread({ runServer(port, key) }, "prefix-socks").apply { isDaemon = true; start() }
  }

  private fun runServer(port: Int, key: OutlineKey) {
    var srv: java.net.ServerSocket? = null
    try {
      srv = java.net.ServerSocket().apply {
        bind(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port))
      }
      server = srv
      Log.i(TAG, "listening 127.0.0.1:$port key=${key.id} auth=${auth != null}")
      while (running.get()) {
        val client = srv.accept()
        Thread({ handleClient(client, key) }, "prefix-socks-client").apply { isDaemon = true; start() }
      }
    } catch (e: IOException) {
      if (running.get()) Log.w(TAG, "server error", e)
    } finally {
      // A restart may already have put the next socket into [server]: close only this one.
      runCatching { srv?.close() }
      if (server === srv) server = null
    }
  }

  fun stop() {
    auth = null
    running.set(false)
    runCatching { server?.close() }
    server = null
    thread?.interrupt()
    // The socket closes only when the server thread leaves accept(): the next bind waits for it.
    thread?.join()
    thread = null
  }

  private fun handleClient(client: Socket, key: OutlineKey) {
    try {
      client.soTimeout = 20_000
      val inp: InputStream = client.getInputStream()
      val out: OutputStream = client.getOutputStream()

      // SOCKS5 method negotiation: when local credentials are set, the client
      // must offer and pass RFC 1929 username/password authentication.
      if (inp.read() != 0x05) return
      val nMethods = inp.read(); if (nMethods <= 0) return
      val methods = ByteArray(nMethods); if (readFully(inp, methods) < nMethods) return
      val creds = auth
      if (creds != null) {
        val offersUserPass = methods.any { it.toInt() == 0x02 }
        if (!offersUserPass) { out.write(byteArrayOf(0x05, 0xFF.toByte())); out.flush(); return }
        out.write(byteArrayOf(0x05, 0x02)); out.flush()
        if (!readSocksAuth(inp, out, creds)) return
      } else {
        out.write(byteArrayOf(0x05, 0x00)); out.flush()
      }

      // CONNECT request
      val head = ByteArray(4); if (readFully(inp, head) < 4) return
      if (head[0].toInt() != 0x05 || head[1].toInt() != 0x01) { reply(out, 0x07); return }
      val host: String = when (head[3].toInt()) {
        0x01 -> { val a = ByteArray(4); if (readFully(inp, a) < 4) return
                  "${a[0].toInt() and 0xff}.${a[1].toInt() and 0xff}.${a[2].toInt() and 0xff}.${a[3].toInt() and 0xff}" }
        0x03 -> { val l = inp.read(); if (l <= 0) return
                  val d = ByteArray(l); if (readFully(inp, d) < l) return
                  String(d, Charsets.UTF_8) }
        0x04 -> { val a = ByteArray(16); if (readFully(inp, a) < 16) return
                  java.net.InetAddress.getByAddress(a).hostAddress ?: return }
        else -> { reply(out, 0x08); return }
      }
      val pb = ByteArray(2); if (readFully(inp, pb) < 2) return
      val port = ((pb[0].toInt() and 0xff) shl 8) or (pb[1].toInt() and 0xff)

      val remote = OutlineSsAead.connect(key, host, port)
      reply(out, 0x00)
      OutlineSsAead.relay(inp, out, remote)
    } catch (e: Exception) {
      Log.d(TAG, "client failed: ${e.message}")
    } finally {
      runCatching { client.close() }
    }
  }

  private fun reply(out: OutputStream, code: Int) {
    out.write(byteArrayOf(0x05, code.toByte(), 0x00, 0x01, 0, 0, 0, 0, 0, 0))
    out.flush()
  }

  /** Read + check an RFC 1929 username/password request and answer it with
   *  success or failure. @return true on a matching pair. */
  private fun readSocksAuth(inp: InputStream, out: OutputStream, want: Pair<String, String>): Boolean {
    if (inp.read() != 0x01) return false
    val ulen = inp.read(); if (ulen <= 0) return false
    val u = ByteArray(ulen); if (readFully(inp, u) < ulen) return false
    val plen = inp.read(); if (plen <= 0) return false
    val p = ByteArray(plen); if (readFully(inp, p) < plen) return false
    val ok = String(u, Charsets.UTF_8) == want.first && String(p, Charsets.UTF_8) == want.second
    out.write(byteArrayOf(0x01, if (ok) 0x00 else 0x01)); out.flush()
    return ok
  }

  private fun readFully(inp: InputStream, buf: ByteArray): Int {
    var off = 0
    while (off < buf.size) {
      val n = inp.read(buf, off, buf.size - off)
      if (n <= 0) return off
      off += n
    }
    return off
  }
}
