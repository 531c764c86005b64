/*
 * Makes two labels breathe by pulsing their alpha and a glow shadow in each label's accent color
 * while active. setActive ignores repeated values; turning it on starts an endless reversing
 * animator from 0.42 to 1, and turning it off cancels the animator and resets both labels. stop is
 * shorthand for turning it off.
 */
package com.zendalor.ui

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendalor.R

/**
 * Подписи YouTube (cyan) и Instagram (violet).
 * Мягко «дышат» светом, пока включены через [setActive].
 */
class AppsLabelGlow(
    private val youtube: TextView,
    private val instagram: TextView,
) {

    private var active = false
    private var animator: ValueAnimator? = null

    fun setActive(on: Boolean) {
        // Repeating the current state does nothing, so a running pulse is not restarted.
        if (active == on) return
        active = on
        // Any previous animator is cancelled before either branch so two animators never drive the
        // labels at once.
        animator?.cancel()
        animator = null
        if (!on) {
            reset(youtube, R.color.accent_cyan)
            reset(instagram, R.color.accent_violet)
            return
        }
        // Each sweep lasts 1100 ms, and REVERSE makes the glow rise and fall in turn.
        animator = ValueAnimator.ofFloat(0.42f, 1f).apply {
            duration = 1100L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                pulse(youtube, R.color.accent_cyan, t)
                pulse(instagram, R.color.accent_violet, t)
            }
            start()
        }
    }

    fun stop() = setActive(false)

    private fun pulse(view: TextView, colorRes: Int, t: Float) {
        val color = ContextCompat.getColor(view.context, colorRes)
        // At t = 0.42 alpha is 0.739 and the shadow radius is 7.88; at t = 1 both reach 1 and 16.
        view.alpha = 0.55f + 0.45f * t
        view.setShadowLayer(2f + 14f * t, 0f, 0f, color)
    }

    private fun reset(view: TextView, colorRes: Int) {
        view.alpha = 1f
        view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        // Reset also sets the text to the accent color, which pulse never changes.
        view.setTextColor(ContextCompat.getColor(view.context, colorRes))
    }
}
