/*
 * Runs a spotlight tour over the settings bottom sheet. start expands the sheet, blocks
 * outside-tap dismissal, and builds an ordered list of CoachStep entries that point at controls in
 * the binding. It hands that list and the scroll view to a SpotlightCoachOverlay attached to a
 * host layout. When the overlay calls onFinish, outside-tap cancelling is turned back on, and
 * SettingsStore records the tour as seen if markSeen is set.
 */
package com.zendalor.ui

import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zendalor.R
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.BottomSheetSettingsBinding

/**
 * Holds no state of its own, so each start call builds a fresh step list and overlay from the
 * objects passed in.
 */
internal object SettingsCoachFlow {

    /**
     * Brings the bottom sheet to full height and skips the collapsed state.
     */
    fun expandSheet(dialog: BottomSheetDialog) {
        // Looks up the material sheet container inside the dialog; if the dialog has no such view
        // yet, the method returns without touching any behavior.
        val sheet = dialog.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet,
        ) ?: return
        // BottomSheetBehavior.from needs a view whose layout params carry a BottomSheetBehavior,
        // which the design_bottom_sheet container provides.
        BottomSheetBehavior.from(sheet).apply {
            // With skipCollapsed set, dragging down from expanded goes straight to hidden instead
            // of stopping at the peek height.
            skipCollapsed = true
            // Setting the state after skipCollapsed means the sheet opens fully rather than at the
            // collapsed peek height.
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * With markSeen false the tour runs the same way, but finishing it leaves the stored seen flag
     * untouched.
     */
    fun start(
        activity: AppCompatActivity,
        dialog: BottomSheetDialog,
        scrollView: NestedScrollView,
        binding: BottomSheetSettingsBinding,
        markSeen: Boolean = true,
    ) {
        // Expands the sheet before the overlay is attached, so the sheet is at full height while
        // the tour runs.
        expandSheet(dialog)
        // Tapping outside must not dismiss the dialog while the tour is on screen; onFinish
        // turns this back on.
        dialog.setCanceledOnTouchOutside(false)

        // List order is tour order, 14 steps from the guide button down to the always-on button.
        // Each target is a lambda, so the view is read only when the overlay invokes it. Buttons
        // and section labels use a 6dp corner radius, and switches use 4dp, except the tunnel
        // label, which uses 4dp. Steps without accentColorRes fall back to CoachStep's default
        // accent.
        val steps = listOf(
            CoachStep(
                target = { binding.btnGuide },
                titleRes = R.string.settings_coach_guide_title,
                bodyRes = R.string.settings_coach_guide_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
            ),
            CoachStep(
                target = { binding.btnSyncKeys },
                titleRes = R.string.settings_coach_sync_title,
                bodyRes = R.string.settings_coach_sync_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
                accentColorRes = R.color.accent_green,
            ),
            CoachStep(
                target = { binding.switchSplitTunnel },
                titleRes = R.string.settings_coach_split_title,
                bodyRes = R.string.settings_coach_split_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.switchQuickTile },
                titleRes = R.string.settings_coach_tile_title,
                bodyRes = R.string.settings_coach_tile_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
                accentColorRes = R.color.accent_violet,
            ),
            CoachStep(
                target = { binding.switchBootAutostart },
                titleRes = R.string.settings_coach_boot_title,
                bodyRes = R.string.settings_coach_boot_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.settingsTunnelLabel },
                titleRes = R.string.settings_coach_tunnel_title,
                bodyRes = R.string.settings_coach_tunnel_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.switchExcludeLan },
                titleRes = R.string.settings_coach_lan_title,
                bodyRes = R.string.settings_coach_lan_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
                accentColorRes = R.color.accent_green,
            ),
            CoachStep(
                target = { binding.switchAutoReconnect },
                titleRes = R.string.settings_coach_handoff_title,
                bodyRes = R.string.settings_coach_handoff_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.switchKillSwitch },
                titleRes = R.string.settings_coach_killswitch_title,
                bodyRes = R.string.settings_coach_killswitch_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.switchShowSpeed },
                titleRes = R.string.settings_coach_speed_title,
                bodyRes = R.string.settings_coach_speed_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.switchKeepAwake },
                titleRes = R.string.settings_coach_awake_title,
                bodyRes = R.string.settings_coach_awake_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 4f,
            ),
            CoachStep(
                target = { binding.settingsAdvancedLabel },
                titleRes = R.string.settings_coach_advanced_title,
                bodyRes = R.string.settings_coach_advanced_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
                accentColorRes = R.color.accent_violet,
            ),
            CoachStep(
                target = { binding.btnClearCache },
                titleRes = R.string.settings_coach_cache_title,
                bodyRes = R.string.settings_coach_cache_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
            ),
            CoachStep(
                target = { binding.btnAlwaysOnVpn },
                titleRes = R.string.settings_coach_alwayson_title,
                bodyRes = R.string.settings_coach_alwayson_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
                accentColorRes = R.color.accent_violet,
            ),
        )

        // Prefers the dialog window's decor view so the overlay is drawn inside the dialog, above
        // the sheet. It falls back to the activity's content frame when the window is null or its
        // decor view is not a FrameLayout.
        val host: FrameLayout = (dialog.window?.decorView as? FrameLayout)
            ?: activity.findViewById(android.R.id.content)

        // onFinish restores outside-tap cancelling before the optional SettingsStore write, so the
        // dialog becomes dismissable even when markSeen is false.
        val coach = SpotlightCoachOverlay(
            activity = activity,
            scrollView = scrollView,
            steps = steps,
            onFinish = {
                dialog.setCanceledOnTouchOutside(true)
                if (markSeen) SettingsStore.markSettingsCoachSeen(activity)
            },
        )
        // The overlay is fully configured, including onFinish, before it is attached, and
        // attaching is the last thing start does.
        coach.attachTo(host)
    }
}
