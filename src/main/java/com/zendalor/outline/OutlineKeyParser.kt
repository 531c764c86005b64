package com.zendalor.outline

import android.util.Base64

import java.net.URLDecoder

/**
 * Парсер ss://-ключей двух форматов:
 *
 *  1) Legacy:  ss://base64(method:password)@host:port#label
 *     base64 в URL-safe варианте.
 *
 *  2) SIP002:  ss://method:password@host:port/?outline=1&prefix=%05%DC%03#label
 *     userinfo без base64; #label URL-encoded. prefix из ?prefix=%XX%XX… — список байт
 *     (percent-encoded).
 */
object OutlineKeyParser {

    fun parse(id: String, rawUrl: String, fallbackLabel: String = "",
              source: KeySource = KeySource.FREE_MVIBE,
              subscriptionTitle: String? = null): OutlineKey {
        var url = rawUrl.trim()
        require(url.startsWith("ss://", ignoreCase = true)) { "not ss:// url" }
        url = url.substring("ss://".length)

        // отделяем #label
        var label = fallbackLabel
        val hashIdx = url.indexOf('#')
        if (hashIdx >= 0) {
            // The fragment is cut off before the query and '@' are searched, so '?' or '@' inside
            // a label cannot shift those splits. A label that decodes to blank keeps
            // fallbackLabel.
            label = urlDecode(url.substring(hashIdx + 1)).ifBlank { fallbackLabel }
            url = url.substring(0, hashIdx)
        }

        // отделяем ?query (outline=1, prefix=...)
        var prefix: ByteArray? = null
        val qIdx = url.indexOf('?')
        if (qIdx >= 0) {
            val query = url.substring(qIdx + 1)
            prefix = parsePrefix(query)
            url = url.substring(0, qIdx)
        }
        // In SIP002 the path is "host:port/", so without this the trailing slash would reach toInt
        // and fail.
        url = url.removeSuffix("/")

        // последний '@' — граница userinfo/хост (userinfo может содержать ':' но не '@')
        val atIdx = url.lastIndexOf('@')
        // Requiring atIdx > 0 rejects both a missing '@' and an empty userinfo before it.
        require(atIdx > 0) { "missing @ in ss url" }
        val userInfo = url.substring(0, atIdx)
        val hostPort = url.substring(atIdx + 1)

        val (method, password) = decodeUserInfo(userInfo)
        val (host, port) = parseHostPort(hostPort)

        return OutlineKey(
            id = id,
            label = cleanLabel(label.ifBlank { "$host:$port" }),
            method = method,
            password = password,
            host = host,
            port = port,
            prefix = prefix,
            rawUrl = rawUrl,
            source = source,
            subscriptionTitle = subscriptionTitle
        )
    }

    /** Убирает технические/рекламные суффиксы из #label ключа. */
    private fun cleanLabel(label: String): String {
        var s = label.trim()
        val promoMarkers = listOf("@PromoChannel")
        // Everything from the first occurrence of a marker onward is dropped, so "Fast
        // @PromoChannel x" becomes "Fast".
        for (m in promoMarkers) {
            s = s.substringBefore(m)
        }
        return s.trim()
    }

    private fun decodeUserInfo(userInfo: String): Pair<String, String> {
        // A ':' marks the plain SIP002 form. Otherwise the whole userinfo is treated as URL-safe
        // base64 without line breaks.
        val decoded: String = if (userInfo.contains(':')) {
            // уже "method:password" (возможно percent-encoded)
            urlDecode(userInfo)
        } else {
            // base64 (url-safe) → "method:password"
            String(Base64.decode(userInfo, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
        }
        val i = decoded.indexOf(':')
        require(i > 0) { "bad userinfo" }
        // The split is on the first ':', so the password may itself contain ':'. For example,
        // "aes-256-gcm:a:b" gives the method "aes-256-gcm" and the password "a:b".
        return decoded.substring(0, i) to decoded.substring(i + 1)
    }

    private fun parseHostPort(hostPort: String): Pair<String, Int> {
        val hp = urlDecode(hostPort)
        return if (hp.startsWith("[")) {
            val close = hp.indexOf(']')
            require(close > 0) { "bad ipv6 host" }
            val host = hp.substring(1, close)
            // close + 2 skips "]:". For "[::1]:8388", close is 4, so the port is read from index
            // 6, giving 8388.
            val port = hp.substring(close + 2).toInt()
            host to port
        } else {
            val colon = hp.lastIndexOf(':')
            require(colon > 0) { "bad host:port" }
            hp.substring(0, colon) to hp.substring(colon + 1).toInt()
        }
    }

    /** Достаёт байты из ?...&prefix=%05%DC%03&... как ISO-8859-1 строку %XX. */
    private fun parsePrefix(query: String): ByteArray? {
        val idx = query.indexOf("prefix")
        if (idx < 0) return null
        var rest = query.substring(idx + "prefix".length)
        // Only a "prefix" followed by '=' is cut at the next '&'. Otherwise rest keeps the whole
        // remainder of the query.
        if (rest.startsWith("=")) rest = rest.substring(1).substringBefore('&')
        if (rest.isBlank()) return null
        return urlDecodeBytes(rest)
    }

    /** URL-декод в строку UTF-8 (для label и userinfo). */
    private fun urlDecode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8.name())

    /** URL-декод байтов prefix: каждый %XX = один байт (latin-1 семантика). */
    private fun urlDecodeBytes(s: String): ByteArray {
        // Latin-1 maps each %XX to one char with a code from 0 to 255, so code.toByte() restores
        // the byte. For example, %DC becomes char 220, which becomes byte -36.
        val dec = URLDecoder.decode(s, Charsets.ISO_8859_1.name())
        val out = ByteArray(dec.length)
        for (i in dec.indices) {
            out[i] = dec[i].code.toByte()
        }
        return out
    }
}
