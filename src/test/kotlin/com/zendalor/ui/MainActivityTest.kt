/*
 * Launches MainActivity under Robolectric, drives it through clicks on its views and reads back
 * texts, dialogs, toasts and SettingsStore values. The main looper is idled after each step so
 * posted UI work runs. Most tests first mark the onboarding, battery-hint and settings-coach tours
 * seen so no coach overlay covers the screen; the tour and maintenance tests leave the onboarding
 * tour unseen on purpose. StatusBus and MaintenanceOverlay keep state outside the activity, so
 * tearDown resets both after every test.
 */
package com.zendalor.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendalor.R
import com.zendalor.core.MvibeAppLog
import com.zendalor.data.SettingsStore
import com.zendalor.keyhub.KeyCatalogDto
import com.zendalor.keyhub.KeyEntryDto
import com.zendalor.keyhub.RemoteKeyStore
import com.zendalor.service.StatusBus
import com.zendalor.service.VpnState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Objects outlive the test in the shared sandbox.
        StatusBus.set(VpnState.OFF)
        MaintenanceOverlay.dismiss()
    }

    private fun toursSeen() {
        SettingsStore.markOnboardingSeen(app)
        SettingsStore.markBatteryHintSeen(app)
        SettingsStore.markSettingsCoachSeen(app)
    }

    /**
     * Runs the main-looper tasks that are due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs the activity through create, start, resume and visible, and idle() then flushes
     * what those steps posted.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The method and password are Base64-encoded with NO_WRAP so no line break lands inside the
     * URL; the label follows '#'.
     */
    private fun ssKey(label: String) = "ss://" +
        Base64.encodeToString("chacha20-ietf-poly1305:pw".toByteArray(), Base64.NO_WRAP) +
        "@127.0.0.1:8388#$label"

    /**
     * Collects texts depth-first; TextView subclasses such as buttons and edit fields are
     * included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun opensWithItsTextsAndFollowsStatusBus() {
        toursSeen()
        val a = launch()
        assertEquals(app.getString(R.string.state_off), text(a, R.id.statusLabel))
        assertEquals(app.getString(R.string.tap_to_connect), text(a, R.id.tapHint))
        assertEquals(app.getString(R.string.outline_keys_card_hint), text(a, R.id.telegramPoolStatus))
        assertEquals(app.getString(R.string.vpn_badge_full), text(a, R.id.vpnModeBadge))

        // The state is set with the app context, and the activity's labels change only after
        // idle() runs the observer.
        StatusBus.set(VpnState.CONNECTING, app)
        idle()
        assertEquals(app.getString(R.string.state_connecting), text(a, R.id.statusLabel))
        assertEquals(app.getString(R.string.tap_to_cancel_connect), text(a, R.id.tapHint))
    }

    @Test
    fun powerAsksConsentAndRefusalSaysDenied() {
        toursSeen()
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        // prepare() now returns this intent, so tapping power must launch it for a result instead
        // of connecting.
        ShadowVpnService.setPrepareResult(consent)
        val a = launch()
        a.findViewById<View>(R.id.powerWrap).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(consent.component, started.intent.component)

        // Cancelling the consent screen must produce the "denied" toast.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(app.getString(R.string.vpn_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsSheetSavesSwitchAndRefusesBadMtu() {
        toursSeen()
        // The menu button opens the settings sheet as a dialog.
        launch().findViewById<View>(R.id.menuBtn).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val mux = sheet.findViewById<MaterialSwitch>(R.id.switchMux)
        // Mux is off by default, and one click both checks the switch and saves it.
        assertFalse(mux.isChecked)
        mux.performClick()
        assertTrue(SettingsStore.muxEnabled(app))

        val mtu = sheet.findViewById<EditText>(R.id.inputMtu)
        assertEquals("1500", mtu.text.toString())
        // "100" is refused: the saved MTU stays 1500 and the field shows an error.
        mtu.setText("100")
        mtu.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1500, SettingsStore.tunMtu(app))
        assertNotNull(mtu.error)
        // "1400" is saved and the error is cleared.
        mtu.setText("1400")
        mtu.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1400, SettingsStore.tunMtu(app))
        assertNull(mtu.error)

        // The log shows the errors logged since it was last saved.
        MvibeAppLog.e("T", "saved")
        MvibeAppLog.persist(app)
        MvibeAppLog.e("T", "fresh")
        sheet.findViewById<View>(R.id.btnAppLogs).performClick()
        // The log opens in a dialog whose message view uses the standard android.R.id.message id.
        val log = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(log, "saved" in log && "fresh" in log)
    }

    @Test
    fun keysSheetListsCatalogAndImportsFromClipboard() {
        toursSeen()
        // The sync goes to a closed loopback port and falls back to the saved catalog.
        SettingsStore.saveKeyCatalogUrl(app, "http://127.0.0.1:9/catalog")
        // A saved catalog with one key, "Alpha".
        RemoteKeyStore.save(app, KeyCatalogDto(keys = listOf(KeyEntryDto("k1", ssKey("Alpha"), "Alpha"))))
        // The id is read back from the store rather than assumed, then saved as the selected key.
        SettingsStore.saveOutlineKeyId(app, RemoteKeyStore.keys(app).single().id)
        val a = launch()
        // The home card names the selected key.
        assertTrue(text(a, R.id.telegramPoolStatus).contains("Alpha"))

        a.findViewById<View>(R.id.telegramPoolBtn).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val list: ViewGroup = sheet.findViewById(R.id.outlineKeyList)
        assertTrue(texts(list).any { it.startsWith("Alpha") })

        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("k", ssKey("Beta")))
        // Importing from the clipboard opens a list dialog that asks where to put the key.
        sheet.findViewById<View>(R.id.btnImportClipboard).performClick()
        idle()
        val where = ShadowDialog.getLatestDialog() as AlertDialog
        where.listView.performItemClick(where.listView, 0, 0)
        idle()
        // The sync running beside it shows its own toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.outline_clipboard_added_free)))
        // The open sheet's list is refreshed with the new key.
        assertTrue(texts(list).any { it.startsWith("Beta") })
    }

    @Test
    fun firstRunTourStepsToItsEndAndIsSeen() {
        // Only the battery hint is marked, so the onboarding tour runs.
        SettingsStore.markBatteryHintSeen(app)
        val a = launch()
        var steps = 0
        // The clock stays put: the spotlight's waves ask for a new frame on every frame.
        while (steps < 20) {
            idle()
            // coachNext disappears after the last step, which ends the loop.
            val next = a.findViewById<View>(R.id.coachNext) ?: break
            next.performClick()
            steps++
        }
        // The tour takes exactly nine Next taps.
        assertEquals(9, steps)
        assertTrue(SettingsStore.onboardingSeen(app))
    }

    @Test
    fun maintenanceFromCatalogBlocksTheScreen() {
        // The maintenance window ends one hour (3 600 000 ms) from now, so it is active at launch.
        SettingsStore.applyCatalogSettings(
            app,
            JSONObject().put("maintenance", JSONObject().put("enabled", true).put("endsAt", System.currentTimeMillis() + 3_600_000)),
        )
        val a = launch()
        // The latest dialog is the maintenance overlay.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertEquals(app.getString(R.string.maintenance_title_default), d.findViewById<TextView>(R.id.maintenanceTitle).text.toString())
        // The first-run tour waits behind it.
        assertNull(a.findViewById<View>(R.id.coachNext))
        // Its OK button finishes the activity.
        d.findViewById<View>(R.id.maintenanceOkBtn).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun perAppChoiceIsSavedShownAndReset() {
        toursSeen()
        // Telegram mode is saved before launch.
        SettingsStore.saveConnectionMode(app, SettingsStore.CONNECTION_TELEGRAM)
        val pkg = "org.example.chat"
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Chat" }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        // A launcher ResolveInfo is added as well as the package, so the picker has an app to
        // list.
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Chat"
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo }
            },
        )
        val a = launch()
        a.findViewById<View>(R.id.vpnModeBadge).performClick()
        // The picker loads the apps on its own thread before it shows.
        var picker: Dialog? = null
        // Polls up to 100 times, 20 ms apart, for a showing dialog that has the app list, because
        // the apps load off the main thread.
        for (i in 0 until 100) {
            idle()
            picker = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.appList) != null }
            if (picker != null) break
            Thread.sleep(20)
        }
        // Row 0 is the only app installed here.
        picker!!.findViewById<ViewGroup>(R.id.appList).getChildAt(0).performClick()
        idle()
        assertTrue(SettingsStore.perAppVpnEnabled(app))
        assertEquals(pkg, SettingsStore.perAppVpnPackage(app))
        // The badge shows the chosen app's label.
        assertEquals(app.getString(R.string.vpn_badge_per_app, "Chat"), text(a, R.id.vpnModeBadge))
        // The universal tunnel allows every app; the badge still opens the saved choice.
        SettingsStore.saveConnectionMode(app, SettingsStore.CONNECTION_UNIVERSAL)
        // The focus change makes the activity re-read the mode, which the badge text then shows.
        a.onWindowFocusChanged(true)
        assertEquals(app.getString(R.string.vpn_badge_full), text(a, R.id.vpnModeBadge))

        a.findViewById<View>(R.id.vpnModeBadge).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(SettingsStore.perAppVpnPackage(app))
        assertEquals(app.getString(R.string.vpn_badge_full), text(a, R.id.vpnModeBadge))
    }
}
