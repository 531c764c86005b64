/*
 * Keeps a single maintenance dialog in shared object state, together with a main-thread handler
 * and the runnable that ticks it. showIfNeeded dismisses the dialog when the gate is inactive,
 * refreshes the timer of an open dialog, or inflates and shows a new one and starts a one-second
 * tick. Each tick rechecks the gate and the dialog and stops rescheduling once either is gone.
 * dismiss and the close button cancel the tick before dropping the dialog.
 */
package com.zendalor.ui

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zendalor.R
import com.zendalor.core.MaintenanceGate
import com.zendalor.data.SettingsStore
import com.zendalor.databinding.DialogMaintenanceBinding

/**
 * Non-cancelable maintenance dialog. [showIfNeeded] shows it while
 * [MaintenanceGate] is active, refreshes the countdown every second,
 * and dismisses it once maintenance is no longer active. Its button
 * closes the app.
 */
object MaintenanceOverlay {

    private var dialog: Dialog? = null
    private val handler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    fun showIfNeeded(activity: AppCompatActivity) {
        // A finishing or destroyed activity cannot host a dialog, so nothing changes.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!MaintenanceGate.isActive(activity)) {
            dismiss()
            return
        }
        // Repeated calls reuse the open dialog instead of stacking a second one, and only refresh
        // its timer.
        if (dialog?.isShowing == true) {
            updateCountdown(activity)
            return
        }

        val binding = DialogMaintenanceBinding.inflate(LayoutInflater.from(activity))
        binding.maintenanceTitle.text = SettingsStore.maintenanceTitle(activity)
            .ifBlank { activity.getString(R.string.maintenance_title_default) }
        binding.maintenanceBody.text = SettingsStore.maintenanceMessage(activity)
            .ifBlank { activity.getString(R.string.maintenance_body_default) }
        binding.maintenanceTimer.text = activity.getString(
            R.string.maintenance_timer,
            MaintenanceGate.formatRemaining(MaintenanceGate.remainingMs(activity)),
        )

        val d = MaterialAlertDialogBuilder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        d.setCanceledOnTouchOutside(false)
        // Back's key-up is reported as handled. Back's key-down and all other keys fall through to
        // the non-cancelable dialog.
        d.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }

        binding.maintenanceOkBtn.setOnClickListener {
            stopTick()
            d.dismiss()
            dialog = null
            // finishAffinity closes every activity of the task's affinity, not only the host.
            activity.finishAffinity()
        }

        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog = d
        d.show()
        startTick(activity, binding)
    }

    fun dismiss() {
        stopTick()
        dialog?.dismiss()
        dialog = null
    }

    private fun startTick(activity: AppCompatActivity, binding: DialogMaintenanceBinding) {
        // Any earlier runnable is cancelled first, so only one tick chain posts updates.
        stopTick()
        tick = object : Runnable {
            override fun run() {
                val d = dialog
                if (d == null || !d.isShowing || activity.isFinishing) return
                if (!MaintenanceGate.isActive(activity)) {
                    dismiss()
                    return
                }
                updateCountdown(activity, binding)
                handler.postDelayed(this, 1000L)
            }
        }
        // Posted at once, so the first check runs without waiting a second.
        handler.post(tick!!)
    }

    private fun updateCountdown(activity: AppCompatActivity) {
        // Rebinds from the dialog's view tree because the original binding is not kept. Without
        // that root, no update happens.
        val root = dialog?.findViewById<android.view.View>(R.id.maintenanceRoot) ?: return
        updateCountdown(activity, DialogMaintenanceBinding.bind(root))
    }

    private fun updateCountdown(activity: AppCompatActivity, binding: DialogMaintenanceBinding) {
        binding.maintenanceTimer.text = activity.getString(
            R.string.maintenance_timer,
            MaintenanceGate.formatRemaining(MaintenanceGate.remainingMs(activity)),
        )
    }

    private fun stopTick() {
        tick?.let { handler.removeCallbacks(it) }
        tick = null
    }
}
