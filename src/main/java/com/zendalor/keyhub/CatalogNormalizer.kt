/*
 * Rewrites proxy links so their label carries newName, derives short ids, and rebuilds catalog
 * JSON into the exact string that is signed. The ss, vless and hysteria2 paths each split off the
 * '#' fragment, decode it, run it through polishLabel and re-encode it. signingPayload passes keys
 * and configs through normalizedKeysArray, which applies the same rewriting and fills missing ids.
 */
package com.zendalor.keyhub

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Normalizes catalog entries and builds the canonical signing payload.
 */
object CatalogNormalizer {

    /**
     * Scheme checks ignore case. Any other input, JSON text included, comes back only trimmed.
     */
    fun normalizeProxyUrl(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("ss://", ignoreCase = true) -> normalizeSsUrl(trimmed)
            trimmed.startsWith("vless://", ignoreCase = true) -> normalizeVlessUrl(trimmed)
            trimmed.startsWith("hy2://", ignoreCase = true) ||
                trimmed.startsWith("hysteria2://", ignoreCase = true) -> normalizeHy2Url(trimmed)
            trimmed.startsWith("{") -> trimmed
            else -> trimmed
        }
    }

    /**
     * This checks only the prefix. Any input not starting with vless, hy2, hysteria2 or '{' is
     * reported as "shadowsocks", even an empty string.
     */
    fun detectType(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("vless://", ignoreCase = true) -> "vless"
            trimmed.startsWith("hy2://", ignoreCase = true) ||
                trimmed.startsWith("hysteria2://", ignoreCase = true) -> "hysteria2"
            trimmed.startsWith("{") -> "json"
            else -> "shadowsocks"
        }
    }

    fun normalizeSsUrl(raw: String): String {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("ss://", ignoreCase = true)) return trimmed
        val body = trimmed.substring(5)
        val hashIdx = body.indexOf('#')
        var authority = if (hashIdx >= 0) body.substring(0, hashIdx) else body
        var label = if (hashIdx >= 0) decodeFragment(body.substring(hashIdx + 1)) else ""
        val queryIdx = authority.indexOf('?')
        // The query (plugin, prefix) stays with the link; only the label is rewritten.
        val query = if (queryIdx >= 0) authority.substring(queryIdx) else ""
        if (queryIdx >= 0) {
            authority = authority.substring(0, queryIdx)
        }
        label = polishLabel(label, trimmed)
        val encoded = encodeFragment(label)
        return if (encoded.isBlank()) "ss://$authority$query" else "ss://$authority$query#$encoded"
    }

    private fun normalizeVlessUrl(raw: String): String {
        val hashIdx = raw.indexOf('#')
        if (hashIdx < 0) return raw
        val body = raw.substring(0, hashIdx)
        val label = polishLabel(decodeFragment(raw.substring(hashIdx + 1)), raw)
        val encoded = encodeFragment(label)
        return if (encoded.isBlank()) body else "$body#$encoded"
    }

    private fun normalizeHy2Url(raw: String): String {
        val normalized = raw
            .replaceFirst("hy2://", "hysteria2://", ignoreCase = true)
            .replaceFirst("Hysteria2://", "hysteria2://", ignoreCase = false)
        return normalizeVlessUrl(normalized)
    }

    fun stableId(url: String): String {
        val host = url.substringAfter("@", "").substringBefore('#').substringBefore('?')
            .substringBefore(':')
            .ifBlank { "server" }
        val port = url.substringAfter("@", "").substringBefore('#').substringBefore('?')
            .substringAfter(':', "0")
        // The hash is the first 4 SHA-256 bytes of the whole link, written as 8 hex digits, so any
        // label change also changes the id.
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            .take(4)
            .joinToString("") { "%02x".format(it) }
        return "$host-$port-$hash"
    }

    /**
     * A malformed percent escape makes URLDecoder throw, and the raw fragment is kept. URLDecoder
     * also turns '+' into a space.
     */
    private fun decodeFragment(fragment: String): String =
        runCatching { URLDecoder.decode(fragment, Charsets.UTF_8.name()) }.getOrDefault(fragment)

    /**
     * Both old handles become newName, ignoring case. A label already holding newName is kept, any
     * other non-blank label gets newName appended after a space, and a blank label becomes newName
     * alone.
     */
    fun polishLabel(label: String, url: String): String {
        var value = label.trim()
        val oldName = "@outlineOpenKey"
        val newName = "@ZendaLor"
        val oldOtherName = "@MVibePVN"
        value = value.replace(oldName, newName, ignoreCase = true)
        value = value.replace(oldOtherName, newName, ignoreCase = true)
        return when {
            value.contains(newName, ignoreCase = true) -> value.trim()
            value.isNotBlank() -> "$value ${newName}".trim()
            else -> newName
        }
    }

    private fun encodeFragment(fragment: String): String =
        runCatching {
            URLEncoder.encode(fragment, Charsets.UTF_8.name())
                .replace("+", "%20")
        }.getOrDefault(fragment)

    /**
     * Canonical JSON payload for ed25519 signing.
     * Keys: version, updatedAt, signPub, keys, configs?, appSettings?.
     */
    fun signingPayload(root: JSONObject): String {
        // CatalogVerifier recomputes this exact string. Changing the copied fields, their defaults
        // or the normalization rules changes the signed bytes, and catalogs signed earlier then
        // fail verification.
        val copy = JSONObject()
        copy.put("version", root.optInt("version", 1))
        copy.put("updatedAt", root.optLong("updatedAt", 0L))
        copy.put("signPub", root.optString("signPub").trim())
        copy.put("keys", normalizedKeysArray(root.optJSONArray("keys")))
        val configs = normalizedKeysArray(root.optJSONArray("configs"))
        // An empty configs array is left out rather than written as [].
        if (configs.length() > 0) {
            copy.put("configs", configs)
        }
        root.optJSONObject("appSettings")?.let { copy.put("appSettings", it) }
        return copy.toString()
    }

    /**
     * A null array gives an empty one. Non-object entries and entries whose link is blank are
     * dropped.
     */
    private fun normalizedKeysArray(keys: JSONArray?): JSONArray {
        val out = JSONArray()
        if (keys == null) return out
        for (i in 0 until keys.length()) {
            val item = keys.optJSONObject(i) ?: continue
            val rawUrl = item.optString("url").ifBlank { item.optString("json") }
            val url = normalizeProxyUrl(rawUrl)
            if (url.isBlank()) continue
            val normalized = JSONObject()
            // A missing id comes from stableId over the normalized link, which includes the
            // polished label.
            normalized.put("id", item.optString("id").trim().ifBlank { stableId(url) })
            normalized.put("url", url)
            val labelRaw = item.optString("label").trim()
            normalized.put("label", polishLabel(labelRaw, url))
            out.put(normalized)
        }
        return out
    }
}
