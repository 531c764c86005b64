/*
 * Builds and shows a new bottom-sheet dialog from the guide layout on each show call. Every button
 * dismisses the dialog, and two of them then call back into the host activity.
 */
package com.zendalor.ui

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zendalor.databinding.BottomSheetGuideBinding
import android.view.LayoutInflater

/**
 * Bottom-sheet guide shown over the host activity.
 *
 *   - `guideCoachBtn` closes the sheet and fires
 *     [MainActivity.replayCoachMarks].
 *   - `guideSettingsCoachBtn` closes the sheet and fires
 *     [MainActivity.openSettingsCoach].
 *   - `guideCloseBtn` only closes the sheet.
 */
class GuideSheet(private val activity: AppCompatActivity) {

    fun show() {
        BottomSheetGuideBinding.inflate(LayoutInflater.from(activity)).also { b ->
            val dlg = BottomSheetDialog(activity)
            dlg.setContentView(b.root)
            // The container is looked up in the show listener, once the dialog's sheet is in
            // place. Making it transparent leaves the layout's own background visible.
            dlg.setOnShowListener {
                dlg.findViewById<android.widget.FrameLayout>(
                    com.google.android.material.R.id.design_bottom_sheet,
                )?.setBackgroundResource(android.R.color.transparent)
            }
            b.guideCoachBtn.setOnClickListener {
                // The dialog is dismissed before the callback. A host that is not a MainActivity
                // only gets the sheet closed.
                dlg.dismiss()
                (activity as? MainActivity)?.replayCoachMarks()
            }
            b.guideSettingsCoachBtn.setOnClickListener {
                dlg.dismiss()
                (activity as? MainActivity)?.openSettingsCoach()
            }
            b.guideCloseBtn.setOnClickListener { dlg.dismiss() }
            dlg.show()
        }
    }
}
