/*
 * Builds the YAML text for the tunnel engine. It has a tunnel section with the MTU and IPv4
 * address, a socks5 section pointing at the proxy, and fixed misc limits and timeouts. A tcp
 * fragmentation section is added only when requested. Host, port, address and UDP mode are put in
 * unquoted as given; only the credentials are quoted.
 */
package com.zendalor.core

object TunnelHevConfig {

    /**
     * Doubles each single quote, which is the escape rule inside YAML single-quoted scalars; for
     * example, it's becomes it''s.
     */
    private fun yamlEscape(s: String): String =
        s.replace("'", "''")

    fun build(
        tunIp: String,
        mtu: Int,
        socksHost: String,
        socksPort: String,
        udpMode: String,
        useFragmentation: Boolean = false,
        socksUsername: String? = null,
        socksPassword: String? = null,
    ): String {
        return buildString {
            appendLine("tunnel:")
            appendLine("  mtu: $mtu")
            appendLine("  ipv4: $tunIp")
            appendLine()
            appendLine("socks5:")
            appendLine("  address: $socksHost")
            appendLine("  port: $socksPort")
            appendLine("  udp: $udpMode")
            // Credentials are written only when both are non-blank, so a username without a
            // password leaves the socks5 section without authentication.
            if (!socksUsername.isNullOrBlank() && !socksPassword.isNullOrBlank()) {
                appendLine("  username: '${yamlEscape(socksUsername)}'")
                appendLine("  password: '${yamlEscape(socksPassword)}'")
            }
            appendLine()
            appendLine("misc:")
            appendLine("  task-stack-size: 20480")
            appendLine("  connect-timeout: 5000")
            appendLine("  read-write-timeout: 60000")
            appendLine("  log-file: /dev/null")
            appendLine("  log-level: error")
            appendLine("  limit-nofile: 65535")
            if (useFragmentation) {
                appendLine()
                appendLine("tcp:")
                appendLine("  fragment: true")
                appendLine("  fragment-length-min: 10")
                appendLine("  fragment-length-max: 50")
                appendLine("  fragment-interval-min: 10")
                appendLine("  fragment-interval-max: 30")
            }
        }
    }
}
