/*
 * Keeps the app's persisted settings in one private SharedPreferences file and builds the argument
 * strings for the built-in traffic profiles. Readers fall back to a default when a key is absent.
 * Writers use apply(), so the in-memory value changes at once and the disk write follows in the
 * background without reporting failure. migrateIfNeeded rewrites defaults when the stored profile
 * version is older or the stored mode is a removed profile, and profileArgs runs it before every
 * read. applyCatalogSettings merges a remote JSON object into the same keys through one editor,
 * and the maintenance, update-banner, promo and transport getters then read those keys.
 */
package com.zendalor.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object SettingsStore {

    const val PROFILE_AUTO = "auto"
    const val PROFILE_ROSTELECOM = "rostelecom"
    const val PROFILE_MTS = "mts"
    const val PROFILE_BEELINE = "beeline"
    const val PROFILE_T2 = "t2"
    const val PROFILE_UNIVERSAL = "universal"

    const val CONNECTION_UNIVERSAL = "universal"
    const val CONNECTION_TELEGRAM = "telegram"

    /**
     * Returned by tunnelSocksPort in telegram mode in place of the stored proxy_port.
     */
    const val TELEGRAM_PORT = "1082"

    private const val FILE = "zendalor_settings"
    /**
     * Raising PROFILE_VERSION makes the next migrateIfNeeded call overwrite profile_args and reset
     * the defaults for every install whose stored profile_version is lower. Raising
     * ONBOARDING_VERSION makes onboardingSeen false again for anyone marked at an older version.
     */
    private const val PROFILE_VERSION = 15
    private const val ONBOARDING_VERSION = 9
    private const val SETTINGS_COACH_VERSION = 1
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, compared against the time since
     * markBannerShown in shouldShowBanner.
     */
    private const val BANNER_INTERVAL_MS = 24 * 60 * 60 * 1000L

    const val DEFAULT_DNS = "8.8.8.8"
    const val SECONDARY_DNS = "1.1.1.1"

    const val DEFAULT_HOST = "127.0.0.1"
    const val DEFAULT_PORT = "1080"

    /**
     * Shared split fragment, interpolated unchanged into every profile string below.
     */
    const val YT_SPLITS =
        "-d1 -d3+s -s6+s -d9+s -s12+s -d15+s -s20+s -d25+s -s30+s -d35+s -r1+s"

    /**
     * Space-separated host list, inserted in double quotes after -H by dpiProfile and
     * UNIVERSAL_PROFILE, so it must not contain a double quote.
     */
    const val BLOCKED_HOSTS =
        ":youtu.be youtube.com googlevideo.com ytimg.com google.com gstatic.com " +
            "ggpht.com googleusercontent.com youtubei.googleapis.com " +
            "googleapis.com youtube.googleapis.com gvt1.com " +
            "instagram.com cdninstagram.com fbcdn.net"

    /**
     * Used only by TELEGRAM_UPSTREAM_PROFILE, again quoted after -H.
     */
    const val TELEGRAM_HOSTS =
        ":telegram.org :t.me :telegram.me :telesco.pe :tdesktop.com :telegra.ph " +
            "web.telegram.org kws1.web.telegram.org kws2.web.telegram.org kws3.web.telegram.org " +
            "kws4.web.telegram.org kws5.web.telegram.org pluto.web.telegram.org venus.web.telegram.org " +
            "aurora.web.telegram.org vestac.web.telegram.org flora.web.telegram.org " +
            "149.154.175.50 149.154.167.51 149.154.175.100 149.154.167.220 " +
            "91.108.56.130 91.108.56.100 91.108.4.133 91.108.8.133 149.154.175.53"

    /**
     * Turns each host into "-n host" and joins them with spaces, e.g. sni("a", "b") gives "-n a -n
     * b". With no hosts it gives "".
     */
    private fun sni(vararg hosts: String) = hosts.joinToString(" ") { "-n $it" }

    /**
     * Puts the given -n fragment in front of the shared chain. An empty fragment would leave a
     * leading space in the result.
     */
    private fun dpiProfile(sni: String) =
        "$sni " +
            "-Ku -Qr -f1 -t6 $YT_SPLITS " +
            "-H \"$BLOCKED_HOSTS\" " +
            "-An"

    /**
     * The four operator profiles are built once when the object initializes. They differ only in
     * their -n host list.
     */
    val ROSTELECOM_PROFILE: String = dpiProfile(
        sni("lk.rt.ru", "rt.ru", "moscow.rt.ru", "internet.rt.ru")
    )

    val MTS_PROFILE: String = dpiProfile(
        sni("mts.ru", "login.mts.ru", "lk.mts.ru")
    )

    val BEELINE_PROFILE: String = dpiProfile(
        sni("beeline.ru", "my.beeline.ru")
    )

    val T2_PROFILE: String = dpiProfile(
        sni("tele2.ru", "msk.tele2.ru", "lk.tele2.ru")
    )

    /**
     * Has no -n entries, and DEFAULT_PROFILE points at it.
     */
    val UNIVERSAL_PROFILE: String =
        "-Ku $YT_SPLITS -S -a1 " +
            "-As -d1 -d3+s -s6+s -d9+s -s12+s -d15+s -s20+s -d25+s -s30+s -d35+s -S -a1 " +
            "-H \"$BLOCKED_HOSTS\" " +
            "-An"

    /**
     * Same leading chain as UNIVERSAL_PROFILE but without the -H host list.
     */
    val TELEGRAM_PROFILE: String =
        "-Ku $YT_SPLITS -S -a1 " +
            "-As -d1 -d3+s -s6+s -d9+s -s12+s -d15+s -s20+s -d25+s -s30+s -d35+s -S -a1 -An"

    val TELEGRAM_UPSTREAM_PROFILE: String =
        "-Ku $YT_SPLITS -S -a1 -n web.telegram.org -Qr -f-1 -s1+sm -a1 " +
            "-As -d1 -d3+s -s6+s -d9+s -s12+s -d15+s -s20+s -d25+s -s30+s -d35+s " +
            "-S -a1 -n web.telegram.org -Qr -f-1 -s1+sm -a1 " +
            "-H \"$TELEGRAM_HOSTS\" " +
            "-An"

    /**
     * Fallback returned by profileArgs and the value migrateIfNeeded writes into profile_args on a
     * reset.
     */
    val DEFAULT_PROFILE: String = UNIVERSAL_PROFILE

    // Operator profiles only, without the universal one.
    private val carrierOnlyIds = setOf(PROFILE_ROSTELECOM, PROFILE_MTS, PROFILE_BEELINE, PROFILE_T2)

    /**
     * Every accessor here goes through this call. getSharedPreferences hands back the same cached
     * instance per file name, so repeated calls are cheap and see each other's apply() writes.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun prefInt(ctx: Context, key: String, default: Int): Int =
        prefs(ctx).getInt(key, default)

    private fun prefBool(ctx: Context, key: String, default: Boolean): Boolean =
        prefs(ctx).getBoolean(key, default)

    /**
     * getString returns a nullable String, and the elvis keeps the non-null contract if null comes
     * back.
     */
    private fun prefStr(ctx: Context, key: String, default: String): String =
        prefs(ctx).getString(key, default) ?: default

    private fun prefLong(ctx: Context, key: String, default: Long): Long =
        prefs(ctx).getLong(key, default)

    /**
     * proxyPort below also feeds socksPort and tunnelSocksPort.
     */
    fun proxyHost(ctx: Context): String =
        prefs(ctx).getString("proxy_host", DEFAULT_HOST) ?: DEFAULT_HOST

    fun proxyPort(ctx: Context): String =
        prefs(ctx).getString("proxy_port", DEFAULT_PORT) ?: DEFAULT_PORT

    fun dns(ctx: Context): String =
        prefs(ctx).getString("dns", DEFAULT_DNS) ?: DEFAULT_DNS

    /**
     * Defaults differ per flag: ipv6 and split tunnel start off, the rest start on.
     * migrateIfNeeded writes the same values explicitly.
     */
    fun ipv6Enabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("ipv6_enable", false)

    fun realCheckEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("real_check", true)

    fun splitTunnelEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("split_tunnel", false)

    fun keepAwakeEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("keep_awake", true)

    fun excludeLanRoutes(ctx: Context): Boolean =
        prefs(ctx).getBoolean("exclude_lan", true)

    fun autoReconnectEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("auto_reconnect", true)

    fun killSwitchEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("kill_switch", true)

    fun showSpeedInNotification(ctx: Context): Boolean =
        prefs(ctx).getBoolean("show_speed", true)

    /**
     * Each save* setter stages one key and calls apply(), so nothing is returned and no write
     * error is reported.
     */
    fun saveKeepAwake(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("keep_awake", on).apply()

    fun saveExcludeLanRoutes(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("exclude_lan", on).apply()

    fun saveAutoReconnect(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("auto_reconnect", on).apply()

    fun saveKillSwitch(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("kill_switch", on).apply()

    fun saveShowSpeedInNotification(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("show_speed", on).apply()

    /**
     * Any stored string other than CONNECTION_TELEGRAM, including unknown ones, counts as not
     * telegram in isTelegramMode.
     */
    fun connectionMode(ctx: Context): String =
        prefs(ctx).getString("connection_mode", CONNECTION_UNIVERSAL) ?: CONNECTION_UNIVERSAL

    fun isTelegramMode(ctx: Context): Boolean =
        connectionMode(ctx) == CONNECTION_TELEGRAM

    fun saveConnectionMode(ctx: Context, mode: String) =
        prefs(ctx).edit().putString("connection_mode", mode).apply()

    fun perAppVpnEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("per_app_vpn", false)

    /**
     * A blank stored package is treated as no selection, the same as an absent one.
     */
    fun perAppVpnPackage(ctx: Context): String? =
        prefs(ctx).getString("per_app_vpn_pkg", null)?.takeIf { it.isNotBlank() }

    /**
     * Needs all three conditions. For example, telegram mode with the flag on but package "  "
     * gives false.
     */
    fun isPerAppVpnMode(ctx: Context): Boolean =
        isTelegramMode(ctx) && perAppVpnEnabled(ctx) && perAppVpnPackage(ctx) != null

    /**
     * A null packageName leaves any stored package untouched, so turning the flag off and on again
     * keeps the earlier selection.
     */
    fun savePerAppVpn(ctx: Context, enabled: Boolean, packageName: String? = null) {
        val edit = prefs(ctx).edit().putBoolean("per_app_vpn", enabled)
        if (packageName != null) {
            edit.putString("per_app_vpn_pkg", packageName)
        }
        edit.apply()
    }

    fun savePerAppVpnPackage(ctx: Context, packageName: String) {
        prefs(ctx).edit().putString("per_app_vpn_pkg", packageName).apply()
    }

    /**
     * Only clears the flag and keeps per_app_vpn_pkg. clearPerAppSelection below also removes the
     * package.
     */
    fun clearPerAppVpn(ctx: Context) {
        prefs(ctx).edit().putBoolean("per_app_vpn", false).apply()
    }

    /** Сбросить выбор приложения. */
    fun clearPerAppSelection(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean("per_app_vpn", false)
            .remove("per_app_vpn_pkg")
            .apply()
    }

    /** Порт локального SOCKS5. */
    fun socksPort(ctx: Context): String = proxyPort(ctx)

    /**
     * In telegram mode this is always "1082" whatever proxy_port holds. Otherwise it is the stored
     * or default proxy port.
     */
    fun tunnelSocksPort(ctx: Context): String =
        if (isTelegramMode(ctx)) TELEGRAM_PORT else proxyPort(ctx)

    /**
     * Gives exactly isTelegramMode's result.
     */
    fun telegramUsesProxyOnly(ctx: Context): Boolean =
        isTelegramMode(ctx)

    fun outlineKeyId(ctx: Context): String? =
        prefs(ctx).getString("outline_key_id", null)

    fun saveOutlineKeyId(ctx: Context, id: String) =
        prefs(ctx).edit().putString("outline_key_id", id).apply()

    fun clearOutlineKeyId(ctx: Context) =
        prefs(ctx).edit().remove("outline_key_id").apply()

    fun quickTileEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("quick_tile", false)

    fun bootAutostartEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("boot_autostart", false)

    /**
     * The default here is PROFILE_AUTO, but a migrateIfNeeded reset stores PROFILE_UNIVERSAL.
     */
    fun profileMode(ctx: Context): String =
        prefs(ctx).getString("profile_mode", PROFILE_AUTO) ?: PROFILE_AUTO

    fun saveRealCheck(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("real_check", on).apply()

    fun saveSplitTunnel(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("split_tunnel", on).apply()

    fun saveQuickTile(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("quick_tile", on).apply()

    fun saveBootAutostart(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("boot_autostart", on).apply()

    fun saveProfileMode(ctx: Context, mode: String) =
        prefs(ctx).edit().putString("profile_mode", mode).apply()

    /**
     * Stored profile_mode values that force the full reset in migrateIfNeeded even when the
     * version is current.
     */
    private val REMOVED_PROFILES = setOf("yandex", "sber", "start")

    /**
     * Reads the stored mode and version first. If the version is at least PROFILE_VERSION and the
     * mode is not removed, it only runs two one-time backfills and returns. Otherwise it rewrites
     * everything. For example, version 15 with mode "yandex" still takes the reset path and ends
     * with mode "universal".
     */
    fun migrateIfNeeded(ctx: Context) {
        val p = prefs(ctx)
        val mode = p.getString("profile_mode", PROFILE_AUTO) ?: PROFILE_AUTO
        val needsReset = mode in REMOVED_PROFILES
        if (p.getInt("profile_version", 0) >= PROFILE_VERSION && !needsReset) {
            // keep_awake serves as the marker for all five flags. If it is absent, all five are
            // written as true together.
            if (!p.contains("keep_awake")) {
                p.edit()
                    .putBoolean("keep_awake", true)
                    .putBoolean("exclude_lan", true)
                    .putBoolean("auto_reconnect", true)
                    .putBoolean("kill_switch", true)
                    .putBoolean("show_speed", true)
                    .apply()
            }
            // Runs once per install. It forces kill_switch to true even if the user had turned it
            // off, then sets the marker, so later user changes to kill_switch stay.
            if (!p.contains("kill_switch_default_on")) {
                p.edit()
                    .putBoolean("kill_switch", true)
                    .putBoolean("kill_switch_default_on", true)
                    .apply()
            }
            return
        }
        // Overwrites any custom profile_args and empties active_profile. It sets onboarding_seen
        // but not onboarding_version, so onboardingSeen stays false unless that version was
        // already stored at 9 or higher.
        p.edit()
            .putString("profile_args", DEFAULT_PROFILE)
            .putInt("profile_version", PROFILE_VERSION)
            .putBoolean("ipv6_enable", false)
            .putBoolean("real_check", true)
            .putBoolean("split_tunnel", false)
            .putString("active_profile", "")
            .putString("profile_mode", PROFILE_UNIVERSAL)
            .putBoolean("onboarding_seen", true)
            .putBoolean("keep_awake", true)
            .putBoolean("exclude_lan", true)
            .putBoolean("auto_reconnect", true)
            .putBoolean("kill_switch", true)
            .putBoolean("kill_switch_default_on", true)
            .putBoolean("show_speed", true)
            .apply()
    }

    /**
     * Unlike carrierOnlyIds, this set also contains PROFILE_UNIVERSAL.
     */
    fun carrierProfileIds(): Set<String> =
        setOf(PROFILE_ROSTELECOM, PROFILE_MTS, PROFILE_BEELINE, PROFILE_T2, PROFILE_UNIVERSAL)

    /**
     * Migration runs before the read. Because apply() updates memory at once, the first call after
     * an upgrade already returns DEFAULT_PROFILE.
     */
    fun profileArgs(ctx: Context): String {
        migrateIfNeeded(ctx)
        return prefs(ctx).getString("profile_args", DEFAULT_PROFILE) ?: DEFAULT_PROFILE
    }

    /**
     * Writes the current version along with the args, so the next migrateIfNeeded keeps these
     * custom args unless profile_mode is in REMOVED_PROFILES.
     */
    fun saveProfile(ctx: Context, args: String) {
        prefs(ctx).edit()
            .putString("profile_args", args)
            .putInt("profile_version", PROFILE_VERSION)
            .apply()
    }

    /**
     * Reads "" when unset, and also after a migration reset.
     */
    fun activeProfileName(ctx: Context): String =
        prefs(ctx).getString("active_profile", "") ?: ""

    fun saveActiveProfile(ctx: Context, name: String) =
        prefs(ctx).edit().putString("active_profile", name).apply()

    /**
     * Filters on read as well as on write. A stored value outside carrierOnlyIds, such as
     * "universal", comes back as null.
     */
    fun lastWorkingCarrier(ctx: Context): String? =
        prefs(ctx).getString("last_carrier", null)?.takeIf { it in carrierOnlyIds }

    /**
     * Ids outside the four operator profiles are ignored silently.
     */
    fun saveLastWorkingCarrier(ctx: Context, id: String) {
        if (id !in carrierOnlyIds) return
        prefs(ctx).edit().putString("last_carrier", id).apply()
    }

    fun lastYoutubeOk(ctx: Context): Boolean = prefs(ctx).getBoolean("yt_ok", false)
    fun lastGooglevideoOk(ctx: Context): Boolean = prefs(ctx).getBoolean("gv_ok", false)
    fun lastInstagramOk(ctx: Context): Boolean = prefs(ctx).getBoolean("ig_ok", false)

    /**
     * All three flags go into one edit, so a reader never sees a mix of old and new results.
     */
    fun saveCheckResults(ctx: Context, yt: Boolean, gv: Boolean, ig: Boolean) {
        prefs(ctx).edit()
            .putBoolean("yt_ok", yt)
            .putBoolean("gv_ok", gv)
            .putBoolean("ig_ok", ig)
            .apply()
    }

    /**
     * Both conditions must hold: the flag alone is not enough once ONBOARDING_VERSION exceeds the
     * stored onboarding_version.
     */
    fun onboardingSeen(ctx: Context): Boolean {
        val p = prefs(ctx)
        return p.getBoolean("onboarding_seen", false) &&
            p.getInt("onboarding_version", 0) >= ONBOARDING_VERSION
    }

    fun markOnboardingSeen(ctx: Context) =
        prefs(ctx).edit()
            .putBoolean("onboarding_seen", true)
            .putInt("onboarding_version", ONBOARDING_VERSION)
            .apply()

    /**
     * Compares versions only. Raising SETTINGS_COACH_VERSION shows the coach again.
     */
    fun settingsCoachSeen(ctx: Context): Boolean =
        prefs(ctx).getInt("settings_coach_version", 0) >= SETTINGS_COACH_VERSION

    fun markSettingsCoachSeen(ctx: Context) =
        prefs(ctx).edit().putInt("settings_coach_version", SETTINGS_COACH_VERSION).apply()

    fun batteryHintSeen(ctx: Context): Boolean =
        prefs(ctx).getBoolean("battery_hint_seen", false)

    fun markBatteryHintSeen(ctx: Context) =
        prefs(ctx).edit().putBoolean("battery_hint_seen", true).apply()

    fun alwaysOnVpnPromptSeen(ctx: Context): Boolean =
        prefs(ctx).getBoolean("always_on_vpn_prompt_seen", false)

    fun markAlwaysOnVpnPromptSeen(ctx: Context) =
        prefs(ctx).edit().putBoolean("always_on_vpn_prompt_seen", true).apply()

    fun lastConnectionLog(ctx: Context): String =
        prefs(ctx).getString("last_connection_log", "") ?: ""

    /**
     * Keeps only the latest line. For example, profile "X" with yt=true, gv=false, ig=true gives
     * "X · YT ✓ · Видео ✗ · IG ✓".
     */
    fun saveConnectionLog(ctx: Context, profile: String, yt: Boolean, gv: Boolean, ig: Boolean) {
        val mark = { ok: Boolean -> if (ok) "✓" else "✗" }
        val line = "$profile · YT ${mark(yt)} · Видео ${mark(gv)} · IG ${mark(ig)}"
        prefs(ctx).edit().putString("last_connection_log", line).apply()
    }

    /**
     * With no stored time, last is 0 and the method returns true. If the clock moved backwards
     * after marking, the difference is negative and it stays false until a full day has passed.
     */
    fun shouldShowBanner(ctx: Context): Boolean {
        val last = prefs(ctx).getLong("banner_shown_at", 0L)
        return System.currentTimeMillis() - last >= BANNER_INTERVAL_MS
    }

    fun markBannerShown(ctx: Context) =
        prefs(ctx).edit().putLong("banner_shown_at", System.currentTimeMillis()).apply()

    /**
     * Raw string access to any key in the same file. Android's getString throws ClassCastException
     * if the key holds a non-string value.
     */
    fun prefsRaw(ctx: Context, key: String): String? =
        prefs(ctx).getString(key, null)

    fun saveRaw(ctx: Context, key: String, value: String) =
        prefs(ctx).edit().putString(key, value).apply()

    fun keyCatalogUrl(ctx: Context): String =
        prefs(ctx).getString("key_catalog_url", "") ?: ""

    /**
     * The URL is trimmed before storage, so the getter never returns surrounding whitespace.
     */
    fun saveKeyCatalogUrl(ctx: Context, url: String) =
        prefs(ctx).edit().putString("key_catalog_url", url.trim()).apply()

    fun keyCatalogLastSyncAt(ctx: Context): Long =
        prefs(ctx).getLong("key_catalog_sync_at", 0L)

    fun saveKeyCatalogLastSyncAt(ctx: Context, at: Long) =
        prefs(ctx).edit().putLong("key_catalog_sync_at", at).apply()

    /**
     * The getter returns the stored value unclamped. The setter clamps, e.g. saveTunMtu(1000)
     * stores 1280 and 10000 stores 9000.
     */
    fun tunMtu(ctx: Context): Int = prefInt(ctx, "tun_mtu", 1500)
    fun saveTunMtu(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("tun_mtu", v.coerceIn(1280, 9000)).apply()

    fun muxEnabled(ctx: Context): Boolean = prefBool(ctx, "use_mux", false)
    fun saveMuxEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("use_mux", on).apply()

    fun muxConcurrency(ctx: Context): Int = prefInt(ctx, "mux_concurrency", 8)
    /**
     * Clamped to 1..64, e.g. 0 becomes 1.
     */
    fun saveMuxConcurrency(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("mux_concurrency", v.coerceIn(1, 64)).apply()

    fun muxXudpConcurrency(ctx: Context): Int = prefInt(ctx, "mux_xudp_concurrency", 16)
    /**
     * Clamped to 1..128, a wider range than mux_concurrency.
     */
    fun saveMuxXudpConcurrency(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("mux_xudp_concurrency", v.coerceIn(1, 128)).apply()

    /**
     * Stores any string. Only the default "reject" is fixed here.
     */
    fun muxXudpUdp443(ctx: Context): String = prefStr(ctx, "mux_xudp_udp443", "reject")
    fun saveMuxXudpUdp443(ctx: Context, v: String) =
        prefs(ctx).edit().putString("mux_xudp_udp443", v).apply()

    fun fragmentEnabled(ctx: Context): Boolean = prefBool(ctx, "use_fragmentation", false)
    fun saveFragmentEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("use_fragmentation", on).apply()

    /**
     * The fragment and noise range strings are stored as given, with no parsing or validation in
     * this object.
     */
    fun fragmentPackets(ctx: Context): String = prefStr(ctx, "fragment_packets", "tlshello")
    fun saveFragmentPackets(ctx: Context, v: String) =
        prefs(ctx).edit().putString("fragment_packets", v).apply()

    fun fragmentLength(ctx: Context): String = prefStr(ctx, "fragment_length", "100-200")
    fun saveFragmentLength(ctx: Context, v: String) =
        prefs(ctx).edit().putString("fragment_length", v).apply()

    fun fragmentInterval(ctx: Context): String = prefStr(ctx, "fragment_interval", "10-20")
    fun saveFragmentInterval(ctx: Context, v: String) =
        prefs(ctx).edit().putString("fragment_interval", v).apply()

    fun noiseEnabled(ctx: Context): Boolean = prefBool(ctx, "use_noises", false)
    fun saveNoiseEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("use_noises", on).apply()

    fun noiseType(ctx: Context): String = prefStr(ctx, "noise_type", "rand")
    fun saveNoiseType(ctx: Context, v: String) =
        prefs(ctx).edit().putString("noise_type", v).apply()

    fun noisePacket(ctx: Context): String = prefStr(ctx, "noise_packet", "10-20")
    fun saveNoisePacket(ctx: Context, v: String) =
        prefs(ctx).edit().putString("noise_packet", v).apply()

    fun noiseDelay(ctx: Context): String = prefStr(ctx, "noise_delay", "10-16")
    fun saveNoiseDelay(ctx: Context, v: String) =
        prefs(ctx).edit().putString("noise_delay", v).apply()

    /**
     * Defaults to true, unlike the other transport flags.
     */
    fun localhostAuthEnabled(ctx: Context): Boolean = prefBool(ctx, "socks5_auth_enabled", true)
    fun saveLocalhostAuthEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("socks5_auth_enabled", on).apply()

    /**
     * This object writes these keys only through applyMaintenance.
     */
    fun maintenanceEnabled(ctx: Context): Boolean = prefBool(ctx, "maintenance_enabled", false)
    fun maintenanceEndsAt(ctx: Context): Long = prefLong(ctx, "maintenance_ends_at", 0L)
    fun maintenanceTitle(ctx: Context): String = prefStr(ctx, "maintenance_title", "")
    fun maintenanceMessage(ctx: Context): String = prefStr(ctx, "maintenance_message", "")

    /**
     * Written only by applyUpdateBanner. A disabled block also resets the min version to 0.
     */
    fun updateBannerEnabled(ctx: Context): Boolean = prefBool(ctx, "update_banner_enabled", false)
    fun updateBannerMinVersion(ctx: Context): Int = prefInt(ctx, "update_banner_min_version", 0)
    fun updateBannerTitle(ctx: Context): String = prefStr(ctx, "update_banner_title", "")
    fun updateBannerMessage(ctx: Context): String = prefStr(ctx, "update_banner_message", "")
    fun updateBannerTelegramUrl(ctx: Context): String = prefStr(ctx, "update_banner_telegram_url", "")

    /**
     * Written only by applyCatalogSettings, trimmed and non-blank. "" means never received.
     */
    fun routeTableEp(ctx: Context): String = prefStr(ctx, "route_table_ep", "")
    fun routeTableWk(ctx: Context): String = prefStr(ctx, "route_table_wk", "")

    // Промо-модалка.
    fun promoSheetEnabled(ctx: Context): Boolean = prefBool(ctx, "promo_sheet_enabled", false)
    fun promoSheetId(ctx: Context): String = prefStr(ctx, "promo_sheet_id", "")
    fun promoSheetBody(ctx: Context): String = prefStr(ctx, "promo_sheet_body", "")
    fun promoSheetButton(ctx: Context): String = prefStr(ctx, "promo_sheet_btn", "")
    fun promoSheetUrl(ctx: Context): String = prefStr(ctx, "promo_sheet_url", "")
    /**
     * Holds a single dismissed id. markPromoSheetDismissed overwrites it with each call.
     */
    fun promoSheetDismissedId(ctx: Context): String = prefStr(ctx, "promo_sheet_dismissed", "")
    fun markPromoSheetDismissed(ctx: Context, sheetId: String) =
        prefs(ctx).edit().putString("promo_sheet_dismissed", sheetId).apply()

    // Module-internal accessors for generic prefs.
    internal fun prefLongInternal(ctx: Context, key: String, default: Long): Long =
        prefLong(ctx, key, default)
    internal fun prefStrInternal(ctx: Context, key: String, default: String): String =
        prefStr(ctx, key, default)
    /**
     * These write helpers go through apply() like the setters, with no validation of key or value.
     */
    internal fun prefPutLong(ctx: Context, key: String, v: Long) =
        prefs(ctx).edit().putLong(key, v).apply()
    internal fun prefPutStr(ctx: Context, key: String, v: String) =
        prefs(ctx).edit().putString(key, v).apply()

    /**
     * Blank strings leave the previous values in place. If "enabled" is missing or not true, the
     * final check forces the sheet off, so {"body":"x"} stores the body and disables the sheet.
     */
    private fun applyPromoSheet(
        ctx: Context,
        block: JSONObject,
        editor: SharedPreferences.Editor,
    ) {
        if (block.has("enabled")) editor.putBoolean("promo_sheet_enabled", block.optBoolean("enabled"))
        block.optString("sheetId").takeIf { it.isNotBlank() }
            ?.let { editor.putString("promo_sheet_id", it) }
        block.optString("body").takeIf { it.isNotBlank() }
            ?.let { editor.putString("promo_sheet_body", it) }
        block.optString("btn").takeIf { it.isNotBlank() }
            ?.let { editor.putString("promo_sheet_btn", it) }
        block.optString("url").takeIf { it.isNotBlank() }
            ?.let { editor.putString("promo_sheet_url", it) }
        if (!block.optBoolean("enabled", false)) {
            editor.putBoolean("promo_sheet_enabled", false)
        }
    }

    /**
     * Disabling also resets min version to 0 and overrides any minVersionCode in the same block.
     * For example, {"enabled":false,"minVersionCode":42} stores 0.
     */
    private fun applyUpdateBanner(
        ctx: Context,
        block: JSONObject,
        editor: SharedPreferences.Editor,
    ) {
        if (block.has("enabled")) editor.putBoolean("update_banner_enabled", block.optBoolean("enabled"))
        if (block.has("minVersionCode")) {
            editor.putInt("update_banner_min_version", block.optInt("minVersionCode", 0))
        }
        block.optString("title").takeIf { it.isNotBlank() }
            ?.let { editor.putString("update_banner_title", it) }
        block.optString("message").takeIf { it.isNotBlank() }
            ?.let { editor.putString("update_banner_message", it) }
        block.optString("telegramUrl").takeIf { it.isNotBlank() }
            ?.let { editor.putString("update_banner_telegram_url", it) }
        if (!block.optBoolean("enabled", false)) {
            editor.putBoolean("update_banner_enabled", false)
            editor.putInt("update_banner_min_version", 0)
        }
    }

    /**
     * endsAt is written whenever the key is present, even in a block that disables maintenance. A
     * missing or false "enabled" forces maintenance off.
     */
    private fun applyMaintenance(
        ctx: Context,
        block: JSONObject,
        editor: SharedPreferences.Editor,
    ) {
        if (block.has("enabled")) editor.putBoolean("maintenance_enabled", block.optBoolean("enabled"))
        if (block.has("endsAt")) editor.putLong("maintenance_ends_at", block.optLong("endsAt"))
        block.optString("title").takeIf { it.isNotBlank() }
            ?.let { editor.putString("maintenance_title", it) }
        block.optString("message").takeIf { it.isNotBlank() }
            ?.let { editor.putString("maintenance_message", it) }
        if (!block.optBoolean("enabled", false)) {
            editor.putBoolean("maintenance_enabled", false)
        }
    }

    /** Глобальные настройки приложения из JSON `settings` каталога (баннеры, обслуживание, транспорт). */
    fun applyCatalogSettings(ctx: Context, settings: JSONObject?) {
        // A null or empty object changes nothing. Otherwise every change is staged on one editor
        // and applied once at the end.
        if (settings == null || settings.length() == 0) return
        val editor = prefs(ctx).edit()

        // The block helpers run in this fixed order on the shared editor. Each helper's forced-off
        // write comes after its own puts, so the forced value wins.
        settings.optJSONObject("maintenance")?.let { applyMaintenance(ctx, it, editor) }
        settings.optJSONObject("updateBanner")?.let { applyUpdateBanner(ctx, it, editor) }
        settings.optJSONObject("promoSheet")?.let { applyPromoSheet(ctx, it, editor) }

        // Each value is trimmed first, so whitespace-only entries are skipped and cannot clear a
        // stored value.
        settings.optJSONObject("routeTable")?.let { rt ->
            rt.optString("ep").trim().takeIf { it.isNotBlank() }?.let { editor.putString("route_table_ep", it) }
            rt.optString("wk").trim().takeIf { it.isNotBlank() }?.let { editor.putString("route_table_wk", it) }
        }

        // -1 marks a missing key, and 0 or negatives are also skipped. Unlike saveTunMtu and the
        // mux setters, these values are stored unclamped, e.g. "tun_mtu": 100 is stored as 100.
        settings.optInt("tun_mtu", -1).takeIf { it > 0 }?.let { editor.putInt("tun_mtu", it) }
        // A present key is always written. org.json optBoolean gives false for values that are
        // neither a boolean nor "true"/"false".
        if (settings.has("use_mux")) editor.putBoolean("use_mux", settings.optBoolean("use_mux"))
        settings.optInt("mux_concurrency", -1).takeIf { it > 0 }?.let { editor.putInt("mux_concurrency", it) }
        settings.optInt("mux_xudp_concurrency", -1).takeIf { it > 0 }
            ?.let { editor.putInt("mux_xudp_concurrency", it) }
        // Blank strings are ignored, so the catalog can change these transport strings but cannot
        // reset them to their defaults.
        settings.optString("mux_xudp_udp443").takeIf { it.isNotBlank() }
            ?.let { editor.putString("mux_xudp_udp443", it) }

        if (settings.has("use_fragmentation")) {
            editor.putBoolean("use_fragmentation", settings.optBoolean("use_fragmentation"))
        }
        settings.optString("fragment_packets").takeIf { it.isNotBlank() }
            ?.let { editor.putString("fragment_packets", it) }
        settings.optString("fragment_length").takeIf { it.isNotBlank() }
            ?.let { editor.putString("fragment_length", it) }
        settings.optString("fragment_interval").takeIf { it.isNotBlank() }
            ?.let { editor.putString("fragment_interval", it) }

        if (settings.has("use_noises")) editor.putBoolean("use_noises", settings.optBoolean("use_noises"))
        settings.optString("noise_type").takeIf { it.isNotBlank() }
            ?.let { editor.putString("noise_type", it) }
        settings.optString("noise_packet").takeIf { it.isNotBlank() }
            ?.let { editor.putString("noise_packet", it) }
        settings.optString("noise_delay").takeIf { it.isNotBlank() }
            ?.let { editor.putString("noise_delay", it) }

        if (settings.has("socks5_auth_enabled")) {
            editor.putBoolean("socks5_auth_enabled", settings.optBoolean("socks5_auth_enabled"))
        }

        // Overrides any choice made through saveShowSpeedInNotification whenever the catalog
        // includes the key.
        if (settings.has("show_speed")) {
            editor.putBoolean("show_speed", settings.optBoolean("show_speed"))
        }

        // One apply() publishes all staged keys to memory together before the background disk
        // write.
        editor.apply()
    }
}
