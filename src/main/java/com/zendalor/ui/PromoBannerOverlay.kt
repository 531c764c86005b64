/*
 * Shows at most one promo dialog, kept in a single static field, over whichever activity calls
 * showIfNeeded. The call returns early for a finishing or destroyed activity, active maintenance
 * or a pending update banner. It closes any open dialog when the promo gate declines. Text, button
 * label and link come from SettingsStore. Closing through the close button or the back key records
 * the current promo id as dismissed. Tapping the action button opens the link and leaves the
 * dialog up.
 */
package com.zendalor.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zendalor.R
import com.zendalor.core.MaintenanceGate
import com.zendalor.core.PromoBannerGate
import com.zendalor.core.UpdateBannerGate
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.DialogPromoBannerBinding

/** Диалог промо-баннера поверх текущего экрана. */
object PromoBannerOverlay {

    private var dialog: Dialog? = null

    fun showIfNeeded(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (MaintenanceGate.isActive(activity)) return
        if (UpdateBannerGate.shouldShow(activity)) return
        // A negative gate result also removes a dialog already on screen, so a repeat call
        // reflects the current promo settings.
        if (!PromoBannerGate.shouldShow(activity)) {
            dismiss()
            return
        }
        // Prevents a second dialog from stacking on top of a visible one.
        if (dialog?.isShowing == true) return

        val sheetBinding = DialogPromoBannerBinding.inflate(LayoutInflater.from(activity))
        sheetBinding.promoBody.text = SettingsStore.promoSheetBody(activity)
        sheetBinding.promoActionBtn.text = SettingsStore.promoSheetButton(activity)
            .ifBlank { activity.getString(R.string.promo_btn_default) }
        val url = SettingsStore.promoSheetUrl(activity)

        val d = MaterialAlertDialogBuilder(activity)
            .setView(sheetBinding.root)
            .setCancelable(true)
            .create()

        // Back is handled on ACTION_UP. Returning true consumes the key, so the dismissal is
        // recorded rather than falling to the plain cancel.
        d.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismissPromo(activity)
                true
            } else {
                false
            }
        }

        sheetBinding.promoActionBtn.setOnClickListener {
            // Opening the link neither records a dismissal nor closes the dialog.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        sheetBinding.promoCloseBtn.setOnClickListener { dismissPromo(activity) }

        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The dialog is stored before show so that dismiss() can reach it.
        dialog = d
        d.show()
    }

    private fun dismissPromo(activity: AppCompatActivity) {
        // The dismissal is recorded under the promo id read at close time.
        SettingsStore.markPromoSheetDismissed(activity, SettingsStore.promoSheetId(activity))
        dismiss()
    }

    fun dismiss() {
        dialog?.dismiss()
        // Clearing the field lets the next showIfNeeded build a fresh dialog instead of returning
        // early.
        dialog = null
    }
}
