package com.zendalor.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendalor.BuildConfig
import com.zendalor.R
import com.zendalor.core.ConnectivityChecker
import com.zendalor.core.MaintenanceGate
import com.zendalor.core.MvibeAppLog
import com.zendalor.core.PerAppVpnHelper
import com.zendalor.core.ProfileCatalog
import com.zendalor.core.UpdateBannerGate
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.ActivityMainBinding
import com.zendalor.databinding.BottomSheetSettingsBinding
import com.zendalor.keyhub.RemoteKeySync
import com.zendalor.outline.OutlineKeyStatus
import com.zendalor.service.StatusBus
import com.zendalor.service.VpnController
import com.zendalor.service.VpnState
import com.zendalor.service.ZendaLorService

/** Главный экран: кнопка питания, карточка Telegram, настройки. */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var glow: AppsLabelGlow

    /** The mode to connect in once the VPN consent screen answers. */
    private var pendingMode = SettingsStore.CONNECTION_UNIVERSAL

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connect(pendingMode)
        else Toast.makeText(this, R.string.vpn_denied, Toast.LENGTH_LONG).show()
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityMainBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        // The brand title and credit shimmer by themselves while attached (ShimmerBrandText,
        // ShimmerCreditText).
        UiScale.applyMainScreen(this, b.powerWrap, b.powerRing, b.powerIcon, b.modeLabel, b.brandCredit)
        SettingsStore.migrateIfNeeded(this)
        MvibeAppLog.loadFromDisk(this)
        RemoteKeySync.restoreState(this)
        OutlineKeyStatus.loadPinned(this)
        StatusBus.sync(this)
        glow = AppsLabelGlow(b.appsYoutube, b.appsInstagram)

        b.powerWrap.setOnClickListener { onPower() }
        b.telegramAction.setOnClickListener { if (telegramUp()) VpnController.disconnect(this) else startTelegramVpn() }
        b.telegramPoolBtn.setOnClickListener { OutlineKeysSheet(this).show() }
        b.menuBtn.setOnClickListener { showSettings(tour = !SettingsStore.settingsCoachSeen(this)) }
        b.switchProfileBtn.setOnClickListener { showSettings(tour = false) }
        b.vpnModeBadge.setOnClickListener { choosePerApp() }
        b.maxModCard.setOnClickListener { openUrl(getString(R.string.mod_author_url)) }

        // Gates in order. Maintenance and the update banner cannot be closed, so nothing after
        // them is shown while one of them is up.
        MaintenanceOverlay.showIfNeeded(this)
        if (MaintenanceGate.isActive(this)) return
        UpdateBannerOverlay.showIfNeeded(this)
        if (UpdateBannerGate.shouldShow(this)) return
        PromoBannerOverlay.showIfNeeded(this)
        OnboardingFlow(this, b) {}.start()
    }

    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(
            this, statusReceiver, IntentFilter(StatusBus.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        StatusBus.sync(this)
        render()
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        glow.stop()
        super.onStop()
    }

    /**
     * Focus comes back when a sheet or dialog closes, and those may have pinned a key or picked
     * an app.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) render()
    }

    /**
     * The overlays keep their dialog in an object; a recreated activity must build its own
     * instead of taking a dialog of this one for shown.
     */
    override fun onDestroy() {
        MaintenanceOverlay.dismiss()
        UpdateBannerOverlay.dismiss()
        PromoBannerOverlay.dismiss()
        super.onDestroy()
    }

    /** Повтор подсказок главного экрана (из гайда). */
    fun replayCoachMarks() = OnboardingFlow(this, binding) {}.replay()

    /** Настройки с туром по ним (из гайда). */
    fun openSettingsCoach() = showSettings(tour = true)

    /** Consent, then the Telegram tunnel with the pinned (or best) key. */
    fun startTelegramVpn() = requestConnect(SettingsStore.CONNECTION_TELEGRAM)

    private fun onPower() {
        when (StatusBus.state) {
            VpnState.OFF, VpnState.ERROR -> requestConnect(SettingsStore.CONNECTION_UNIVERSAL)
            VpnState.PAUSED -> VpnController.resume(this)
            else -> VpnController.disconnect(this)
        }
    }

    private fun requestConnect(mode: String) {
        pendingMode = mode
        // prepare() gives an intent only while this app is not yet the user's allowed VPN.
        val intent = VpnService.prepare(this)
        if (intent != null) consent.launch(intent) else connect(mode)
    }

    private fun connect(mode: String) {
        if (mode == SettingsStore.CONNECTION_TELEGRAM) VpnController.connectTelegram(this)
        else VpnController.connect(this, mode)
    }

    private fun telegramUp(): Boolean = SettingsStore.isTelegramMode(this) &&
        (StatusBus.state == VpnState.ON || StatusBus.state == VpnState.CONNECTING)

    private fun render() {
        val b = binding
        val state = StatusBus.state
        val telegram = SettingsStore.isTelegramMode(this)
        b.statusLabel.setText(
            when (state) {
                VpnState.OFF -> R.string.state_off
                VpnState.CONNECTING -> R.string.state_connecting
                VpnState.ON -> if (telegram) R.string.state_on_telegram else R.string.state_on
                VpnState.PAUSED -> R.string.state_paused
                VpnState.DISCONNECTING -> R.string.state_disconnecting
                VpnState.ERROR -> R.string.state_error
            },
        )
        b.tapHint.setText(
            when (state) {
                VpnState.CONNECTING -> R.string.tap_to_cancel_connect
                VpnState.ON, VpnState.DISCONNECTING -> R.string.tap_to_disconnect
                VpnState.PAUSED -> R.string.tap_to_resume
                else -> R.string.tap_to_connect
            },
        )
        b.errorHint.isVisible = state == VpnState.ERROR
        b.powerRing.setBackgroundResource(
            when (state) {
                VpnState.ON -> R.drawable.btn_power_on
                VpnState.CONNECTING, VpnState.DISCONNECTING -> R.drawable.btn_power_busy
                else -> R.drawable.btn_power_idle
            },
        )
        if (state == VpnState.ON) b.powerPulse.startPulse() else b.powerPulse.stopPulse()
        // YouTube and Instagram go through the universal tunnel only.
        glow.setActive(state == VpnState.ON && !telegram)
        b.modeLabel.setText(if (telegram) R.string.telegram_mode_label else R.string.mode_auto)
        b.profileInfo.text = getString(
            R.string.profile_active,
            ProfileCatalog.titleForId(SettingsStore.profileMode(this)),
        )
        b.telegramAction.setText(
            when {
                !telegram -> R.string.telegram_connect_action
                state == VpnState.CONNECTING -> R.string.telegram_connect_action_cancel
                state == VpnState.ON -> R.string.telegram_connect_action_off
                else -> R.string.telegram_connect_action
            },
        )
        renderPinnedKey()
        val pkg = perAppPackage()?.takeIf { SettingsStore.isPerAppVpnMode(this) }
        b.vpnModeBadge.text = if (pkg == null) getString(R.string.vpn_badge_full)
        else getString(R.string.vpn_badge_per_app, PerAppVpnHelper.appLabel(this, pkg))
    }

    private fun renderPinnedKey() {
        val snap = OutlineKeyStatus.snapshot()
        val key = OutlineKeyStatus.pinnedKey(this) ?: run {
            binding.telegramPoolStatus.setText(
                if (snap.scanning) R.string.outline_keys_card_scanning else R.string.outline_keys_card_hint,
            )
            return
        }
        val item = snap.items.firstOrNull { it.key.id == key.id }
        val state = when {
            telegramUp() && StatusBus.state == VpnState.ON -> getString(R.string.outline_keys_active)
            item?.checking == true -> getString(R.string.outline_keys_checking)
            item?.ssOk == true -> getString(R.string.outline_keys_latency, item.pingMs)
            else -> null
        }
        val base = getString(R.string.outline_keys_card_key, key.label)
        // The state is appended only when known, e.g. "… · 84 ms".
        binding.telegramPoolStatus.text = if (state != null) "$base · $state" else base
    }

    /** The chosen app, only while per-app VPN is on. */
    private fun perAppPackage(): String? =
        SettingsStore.perAppVpnPackage(this)?.takeIf { SettingsStore.perAppVpnEnabled(this) }

    private fun choosePerApp() {
        val pkg = perAppPackage() ?: return pickPerApp()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.per_app_pick_title)
            .setMessage(getString(R.string.per_app_selected_label, PerAppVpnHelper.appLabel(this, pkg)))
            .setPositiveButton(R.string.per_app_change) { _, _ -> pickPerApp() }
            .setNeutralButton(R.string.per_app_reset) { _, _ ->
                SettingsStore.clearPerAppSelection(this)
                perAppChanged()
            }
            .setNegativeButton(R.string.guide_close, null)
            .show()
    }

    private fun pickPerApp() {
        AppPickerSheet(this) { pkg ->
            SettingsStore.savePerAppVpn(this, true, pkg)
            perAppChanged()
        }.show()
    }

    /** Only the Telegram tunnel is limited to the chosen app. */
    private fun perAppChanged() {
        render()
        if (SettingsStore.isTelegramMode(this)) reconnectIfUp()
    }

    /**
     * The tunnel reads these settings when it is built, so a running one is rebuilt; one that is
     * down picks them up when it starts.
     */
    private fun reconnectIfUp() {
        if (!ZendaLorService.active) return
        VpnController.reconnect(this)
        Toast.makeText(this, R.string.settings_reconnect_hint, Toast.LENGTH_SHORT).show()
    }

    private fun showSettings(tour: Boolean) {
        val b = BottomSheetSettingsBinding.inflate(layoutInflater)
        val dlg = BottomSheetDialog(this)
        dlg.setContentView(b.root)
        dlg.setOnShowListener {
            dlg.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundResource(android.R.color.transparent)
            if (tour) SettingsCoachFlow.start(this, dlg, b.root, b)
        }
        // A value typed without pressing Done is still taken when the sheet closes.
        dlg.setOnDismissListener { saveMtu(b) }

        bindSwitch(b.switchRealCheck, SettingsStore::realCheckEnabled, SettingsStore::saveRealCheck)
        bindSwitch(b.switchQuickTile, SettingsStore::quickTileEnabled, SettingsStore::saveQuickTile)
        bindSwitch(b.switchBootAutostart, SettingsStore::bootAutostartEnabled, SettingsStore::saveBootAutostart)
        bindSwitch(b.switchKeepAwake, SettingsStore::keepAwakeEnabled, SettingsStore::saveKeepAwake)
        bindSwitch(b.switchAutoReconnect, SettingsStore::autoReconnectEnabled, SettingsStore::saveAutoReconnect)
        bindSwitch(b.switchKillSwitch, SettingsStore::killSwitchEnabled, SettingsStore::saveKillSwitch)
        bindSwitch(b.switchShowSpeed, SettingsStore::showSpeedInNotification, SettingsStore::saveShowSpeedInNotification)
        // These go into the tun or the engine's config, so a running tunnel is rebuilt.
        bindSwitch(b.switchExcludeLan, SettingsStore::excludeLanRoutes, SettingsStore::saveExcludeLanRoutes, true)
        bindSwitch(b.switchSplitTunnel, SettingsStore::splitTunnelEnabled, SettingsStore::saveSplitTunnel, true)
        bindSwitch(b.switchFragment, SettingsStore::fragmentEnabled, SettingsStore::saveFragmentEnabled, true)
        bindSwitch(b.switchMux, SettingsStore::muxEnabled, SettingsStore::saveMuxEnabled, true)
        bindSwitch(b.switchNoise, SettingsStore::noiseEnabled, SettingsStore::saveNoiseEnabled, true)
        bindSwitch(
            b.switchLocalhostAuth, SettingsStore::localhostAuthEnabled, SettingsStore::saveLocalhostAuthEnabled, true,
        )

        b.inputMtu.setText(SettingsStore.tunMtu(this).toString())
        b.inputMtu.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) saveMtu(b)
            // Not consumed, so Done still closes the keyboard.
            false
        }

        val profiles = ProfileCatalog.ordered(this)
        b.profileChips.isSingleSelection = true
        b.profileChips.isSelectionRequired = true
        for (p in profiles) {
            b.profileChips.addView(
                Chip(this).apply {
                    text = p.title
                    isCheckable = true
                    // The stored "auto" mode stands for the first profile.
                    val mode = SettingsStore.profileMode(this@MainActivity)
                    isChecked = p.id == mode || (p == profiles.first() && profiles.none { it.id == mode })
                    setOnClickListener { selectProfile(b, profiles, p) }
                },
            )
        }
        b.btnSwitchProfile.setOnClickListener {
            val i = profiles.indexOfFirst { it.id == SettingsStore.profileMode(this) }
            selectProfile(b, profiles, profiles[(i + 1) % profiles.size])
        }

        b.btnTestServices.setOnClickListener { testServices(b) }
        b.btnAppLogs.setOnClickListener { showAppLogs() }
        b.btnClearCache.setOnClickListener {
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            Toast.makeText(this, R.string.settings_clear_cache_done, Toast.LENGTH_SHORT).show()
        }
        b.btnAlwaysOnVpn.setOnClickListener { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
        // The settings sheet closes first, so the guide's tour buttons open it anew.
        b.btnGuide.setOnClickListener {
            dlg.dismiss()
            GuideSheet(this).show()
        }
        b.btnSettingsCoach.setOnClickListener { SettingsCoachFlow.start(this, dlg, b.root, b) }
        KeySyncActions.bindStatus(b.settingsSyncInfo)
        b.btnSyncKeys.setOnClickListener {
            KeySyncActions.run(this, b.btnSyncKeys, null, b.settingsSyncInfo) { render() }
        }
        b.btnSupport.setOnClickListener { openUrl(getString(R.string.telegram_url)) }
        for (res in listOf(R.string.author_ashelon_url, R.string.author_mrvalente_url, R.string.author_staron_url)) {
            val url = getString(res)
            // The chip shows the link's last path part, the author's handle.
            b.authorsChips.addView(
                Chip(this).apply {
                    text = Uri.parse(url).lastPathSegment
                    setOnClickListener { openUrl(url) }
                },
            )
        }
        b.versionInfo.text = getString(R.string.version_label, BuildConfig.VERSION_NAME)
        b.lastLog.text = SettingsStore.lastConnectionLog(this).ifBlank { getString(R.string.settings_last_log_empty) }
        dlg.show()
    }

    private fun bindSwitch(
        view: MaterialSwitch,
        read: (Context) -> Boolean,
        save: (Context, Boolean) -> Unit,
        usedByTunnel: Boolean = false,
    ) {
        view.isChecked = read(this)
        view.setOnCheckedChangeListener { _, on ->
            save(this, on)
            if (usedByTunnel) reconnectIfUp()
        }
    }

    /**
     * saveTunMtu would clamp a value out of range; it is refused here instead, so the field never
     * shows a value the tun does not get.
     */
    private fun saveMtu(b: BottomSheetSettingsBinding) {
        val mtu = b.inputMtu.text?.toString()?.trim()?.toIntOrNull()
        if (mtu == null || mtu !in 1280..9000) {
            b.inputMtu.error = getString(R.string.settings_mtu_hint)
            return
        }
        b.inputMtu.error = null
        if (mtu == SettingsStore.tunMtu(this)) return
        SettingsStore.saveTunMtu(this, mtu)
        reconnectIfUp()
    }

    /** The tunnel builds its engine from the connection mode, so a profile change needs no reconnect. */
    private fun selectProfile(b: BottomSheetSettingsBinding, profiles: List<ProfileCatalog.Entry>, p: ProfileCatalog.Entry) {
        SettingsStore.saveProfileMode(this, p.id)
        SettingsStore.saveActiveProfile(this, p.title)
        (b.profileChips.getChildAt(profiles.indexOf(p)) as Chip).isChecked = true
        render()
    }

    private fun testServices(b: BottomSheetSettingsBinding) {
        // The check goes through the engine's SOCKS port, which only a universal tunnel has.
        if (!ZendaLorService.active || SettingsStore.isTelegramMode(this)) {
            b.testResult.setText(R.string.settings_test_need_vpn)
            return
        }
        b.btnTestServices.isEnabled = false
        b.testResult.setText(R.string.settings_test_running)
        Thread {
            val result = ConnectivityChecker.verify(this)
            val mark = { ok: Boolean -> if (ok) "✓" else "✗" }
            runOnUiThread {
                b.btnTestServices.isEnabled = true
                b.testResult.text = getString(
                    R.string.settings_test_result, mark(result.youtube), mark(result.googlevideo), mark(result.instagram),
                )
            }
        }.apply {
            isDaemon = true
            name = "services-test"
        }.start()
    }

    private fun showAppLogs() {
        val text = MvibeAppLog.exportText(this)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_app_logs_title)
            .setMessage(text)
            .setPositiveButton(R.string.settings_app_logs_copy) { _, _ ->
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(getString(R.string.settings_app_logs_title), text))
                Toast.makeText(this, R.string.settings_app_logs_copied, Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton(R.string.settings_app_logs_clear) { _, _ ->
                MvibeAppLog.clear(this)
                Toast.makeText(this, R.string.settings_app_logs_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.guide_close, null)
            .show()
    }

    private fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
