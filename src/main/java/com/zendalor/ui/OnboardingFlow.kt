/*
 * Runs the first-launch sequence over the main screen: a spotlight walkthrough of its controls,
 * then an optional battery-optimisation sheet, then onDone. start picks where to begin from two
 * SettingsStore flags and the current battery-optimisation state, so a user who has already seen
 * the walkthrough goes straight to the sheet or to onDone. The walkthrough's finish callback
 * checks the same battery condition before moving on to the sheet. Both sheet buttons mark the
 * hint seen and call onDone. replay shows the walkthrough again without changing flags or
 * continuing the sequence.
 */
package com.zendalor.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zendalor.R
import com.zendalor.core.BatteryHelper
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.ActivityMainBinding
import com.zendalor.databinding.BottomSheetOnboardingBinding

/** Первый запуск: интерактивные подсказки поверх главного экрана. */
class OnboardingFlow(
    private val activity: AppCompatActivity,
    private val binding: ActivityMainBinding,
    private val onDone: () -> Unit,
) {
    fun start() {
        // The walkthrough always takes priority; the battery step is considered only once the
        // onboarding flag is set.
        if (!SettingsStore.onboardingSeen(activity)) {
            showCoachMarks()
        } else if (!SettingsStore.batteryHintSeen(activity) && !BatteryHelper.isIgnoringOptimizations(activity)) {
            // Shown only if the hint was never answered and the app is not already exempt from
            // battery optimisation; otherwise the sequence ends at once.
            showBatteryHint()
        } else {
            onDone()
        }
    }

    /** Повторный показ подсказок (не помечает онбординг пройденным). */
    fun replay() {
        // markSeen false leaves the first-launch flag as it is, and continueFlow false makes the
        // finish callback return before the battery sheet or onDone.
        showCoachMarks(markSeen = false, continueFlow = false)
    }

    /**
     * The defaults give the first-launch behaviour used by start.
     */
    private fun showCoachMarks(
        markSeen: Boolean = true,
        continueFlow: Boolean = true,
    ) {
        // Steps run in list order. Each target is a lambda, so reading the view is left to the
        // overlay. The servers and autodetect steps both spotlight telegramPoolBtn, with different
        // text and accent colours.
        val steps = listOf(
            CoachStep(
                target = { binding.brandSubtitle },
                titleRes = R.string.coach_step_welcome_title,
                bodyRes = R.string.coach_step_welcome_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 8f,
                showPulseRing = false,
            ),
            CoachStep(
                target = { binding.powerWrap },
                titleRes = R.string.coach_step_power_title,
                bodyRes = R.string.coach_step_power_body,
                shape = SpotlightCanvasView.HoleShape.CIRCLE,
                radiusDp = 14f,
            ),
            CoachStep(
                target = { binding.appsCard },
                titleRes = R.string.coach_step_apps_title,
                bodyRes = R.string.coach_step_apps_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 8f,
            ),
            CoachStep(
                target = { binding.telegramCard },
                titleRes = R.string.coach_step_vpn_card_title,
                bodyRes = R.string.coach_step_vpn_card_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
                accentColorRes = R.color.accent_cyan,
            ),
            CoachStep(
                target = { binding.telegramPoolBtn },
                titleRes = R.string.coach_step_servers_title,
                bodyRes = R.string.coach_step_servers_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 8f,
                accentColorRes = R.color.accent_cyan,
            ),
            CoachStep(
                target = { binding.telegramPoolBtn },
                titleRes = R.string.coach_step_autodetect_title,
                bodyRes = R.string.coach_step_autodetect_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 8f,
                accentColorRes = R.color.accent_green,
            ),
            CoachStep(
                target = { binding.telegramAction },
                titleRes = R.string.coach_step_tg_on_title,
                bodyRes = R.string.coach_step_tg_on_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 8f,
                accentColorRes = R.color.accent_cyan,
            ),
            CoachStep(
                target = { binding.statusLabel },
                titleRes = R.string.coach_step_status_title,
                bodyRes = R.string.coach_step_status_body,
                shape = SpotlightCanvasView.HoleShape.ROUND_RECT,
                radiusDp = 6f,
            ),
            CoachStep(
                target = { binding.menuBtn },
                titleRes = R.string.coach_step_menu_title,
                bodyRes = R.string.coach_step_menu_body,
                shape = SpotlightCanvasView.HoleShape.CIRCLE,
                radiusDp = 10f,
                showPulseRing = false,
            ),
        )
        // android.R.id.content is the activity's content frame, so the overlay is attached above
        // the whole main layout.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // In onFinish, the onboarding flag is written before the branch, and
        // return@SpotlightCoachOverlay leaves only the lambda, so a replay ends here without
        // showing the sheet or calling onDone.
        val coachOverlay = SpotlightCoachOverlay(
            activity = activity,
            scrollView = binding.mainScroll,
            steps = steps,
            onFinish = {
                if (markSeen) SettingsStore.markOnboardingSeen(activity)
                if (!continueFlow) return@SpotlightCoachOverlay
                if (!SettingsStore.batteryHintSeen(activity) && !BatteryHelper.isIgnoringOptimizations(activity)) {
                    // This repeats start's battery condition, so a user who is already exempt
                    // skips the sheet and goes straight to onDone.
                    showBatteryHint()
                } else {
                    onDone()
                }
            },
        )
        coachOverlay.attachTo(root)
    }

    /**
     * Uses the onboarding sheet layout with its primary button relabelled. onDone is called only
     * from the two buttons.
     */
    private fun showBatteryHint() {
        val sheetBinding = BottomSheetOnboardingBinding.inflate(LayoutInflater.from(activity))
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(sheetBinding.root)
        // Clearing the Material sheet container's background lets the inflated layout's own
        // background show through. The container is looked up once the dialog is shown.
        dialog.setOnShowListener {
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundResource(android.R.color.transparent)
        }

        sheetBinding.onboardingNext.text = activity.getString(R.string.battery_open)
        sheetBinding.onboardingNext.setOnClickListener {
            // The hint is marked seen before the settings screen opens, so it is not offered again
            // whatever the user chooses there.
            SettingsStore.markBatteryHintSeen(activity)
            BatteryHelper.openBatterySettings(activity)
            dialog.dismiss()
            onDone()
        }
        sheetBinding.batterySkip.setOnClickListener {
            SettingsStore.markBatteryHintSeen(activity)
            dialog.dismiss()
            onDone()
        }
        dialog.show()
    }
}
