/*
 * Draws WAVE_COUNT rings that grow outward from the centre and fade as they grow, animated frame
 * by frame while running is set. startPulse records a start time and schedules frame with
 * postOnAnimation. Each frame recomputes the ring phases from elapsed time, invalidates, and
 * reposts itself until stopPulse clears running. onDraw maps each phase to a radius and an alpha.
 */
package com.zendalor.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Концентрические кольца пульсации. */
class PowerPulseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * resources.displayMetrics.density
        // The alpha byte of this colour is overwritten for each ring in onDraw, so only the RGB
        // part lasts.
        color = 0x5500E676
    }

    private var running = false
    private var startMs = 0L

    fun startPulse() {
        // The guard stops a second call from resetting startMs or scheduling a second frame loop.
        if (running) return
        running = true
        startMs = System.currentTimeMillis()
        visibility = VISIBLE
        postOnAnimation(frame)
    }

    fun stopPulse() {
        running = false
        removeCallbacks(frame)
        visibility = GONE
        invalidate()
    }

    /**
     * Starting phases of 0, 1/3 and 2/3 space the rings evenly across one cycle.
     */
    private val phases = FloatArray(WAVE_COUNT) { it / WAVE_COUNT.toFloat() }

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            val elapsed = (System.currentTimeMillis() - startMs).toFloat()
            for (i in phases.indices) {
                // Example: at 1100 ms, ring 1 gets 0.5 + 0.333 = 0.833. Each ring wraps to 0 every
                // 2200 ms.
                phases[i] = (elapsed / PERIOD_MS + i / WAVE_COUNT.toFloat()) % 1f
            }
            invalidate()
            postOnAnimation(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!running) return
        val cx = width / 2f
        val cy = height / 2f
        // The rings span 42% to 92% of half the smaller side. In a 100×100 view, innerR is 21 and
        // outerR is 46.
        val innerR = minOf(cx, cy) * 0.42f
        val outerR = minOf(cx, cy) * 0.92f
        for (phase in phases) {
            val t = phase.coerceIn(0f, 1f)
            val r = innerR + (outerR - innerR) * t
            // Alpha falls from 72 at t = 0 to 0 at t = 1. At t = 0.5 it is 36.
            paint.alpha = ((1f - t) * 72f).toInt().coerceIn(0, 72)
            canvas.drawCircle(cx, cy, r, paint)
        }
    }

    override fun onDetachedFromWindow() {
        stopPulse()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val WAVE_COUNT = 3
        private const val PERIOD_MS = 2200f
    }
}
