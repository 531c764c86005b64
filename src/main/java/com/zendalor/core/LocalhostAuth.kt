/*
 * Supplies the username and password for the local proxy and keeps them in the SettingsStore prefs
 * under two fixed keys. credentials returns null while the feature is off; otherwise it reads the
 * stored pair, and if either part is missing or blank it creates and saves a fresh pair.
 * regenerate always replaces both values. All values are drawn with SecureRandom from lowercase
 * letters and digits.
 */
package com.zendalor.core

import android.content.Context
import com.zendalor.data.SettingsStore
import java.security.SecureRandom

/**
 * Учётные данные для локального прокси.
 * Генерируем их локально и храним в SettingsStore.
 */
object LocalhostAuth {
    private const val USER_KEY = "localhost_auth_user"
    private const val PASS_KEY = "localhost_auth_pass"

    fun enabled(ctx: Context): Boolean = SettingsStore.localhostAuthEnabled(ctx)

    /** Возвращает (user, pass); null — авторизация выключена. */
    fun credentials(ctx: Context): Pair<String, String>? {
        if (!enabled(ctx)) return null
        val p = SettingsStore.prefs(ctx)
        var user = p.getString(USER_KEY, null)?.trim().orEmpty()
        var pass = p.getString(PASS_KEY, null)?.trim().orEmpty()
        // A blank half replaces both values, so the stored user and password always change
        // together.
        if (user.isBlank() || pass.isBlank()) {
            val c = generate()
            user = c.first; pass = c.second
            p.edit().putString(USER_KEY, user).putString(PASS_KEY, pass).apply()
        }
        return user to pass
    }

    fun regenerate(ctx: Context): Pair<String, String> {
        val c = generate()
        SettingsStore.prefs(ctx).edit()
            .putString(USER_KEY, c.first)
            .putString(PASS_KEY, c.second)
            .apply()
        return c
    }

    private fun generate(): Pair<String, String> {
        val rnd = SecureRandom()
        // The username is the fixed prefix plus 8 random characters; the password is 24 characters
        // from 36 symbols, about 124 bits of randomness.
        val user = "mvibe_" + randomToken(rnd, 8)
        val pass = randomToken(rnd, 24)
        return user to pass
    }

    private fun randomToken(rnd: SecureRandom, len: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuilder(len)
        repeat(len) { sb.append(alphabet[rnd.nextInt(alphabet.length)]) }
        return sb.toString()
    }
}
