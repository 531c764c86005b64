/*
 * Keeps subscription profiles, each a titled list of raw proxy URLs, as one JSON array string in
 * the settings store, and turns them into OutlineKey objects. Every change reads the whole list
 * through profiles, edits it in memory and writes it all back through save. Key ids are the
 * profile id, an underscore and the key's index in rawKeys, and removeKey parses that form back,
 * so ids depend on list positions. Both single-URL and HTTP imports derive the profile id from a
 * hash of the trimmed URL, so importing the same URL again replaces the earlier profile.
 */
package com.zendalor.outline

import android.content.Context
import com.zendalor.data.SettingsStore
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object SubscriptionStore {
    private const val KEY = "outline_subscriptions"

    fun profiles(context: Context): List<SubscriptionProfile> {
        val raw = SettingsStore.prefsRaw(context, KEY) ?: return emptyList()
        return parseProfiles(raw)
    }

    fun addProfile(context: Context, profile: SubscriptionProfile) {
        val current = profiles(context).toMutableList()
        // Dropping any profile with the same id before inserting at position 0 keeps ids unique
        // and puts the newest added or refreshed profile first.
        current.removeAll { it.id == profile.id }
        current.add(0, profile)
        save(context, current)
    }

    fun removeProfile(context: Context, id: String) {
        val updated = profiles(context).filter { it.id != id }
        save(context, updated)
    }

    fun removeKey(context: Context, key: OutlineKey) {
        // The last underscore is used because profile ids contain one themselves: "sub_ab12_3"
        // gives profile "sub_ab12" and index 3. No underscore, or one only at the start, returns
        // with nothing changed.
        val lastSep = key.id.lastIndexOf('_')
        if (lastSep <= 0) return
        val profileId = key.id.substring(0, lastSep)
        val idxStr = key.id.substring(lastSep + 1)
        val idx = idxStr.toIntOrNull() ?: return
        val updated = profiles(context).mapNotNull { profile ->
            if (profile.id != profileId) profile
            else {
                // Later keys shift down one index, so their ids change. A profile left with no
                // keys becomes null and is dropped from the list.
                val newKeys = profile.rawKeys.filterIndexed { i, _ -> i != idx }
                if (newKeys.isEmpty()) null else profile.copy(rawKeys = newKeys)
            }
        }
        save(context, updated)
        // A selected later key of this profile would now name another key, so that selection is cleared.
        val selectedIdx = SettingsStore.outlineKeyId(context)?.takeIf { it.startsWith("${profileId}_") }
            ?.substringAfterLast('_')?.toIntOrNull()
        if (selectedIdx != null && selectedIdx > idx) SettingsStore.clearOutlineKeyId(context)
    }

    fun importProxyUrl(
        context: Context,
        url: String,
        title: String = "Подписка",
        paid: Boolean = false
    ): OutlineKey? {
        val trimmed = url.trim()
        // A URL the parser rejects returns null before anything is stored.
        if (!ProxyKeyParser.canParse(trimmed)) return null
        val profile = SubscriptionProfile(
            id = "sub_${hash(trimmed)}",
            title = title,
            paid = paid,
            rawKeys = listOf(trimmed)
        )
        addProfile(context, profile)
        // The profile is already saved here; null comes back only if parsing its single key
        // throws.
        return keysFromProfile(profile).firstOrNull()
    }

    fun importSsUrl(context: Context, url: String, title: String = "Подписка", paid: Boolean = false): OutlineKey? =
        importProxyUrl(context, url, title, paid)

    fun keys(context: Context): List<OutlineKey> =
        profiles(context).flatMap { keysFromProfile(it) }

    fun keysFromProfile(profile: SubscriptionProfile): List<OutlineKey> {
        // Paid profiles tag every key with MVIBE_PAID; all others use SUBSCRIPTION.
        val source = if (profile.paid) KeySource.MVIBE_PAID else KeySource.SUBSCRIPTION
        // A key that does not parse is left out; the others keep their index ids.
        return profile.rawKeys.mapIndexedNotNull { index, raw ->
            runCatching {
                ProxyKeyParser.parse(
                    id = "${profile.id}_$index",
                    rawUrl = raw,
                    fallbackLabel = profile.title,
                    source = source,
                    subscriptionTitle = profile.title
                )
            }.getOrNull()
        }
    }

    // HTTP-подписка: fetch URL → уникальный URL (хеш) → профиль из тела ответа
    fun importSubscriptionUrl(context: Context, url: String, paid: Boolean = false): SubscriptionProfile? {
        val trimmed = url.trim()
        // The scheme check ignores case, and anything else returns null before any fetch.
        if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) return null
        val result = SubscriptionFetcher.fetch(trimmed, "Подписка") ?: return null
        // A fetch that yields no keys saves nothing and returns null.
        if (result.keys.isEmpty()) return null
        val profile = SubscriptionProfile(
            id = "sub_${hash(trimmed)}",
            title = result.title,
            url = trimmed,
            paid = paid,
            expireAt = result.expireAt,
            rawKeys = result.keys
        )
        addProfile(context, profile)
        return profile
    }

    // Переустановка: берём оригинальный URL → обновляем ключи в том же профиле
    fun refreshProfile(context: Context, profile: SubscriptionProfile): SubscriptionProfile? {
        // A profile with no URL, such as one from importProxyUrl, has nothing to fetch and is
        // returned unchanged and unsaved.
        if (profile.url.isBlank()) return profile
        val result = SubscriptionFetcher.fetch(profile.url, profile.title) ?: return null
        if (result.keys.isEmpty()) return null
        // Id, url, paid and addedAt are kept, so the profile is replaced in place by id but moved
        // to the front.
        val updated = profile.copy(rawKeys = result.keys, expireAt = result.expireAt, title = result.title)
        addProfile(context, updated)
        return updated
    }

    private fun save(context: Context, profiles: List<SubscriptionProfile>) {
        val arr = JSONArray()
        profiles.forEach { p ->
            val keysArr = JSONArray(p.rawKeys)
            arr.put(JSONObject()
                .put("id", p.id)
                .put("title", p.title)
                .put("url", p.url)
                .put("paid", p.paid)
                .put("addedAt", p.addedAt)
                .put("expireAt", p.expireAt ?: JSONObject.NULL)
                .put("rawKeys", keysArr))
        }
        SettingsStore.saveRaw(context, KEY, arr.toString())
    }

    private fun parseProfiles(raw: String): List<SubscriptionProfile> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val keysArr = o.optJSONArray("rawKeys")
            // A profile with no rawKeys array gets an empty key list.
            val rawKeys = (0 until (keysArr?.length() ?: 0)).map { keysArr!!.getString(it) }
            SubscriptionProfile(
                id = o.getString("id"),
                title = o.getString("title"),
                url = o.optString("url", ""),
                paid = o.optBoolean("paid", false),
                addedAt = o.optLong("addedAt", System.currentTimeMillis()),
                expireAt = o.optLong("expireAt", 0L).takeIf { it > 0 },
                rawKeys = rawKeys
            )
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Yields the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters.
     */
    private fun hash(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }
}
