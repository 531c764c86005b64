/*
 * Shows a bottom sheet that lists proxy keys grouped into sections, with actions to sync, probe,
 * import from the clipboard, delete and connect. show() builds the view binding and dialog, draws
 * the cached snapshot at once and then starts a sync. Each sync, probe, import or delete ends by
 * calling render() with a fresh OutlineSnapshot, which rebuilds the whole list. The binding field
 * acts as the "sheet is open" flag: dismissal clears it, and every callback that arrives later
 * checks it before touching views. Probe callbacks are marshalled to the main thread through the
 * shared handler, and connect() checks reachability on a worker thread.
 */
package com.zendalor.ui

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zendalor.R
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.BottomSheetOutlineKeysBinding
import com.zendalor.outline.ClipboardImporter
import com.zendalor.outline.ImportTarget
import com.zendalor.outline.KeyProtocol
import com.zendalor.outline.KeySource
import com.zendalor.outline.OutlineKey
import com.zendalor.outline.OutlineKeyItem
import com.zendalor.outline.OutlineKeyStatus
import com.zendalor.outline.OutlineSnapshot
import com.zendalor.outline.SectionKind
import com.zendalor.outline.ServerRegistry
import com.zendalor.service.StatusBus
import com.zendalor.service.VpnController
import com.zendalor.service.VpnState

/** Outline keys — simple list with clear sections and copy. */
class OutlineKeysSheet(private val activity: AppCompatActivity) {
    /**
     * Main-thread handler used to return probe and connect results to the UI thread, since those
     * callbacks may arrive on other threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the sheet is open; set in show() and cleared by the dismiss listener, so
     * late callbacks can tell the views are gone.
     */
    private var binding: BottomSheetOutlineKeysBinding? = null
    private var dialog: BottomSheetDialog? = null
    /**
     * Guards connect() against starting a second reachability check while one is still running; it
     * is only read and written on the main thread.
     */
    private var connecting = false
    /**
     * Header view of the subscription section from the latest render(), or null if that section
     * was not drawn; scrollToSubscription() uses it as its scroll target.
     */
    private var subscriptionHeader: View? = null

    fun show() {
        // Pinned state and snapshot are reloaded before the first render so the sheet opens with
        // current data rather than stale data.
        OutlineKeyStatus.loadPinned(activity)
        OutlineKeyStatus.reloadSnapshot(activity)
        val b = BottomSheetOutlineKeysBinding.inflate(LayoutInflater.from(activity))
        binding = b
        val dlg = BottomSheetDialog(activity)
        dlg.setContentView(b.root)
        // Peek height is 82% of the screen height, e.g. 2400 px gives 1968 px, so most of the list
        // is visible without dragging.
        dlg.behavior.peekHeight = (activity.resources.displayMetrics.heightPixels * 0.82).toInt()
        dlg.setOnShowListener {
            val sheet = dlg.findViewById<android.widget.FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet,
            )
            // Clears the default container background so the rounded background of the inflated
            // layout shows through.
            sheet?.setBackgroundResource(android.R.color.transparent)
        }
        // Clearing the binding here makes syncKeys(), refresh(), render() and probe callbacks stop
        // touching views after dismissal.
        dlg.setOnDismissListener { binding = null }
        dialog = dlg

        KeySyncActions.bindStatus(b.outlineSyncInfo)

        b.btnSyncKeys.setOnClickListener { syncKeys() }
        b.btnOutlineRefresh.setOnClickListener { refresh(fullProbe = false) }
        b.btnImportClipboard.setOnClickListener { importFromClipboard() }
        b.btnShowSubscription.setOnClickListener { scrollToSubscription() }
        b.btnAutoDetect.setOnClickListener {
            dialog?.dismiss()
            ServerAuditSheet(activity).show()
        }

        // Draws the cached snapshot before showing, then syncKeys() replaces it when fresh data
        // arrives.
        render(OutlineKeyStatus.snapshot())
        dialog?.show()
        syncKeys()
    }

    private fun syncKeys() {
        val b = binding ?: return
        KeySyncActions.run(
            activity,
            b.btnSyncKeys,
            b.btnOutlineRefresh,
            b.outlineSyncInfo,
            false,
        ) { snap -> if (binding != null) render(snap) }
    }

    private fun refresh(fullProbe: Boolean) {
        val b = binding ?: return
        // Both buttons stay disabled until a snapshot reports scanning finished, so a second probe
        // or sync cannot overlap this one.
        b.btnOutlineRefresh.isEnabled = false
        b.btnSyncKeys.isEnabled = false
        OutlineKeyStatus.startProbe(activity, fullProbe) { snap ->
            handler.post {
                // The lambda captured b earlier, so it re-checks the field to skip work once the
                // sheet has been dismissed.
                if (binding == null) return@post
                render(snap)
                KeySyncActions.bindStatus(b.outlineSyncInfo)
                // Buttons are re-enabled only when a snapshot arrives with scanning false;
                // snapshots that still report scanning only redraw the list.
                if (!snap.scanning) {
                    b.btnOutlineRefresh.isEnabled = true
                    b.btnSyncKeys.isEnabled = true
                }
            }
        }
    }

    private fun importFromClipboard() {
        val result = ClipboardImporter.peek(activity)
        // Clipboard content that is empty, a subscription URL or a single proxy key each gets its
        // own path; any other kind is ignored silently.
        when (result.kind) {
            ClipboardImporter.Result.Kind.NONE ->
                Toast.makeText(activity, R.string.outline_clipboard_empty, Toast.LENGTH_SHORT).show()
            ClipboardImporter.Result.Kind.SUBSCRIPTION_URL ->
                importSubscriptionUrl(result.text)
            ClipboardImporter.Result.Kind.PROXY_KEY ->
                showImportDestinationDialog(result.text)
            else -> Unit
        }
    }

    private fun showImportDestinationDialog(url: String) {
        val options = arrayOf(
            activity.getString(R.string.outline_import_to_free),
            activity.getString(R.string.outline_import_to_subscription),
        )
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.outline_import_destination_title)
            .setItems(options) { _, which ->
                val target = if (which == 0) ImportTarget.FREE else ImportTarget.SUBSCRIPTION
                val imported = ClipboardImporter.importProxy(activity, url, target)
                if (imported == null) {
                    Toast.makeText(activity, R.string.outline_clipboard_invalid, Toast.LENGTH_SHORT).show()
                    return@setItems
                }
                val msg = if (target == ImportTarget.FREE) {
                    R.string.outline_clipboard_added_free
                } else {
                    R.string.outline_clipboard_added_sub
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                // The new key is pinned only when the import returned one, then the snapshot is
                // reloaded, redrawn and probed so its status fills in.
                imported.key?.let { OutlineKeyStatus.pinKey(activity, it) }
                OutlineKeyStatus.reloadSnapshot(activity)
                render(OutlineKeyStatus.snapshot())
                refresh(fullProbe = false)
            }
            .setNegativeButton(R.string.guide_close, null)
            .show()
    }

    private fun importSubscriptionUrl(url: String) {
        // The paid flag is a case-insensitive substring test, so a URL containing "MVIBE" or
        // "Max_Vibe" anywhere counts as paid.
        val paid = url.contains("mvibe", ignoreCase = true) || url.contains("max_vibe", ignoreCase = true)
        val imported = ClipboardImporter.importSubscriptionUrl(activity, url, paid)
        if (imported == null) {
            Toast.makeText(activity, R.string.outline_subscription_failed, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(activity, R.string.outline_subscription_added, Toast.LENGTH_SHORT).show()
        OutlineKeyStatus.reloadSnapshot(activity)
        render(OutlineKeyStatus.snapshot())
        refresh(fullProbe = false)
        // Runs after render() so subscriptionHeader points at the freshly built header.
        scrollToSubscription()
    }

    private fun scrollToSubscription() {
        val header = subscriptionHeader
        // Returns with no message if the root is not a NestedScrollView or the sheet is closed; a
        // missing header shows the "subscription empty" toast instead.
        val scroll = binding?.root as? NestedScrollView ?: return
        if (header == null) {
            Toast.makeText(activity, R.string.outline_subscription_empty, Toast.LENGTH_LONG).show()
            return
        }
        // Posted so it runs after layout, when header.top holds a measured position rather than
        // zero.
        scroll.post {
            scroll.smoothScrollTo(0, header.top)
        }
    }

    private fun openOrderMvibe() {
        // Opens the order link from a string resource with an ACTION_VIEW intent, letting the
        // system pick the handler.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.telegram_order_url))))
    }

    private fun confirmDelete(key: OutlineKey) {
        // Same check that decides whether buildKeyRow shows the delete button, repeated here
        // before anything is removed.
        if (!com.zendalor.outline.ServerAdmin.canDelete(key)) return
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.outline_key_delete_title)
            .setMessage(activity.getString(R.string.outline_key_delete_confirm, key.label))
            .setPositiveButton(R.string.outline_key_delete_btn) { _, _ ->
                com.zendalor.outline.ServerAdmin.delete(activity, key)
                Toast.makeText(activity, R.string.outline_key_deleted, Toast.LENGTH_SHORT).show()
                // After deletion, reload, redraw and probe again so the list and statuses match
                // the stored keys.
                OutlineKeyStatus.reloadSnapshot(activity)
                render(OutlineKeyStatus.snapshot())
                refresh(fullProbe = false)
            }
            .setNegativeButton(R.string.guide_close, null)
            .show()
    }

    private fun connect(key: OutlineKey) {
        // A key with no host can only connect if it carries a full config; otherwise the order
        // link opens instead of a connection.
        if (key.host.isBlank() && key.protocol != KeyProtocol.FULL_CONFIG) {
            openOrderMvibe()
            return
        }
        if (connecting) return
        connecting = true
        // Reachability may require a network check, so it runs off the main thread, and the result
        // is posted back through the handler.
        Thread {
            val ok = if (key.protocol == KeyProtocol.SHADOWSOCKS) {
                // For Shadowsocks keys, a key counts as usable if its last probe passed or is
                // still running; otherwise quickReachable decides. A key missing from the snapshot
                // counts as usable.
                OutlineKeyStatus.snapshot().items.firstOrNull { it.key.id == key.id }?.let { item ->
                    item.ssOk || item.checking || OutlineKeyStatus.quickReachable(activity, key)
                } ?: true
            } else {
                // Keys of any other protocol skip the check and are treated as usable.
                true
            }
            handler.post {
                // Cleared on the main thread before the result is handled, so a failed check lets
                // the user try again right away.
                connecting = false
                if (!ok) {
                    Toast.makeText(activity, R.string.outline_keys_dead, Toast.LENGTH_SHORT).show()
                } else {
                    // Pins the key before the VPN starts, then uses MainActivity's start path when
                    // available, or the controller directly otherwise.
                    OutlineKeyStatus.pinKey(activity, key)
                    dialog?.dismiss()
                    val main = activity as? MainActivity
                    if (main != null) main.startTelegramVpn() else VpnController.connectTelegram(activity)
                }
            }
        }.apply {
            // A daemon thread does not keep the process alive; the name makes it easy to spot in
            // thread dumps.
            isDaemon = true
            name = "key-connect"
        }.start()
    }

    private fun isVpnActive(): Boolean =
        StatusBus.state == VpnState.ON && SettingsStore.isTelegramMode(activity)

    private fun addFreeSectionNote(list: LinearLayout, inflater: LayoutInflater) {
        // Inflated with the list as parent but not attached, so the list's layout params apply;
        // addView then attaches it.
        val note = inflater.inflate(R.layout.item_outline_section_note, list, false)
        note.findViewById<TextView>(R.id.sectionNoteTitle).text = SectionCopy.freeNoteTitle(activity)
        note.findViewById<TextView>(R.id.sectionNote).text = SectionCopy.freeNoteBody(activity)
        list.addView(note)
    }

    private fun addSectionButton(
        list: LinearLayout,
        inflater: LayoutInflater,
        textRes: Int,
        onClick: () -> Unit,
    ) {
        val btn = inflater.inflate(R.layout.item_outline_section_button, list, false) as MaterialButton
        btn.text = activity.getString(textRes)
        btn.setOnClickListener { onClick() }
        list.addView(btn)
    }

    private fun render(snap: OutlineSnapshot) {
        val b = binding ?: return
        val list = b.outlineKeyList
        // The list is rebuilt from scratch on every call, and subscriptionHeader is reset so it
        // never points at a discarded view.
        list.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        val pinned = snap.pinnedKeyId
        val vpnActive = isVpnActive()
        subscriptionHeader = null

        for (section in snap.sections) {
            val header = inflater.inflate(R.layout.item_outline_section, list, false)
            val sectionTitleView = header.findViewById<TextView>(R.id.sectionTitle)
            sectionTitleView.text = section.section.title
            when (section.section.id) {
                ServerRegistry.SECTION_FREE_ID -> {
                    sectionTitleView.textSize = 15f
                    sectionTitleView.setTextColor(activity.getColor(R.color.accent_green))
                    GradientTextHelper.attachGreenCyan(sectionTitleView)
                }
                ServerRegistry.SECTION_SUBSCRIPTION_ID -> {
                    // If more than one section carried this id, the last header drawn would become
                    // the scroll target.
                    subscriptionHeader = header
                    sectionTitleView.setTextColor(
                        activity.getColor(
                            R.color.telegram_blue
                        )
                    )
                }
            }
            val sub = header.findViewById<TextView>(R.id.sectionSubtitle)
            when {
                // The subscription section always uses the SectionCopy subtitle, even when the
                // section defines its own; other sections show their own subtitle only when it is
                // non-blank.
                section.section.id == ServerRegistry.SECTION_SUBSCRIPTION_ID -> {
                    sub.text = SectionCopy.subscriptionSubtitle(activity)
                    sub.visibility = View.VISIBLE
                }
                !section.section.subtitle.isNullOrBlank() -> {
                    sub.text = section.section.subtitle
                    sub.visibility = View.VISIBLE
                }
                else -> sub.visibility = View.GONE
            }
            list.addView(header)

            if (section.items.isEmpty()) {
                val empty = TextView(activity).apply {
                    // The placeholder text depends on the section kind, while the styling above
                    // depends on the section id.
                    text = when (section.section.kind) {
                        SectionKind.SUBSCRIPTION ->
                            context.getString(R.string.outline_subscription_empty)
                        else -> context.getString(R.string.outline_section_empty)
                    }
                    setTextColor(context.getColor(R.color.text_muted))
                    textSize = 13f
                    gravity = Gravity.CENTER
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    // Padding values are raw pixels, not dp.
                    setPadding(14, 8, 14, 8)
                }
                list.addView(empty)
            } else {
                for (item in section.items) {
                    list.addView(buildKeyRow(inflater, item, pinned, vpnActive, snap))
                }
            }

            // Styled after its rows are added; the header is already in the list, so the order
            // only matters for readability.
            if (section.section.id == ServerRegistry.SECTION_FREE_ID) highlightFreeSection(header)

            // Extra views go after the section's rows: an explanatory note under the free section
            // and an order button under the subscription section.
            when (section.section.id) {
                ServerRegistry.SECTION_FREE_ID -> addFreeSectionNote(list, inflater)
                ServerRegistry.SECTION_SUBSCRIPTION_ID -> addSectionButton(list, inflater, R.string.outline_order_vpn_btn) {
                    openOrderMvibe()
                }
            }
        }
    }

    private fun highlightFreeSection(header: View) {
        val density = activity.resources.displayMetrics.density
        // Converts 12 dp to pixels, e.g. density 2.75 gives 33 px, and replaces any padding the
        // header layout defined.
        val pad = (12 * density).toInt()
        header.setBackgroundResource(R.drawable.bg_outline_section_free)
        header.setPadding(pad, pad, pad, pad)
    }

    private fun buildKeyRow(
        inflater: LayoutInflater,
        item: OutlineKeyItem,
        pinned: String?,
        vpnActive: Boolean,
        snap: OutlineSnapshot,
    ): View {
        // Inflated without a parent, so layout_* attributes on the row's root are not applied and
        // the list assigns default layout params.
        val row = inflater.inflate(R.layout.item_outline_key, null, false)
        // A row is "active" when it is the pinned key; a null pinned id marks no row active.
        val active = item.key.id == pinned
        val connectedNow = active && vpnActive
        if (connectedNow) row.setBackgroundResource(R.drawable.bg_outline_key_active)
        row.findViewById<View>(R.id.keyDot).setBackgroundResource(
            when {
                connectedNow -> R.drawable.bg_pool_dot_ok
                item.checking -> R.drawable.bg_pool_dot_block
                item.ssOk -> R.drawable.bg_pool_dot_ok
                else -> R.drawable.bg_pool_dot_block
            },
        )
        val title = buildString {
            append(item.label)
            if (item.key.source == KeySource.SUBSCRIPTION) {
                append(" · ")
                append(activity.getString(R.string.outline_subscription_badge))
            }
        }
        row.findViewById<TextView>(R.id.keyTitle).text = title
        row.findViewById<TextView>(R.id.keyPing).text = pingText(item)
        row.findViewById<MaterialButton>(
            R.id.btnKeyConnect,
        ).apply {
            // The label reflects pinning only, so the pinned key reads as active even while the
            // VPN is off.
            text = if (active) activity.getString(R.string.outline_keys_active)
            else activity.getString(R.string.outline_keys_connect)
            // Tags each button with its key id, e.g. id "k1" gives "connect_k1", so the button can
            // be found by tag.
            tag = "connect_${item.key.id}"
            // Connecting is disabled while this key's probe is still running.
            isEnabled = !item.checking
            setOnClickListener { connect(item.key) }
        }

        val deleteBtn = row.findViewById<ImageButton>(R.id.btnKeyDelete)
        if (com.zendalor.outline.ServerAdmin.canDelete(item.key)) {
            deleteBtn.visibility = View.VISIBLE
            deleteBtn.setOnClickListener { confirmDelete(item.key) }
        } else {
            deleteBtn.visibility = View.GONE
        }
        return row
    }

    private fun pingText(item: OutlineKeyItem): String =
        when {
            // Cases are checked top to bottom: a key with no host and no full config shows a dash;
            // otherwise, checking, then success with latency. A failed check with pingMs 40 shows
            // the no-VPN text, and one with pingMs -1 falls through to unreachable.
            item.key.host.isBlank() && item.key.fullConfigJson.isNullOrBlank() -> "—"
            item.checking -> activity.getString(R.string.outline_keys_checking)
            item.ssOk -> activity.getString(R.string.outline_keys_latency, item.pingMs)
            !item.ssOk && item.pingMs >= 0 -> activity.getString(R.string.outline_keys_no_vpn)
            else -> activity.getString(R.string.outline_keys_unreachable)
        }
}
