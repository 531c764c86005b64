/*
 * Tunnels one TCP connection through a Shadowsocks-style server using ChaCha20-Poly1305. connect
 * derives a master key from the password and builds a salt. It derives a write subkey from both
 * with HKDF-SHA1, sends the salt, then writes the target address as the first sealed chunk. The
 * returned SsStream seals outgoing bytes as length and payload pairs. It opens the reply stream
 * with a read subkey derived from the server's own salt and the same master key. relay runs one
 * thread per direction until both stop, then closes the socket. Each direction's nonce counter
 * steps once per seal or open, so chunks must be handled strictly in order.
 */
package com.zendalor.outline

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Shadowsocks-style AEAD over TCP, chacha20-ietf-poly1305.
 * The key prefix is used as fixed leading salt bytes.
 */
object OutlineSsAead {
    private const val TAG_SIZE = 16
    /**
     * The length header is two bytes, and write splits larger buffers at this size: 20000 bytes go
     * out as chunks of 16383 and 3617.
     */
    private const val MAX_CHUNK = 0x3FFF // 16383
    private const val KEY_SIZE = 32 // AEAD_SALT_SIZE == key size for chacha
    private const val SALT_SIZE = 32
    private const val NONCE_SIZE = 12

    /**
     * Opens a TCP connection to key.host and sends the Shadowsocks handshake for
     * (targetHost, targetPort). Returns an [SsStream] for pumping data bidirectionally.
     * Each connection uses a fresh salt (prefix bytes followed by random bytes).
     */
    fun connect(key: OutlineKey, targetHost: String, targetPort: Int, timeoutMs: Int = 8000): SsStream {
        // Any other method fails with IllegalArgumentException before a connection is attempted.
        require(key.method.equals("chacha20-ietf-poly1305", ignoreCase = true)) { "unsupported cipher ${key.method}" }
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(key.host, key.port), timeoutMs)
            // From here on, every blocking read on this socket throws after timeoutMs of silence,
            // which ends relay's download thread.
            socket.soTimeout = timeoutMs

            val masterKey = evpBytesToKey(key.password, KEY_SIZE)
            val salt = buildSalt(key.prefix)
            // The salt's random tail differs per connection, so the write subkey does too;
            // masterKey is kept because the reply subkey is derived from it later.
            val subkey = hkdfSha1(masterKey, salt, KEY_SIZE)

            // Client sends salt first, then the first AEAD chunk.
            socket.getOutputStream().write(salt)
            socket.getOutputStream().flush()

            // A new SsStream starts its write nonce at 0, so the address chunk uses nonces 0 and
            // 1.
            val stream = SsStream(socket, subkey, masterKey)
            // The encoded address is the first plaintext the server opens on this connection.
            stream.writeAddress(targetHost, targetPort)
            return stream
        } catch (e: Exception) {
            // A failed handshake leaves no open socket behind.
            runCatching { socket.close() }
            throw e
        }
    }

    /**
     * Pumps bytes between a client [InputStream]/[OutputStream] and the Shadowsocks stream. A timeout,
     * reset or failed decryption ends that direction's thread, not the process.
     */
    fun relay(clientIn: InputStream, clientOut: OutputStream, stream: SsStream) {
        val upThread = Thread({
            val buf = ByteArray(32 * 1024)
            // Stops on end of input, a zero-length read or any exception. closeWrite then
            // half-closes the socket, so the server sees the upload end while downloading goes on.
            runCatching { while (true) { val n = clientIn.read(buf); if (n <= 0) break; stream.write(buf, 0, n) } }
            stream.closeWrite()
        }, "ss-up").apply { isDaemon = true }
        val downThread = Thread({
            val buf = ByteArray(32 * 1024)
            // stream.read returns -1 when the reply ends or is cut short and 0 for an empty chunk;
            // both stop this loop.
            runCatching { while (true) { val n = stream.read(buf); if (n <= 0) break; clientOut.write(buf, 0, n); clientOut.flush() } }
        }, "ss-down").apply { isDaemon = true }
        upThread.start(); downThread.start()
        // Waiting for both threads means the socket is closed only after both directions have
        // stopped.
        upThread.join(); downThread.join()
        stream.close()
    }

    // ── Salt / key derivation ────────────────────────────────────────────────

    private fun buildSalt(prefix: ByteArray?): ByteArray {
        val salt = ByteArray(SALT_SIZE)
        val pre = prefix ?: ByteArray(0)
        // A prefix longer than 32 bytes is cut off. A 5-byte prefix fills bytes 0 to 4, and the
        // other 27 bytes are random.
        val copyLen = minOf(pre.size, SALT_SIZE)
        if (copyLen > 0) pre.copyInto(salt, 0, 0, copyLen)
        if (copyLen < SALT_SIZE) {
            val rnd = ByteArray(SALT_SIZE - copyLen)
            java.security.SecureRandom().nextBytes(rnd)
            rnd.copyInto(salt, copyLen)
        }
        return salt
    }

    private fun encodeAddress(host: String, port: Int): ByteArray {
        val buf = ByteArrayOutputStream()
        // getByName may resolve a hostname locally. If that fails, the name itself is sent with
        // type 0x03; a resolved name is sent as its IPv4 (0x01) or IPv6 (0x04) address.
        val addrBytes = runCatching { java.net.InetAddress.getByName(host).address }.getOrNull()
        if (addrBytes != null && addrBytes.size == 4) {
            buf.write(0x01); buf.write(addrBytes); buf.write(portBytes(port))
        } else if (addrBytes != null && addrBytes.size == 16) {
            buf.write(0x04); buf.write(addrBytes); buf.write(portBytes(port))
        } else {
            val domain = host.toByteArray(Charsets.UTF_8)
            // The domain length is sent as one byte, so longer names throw.
            require(domain.size <= 255) { "domain too long" }
            buf.write(0x03); buf.write(domain.size); buf.write(domain); buf.write(portBytes(port))
        }
        return buf.toByteArray()
    }

    /**
     * Big-endian, so port 443 becomes 0x01, 0xBB.
     */
    private fun portBytes(port: Int) =
        byteArrayOf((port shr 8 and 0xFF).toByte(), (port and 0xFF).toByte())

    // ── AEAD helpers ─────────────────────────────────────────────────────────

    private fun encrypt(subkey: ByteArray, counter: Long, plain: ByteArray): ByteArray {
        val aead = ChaCha20Poly1305()
        aead.init(true, ParametersWithIV(KeyParameter(subkey), nonce(counter)))
        // doFinal writes whatever processBytes held back and then the 16-byte tag.
        val out = ByteArray(plain.size + TAG_SIZE)
        val n = aead.processBytes(plain, 0, plain.size, out, 0)
        aead.doFinal(out, n)
        return out
    }

    private fun decrypt(subkey: ByteArray, counter: Long, enc: ByteArray): ByteArray {
        val aead = ChaCha20Poly1305()
        aead.init(false, ParametersWithIV(KeyParameter(subkey), nonce(counter)))
        // The buffer is tag-size larger than the plaintext, so it is trimmed to n. doFinal throws
        // when the tag does not match, and the error reaches the caller of read.
        val out = ByteArray(enc.size)
        var n = aead.processBytes(enc, 0, enc.size, out, 0)
        n += aead.doFinal(out, n)
        return out.copyOf(n)
    }

    /** Little-endian counter, one step per seal or open. */
    private fun nonce(counter: Long) = ByteArray(NONCE_SIZE).also {
        // Only the first 8 bytes are set and bytes 8 to 11 stay zero. Counter 1 gives 01 followed
        // by eleven 00 bytes.
        for (i in 0 until 8) it[i] = (counter shr (8 * i)).toByte()
    }

    // ── Key derivation ────────────────────────────────────────────────────────

    /** OpenSSL EVP_BytesToKey (MD5). */
    private fun evpBytesToKey(password: String, keyLen: Int): ByteArray {
        val pwd = password.toByteArray(Charsets.UTF_8)
        val md5 = java.security.MessageDigest.getInstance("MD5")
        var key = ByteArray(0)
        var last = ByteArray(0)
        // Each round appends MD5(previous digest || password), 16 bytes, so a 32-byte key takes
        // two rounds.
        while (key.size < keyLen) {
            md5.reset(); md5.update(last); md5.update(pwd); last = md5.digest()
            key += last
        }
        return key.copyOf(keyLen)
    }

    /** HKDF-SHA1 (RFC 5869) with info "ss-subkey". */
    private fun hkdfSha1(ikm: ByteArray, salt: ByteArray, outLen: Int): ByteArray {
        // Extract
        val prk = hmacSha1(salt, ikm)
        // Expand: T(i) = HMAC(PRK, T(i-1) || info || i)
        val info = "ss-subkey".toByteArray(Charsets.UTF_8)
        var okm = ByteArray(0)
        var t = ByteArray(0)
        var i = 1
        // Each HMAC-SHA1 block is 20 bytes, so 32 bytes need blocks i=1 and i=2, truncated to 32.
        while (okm.size < outLen) { t = hmacSha1(prk, t + info + byteArrayOf((i++).toByte())); okm += t }
        return okm.copyOf(outLen)
    }

    private fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray {
        val mac = javax.crypto.Mac.getInstance("HmacSHA1")
        mac.init(javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"))
        return mac.doFinal(data)
    }

    // ── SsStream ─────────────────────────────────────────────────────────────

    class SsStream(private val socket: Socket, private val subkey: ByteArray, private val masterKey: ByteArray) {
        private val input = socket.getInputStream()
        private val output = socket.getOutputStream()
        /**
         * Each chunk takes two nonces per direction, one for the header and one for the payload.
         */
        private var writeNonce = 0L
        private var readNonce = 0L
        /**
         * Stays null until the first readChunk has read the server's salt.
         */
        private var readKey: ByteArray? = null
        private var writeClosed = false
        /**
         * Holds the unread rest of a chunk that was larger than the caller's buffer.
         */
        private var readBuf = ByteArray(0)
        private var readPos = 0

        fun writeAddress(host: String, port: Int) {
            write(encodeAddress(host, port))
        }

        @Synchronized
        fun write(data: ByteArray, offset: Int = 0, len: Int = data.size - offset) {
            // After closeWrite, further writes are silently dropped.
            if (writeClosed) return
            var pos = offset
            val end = offset + len
            while (pos < end) {
                val chunkLen = minOf(MAX_CHUNK, end - pos)
                val slice = data.copyOfRange(pos, pos + chunkLen)
                // Sealed big-endian length, then the sealed payload.
                val lenHdr = byteArrayOf((chunkLen shr 8 and 0xFF).toByte(), (chunkLen and 0xFF).toByte())
                output.write(encrypt(subkey, writeNonce++, lenHdr))
                output.write(encrypt(subkey, writeNonce++, slice))
                pos += chunkLen
            }
            output.flush()
        }

        fun read(buf: ByteArray): Int {
            // Leftover plaintext is returned before any new chunk is read.
            if (readPos < readBuf.size) {
                val n = minOf(buf.size, readBuf.size - readPos)
                readBuf.copyInto(buf, 0, readPos, readPos + n)
                readPos += n
                return n
            }
            val plain = readChunk() ?: return -1
            // An empty chunk yields 0, which relay's download loop treats as the end.
            if (plain.isEmpty()) return 0
            if (plain.size <= buf.size) {
                plain.copyInto(buf, 0, 0, plain.size)
                return plain.size
            }
            // Suppose a 16383-byte chunk meets a 1000-byte buffer. The recursive call returns 1000
            // from the stash and leaves 15383 for later reads.
            readBuf = plain; readPos = 0
            return read(buf)
        }

        fun closeWrite() { writeClosed = true; runCatching { socket.shutdownOutput() } }
        fun close() { runCatching { socket.close() } }

        private fun readChunk(): ByteArray? {
            // The reply stream starts with the server's salt, which gives the reply subkey.
            val key = readKey ?: run {
                val salt = ByteArray(SALT_SIZE)
                // The salt is read only once. A short read means the server closed, and read
                // returns -1.
                if (readFully(input, salt) < SALT_SIZE) return null
                hkdfSha1(masterKey, salt, KEY_SIZE).also { readKey = it }
            }
            val encHdr = ByteArray(2 + TAG_SIZE)
            var r = readFully(input, encHdr)
            if (r < encHdr.size) return null
            // Header opens use even nonces and payload opens use odd ones, matching the sender's
            // order.
            val lenHdr = decrypt(key, readNonce++, encHdr)
            // Masking with 0xFF stops sign extension, so bytes 0x3F, 0xFF give 16383.
            val chunkLen = (lenHdr[0].toInt() and 0xFF shl 8) or (lenHdr[1].toInt() and 0xFF)
            val enc = ByteArray(chunkLen + TAG_SIZE)
            r = readFully(input, enc)
            if (r < enc.size) return null
            return decrypt(key, readNonce++, enc)
        }

        private fun readFully(input: InputStream, buf: ByteArray): Int {
            var off = 0
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                // On end of stream it returns the count so far, and callers treat any count below
                // the buffer size as a truncated stream.
                if (n <= 0) return off
                off += n
            }
            return off
        }
    }
}
