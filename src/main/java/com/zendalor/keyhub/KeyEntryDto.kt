/*
 * Serializes one entry. A url starting with "{" is written as "json" and any other as "url", which
 * matches how collectEntries reads it back.
 */
package com.zendalor.keyhub

import org.json.JSONObject

data class KeyEntryDto(
    val id: String = "",
    val url: String,
    val label: String = "",
    val type: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put(if (url.trimStart().startsWith("{")) "json" else "url", url)
        if (label.isNotBlank()) put("label", label)
        if (type.isNotBlank()) put("type", type)
    }
}
