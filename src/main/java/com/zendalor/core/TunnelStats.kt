/*
 * Wraps the native tunnel counters as sent and received byte totals. It also formats rates and
 * totals with Russian unit names in 1000-based steps.
 */
package com.zendalor.core

data class TunnelStats(
    val txBytes: Long,
    val rxBytes: Long,
) {
    companion object {
        /**
         * Returns null on any Throwable from the native call, on a null array, or when the array
         * has fewer than four elements. Index 1 is read as tx bytes and index 3 as rx bytes.
         */
        fun read(): TunnelStats? = try {
            val raw = TunnelNative.TProxyGetStats() ?: return null
            if (raw.size < 4) null
            else TunnelStats(txBytes = raw[1], rxBytes = raw[3])
        } catch (_: Throwable) {
            null
        }

        /**
         * For example, 1,500,000 gives 1.5 МБ/с and 1,234 gives 1 КБ/с; zero and negative rates
         * give 0 Б/с. The decimal separator follows the default locale.
         */
        fun formatSpeed(bytesPerSec: Double): String = when {
            bytesPerSec >= 1_000_000 -> "%.1f МБ/с".format(bytesPerSec / 1_000_000)
            bytesPerSec >= 1_000 -> "%.0f КБ/с".format(bytesPerSec / 1_000)
            bytesPerSec > 0 -> "%.0f Б/с".format(bytesPerSec)
            else -> "0 Б/с"
        }

        fun formatTotal(bytes: Long): String = when {
            bytes >= 1_000_000_000 -> "%.2f ГБ".format(bytes / 1_000_000_000.0)
            bytes >= 1_000_000 -> "%.1f МБ".format(bytes / 1_000_000.0)
            bytes >= 1_000 -> "%.0f КБ".format(bytes / 1_000.0)
            bytes > 0 -> "$bytes Б"
            else -> "0 Б"
        }
    }
}
