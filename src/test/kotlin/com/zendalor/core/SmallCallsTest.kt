/*
 * Runs against the Robolectric application context, where SettingsStore holds what each step
 * stores, so later assertions in a test depend on earlier ones. The gate checks feed settings
 * through applyCatalogSettings. The formatter checks compare exact Russian unit strings. Profile,
 * YAML and Telegram checks then use the same stored settings.
 */
package com.zendalor.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.zendalor.R
import com.zendalor.data.Profiles
import com.zendalor.data.SettingsStore
import com.zendalor.keyhub.KeyCatalogDto
import com.zendalor.keyhub.KeyEntryDto
import com.zendalor.keyhub.KeySyncFormat
import com.zendalor.keyhub.RemoteKeyStore
import com.zendalor.keyhub.RemoteKeySync
import com.zendalor.telegram.TelegramHelper
import com.zendalor.telegram.TelegramPackages
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Banner gates fed by catalog settings, the formatters, the profile list and Telegram proxy links. */
@RunWith(RobolectricTestRunner::class)
class SmallCallsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Each call applies one settings object; keys left out are expected to fall back to their off
     * state, as the "no enabled" case shows.
     */
    private fun apply(json: String) = SettingsStore.applyCatalogSettings(ctx, JSONObject(json))

    @Test
    fun gatesFollowCatalogSettings() {
        // One hour ahead; remainingMs is allowed 10 seconds of slack for the time the calls take.
        val inAnHour = System.currentTimeMillis() + 3_600_000
        apply("""{"maintenance":{"enabled":true,"endsAt":$inAnHour}}""")
        assertTrue(MaintenanceGate.isActive(ctx))
        assertTrue(MaintenanceGate.remainingMs(ctx) in 3_590_000..3_600_000)
        // An end time 1000 ms after the epoch is already past, so enabled alone does not keep the
        // gate active and the remainder is 0.
        apply("""{"maintenance":{"enabled":true,"endsAt":1000}}""")
        assertFalse(MaintenanceGate.isActive(ctx))
        assertEquals(0L, MaintenanceGate.remainingMs(ctx))
        apply("""{"maintenance":{"endsAt":$inAnHour}}""") // no "enabled": off
        assertFalse(MaintenanceGate.isActive(ctx))
        // 1001 ms shows 00:02, so a partial second counts as a whole one; below an hour the form
        // is mm:ss, and at 3,600,000 ms it becomes hh:mm:ss.
        assertEquals(listOf("00:00", "00:02", "00:59", "01:00:00"), listOf(0L, 1001L, 59_000L, 3_600_000L).map(MaintenanceGate::formatRemaining))

        apply("""{"promoSheet":{"enabled":true,"sheetId":"p1","body":"B","url":"https://example.org/p"}}""")
        assertTrue(PromoBannerGate.shouldShow(ctx))
        // Dismissal is stored per sheetId: p1 is hidden afterwards, a new id p2 shows again, and
        // p3 without "enabled" stays hidden.
        SettingsStore.markPromoSheetDismissed(ctx, "p1")
        assertFalse(PromoBannerGate.shouldShow(ctx))
        apply("""{"promoSheet":{"enabled":true,"sheetId":"p2"}}""")
        assertTrue(PromoBannerGate.shouldShow(ctx))
        apply("""{"promoSheet":{"sheetId":"p3"}}""")
        assertFalse(PromoBannerGate.shouldShow(ctx))

        // These numbers are tied to the app's version code: a minimum of 123 must show the banner
        // and 122 must not, so raising the version code means updating them.
        apply("""{"updateBanner":{"enabled":true,"minVersionCode":123}}""")
        assertTrue(UpdateBannerGate.shouldShow(ctx))
        apply("""{"updateBanner":{"enabled":true,"minVersionCode":122}}""")
        assertFalse(UpdateBannerGate.shouldShow(ctx))
        // A disabled banner stays hidden even when its minimum is far above the app's version.
        apply("""{"updateBanner":{"enabled":false,"minVersionCode":200}}""")
        assertFalse(UpdateBannerGate.shouldShow(ctx))
    }

    @Test
    fun formatsTrafficAndSyncStatus() {
        // The US locale makes the decimal separator a dot, which the expected "1.5" relies on.
        Locale.setDefault(Locale.US)
        // Units step by 1000: 1,500,000 gives 1.5 МБ/с, 1,500 rounds to 2 КБ/с, and a negative
        // speed shows as 0 Б/с.
        assertEquals(listOf("1.5 МБ/с", "2 КБ/с", "999 Б/с", "0 Б/с"),
            listOf(1_500_000.0, 1_500.0, 999.0, -1.0).map(TunnelStats::formatSpeed))
        // Gigabytes keep two decimals, megabytes one, and kilobytes and bytes none.
        assertEquals(listOf("1.50 ГБ", "2.5 МБ", "3 КБ", "12 Б", "0 Б"),
            listOf(1_500_000_000L, 2_500_000L, 3_000L, 12L, 0L).map(TunnelStats::formatTotal))

        // The expected text formats this instant in the default time zone, the same zone
        // statusLine must use.
        val at = 1_767_225_600_000L
        RemoteKeyStore.save(ctx, KeyCatalogDto(keys = (1..3).map { KeyEntryDto("k$it", "ss://m:p@127.0.0.1:$it#k") }))
        SettingsStore.saveKeyCatalogLastSyncAt(ctx, at)
        // restoreState loads the stored sync time and the three stored keys, which give the " · 3"
        // count at the end of the line.
        RemoteKeySync.restoreState(ctx)
        val whenText = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(at))
        assertEquals(ctx.getString(R.string.keys_sync_status, whenText) + " · 3", KeySyncFormat.statusLine(ctx))
    }

    @Test
    fun loadsProfilesAndWritesTunnelConfig() {
        val profiles = Profiles.load(ctx)
        assertTrue(profiles.isNotEmpty())
        assertTrue(profiles.all { it.title.isNotBlank() && !it.title.startsWith("#") })
        assertEquals(SettingsStore.TELEGRAM_PROFILE, ProfileCatalog.forMode("telegram").args)
        // Single-quoted YAML takes a backslash as it is; only a quote is written twice.
        val yml = TunnelHevConfig.build("10.0.0.2", 1500, "127.0.0.1", "1080", "udp", socksUsername = "u", socksPassword = "a\\b'c")
        // The YAML itself is the failure message, so a mismatch prints the whole config.
        assertTrue(yml, "password: 'a\\b''c'" in yml)
    }

    @Test
    fun telegramProxyLinksGoToTheFirstInstalledClient() {
        assertFalse(TelegramPackages.installed(ctx))
        assertTrue(TelegramHelper.applySocksProxy(ctx))
        var sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf("tg://socks?server=127.0.0.1&port=1082", null), listOf(sent.dataString, sent.`package`))

        for (pkg in listOf("nekox.messenger", "org.telegram.messenger.web")) {
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        // Both packages are installed, in the reverse of this order, so the order comes from
        // TelegramPackages' own list, not from install order.
        assertEquals(listOf("org.telegram.messenger.web", "nekox.messenger"), TelegramPackages.resolveInstalled(ctx))
        // applySocksProxy reads proxy_host at call time, so the next link carries 127.0.0.2.
        SettingsStore.prefs(ctx).edit().putString("proxy_host", "127.0.0.2").apply()
        assertTrue(TelegramHelper.applySocksProxy(ctx))
        sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf("tg://socks?server=127.0.0.2&port=1082", "org.telegram.messenger.web"), listOf(sent.dataString, sent.`package`))
        // Clearing sends an empty server and port 0 to the same kind of link.
        assertTrue(TelegramHelper.clearSocksProxy(ctx))
        assertEquals("tg://socks?server=&port=0", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
