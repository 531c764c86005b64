/*
 * Builds Xray JSON configuration strings from an OutlineKey and TunnelBuildOptions for a TUN
 * device, a local SOCKS listener or an outbound-only probe. Every public builder goes through
 * buildRoot. buildRoot either merges a user-supplied full config or assembles a fresh root from
 * the base policy, inbound builders, a protocol-specific proxy outbound, routing and DNS. The
 * parts agree on fixed tags ("proxy", "direct", "block", "dns-out", "tun-in", "socks-in"), which
 * the routing rules refer to, and on policy level 8, which every generated inbound and outbound
 * uses. Results are serialized with toString, so callers receive plain JSON text.
 */
package com.zendalor.xray

import com.zendalor.outline.KeyProtocol
import com.zendalor.outline.OutlineKey

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; each call builds new JSONObjects, so calls are independent of each other
 * and of their order.
 */
object XrayConfigBuilder {

    /**
     * Default loopback port of the SOCKS inbound that buildSocks adds.
     */
    const val SOCKS_PORT = 10808
    /**
     * Default port of the local SOCKS server that buildTunViaPrefixSocks routes proxy traffic to.
     */
    const val PREFIX_SOCKS_PORT = 10807

    /**
     * Adds only the TUN inbound, with no SOCKS inbound; for FULL_CONFIG keys the TUN inbound is
     * merged into the user's config instead.
     */
    fun buildTun(
        key: OutlineKey,
        options: TunnelBuildOptions = TunnelBuildOptions(),
    ): String = buildRoot(key, options, includeTun = true)

    /**
     * TUN → proxy-outbound на локальный SOCKS (127.0.0.1:localPort).
     * Правило маршрутизации на proxy ограничено TCP.
     */
    fun buildTunViaPrefixSocks(
        localPort: Int = PREFIX_SOCKS_PORT,
        options: TunnelBuildOptions = TunnelBuildOptions(),
    ): String {
        // With key = null the FULL_CONFIG branch of buildRoot cannot fire, so a fresh root is
        // always built; socksOutboundPort supplies the proxy outbound that would otherwise hit the
        // "missing outbound" error.
        val root = JSONObject(buildRoot(
            key = null,
            options = options,
            includeTun = true,
            socksOutboundPort = localPort,
        ))
        // The generated string is parsed back so the routing rules can be edited after buildRoot,
        // which has no TCP-only option.
        val rules = root.getJSONObject("routing").getJSONArray("rules")
        // Найти routing rule с outboundTag=proxy и отрезать UDP (хвост network:"tcp,udp").
        for (i in 0 until rules.length()) {
            // Non-object entries are skipped. Only the first rule tagged "proxy" is changed; in
            // the fresh layout that is the third rule, after the two port-53 DNS rules.
            val rule = rules.optJSONObject(i) ?: continue
            if (rule.optString("outboundTag") == "proxy") {
                rule.put("network", "tcp")
                break
            }
        }
        return root.toString()
    }

    /**
     * Builds a loopback SOCKS inbound on port with no TUN inbound, so defaultRouting(false) adds
     * no DNS rules and no dns-out outbound is created.
     */
    fun buildSocks(
        key: OutlineKey,
        port: Int = SOCKS_PORT,
        options: TunnelBuildOptions = TunnelBuildOptions(),
    ): String = buildRoot(key, options, includeTun = false, socksPort = port)

    /**
     * FULL_CONFIG keys with non-blank JSON get a stripped config holding only their proxy
     * outbound. Every other key gets a fresh root with no inbounds at all, because buildRoot is
     * called with neither TUN nor SOCKS.
     */
    fun buildOutboundProbe(
        key: OutlineKey,
        options: TunnelBuildOptions = TunnelBuildOptions(),
    ): String = when {
        key.protocol == KeyProtocol.FULL_CONFIG &&
            !key.fullConfigJson.isNullOrBlank() ->
            buildMinimalProbeFromFull(key.fullConfigJson, options)

        else -> buildRoot(key, options)
    }

    /**
     * Treats any negative delay returned by probeDelay as failure and zero or more as success.
     */
    fun probe(key: OutlineKey, options: TunnelBuildOptions = TunnelBuildOptions()): Boolean {
        return probeDelay(key, options) >= 0
    }

    /**
     * The probe config carries no TUN or SOCKS inbound, so the measurement works only through its
     * outbounds.
     */
    fun probeDelay(key: OutlineKey, options: TunnelBuildOptions = TunnelBuildOptions()): Int {
        val cfg = buildOutboundProbe(key, options)
        return XrayCore.measureOutboundDelayAnyMs(cfg, 4)
    }

    /** Минимальный probe для FULL_CONFIG: только proxy-outbound из полного конфига, без inbound'ов. */
    private fun buildMinimalProbeFromFull(rawJson: String, options: TunnelBuildOptions): String {
        // Normalization runs before parsing, so JSONObject sees the normalized text, not rawJson.
        val normalized = FullConfigNormalizer.normalize(rawJson)
        val source = JSONObject(normalized)
        // When no usable proxy outbound exists, the whole merged config is returned. Its original
        // non-TUN inbounds, including SOCKS ones, are kept because socksPort is null.
        val proxyOut = findProxyOutbound(source)
            ?: return mergeFullConfig(normalized, options, includeTun = false, socksPort = null, socksOutboundPort = null)
        val root = baseRoot(options)
        val outbounds = JSONArray()
        outbounds.put(proxyOut)
        outbounds.put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
        outbounds.put(JSONObject().put("protocol", "blackhole").put("tag", "block"))
        root.put("outbounds", outbounds)
        // An empty inbounds array is set explicitly, so the probe opens no listeners.
        root.put("inbounds", JSONArray())
        root.put("routing", defaultRouting(includeTun = false))
        root.put("dns", defaultDns())
        return root.toString()
    }

    /**
     * Returns a deep copy (round-trip through toString), so edits to the result never touch the
     * source config. Example: outbounds [freedom "direct", vless "a", vmess "proxy"] yields the
     * vmess entry; without any "proxy" tag it yields vless "a". Protocol matching ignores case,
     * and null is returned when there is no outbounds array or every entry is skipped.
     */
    private fun findProxyOutbound(root: JSONObject): JSONObject? {
        val outbounds = root.optJSONArray("outbounds") ?: return null
        val skip = setOf("freedom", "blackhole", "dns", "loopback")
        var tagged: JSONObject? = null
        var firstProxy: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val protocol = outbound.optString("protocol", "").lowercase()
            if (protocol in skip) continue
            if (firstProxy == null) firstProxy = JSONObject(outbound.toString())
            // Not breaking here means that when several non-skipped outbounds are tagged "proxy",
            // the last one wins.
            if (outbound.optString("tag") == "proxy") tagged = JSONObject(outbound.toString())
        }
        return tagged ?: firstProxy
    }

    private fun buildRoot(
        key: OutlineKey?,
        options: TunnelBuildOptions = TunnelBuildOptions(),
        includeTun: Boolean = false,
        socksPort: Int? = null,
        socksOutboundPort: Int? = null,
    ): String {
        // A FULL_CONFIG key with null or blank JSON falls through to the fresh path, where
        // proxyOutbound treats it as Shadowsocks.
        if (key != null && key.protocol == KeyProtocol.FULL_CONFIG && !key.fullConfigJson.isNullOrBlank()) {
            val normalized = FullConfigNormalizer.normalize(key.fullConfigJson)
            return mergeFullConfig(normalized, options, includeTun, socksPort, socksOutboundPort)
        }
        val root = baseRoot(options)
        val inbounds = JSONArray()
        // TUN is added before SOCKS, so when both are present "tun-in" is the first inbound.
        if (includeTun) inbounds.put(tunInbound(options))
        if (socksPort != null) inbounds.put(socksInbound(socksPort, options))
        root.put("inbounds", inbounds)

        val outbounds = JSONArray()
        // A local SOCKS outbound takes precedence over the key. With neither, error() throws
        // IllegalStateException.
        val proxy = when {
            socksOutboundPort != null -> socksOutbound(socksOutboundPort, options)
            key != null -> proxyOutbound(key, options)
            else -> error("missing outbound")
        }
        outbounds.put(proxy)
        outbounds.put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
        outbounds.put(JSONObject().put("protocol", "blackhole").put("tag", "block"))
        // The dns-out outbound exists only with TUN, matching the port-53 rules that
        // defaultRouting adds in that case.
        if (includeTun) outbounds.put(JSONObject().put("protocol", "dns").put("tag", "dns-out"))
        root.put("outbounds", outbounds)
        root.put("routing", defaultRouting(includeTun))
        root.put("dns", defaultDns())
        return root.toString()
    }

    private fun mergeFullConfig(
        rawJson: String,
        options: TunnelBuildOptions,
        includeTun: Boolean,
        socksPort: Int?,
        socksOutboundPort: Int?,
    ): String {
        // rawJson must parse as a JSON object, or JSONObject throws.
        val root = JSONObject(rawJson)
        // Any "policy" and "stats" blocks from the user's config are overwritten, not merged.
        applyBasePolicy(root, options)
        root.put("stats", JSONObject())

        val inbounds = JSONArray()
        if (includeTun) inbounds.put(tunInbound(options))
        if (socksPort != null) inbounds.put(socksInbound(socksPort, options))
        val original = root.optJSONArray("inbounds")
        if (original != null) {
            for (i in 0 until original.length()) {
                val item = original.optJSONObject(i) ?: continue
                // Generated inbounds come first. User TUN inbounds are always dropped, and user
                // SOCKS inbounds are dropped only when a generated SOCKS inbound replaces them;
                // all other inbounds are kept in their original order.
                when (item.optString("protocol", "")) {
                    "tun" -> Unit
                    "socks" -> if (socksPort == null) inbounds.put(item)
                    else -> inbounds.put(item)
                }
            }
        }
        root.put("inbounds", inbounds)

        // Only when routing through a local SOCKS server: every outbound tagged "proxy" is removed
        // and the SOCKS outbound is placed first. Example: [vless "proxy", freedom "direct"]
        // becomes [socks "proxy", freedom "direct"].
        if (socksOutboundPort != null) {
            val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
            val rebuilt = JSONArray()
            for (i in 0 until outbounds.length()) {
                val item = outbounds.optJSONObject(i) ?: continue
                if (item.optString("tag") == "proxy") continue
                rebuilt.put(item)
            }
            val proxyFirst = JSONArray()
            proxyFirst.put(socksOutbound(socksOutboundPort, options))
            for (i in 0 until rebuilt.length()) proxyFirst.put(rebuilt.get(i))
            root.put("outbounds", proxyFirst)
        }

        // User routing and DNS are kept as they are. Defaults fill in only missing blocks, so user
        // routing may not reference dns-out even when TUN is added.
        if (!root.has("routing")) root.put("routing", defaultRouting(includeTun))
        if (!root.has("dns")) root.put("dns", defaultDns())
        return root.toString()
    }

    private fun baseRoot(options: TunnelBuildOptions): JSONObject {
        val root = JSONObject()
        root.put("log", JSONObject().put("loglevel", "warning"))
        root.put("stats", JSONObject())
        applyBasePolicy(root, options)
        return root
    }

    /**
     * Level "8" matches the userLevel/level 8 set on the inbounds and outbounds built here. It
     * gives them the handshake, idle and uplink/downlink-only timeouts. The system flags turn on
     * traffic counters for inbounds and outbounds, which rely on the empty "stats" object also
     * being present.
     */
    private fun applyBasePolicy(root: JSONObject, options: TunnelBuildOptions) {
        root.put("policy", JSONObject()
            .put("levels", JSONObject().put("8", JSONObject()
                .put("handshake", 4)
                .put("connIdle", 300)
                .put("uplinkOnly", 1)
                .put("downlinkOnly", 1)))
            .put("system", JSONObject()
                .put("statsOutboundUplink", true)
                .put("statsOutboundDownlink", true)
                .put("statsInboundUplink", true)
                .put("statsInboundDownlink", true)))
    }

    /**
     * Rules are matched in order, so the DNS rules must come before the catch-all proxy rule. The
     * first DNS rule matches port 53 from any inbound, and the second limits the same match to
     * tun-in. Traffic matching no rule goes to the first outbound, which the builders here always
     * make the proxy.
     */
    private fun defaultRouting(includeTun: Boolean = true): JSONObject {
        val routingRules = JSONArray()
        if (includeTun) {
            routingRules.put(JSONObject()
                .put("type", "field").put("port", "53").put("outboundTag", "dns-out"))
            routingRules.put(JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("tun-in"))
                .put("port", "53")
                .put("outboundTag", "dns-out"))
        }
        routingRules.put(JSONObject()
            .put("type", "field").put("outboundTag", "proxy").put("network", "tcp,udp"))
        return JSONObject()
            .put("domainStrategy", "IPIfNonMatch")
            .put("rules", routingRules)
    }

    /**
     * queryStrategy UseIPv4 makes the built-in resolver ask only for IPv4 addresses from the two
     * listed public servers.
     */
    private fun defaultDns(): JSONObject = JSONObject()
        .put("queryStrategy", "UseIPv4")
        .put("servers", JSONArray(listOf("1.1.1.1", "8.8.8.8")))

    /**
     * Port 0 is set because a TUN inbound listens on no socket. The MTU comes from options.
     * Sniffing with routeOnly uses sniffed domains for routing decisions without rewriting the
     * connection's destination.
     */
    private fun tunInbound(options: TunnelBuildOptions): JSONObject = JSONObject()
        .put("tag", "tun-in").put("port", 0).put("protocol", "tun")
        .put("settings", JSONObject()
            .put("name", "xray0").put("MTU", options.mtu).put("userLevel", 8))
        .put("sniffing", JSONObject()
            .put("enabled", true)
            .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
            .put("routeOnly", true))

    private fun socksInbound(port: Int, options: TunnelBuildOptions): JSONObject {
        val settings = JSONObject().put("udp", true).put("userLevel", 8)
        val auth = options.localhostAuth
        if (auth != null) {
            settings.put("auth", "password")
            settings.put("accounts", JSONArray()
                .put(JSONObject().put("user", auth.first).put("pass", auth.second)))
        } else {
            settings.put("auth", "noauth")
        }
        return JSONObject()
            .put("tag", "socks-in").put("port", port)
            .put("listen", "127.0.0.1").put("protocol", "socks")
            .put("settings", settings)
    }

    /** Proxy-outbound на локальный SOCKS 127.0.0.1:port. */
    private fun socksOutbound(port: Int, options: TunnelBuildOptions): JSONObject {
        // Reuses the same localhostAuth pair as socksInbound, so the credentials for the local
        // SOCKS server come from one source.
        val server = JSONObject().put("address", "127.0.0.1").put("port", port).put("level", 8)
        options.localhostAuth?.let { (user, pass) ->
            server.put("users", JSONArray().put(JSONObject().put("user", user).put("pass", pass)))
        }
        // muxBlock is called without a key, so the Vision check never disables mux here.
        return JSONObject()
            .put("tag", "proxy").put("protocol", "socks")
            .put("settings", JSONObject().put("servers", JSONArray().put(server)))
            .put("mux", muxBlock(options))
    }

    /**
     * Any protocol other than VLESS or HYSTERIA2 produces a Shadowsocks outbound.
     */
    private fun proxyOutbound(key: OutlineKey, options: TunnelBuildOptions): JSONObject = when (key.protocol) {
        KeyProtocol.VLESS -> vlessOutbound(key, options)
        KeyProtocol.HYSTERIA2 -> hysteria2Outbound(key, options)
        else -> shadowsocksOutbound(key, options)
    }

    /**
     * "uot" turns on UDP-over-TCP for the Shadowsocks server entry.
     */
    private fun shadowsocksOutbound(key: OutlineKey, options: TunnelBuildOptions): JSONObject {
        val server = JSONObject()
            .put("address", key.host).put("port", key.port)
            .put("method", key.method).put("password", key.password)
            .put("uot", true).put("level", 8)
        val outbound = JSONObject()
            .put("tag", "proxy").put("protocol", "shadowsocks")
            .put("settings", JSONObject().put("servers", JSONArray().put(server)))
            .put("mux", muxBlock(options, key))
        val stream = streamExtras(options, key.protocol)
        // Ключ с prefix — явный TCP без header-обфускации.
        if (key.prefix != null) {
            stream.put("network", "tcp")
            stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "none")))
        }
        // streamSettings is omitted entirely when no fragment, noise or prefix setting produced
        // any field.
        if (stream.length() > 0) outbound.put("streamSettings", stream)
        return outbound
    }

    private fun vlessOutbound(key: OutlineKey, options: TunnelBuildOptions): JSONObject {
        // Encryption defaults to "none" when the key has none, and flow is added only when it is
        // non-blank.
        val user = JSONObject()
            .put("id", key.vlessUuid)
            .put("encryption", key.vlessEncryption ?: "none")
            .put("level", 8)
        key.vlessFlow?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
        val server = JSONObject()
            .put("address", key.host)
            .put("port", key.port)
            .put("users", JSONArray().put(user))
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("mux", muxBlock(options, key))
            .put("streamSettings", vlessStream(key, options))
    }

    private fun vlessStream(key: OutlineKey, options: TunnelBuildOptions): JSONObject {
        // A missing transport means "tcp". streamExtras returns an empty object for VLESS, so the
        // stream starts empty apart from the fields set below.
        val network = key.vlessNetwork ?: "tcp"
        val stream = streamExtras(options, KeyProtocol.VLESS)
        stream.put("network", network)
        // An unrecognized network gets only the "network" field and no per-transport settings.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().apply {
                key.vlessPath?.let { put("path", it) }
                key.vlessHost?.let { put("headers", JSONObject().put("Host", it)) }
            })
            "grpc" -> stream.put("grpcSettings", JSONObject().apply {
                (key.vlessServiceName ?: key.vlessPath)?.let { put("serviceName", it) }
                key.vlessAuthority?.let { put("authority", it) }
                // For gRPC the vlessXhttpMode value is reused: "multi" gives multiMode true, "gun"
                // gives false, and anything else leaves multiMode unset.
                when (key.vlessXhttpMode?.trim()?.lowercase()) {
                    "multi" -> put("multiMode", true)
                    "gun" -> put("multiMode", false)
                }
            })
            "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().apply {
                key.vlessPath?.let { put("path", it) }
                key.vlessHost?.let { put("host", it) }
            })
            "h2", "http" -> stream.put("httpSettings", JSONObject().apply {
                key.vlessPath?.let { put("path", it) }
                key.vlessHost?.let { put("host", JSONArray().put(it)) }
            })
            "xhttp", "splithttp" -> stream.put("xhttpSettings", JSONObject().apply {
                key.vlessPath?.let { put("path", it) }
                key.vlessHost?.let { put("host", it) }
                key.vlessXhttpMode?.let { put("mode", it) }
                // The extra string is stored as a nested object when it parses as JSON, and as the
                // raw string when parsing throws.
                key.vlessXhttpExtra?.takeIf { it.isNotBlank() }?.let { extra ->
                    runCatching { put("extra", JSONObject(extra)) }.onFailure {
                        put("extra", extra)
                    }
                }
            })
            "tcp" -> key.vlessHeaderType
                ?.takeIf { it.isNotBlank() && !it.equals("none", ignoreCase = true) }
                ?.let { headerType ->
                    stream.put("tcpSettings", JSONObject()
                        .put("header", JSONObject().put("type", headerType)))
                }
        }
        // Security settings are applied last, to whichever transport was chosen; network is passed
        // so resolveAlpn can apply its gRPC rules.
        applySecurity(stream, key.vlessSecurity, key.vlessSni, key.vlessFp,
            key.vlessPbk, key.vlessSid, key.vlessSpiderX,
            allowInsecure = key.vlessAllowInsecure, alpn = key.vlessAlpn, network = network)
        return stream
    }

    private fun hysteria2Outbound(key: OutlineKey, options: TunnelBuildOptions): JSONObject {
        // Falls back to the generic key password when no Hysteria2-specific password is set.
        val password = key.hy2Password ?: key.password
        val server = JSONObject()
            .put("address", key.host)
            .put("port", key.port)
            .put("version", 2)
        val hysteriaSettings = JSONObject()
            .put("auth", password)
            .put("version", 2)
        key.hy2Obfs?.takeIf { it.isNotBlank() }?.let { hysteriaSettings.put("obfs", it) }
        key.hy2ObfsPassword?.takeIf { it.isNotBlank() }?.let { hysteriaSettings.put("obfs-password", it) }
        val stream = streamExtras(options, KeyProtocol.HYSTERIA2)
        stream.put("network", "hysteria")
        stream.put("hysteriaSettings", hysteriaSettings)
        // The comparison is exact and case-sensitive: null or any value other than "none" (even
        // "NONE") enables TLS here.
        if (key.vlessSecurity != "none") {
            // A blank or missing SNI falls back to the server host.
            val serverName = key.vlessSni?.takeIf { it.isNotBlank() } ?: key.host
            // TLS is forced no matter what security the key names, and ALPN defaults to "h3".
            // Example: vlessAlpn null gives alpn ["h3"], since "hysteria" is not gRPC.
            applySecurity(
                stream,
                "tls",
                serverName,
                key.vlessFp,
                null,
                null,
                null,
                allowInsecure = key.vlessAllowInsecure,
                alpn = key.vlessAlpn ?: "h3",
                network = "hysteria",
            )
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "hysteria")
            .put("settings", server)
            .put("mux", muxBlock(options, key))
            .put("streamSettings", stream)
    }

    private fun applySecurity(
        stream: JSONObject,
        security: String?,
        sni: String?,
        fp: String?,
        pbk: String?,
        sid: String?,
        spiderX: String? = null,
        allowInsecure: Boolean = false,
        alpn: String? = null,
        network: String? = null,
    ) {
        // Security is lowercased, so "TLS" and "tls" match. A value other than tls or reality
        // still sets "security" but adds no settings block.
        val sec = security?.lowercase().orEmpty()
        if (sec.isBlank() || sec == "none") return
        stream.put("security", sec)
        val alpnArray = resolveAlpn(alpn, network)
        when (sec) {
            "tls" -> stream.put("tlsSettings", JSONObject().apply {
                sni?.takeIf { it.isNotBlank() }?.let { put("serverName", it) }
                fp?.takeIf { it.isNotBlank() }?.let { put("fingerprint", it) }
                if (allowInsecure) put("allowInsecure", true)
                alpnArray?.let { put("alpn", it) }
            })
            "reality" -> stream.put("realitySettings", JSONObject().apply {
                sni?.takeIf { it.isNotBlank() }?.let { put("serverName", it) }
                fp?.takeIf { it.isNotBlank() }?.let { put("fingerprint", it) }
                pbk?.takeIf { it.isNotBlank() }?.let { put("publicKey", it) }
                sid?.takeIf { it.isNotBlank() }?.let { put("shortId", it) }
                spiderX?.takeIf { it.isNotBlank() }?.let { put("spiderX", it) }
                put("show", false)
                alpnArray?.let { put("alpn", it) }
            })
        }
    }

    /**
     * Splits a comma-separated ALPN string and drops blank entries. Example: non-gRPC "h2,
     * ,http/1.1" gives ["h2","http/1.1"], and an empty result gives null so no "alpn" field is
     * written.
     */
    private fun resolveAlpn(alpn: String?, network: String?): JSONArray? {
        val transport = network?.lowercase().orEmpty()
        val keyAlpn = alpn?.takeIf { it.isNotBlank() }
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        // gRPC принудительно тянет h2 + http/1.1 fallback; имя сервиса — отдельное поле grpcSettings.serviceName.
        if (transport != "grpc") {
            return if (keyAlpn.isEmpty()) null else JSONArray(keyAlpn)
        }
        // The linked set keeps insertion order and removes duplicates. Example: gRPC with
        // "http/1.1,h3" gives ["h2","http/1.1","h3"], and gRPC with no ALPN gives
        // ["h2","http/1.1"].
        val alpns = linkedSetOf("h2")
        alpns.addAll(keyAlpn)
        if (!alpns.contains("http/1.1")) alpns.add("http/1.1")
        return JSONArray(alpns.toList())
    }

    private fun muxBlock(
        options: TunnelBuildOptions,
        key: OutlineKey? = null,
    ): JSONObject {
        // При Vision flow mux принудительно выключен; в остальных случаях — по options.
        val visionFlow = key?.vlessFlow?.contains("vision", ignoreCase = true) == true
        // A null key or a flow without "vision" leaves mux controlled by options.muxEnabled alone.
        val enabled = options.muxEnabled && !visionFlow
        val mux = JSONObject().put("enabled", enabled)
        // Concurrency and XUDP fields are written only when mux is on; a disabled block carries
        // just enabled=false.
        if (enabled) {
            mux.put("concurrency", options.muxConcurrency)
            mux.put("xudpConcurrency", options.muxXudpConcurrency)
            mux.put("xudpProxyUDP443", options.muxXudpUdp443)
        }
        return mux
    }

    /**
     * Returns a new, mutable object each time, which callers then extend with network and security
     * fields.
     */
    private fun streamExtras(
        options: TunnelBuildOptions,
        protocol: KeyProtocol = KeyProtocol.SHADOWSOCKS,
    ): JSONObject {
        val stream = JSONObject()
        // Fragment/noises добавляются только для Shadowsocks; остальным протоколам — пустой stream.
        if (protocol != KeyProtocol.SHADOWSOCKS) return stream
        // Fragment settings go under sockopt, while noises sit directly on the stream object.
        val sockopt = JSONObject()
        if (options.fragmentEnabled) {
            sockopt.put("fragment", JSONObject()
                .put("packets", options.fragmentPackets)
                .put("length", options.fragmentLength)
                .put("interval", options.fragmentInterval))
        }
        if (options.noiseEnabled) {
            stream.put("noises", JSONArray().put(JSONObject()
                .put("type", options.noiseType)
                .put("packet", options.noisePacket)
                .put("delay", options.noiseDelay)))
        }
        // sockopt is attached only when fragmentation added something, so an empty sockopt is
        // never written.
        if (sockopt.length() > 0) stream.put("sockopt", sockopt)
        return stream
    }
}
