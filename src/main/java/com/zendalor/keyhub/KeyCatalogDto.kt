/*
 * Reads and writes a JSON catalog of proxy keys. Incoming text is trimmed and parsed, and
 * unwrapRoot picks the object that holds the payload. Signature checking is optional, and
 * parseRoot then merges entries from "keys" and "configs" into a single list. toJson writes the
 * merged entries back under "keys" only, so a round trip turns the "configs" or wrapped form into
 * the plain form.
 */
package com.zendalor.keyhub

import org.json.JSONArray
import org.json.JSONObject

/** JSON-каталог ключей (корень может быть обёрнут в `record`). */
data class KeyCatalogDto(
    val version: Int = 1,
    val updatedAt: Long = System.currentTimeMillis(),
    val keys: List<KeyEntryDto> = emptyList(),
    val appSettings: JSONObject? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", version)
        put("updatedAt", updatedAt)
        val arr = JSONArray()
        keys.forEach { arr.put(it.toJson()) }
        put("keys", arr)
        appSettings?.let { put("appSettings", it) }
    }

    companion object {
        /**
         * When publicKeyB64 is blank after trimming, no signature check runs. Otherwise a missing
         * "sig" or a false result from verifyPayload throws SecurityException before any parsing,
         * and the check runs against the unwrapped root.
         */
        fun fromJsonVerified(raw: String, publicKeyB64: String): KeyCatalogDto {
            val root = unwrapRoot(JSONObject(raw.trim()))
            val sig = root.optString("sig").trim()
            val verifyKey = publicKeyB64.trim()
            if (verifyKey.isNotBlank()) {
                if (sig.isBlank()) throw SecurityException("catalog signature missing")
                val ok = CatalogVerifier.verifyPayload(root, sig, verifyKey)
                if (!ok) throw SecurityException("catalog signature invalid")
            }
            return parseRoot(root)
        }

        fun fromJson(raw: String): KeyCatalogDto = parseRoot(unwrapRoot(JSONObject(raw.trim())))

        private fun parseRoot(root: JSONObject): KeyCatalogDto {
            val list = mutableListOf<KeyEntryDto>()
            // Entries from "keys" are added before entries from "configs", so distinctBy keeps the
            // "keys" entry when an id appears in both.
            collectEntries(root.optJSONArray("keys"), list)
            collectEntries(root.optJSONArray("configs"), list)
            // "appSettings" wins over "settings" when both are present.
            val settings = root.optJSONObject("appSettings") ?: root.optJSONObject("settings")
            return KeyCatalogDto(
                version = root.optInt("version", 1),
                updatedAt = root.optLong("updatedAt", System.currentTimeMillis()),
                keys = list.distinctBy { it.id },
                appSettings = settings
            )
        }

        private fun collectEntries(arr: JSONArray?, out: MutableList<KeyEntryDto>) {
            if (arr == null) return
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // An inline "json" string takes priority over "url". An entry with neither is
                // skipped, because optString returns an empty string for an absent field.
                val json = o.optString("json").takeIf { it.isNotBlank() }
                val url = when {
                    !json.isNullOrBlank() -> json.trim()
                    o.optString("url").isBlank() -> continue
                    else -> CatalogNormalizer.normalizeProxyUrl(o.optString("url"))
                }
                if (url.isBlank()) continue
                val label = CatalogNormalizer.polishLabel(o.optString("label").trim(), url)
                // A missing id is derived from the url, so the same url gets the same id, and the
                // duplicate filter can then collapse repeated unnamed entries.
                val id = o.optString("id").trim().ifBlank { CatalogNormalizer.stableId(url) }
                val type = o.optString("type").ifBlank { CatalogNormalizer.detectType(url) }
                out += KeyEntryDto(id, url, label, type)
            }
        }

        private fun unwrapRoot(o: JSONObject): JSONObject {
            val record = o.optJSONObject("record") ?: return o
            // For {"record":{"data":{"keys":[]}}}, the single-key record has no payload fields, so
            // "data" is returned. If that inner object lacks them as well, the record itself is
            // returned. The length check guarantees that keys().next() exists.
            if (!record.has("keys") && !record.has("configs") && !record.has("version") && record.length() == 1) {
                val inner = record.optJSONObject(record.keys().next())
                if (inner != null && (inner.has("keys") || inner.has("configs") || inner.has("version"))) {
                    return inner
                }
            }
            return record
        }
    }
}
