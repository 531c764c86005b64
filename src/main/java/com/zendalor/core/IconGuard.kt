/*
 * Checks that the raw bytes of the launcher foreground icon hash to one of the SHA-256 values
 * listed in IconSeal, and ends the process if they do not. enforce calls verify, which reads the
 * resource, hex-encodes its digest and tests whether the set contains it.
 */
package com.zendalor.core

import android.content.Context
import android.os.Process
import com.zendalor.R
import java.security.MessageDigest
import kotlin.system.exitProcess

object IconGuard {
    // Проверяем только foreground-слой иконки; при несовпадении хэша процесс завершается.
    fun enforce(context: Context) {
        if (!verify(context)) {
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }

    fun verify(context: Context): Boolean {
        return digestMatches(context, R.mipmap.ic_launcher_foreground, IconSeal.FOREGROUND_HASHES)
    }

    private fun digestMatches(context: Context, resId: Int, allowed: Set<String>): Boolean {
        // An empty set or any read error counts as a mismatch, which makes enforce end the
        // process.
        if (allowed.isEmpty()) return false
        return try {
            val bytes = context.resources.openRawResource(resId).use { it.readBytes() }
            val digest = sha256(bytes)
            digest in allowed
        } catch (_: Exception) {
            false
        }
    }

    private fun sha256(data: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val out = md.digest(data)
        // Gives two lowercase hex digits per byte (byte 10 becomes "0a"), matching the
        // 64-character lowercase strings in IconSeal.
        return out.joinToString("") { "%02x".format(it) }
    }
}
