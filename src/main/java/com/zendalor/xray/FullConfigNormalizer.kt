package com.zendalor.xray

import org.json.JSONException
import org.json.JSONObject

/**
 * Normalises full-JSON configs and extracts the server endpoint from an outbound.
 */
object FullConfigNormalizer {
    /** Returns the config JSON with a leading '=' stripped (single-line). Throws on invalid JSON. */
    @Throws(JSONException::class)
    fun normalize(json: String): String {
        // Whitespace is trimmed before the '=' is stripped, so input like " ={...}" still parses.
        // Re-serialising drops the original formatting and yields a single line.
        return JSONObject(json.trim().removePrefix("=")).toString()
    }

    /** (address, port) of the first usable endpoint of a vless, shadowsocks or hysteria outbound. */
    fun extractEndpoint(outbound: JSONObject): Pair<String, Int>? {
        val protocol = outbound.optString("protocol", "")
        val settings = outbound.optJSONObject("settings") ?: return null
        // The protocol match ignores case. A missing protocol becomes "" and returns null. Only
        // the first vnext or servers entry is ever read.
        return when (protocol.lowercase()) {
            "vless" -> {
                val vnext = settings.optJSONArray("vnext")?.optJSONObject(0) ?: return null
                endpointOrNull(vnext.optString("address"), vnext.optInt("port", 0))
            }
            "shadowsocks" -> {
                val server = settings.optJSONArray("servers")?.optJSONObject(0) ?: return null
                endpointOrNull(server.optString("address"), server.optInt("port", 0))
            }
            "hysteria2" -> {
                val server = settings.optJSONArray("servers")?.optJSONObject(0) ?: return null
                endpointOrNull(server.optString("address"), server.optInt("port", 0))
            }
            "hysteria" -> {
                // Only hysteria falls back to address and port on settings itself, and it defaults
                // a missing port to 443 instead of rejecting it.
                val server = settings.optJSONArray("servers")?.optJSONObject(0)
                if (server != null) endpointOrNull(server.optString("address"), server.optInt("port", 443))
                else endpointOrNull(settings.optString("address"), settings.optInt("port", 443))
            }
            else -> null
        }
    }

    private fun endpointOrNull(host: String, port: Int): Pair<String, Int>? =
        if (host.isBlank() || port <= 0) null else host to port
}
