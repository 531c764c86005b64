/*
 * Turns a pasted proxy key string into an OutlineKey according to its scheme. ss links go to
 * OutlineKeyParser, vless and hy2/hysteria2 links are read through Android Uri query parameters,
 * and text starting with a brace is kept whole as a JSON config. canParse applies the same
 * trimmed, case-insensitive prefix tests as parse, so callers can filter input first. parse throws
 * IllegalArgumentException for any other prefix or when a required part is missing, and every
 * label built in this object passes through cleanLabel.
 */
package com.zendalor.outline

import android.net.Uri
import android.util.Base64
import com.zendalor.xray.FullConfigNormalizer
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object ProxyKeyParser {

    /**
     * A true result only means a known prefix was found; parse can still throw on a malformed body
     * or invalid JSON.
     */
    fun canParse(text: String): Boolean {
        val t = text.trim().removePrefix("=")
        return t.startsWith("ss://", ignoreCase = true) ||
            t.startsWith("vless://", ignoreCase = true) ||
            t.startsWith("hy2://", ignoreCase = true) ||
            t.startsWith("hysteria2://", ignoreCase = true) ||
            t.startsWith("{")
    }

    /**
     * Each branch receives the trimmed text without the '=' as its raw value, so stored rawUrl
     * never holds the base64-expanded or scheme-rewritten form.
     */
    fun parse(
        id: String,
        rawUrl: String,
        fallbackLabel: String = "",
        source: KeySource = KeySource.FREE_MVIBE,
        subscriptionTitle: String? = null,
    ): OutlineKey {
        val url = rawUrl.trim().removePrefix("=")
        return when {
            url.startsWith("ss://", ignoreCase = true) ->
                OutlineKeyParser.parse(id, url, fallbackLabel, source, subscriptionTitle)
            url.startsWith("vless://", ignoreCase = true) ->
                parseVless(id, url, fallbackLabel, source, subscriptionTitle)
            url.startsWith("hy2://", ignoreCase = true) ||
                url.startsWith("hysteria2://", ignoreCase = true) ->
                parseHy2(id, url, fallbackLabel, source, subscriptionTitle)
            url.startsWith("{") ->
                parseFullJson(id, url, fallbackLabel, source, subscriptionTitle)
            else -> throw IllegalArgumentException("unsupported key format")
        }
    }

    private fun parseVless(
        id: String,
        raw: String,
        fallbackLabel: String,
        source: KeySource,
        subscriptionTitle: String?,
    ): OutlineKey {
        // Expansion happens before Uri parsing so that userInfo and host can be read at all.
        val normalized = normalizeVlessUrl(raw)
        val uri = Uri.parse(normalized)
        val uuid = uri.userInfo?.trim().orEmpty()
        if (uuid.isBlank()) throw IllegalArgumentException("vless uuid missing")
        val host = uri.host?.trim().orEmpty()
        if (host.isBlank()) throw IllegalArgumentException("vless host missing")
        // Uri.port is -1 when the authority has no port, which the > 0 test rejects; then a port
        // query parameter is tried, then 443, so uuid@host?port=8443 gives 8443.
        val port = uri.port.takeIf { it > 0 }
            ?: uri.getQueryParameter("port")?.toIntOrNull()
            ?: 443
        // The URL-decoded fragment is preferred over fallbackLabel, and the chosen text is then
        // cleaned of channel tags.
        val label = cleanLabel(uri.fragment?.let { decode(it) }.orEmpty().ifBlank { fallbackLabel })
            .ifBlank { "$host:$port" }

        val rawPbk = uri.getQueryParameter("pbk")
        // An sni parameter that is missing or empty after trimming falls back to the host.
        val sni = uri.getQueryParameter("sni")?.trim()?.ifEmpty { host } ?: host
        val network = normalizeVlessNetwork(uri.getQueryParameter("type"))
        // Security is resolved from the already normalized network, so a splithttp link is checked
        // as xhttp.
        val security = resolveVlessSecurity(uri, rawPbk, network, port)
        // Any of three spellings of the insecure flag enables it, each needing 1 or true.
        val allowInsecure = truthy(uri.getQueryParameter("allowInsecure")) ||
            truthy(uri.getQueryParameter("insecure")) ||
            truthy(uri.getQueryParameter("allowinsecure"))

        // method stays empty for vless, encryption defaults to none, and vlessPath falls back to
        // serviceName so links giving only serviceName still get a path.
        return OutlineKey(
            id = id,
            label = label,
            method = "",
            password = "",
            host = host,
            port = port,
            rawUrl = raw,
            source = source,
            subscriptionTitle = subscriptionTitle,
            protocol = KeyProtocol.VLESS,
            vlessUuid = uuid,
            vlessFlow = uri.getQueryParameter("flow"),
            vlessEncryption = uri.getQueryParameter("encryption") ?: "none",
            vlessSecurity = security,
            vlessSni = sni,
            vlessNetwork = network,
            vlessHost = uri.getQueryParameter("host"),
            vlessFp = uri.getQueryParameter("fp"),
            vlessPbk = rawPbk,
            vlessSid = uri.getQueryParameter("sid"),
            vlessSpiderX = uri.getQueryParameter("spx"),
            vlessAuthority = uri.getQueryParameter("authority"),
            vlessHeaderType = uri.getQueryParameter("headerType"),
            vlessServiceName = uri.getQueryParameter("serviceName"),
            vlessXhttpMode = uri.getQueryParameter("mode"),
            vlessPath = uri.getQueryParameter("path") ?: uri.getQueryParameter("serviceName"),
            vlessXhttpExtra = uri.getQueryParameter("extra"),
            vlessAllowInsecure = allowInsecure,
            vlessAlpn = uri.getQueryParameter("alpn"),
        )
    }

    // Some links carry the "uuid@host:port?..." part base64url-encoded; expand it when found.
    private fun normalizeVlessUrl(raw: String): String {
        val trimmed = raw.trim()
        // Text without the vless scheme comes back trimmed and otherwise unchanged.
        if (!trimmed.startsWith("vless://", ignoreCase = true)) return trimmed
        var body = trimmed.substring(8)
        val hashIdx = body.indexOf('#')
        val fragment = if (hashIdx >= 0) body.substring(hashIdx) else ""
        body = if (hashIdx >= 0) body.substring(0, hashIdx) else body
        if (!body.contains('@')) {
            decodeBase64Url(body)?.takeIf { it.contains('@') }?.let {
                return "vless://$it$fragment"
            }
        }
        return trimmed
    }

    private fun resolveVlessSecurity(
        uri: Uri,
        rawPbk: String?,
        network: String,
        port: Int,
    ): String {
        // An explicit security parameter wins, lowercased; otherwise a non-blank pbk means
        // reality.
        uri.getQueryParameter("security")?.trim()?.lowercase()?.let { return it }
        if (!rawPbk.isNullOrBlank()) return "reality"
        val tlsNetworks = setOf("grpc", "ws", "http", "h2", "httpupgrade", "xhttp", "splithttp")
        // Without either, tls is assumed only for the listed transports on port 443: type=ws on
        // 443 gives tls, while ws on 8080 or tcp on 443 gives none.
        if (network in tlsNetworks && port == 443) return "tls"
        return "none"
    }

    private fun normalizeVlessNetwork(type: String?): String {
        // A missing or blank type means tcp, and splithttp is stored as xhttp.
        val n = type?.trim()?.lowercase()?.ifBlank { "tcp" } ?: "tcp"
        return if (n == "splithttp") "xhttp" else n
    }

    /**
     * Only 1, or true in any letter case, counts; yes or 0 are false.
     */
    private fun truthy(value: String?): Boolean =
        value == "1" || value.equals("true", ignoreCase = true)

    private fun decodeBase64Url(part: String): String? {
        return try {
            // Any decoding failure, including characters outside the URL-safe alphabet, yields
            // null so the caller keeps the original link.
            String(Base64.decode(part.trim(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8).trim()
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseHy2(
        id: String,
        raw: String,
        fallbackLabel: String,
        source: KeySource,
        subscriptionTitle: String?,
    ): OutlineKey {
        val normalized = raw.replaceFirst("hy2://", "hysteria2://", ignoreCase = true)
        val uri = Uri.parse(normalized)
        val password = uri.userInfo?.trim().orEmpty()
        if (password.isBlank()) throw IllegalArgumentException("hy2 password missing")
        val host = uri.host?.trim().orEmpty()
        if (host.isBlank()) throw IllegalArgumentException("hy2 host missing")
        // Unlike vless, no port query parameter is consulted, so an absent port means 443.
        val port = uri.port.takeIf { it > 0 } ?: 443
        val label = cleanLabel(uri.fragment?.let { decode(it) }.orEmpty().ifBlank { fallbackLabel })
            .ifBlank { "$host:$port" }

        // The password is stored both as password and as hy2Password, and sni and security reuse
        // the vless fields; only insecure=1 exactly switches security to none.
        return OutlineKey(
            id = id,
            label = label,
            method = "",
            password = password,
            host = host,
            port = port,
            rawUrl = raw,
            source = source,
            subscriptionTitle = subscriptionTitle,
            protocol = KeyProtocol.HYSTERIA2,
            hy2Password = password,
            hy2Obfs = uri.getQueryParameter("obfs"),
            hy2ObfsPassword = uri.getQueryParameter("obfs-password"),
            vlessSni = uri.getQueryParameter("sni"),
            vlessSecurity = if (uri.getQueryParameter("insecure") == "1") "none" else "tls",
        )
    }

    private fun parseFullJson(
        id: String,
        raw: String,
        fallbackLabel: String,
        source: KeySource,
        subscriptionTitle: String?,
    ): OutlineKey {
        // JSONObject throws JSONException on invalid text, and that exception reaches the caller
        // of parse.
        val obj = JSONObject(raw)
        val remarks = obj.optString("remarks").ifBlank { obj.optString("name") }
        // Label order is remarks, then name, then fallbackLabel, then the literal JSON config.
        val label = cleanLabel(remarks.ifBlank { fallbackLabel }.ifBlank { "JSON config" })
        val outbounds = obj.optJSONArray("outbounds") ?: JSONArray()
        // host json and port 0 remain when no outbound yields an endpoint, while the full text is
        // still kept in fullConfigJson.
        var host = "json"
        var port = 0
        // The first proxy outbound with an endpoint gives the displayed host and port.
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val tag = ob.optString("tag", "")
            // Outbounds tagged direct, block or dns-out are skipped, while untagged ones are
            // examined.
            if (tag in listOf("direct", "block", "dns-out")) continue
            val endpoint = extractEndpoint(ob)
            if (endpoint != null) {
                host = endpoint.first
                port = endpoint.second
                break
            }
        }
        return OutlineKey(
            id = id,
            label = label,
            method = "",
            password = "",
            host = host,
            port = port,
            rawUrl = raw,
            source = source,
            subscriptionTitle = subscriptionTitle,
            protocol = KeyProtocol.FULL_CONFIG,
            fullConfigJson = raw,
        )
    }

    /**
     * A null result lets the loop in parseFullJson move on to the next outbound.
     */
    private fun extractEndpoint(outbound: JSONObject): Pair<String, Int>? =
        FullConfigNormalizer.extractEndpoint(outbound)

    // Strips channel tags from labels; a label left empty falls back to the first tag.
    private fun cleanLabel(label: String): String {
        var value = label.trim()
        // Each tag is removed wherever it appears, ignoring case, before the remainder is trimmed
        // again.
        listOf("@ExampleChannelOne", "@ExampleChannelTwo", "@ExampleChannelThree").forEach {
            value = value.replace(it, "", ignoreCase = true)
        }
        return value.trim().ifBlank { "@ExampleChannelOne" }
    }

    private fun decode(s: String): String =
        try {
            // URLDecoder also turns + into a space; a malformed escape such as a lone % throws,
            // and the undecoded fragment is returned instead.
            URLDecoder.decode(s, Charsets.UTF_8.name())
        } catch (_: Throwable) {
            s
        }
}
