/*
 * Dims the whole view and cuts a circle or rounded-rect window where setHole puts it, then
 * outlines that window in the accent colour. While startWaves is on, a Runnable posted for every
 * animation frame advances the wave phases and invalidates, and onDraw turns each phase into a
 * ring that grows outward and fades. setHole, setAccentColor and stopWaves each invalidate so the
 * next draw picks up their state.
 */
package com.zendalor.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Затемнение экрана с «окном» вокруг цели подсказки и волнами вокруг него. */
class SpotlightCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class HoleShape { CIRCLE, ROUND_RECT }

    private val density = resources.displayMetrics.density

    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xCC05070D.toInt()
    }

    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }

    /**
     * The colour's alpha part is replaced per wave in onDraw.
     */
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
    }

    private var shape = HoleShape.CIRCLE
    private val hole = RectF()
    private var radiusPx = 0f
    /**
     * Stays false until the first setHole, so onDraw dims the whole view with no window; nothing
     * resets it.
     */
    private var hasHole = false
    private val path = Path()
    private val waveRect = RectF()

    private var running = false
    private var startMs = 0L
    /**
     * Spreads the waves evenly over one period: with 3 waves they start at 0, 1/3 and 2/3.
     */
    private val phases = FloatArray(WAVE_COUNT) { it / WAVE_COUNT.toFloat() }

    fun setAccentColor(color: Int) {
        edgePaint.color = color
        wavePaint.color = color
        invalidate()
    }

    /**
     * The rect is in this view's coordinates. A CIRCLE is drawn around the rect (half its longer
     * side), a ROUND_RECT is the rect itself with corner [radius] in px.
     */
    fun setHole(shape: HoleShape, rect: RectF, radius: Float) {
        this.shape = shape
        hole.set(rect)
        radiusPx = radius
        hasHole = true
        invalidate()
    }

    fun startWaves() {
        // A repeat call returns here, so startMs is not reset and the waves keep their place.
        if (running) return
        running = true
        startMs = System.currentTimeMillis()
        postOnAnimation(frame)
    }

    fun stopWaves() {
        running = false
        // Drops a frame already posted; the running flag also stops any frame that still runs from
        // posting again.
        removeCallbacks(frame)
        invalidate()
    }

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            val elapsed = (System.currentTimeMillis() - startMs).toFloat()
            for (i in phases.indices) {
                // With elapsed 900 ms: 900/1800 = 0.5, so the phases are 0.5, 0.833 and (0.5 +
                // 0.667) % 1 = 0.167.
                phases[i] = (elapsed / PERIOD_MS + i / WAVE_COUNT.toFloat()) % 1f
            }
            invalidate()
            postOnAnimation(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasHole) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            return
        }
        // Even-odd fill leaves the hole uncovered, so the target shows through undimmed.
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        addHole(path)
        canvas.drawPath(path, dimPaint)
        // The edge outline is drawn at grow 0 whether or not the waves run.
        drawOutline(canvas, hole, 0f, edgePaint)

        if (!running) return
        // Each wave grows from the hole's edge by up to 18dp and fades out as it grows.
        val spread = WAVE_SPREAD_DP * density
        for (phase in phases) {
            // Phase 0 gives alpha 170, phase 0.5 gives 85, and near 1 the ring is almost
            // invisible.
            wavePaint.alpha = ((1f - phase) * 170f).toInt().coerceIn(0, 170)
            drawOutline(canvas, hole, phase * spread, wavePaint)
        }
    }

    private fun addHole(target: Path) {
        when (shape) {
            HoleShape.CIRCLE ->
                target.addCircle(hole.centerX(), hole.centerY(), circleRadius(hole), Path.Direction.CCW)
            HoleShape.ROUND_RECT ->
                target.addRoundRect(hole, radiusPx, radiusPx, Path.Direction.CCW)
        }
    }

    private fun drawOutline(canvas: Canvas, rect: RectF, grow: Float, paint: Paint) {
        when (shape) {
            HoleShape.CIRCLE ->
                canvas.drawCircle(rect.centerX(), rect.centerY(), circleRadius(rect) + grow, paint)
            HoleShape.ROUND_RECT -> {
                // Grows the rect by the same amount on every side and adds it to the corner
                // radius, so each ring keeps an even gap from the hole.
                waveRect.set(rect.left - grow, rect.top - grow, rect.right + grow, rect.bottom + grow)
                canvas.drawRoundRect(waveRect, radiusPx + grow, radiusPx + grow, paint)
            }
        }
    }

    /**
     * Half the longer side: a 100×60 rect gives radius 50, so the circle covers the whole rect.
     */
    private fun circleRadius(rect: RectF): Float = maxOf(rect.width(), rect.height()) / 2f

    override fun onDetachedFromWindow() {
        // Ends the frame loop so it does not keep posting callbacks for a detached view.
        stopWaves()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val WAVE_COUNT = 3
        private const val PERIOD_MS = 1800f
        private const val WAVE_SPREAD_DP = 18f
    }
}
