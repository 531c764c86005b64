/*
 * Adds IPv4 routes to the caller's VpnService.Builder, either one default route or a fixed table
 * of smaller prefixes. The object keeps no state beyond that read-only table.
 */
package com.zendalor.core

import android.net.VpnService

/** IPv4 route helpers for VPN service builders. */
object VpnRoutes {
    data class Route(val address: String, val prefixLength: Int)

    private val INTERNET_WITHOUT_LAN = listOf(
        Route("0.0.0.0", 5),
        Route("8.0.0.0", 7),
        Route("11.0.0.0", 8),
        Route("12.0.0.0", 6),
        Route("16.0.0.0", 4),
        Route("32.0.0.0", 3),
        Route("64.0.0.0", 2),
        Route("128.0.0.0", 3),
        Route("160.0.0.0", 5),
        Route("168.0.0.0", 6),
        Route("172.0.0.0", 12),
        Route("172.32.0.0", 11),
        Route("172.64.0.0", 10),
        Route("172.128.0.0", 9),
        Route("173.0.0.0", 8),
        Route("174.0.0.0", 7),
        Route("176.0.0.0", 4),
        Route("192.0.0.0", 9),
        Route("192.128.0.0", 11),
        Route("192.160.0.0", 13),
        Route("192.169.0.0", 16),
        Route("192.170.0.0", 15),
        Route("192.172.0.0", 14),
        Route("192.176.0.0", 12),
        Route("192.192.0.0", 10),
        Route("193.0.0.0", 8),
        Route("194.0.0.0", 7),
        Route("196.0.0.0", 6),
        Route("200.0.0.0", 5),
        Route("208.0.0.0", 4)
    )

    /** Full tunnel or internet-wide routes that never overlap RFC1918/LAN ranges. */
    fun applyIpv4(builder: VpnService.Builder, excludeLan: Boolean) {
        if (excludeLan) {
            // Each table entry becomes one addRoute call, in list order.
            INTERNET_WITHOUT_LAN.forEach { route ->
                builder.addRoute(route.address, route.prefixLength)
            }
        } else {
            // Prefix length 0 matches every IPv4 address.
            builder.addRoute("0.0.0.0", 0)
        }
    }
}
