/*
 * Lists the key protocols and gives each its UI label; FULL_CONFIG shows as "JSON".
 */
package com.zendalor.outline

enum class KeyProtocol {
    SHADOWSOCKS,
    VLESS,
    HYSTERIA2,
    FULL_CONFIG;

    fun displayName(): String = when (this) {
        SHADOWSOCKS -> "Shadowsocks"
        VLESS -> "VLESS"
        HYSTERIA2 -> "Hysteria2"
        FULL_CONFIG -> "JSON"
    }
}
