package com.zendalor.outline

/**
 * Key identity is the id alone. copy() keeps the id, so an edited key still equals the one it came
 * from, and list or set operations treat the two as the same key.
 */
data class OutlineKey(
    val id: String,
    val label: String,
    val method: String,
    val password: String,
    val host: String,
    val port: Int,
    val prefix: ByteArray? = null,
    val rawUrl: String,
    val source: KeySource = KeySource.FREE_MVIBE,
    /** Заголовок подписки, из которой пришёл ключ. */
    val subscriptionTitle: String? = null,
    val protocol: KeyProtocol = KeyProtocol.SHADOWSOCKS,
    /** Для VLESS: UUID клиента. */
    val vlessUuid: String? = null,
    /** VLESS: "encryption". */
    val vlessEncryption: String? = null,
    /** VLESS: "flow". */
    val vlessFlow: String? = null,
    /** VLESS: "security" (none/tls/reality). */
    val vlessSecurity: String? = null,
    /** VLESS: TLS server name. */
    val vlessSni: String? = null,
    /** VLESS: тип транспорта. */
    val vlessNetwork: String? = null,
    /** VLESS: путь транспорта. */
    val vlessPath: String? = null,
    /** VLESS: Host-header транспорта. */
    val vlessHost: String? = null,
    /** VLESS: utls fingerprint. */
    val vlessFp: String? = null,
    /** VLESS REALITY: public key. */
    val vlessPbk: String? = null,
    /** VLESS REALITY: short_id. */
    val vlessSid: String? = null,
    /** VLESS REALITY: spider_x. */
    val vlessSpiderX: String? = null,
    /** VLESS: authority. */
    val vlessAuthority: String? = null,
    /** VLESS: "headerType". */
    val vlessHeaderType: String? = null,
    /** VLESS gRPC: имя сервиса. */
    val vlessServiceName: String? = null,
    /** VLESS xhttp: режим. */
    val vlessXhttpMode: String? = null,
    /** VLESS xhttp: дополнительные параметры. */
    val vlessXhttpExtra: String? = null,
    /** VLESS TLS: разрешить непроверенный сертификат. */
    val vlessAllowInsecure: Boolean = false,
    /** VLESS TLS: ALPN через запятую. */
    val vlessAlpn: String? = null,
    /** Для Hysteria2: пароль. */
    val hy2Password: String? = null,
    /** Для Hysteria2: тип obfs. */
    val hy2Obfs: String? = null,
    /** Для Hysteria2: пароль obfs. */
    val hy2ObfsPassword: String? = null,
    /** Полный готовый конфиг, если он задан для ключа. */
    val fullConfigJson: String? = null,
) {
    /** host:port. */
    fun endpoint(): String = "$host:$port"

    /** Отображаемое имя протокола. */
    fun protocolLabel(): String = protocol.displayName()

    /**
     * Compare by id only: keys that share an id but differ in host, password or any other field
     * compare equal. This also keeps the ByteArray prefix out of equality.
     */
    override fun equals(other: Any?): Boolean = other is OutlineKey && other.id == id
    /**
     * Must hash only the id to match equals; hashing more fields would break HashSet and HashMap
     * lookups for keys that compare equal.
     */
    override fun hashCode(): Int = id.hashCode()
}
