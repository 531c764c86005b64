package com.zendalor.outline

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a subscription URL (plain-text list of ss:// lines) and parses it
 * into a [Parsed]. On any download failure returns null.
 */
object SubscriptionFetcher {

    private const val TAG = "SubFetcher"
    private const val UA = "ZendaLor/1.9"

    /**
     * Result of a fetch. [title] is the `#profile-title` header value, or the
     * fallback title when absent or blank. [expireAt] is the number parsed from
     * an `expire=NNN` token on a `#` comment line — null when none was found.
     */
    data class Parsed(
        val title: String,
        val keys: List<String>,
        val expireAt: Long? = null,
    )

    fun fetch(url: String, fallbackTitle: String): Parsed? {
        // Null comes only from a failed download; parsing itself never fails.
        val raw = download(url) ?: return null
        return parseBody(raw, fallbackTitle)
    }

    fun parseBody(body: String, fallbackTitle: String): Parsed {
        val keys = mutableListOf<String>()
        var title = fallbackTitle
        var expire: Long? = null

        // Trimming lets indented lines match the prefixes; lines matching no branch are skipped.
        body.lineSequence().map { it.trim() }.forEach { line ->
            when {
                line.isEmpty() -> {}
                line.startsWith("#profile-title:", ignoreCase = true) ->
                    // Header format: `#profile-title: <value>` — the value
                    // replaces the fallback title unless it is blank.
                    title = line.substringAfter(':').trim().ifBlank { fallbackTitle }
                // Must stay after the #profile-title branch, or title lines would be treated as
                // generic comments.
                line.startsWith("#") ->
                    // Any other comment line carrying an `expire=NNN` token
                    // (e.g. `#subscription-userinfo: ...; expire=NNN`) sets
                    // the expiry; the other counters are ignored.
                    if (line.contains("expire=", ignoreCase = true)) expire = parseExpire(line)
                line.startsWith("ss://", ignoreCase = true) -> keys += line
            }
        }
        // distinct() drops repeated keys, keeping each one's first position.
        return Parsed(title, keys.distinct(), expire)
    }

    /**
     * "total=5; expire=42; x=1" gives 42; a non-numeric value gives null, and a later such line
     * clears an earlier expiry.
     */
    private fun parseExpire(headerLine: String): Long? =
        headerLine.substringAfter("expire=", "").substringBefore(';').trim().toLongOrNull()

    private fun download(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("User-Agent", UA)
            }
            // Any non-2xx status yields null; the finally block still disconnects.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "http ${conn.responseCode} for $url")
                return null
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
