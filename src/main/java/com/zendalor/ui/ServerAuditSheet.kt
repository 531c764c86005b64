/*
 * Shows a non-cancelable dialog that runs a server audit through OutlineKeyStatus and reports its
 * progress and result. show inflates the dialog and calls startAudit. startAudit resets the views,
 * starts a pulsing progress bar and passes callbacks whose UI work is posted to the main-thread
 * handler. The bestKey field links completion to the connect button. The pulse animator is
 * cancelled when the audit ends or the dialog is dismissed.
 */
package com.zendalor.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zendalor.R
import com.zendalor.databinding.DialogServerAuditBinding
import com.zendalor.outline.OutlineKey
import com.zendalor.outline.OutlineKeyStatus

class ServerAuditSheet(private val activity: AppCompatActivity) {
    private var dialog: AlertDialog? = null
    private var binding: DialogServerAuditBinding? = null
    private var pulseAnimator: ValueAnimator? = null
    /**
     * Set only when the audit finishes with a key. Until then the connect button does nothing.
     */
    private var bestKey: OutlineKey? = null
    private val handler = Handler(Looper.getMainLooper())

    fun show() {
        // Refuses to open a second dialog while an audit is already running.
        if (OutlineKeyStatus.isAuditRunning()) {
            Toast.makeText(activity, R.string.server_audit_running, Toast.LENGTH_SHORT).show()
            return
        }
        binding = DialogServerAuditBinding.inflate(LayoutInflater.from(activity))
        dialog = MaterialAlertDialogBuilder(activity)
            .setView(binding!!.root)
            .setCancelable(false)
            .create()
        // A transparent window background means only the inflated layout's own background shows.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        binding!!.auditCloseBtn.setOnClickListener {
            // Back and outside taps can't cancel the dialog, and this button stays inert while the
            // audit runs, so the user can leave only after it finishes.
            if (OutlineKeyStatus.isAuditRunning()) return@setOnClickListener
            stopPulse()
            dialog?.dismiss()
        }
        binding!!.auditConnectBtn.setOnClickListener {
            if (bestKey == null) return@setOnClickListener
            stopPulse()
            // The VPN start runs only when the hosting activity is a MainActivity.
            dialog?.dismiss()
            (activity as? MainActivity)?.startTelegramVpn()
        }

        dialog?.show()
        startAudit()
    }

    private fun startAudit() {
        val b = binding ?: return
        b.auditProgress.setProgressCompat(0, false)
        b.auditPercent.text = "0%"
        b.auditStatus.text = activity.getString(R.string.server_audit_sync)
        b.auditResult.isVisible = false
        b.auditConnectBtn.isVisible = false
        b.auditCloseBtn.isVisible = false
        b.auditWarning.isVisible = true
        startPulse(b)

        // runServerAudit returns whether the audit began. Each callback is posted to the main
        // looper so views are touched only on the main thread. Each post rechecks binding.
        val started = OutlineKeyStatus.runServerAudit(
            context = activity,
            onProgress = { percent, status ->
                handler.post {
                    val bind = binding ?: return@post
                    bind.auditProgress.setProgressCompat(percent, true)
                    bind.auditPercent.text = "$percent%"
                    bind.auditStatus.text = status
                }
            },
            onComplete = { best, checked, working ->
                handler.post {
                    val bind = binding ?: return@post
                    stopPulse()
                    bind.auditCloseBtn.isVisible = true
                    bind.auditWarning.isVisible = false
                    bind.auditProgress.setProgressCompat(100, true)
                    bind.auditPercent.text = "100%"
                    if (best != null) {
                        bestKey = best
                        OutlineKeyStatus.pinKey(activity, best)
                        // Looks up the chosen key's ping in the current snapshot by id. A missing
                        // or negative value shows as 0 in the result text.
                        val ping = OutlineKeyStatus.snapshot()
                            .items.firstOrNull { it.key.id == best.id }?.pingMs
                            ?.takeIf { it >= 0 }
                        bind.auditResult.isVisible = true
                        bind.auditResult.setTextColor(activity.getColor(R.color.accent_green))
                        bind.auditResult.text = if (ping != null) {
                            activity.getString(R.string.server_audit_found, best.label, ping, working, checked)
                        } else {
                            activity.getString(R.string.server_audit_found, best.label, 0, working, checked)
                        }
                        bind.auditConnectBtn.isVisible = true
                        bind.auditConnectBtn.isEnabled = true
                        bind.auditStatus.text = activity.getString(R.string.server_audit_done)
                    } else {
                        bind.auditResult.isVisible = true
                        bind.auditResult.setTextColor(activity.getColor(R.color.accent_red))
                        bind.auditResult.text = activity.getString(R.string.server_audit_none)
                        bind.auditStatus.text = activity.getString(R.string.server_audit_fail_hint)
                    }
                }
            },
        )
        // If the audit did not start, the dialog closes at once with the same toast as in show.
        if (!started) {
            stopPulse()
            dialog?.dismiss()
            Toast.makeText(activity, R.string.server_audit_running, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startPulse(b: DialogServerAuditBinding) {
        // Cancels any earlier animator so two never run together.
        stopPulse()
        val cyan = ContextCompat.getColor(activity, R.color.accent_cyan)
        val bright = ContextCompat.getColor(activity, R.color.accent_green)
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 480L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                // t runs 0→1→0 every 960 ms. At t = 0.5, alpha is 0.72 + 0.14 = 0.86 and the color
                // is halfway between cyan and green.
                b.auditProgress.alpha = 0.72f + t * 0.28f
                val color = ArgbEvaluator().evaluate(t, cyan, bright) as Int
                b.auditProgress.setIndicatorColor(color)
            }
            start()
        }
    }

    private fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        // Cancel leaves the last animated alpha in place, so full opacity is restored here.
        binding?.auditProgress?.alpha = 1f
    }
}
