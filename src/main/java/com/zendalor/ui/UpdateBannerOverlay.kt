/*
 * Shows one non-cancelable update banner dialog when UpdateBannerGate allows it, and removes the
 * banner when the gate does not. The dialog is held in a single shared field, so repeated
 * showIfNeeded calls do not stack copies, and dismiss clears that field. The title, body and link
 * come from SettingsStore, and a string resource is used when a stored value is blank.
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
import com.zendalor.core.UpdateBannerGate
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.DialogUpdateBannerBinding

object UpdateBannerOverlay {

    /**
     * Holds the shown dialog, and with it the activity's views, until dismiss clears it.
     */
    private var dialog: Dialog? = null

    fun showIfNeeded(activity: AppCompatActivity) {
        // A finishing or destroyed activity cannot host a new dialog window, so nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!UpdateBannerGate.shouldShow(activity)) {
            dismiss()
            return
        }
        // A banner that is already visible is kept rather than rebuilt.
        if (dialog?.isShowing == true) return

        val binding = DialogUpdateBannerBinding.inflate(LayoutInflater.from(activity))
        binding.updateBannerTitle.text = SettingsStore.updateBannerTitle(activity).ifBlank {
            activity.getString(R.string.update_banner_title_default)
        }
        binding.updateBannerBody.text = SettingsStore.updateBannerMessage(activity).ifBlank {
            activity.getString(R.string.update_banner_body_default)
        }
        GradientTextHelper.attachShimmer(binding.updateBannerBrand, true)

        val telegramUrl = SettingsStore.updateBannerTelegramUrl(activity).ifBlank {
            activity.getString(R.string.update_banner_telegram_url_default)
        }

        val alertDialog = MaterialAlertDialogBuilder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        alertDialog.setCanceledOnTouchOutside(false)
        // Consuming the Back key-up, together with setCancelable(false), leaves the user no way to
        // close the banner.
        alertDialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }
        binding.updateBannerTelegramBtn.setOnClickListener {
            // The link opens through ACTION_VIEW and the dialog stays up.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl)))
        }
        // A transparent window background lets the layout's own background show.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog = alertDialog
        alertDialog.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
