/*
 * Paints a TextView's text with a linear gradient that an endless ValueAnimator slides sideways,
 * rebuilding the paint shader on every frame. Each attach call detaches the view first and then
 * stores its new animator in a map keyed by the view, so the map holds at most one animator per
 * view for detach to cancel.
 */
package com.zendalor.ui

import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.animation.LinearInterpolator
import android.widget.TextView

/**
 * Animated gradient text on a [TextView].
 * [attachShimmer] runs a multi-color shimmer, [attachGreenCyan] a green/cyan sweep.
 */
object GradientTextHelper {

    private val animators = mutableMapOf<TextView, ValueAnimator>()

    fun attachShimmer(view: TextView, bold: Boolean = false) {
        detach(view)
        view.paint.isFakeBoldText = bold
        val colors = intArrayOf(
            0xFF00E676.toInt(), // green
            0xFF00E5FF.toInt(), // cyan
            0xFF8B5CF6.toInt(), // violet
            0xFFFF5252.toInt(), // red accent
            0xFF00E676.toInt(),
        )
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                val paint = view.paint
                // The width is measured on every frame so that text changes are followed. The 120
                // floor keeps short or empty text under a visibly wide gradient.
                val w = paint.measureText(view.text?.toString().orEmpty()).coerceAtLeast(120f)
                // The shift runs from 0 to 2w per cycle. MIRROR repeats the five colors and then
                // their reverse, which gives a period of 2w, so the last frame matches the first.
                // For example, with w = 200 and t = 0.5 the gradient spans -200 to 0.
                val shift = t * w * 2f
                view.paint.shader = LinearGradient(
                    -shift, 0f, w - shift, 0f,
                    colors, null, Shader.TileMode.MIRROR,
                )
                view.invalidate()
            }
        }
        animator.start()
        animators[view] = animator
    }

    fun attachGreenCyan(view: TextView) {
        detach(view)
        view.paint.isFakeBoldText = false
        val colors = intArrayOf(
            0xFF00E676.toInt(),
            0xFF4DD0E1.toInt(),
            0xFF00E676.toInt(),
        )
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2400L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                val paint = view.paint
                val w = paint.measureText(view.text?.toString().orEmpty()).coerceAtLeast(80f)
                // Only one width is needed per cycle. Green, cyan, green reads the same when
                // mirrored, so the pattern already repeats every w.
                val shift = t * w
                view.paint.shader = LinearGradient(
                    -shift, 0f, w - shift, 0f,
                    colors, null, Shader.TileMode.MIRROR,
                )
                view.invalidate()
            }
        }
        animator.start()
        animators[view] = animator
    }

    fun detach(view: TextView) {
        // Clearing the shader returns the text to its plain color.
        animators.remove(view)?.cancel()
        view.paint.shader = null
    }
}
