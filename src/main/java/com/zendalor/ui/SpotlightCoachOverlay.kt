/*
 * Lays a full-screen coach layer over an activity and walks a list of CoachStep entries,
 * highlighting one target view per step. showStep waits until the target has a size, and can first
 * scroll the NestedScrollView so the target sits near the top. The local reveal then fills the
 * panel text, and applyHighlight turns the target's screen position into overlay coordinates for
 * SpotlightCanvasView. Next moves through the list, while Skip or the last Next calls finish,
 * which stops the canvas waves, removes the overlay and runs onFinish. stepIndex and
 * stepLayoutRetries are the only mutable state shared between these calls.
 */
package com.zendalor.ui

import android.graphics.Rect
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.google.android.material.button.MaterialButton
import com.zendalor.R

/**
 * Fullscreen coach / spotlight tour overlay that highlights one target view per step.
 */
class SpotlightCoachOverlay(
    private val activity: AppCompatActivity,
    private val scrollView: NestedScrollView,
    private val steps: List<CoachStep>,
    private val onFinish: () -> Unit,
) : FrameLayout(activity) {

    private val canvas: SpotlightCanvasView
    private val stepDots: TextView
    private val skipBtn: TextView
    private val title: TextView
    private val body: TextView
    private val nextBtn: MaterialButton
    private val density = resources.displayMetrics.density
    private var stepIndex = 0
    /**
     * Counts repeated posts while the current target still has zero size, and is reset once a
     * target measures or its step is given up.
     */
    private var stepLayoutRetries = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_coach_overlay, this, true)
        canvas = findViewById(R.id.spotlightCanvas)
        stepDots = findViewById(R.id.coachStepDots)
        skipBtn = findViewById(R.id.coachSkip)
        title = findViewById(R.id.coachTitle)
        body = findViewById(R.id.coachBody)
        nextBtn = findViewById(R.id.coachNext)

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
        // The root and the canvas take no clicks, so only the panel below consumes touches, and
        // touches elsewhere can reach the views underneath.
        isClickable = false
        isFocusable = false
        clipChildren = false
        clipToPadding = false
        // Elevation and translationZ lift the overlay above its siblings, and the panel's higher
        // values keep it above the canvas.
        elevation = 32f * density
        translationZ = 32f * density
        canvas.isClickable = false
        canvas.isFocusable = false
        findViewById<View>(R.id.coachPanel).apply {
            isClickable = true
            isFocusable = true
            elevation = 40f * density
            translationZ = 40f * density
        }

        skipBtn.setOnClickListener { finish() }
        nextBtn.setOnClickListener { advance() }

        // Posting delays the first step until the overlay has been attached and laid out, so that
        // screen locations are real.
        post { showStep(0) }
    }

    /**
     * Adds the overlay and brings it to the front, so it is drawn and hit-tested above the
     * parent's earlier children.
     */
    fun attachTo(parent: ViewGroup) {
        parent.addView(this)
        parent.bringChildToFront(this)
    }

    private fun advance() {
        if (stepIndex < steps.lastIndex) {
            showStep(stepIndex + 1)
        } else {
            finish()
        }
    }

    private fun finish() {
        canvas.stopWaves()
        (parent as? ViewGroup)?.removeView(this)
        onFinish()
    }

    private fun showStep(index: Int) {
        stepIndex = index
        val step = steps[index]
        val target = step.target()
        if (target.width == 0 || target.height == 0) {
            // The post-increment compares first, so counts 0 through 10 post a retry. The twelfth
            // check, at 11, gives up and advances, which finishes if this is the last step.
            if (stepLayoutRetries++ > 10) {
                stepLayoutRetries = 0
                advance()
                return
            }
            target.post { showStep(index) }
            return
        }
        stepLayoutRetries = 0

        // A local function, so the same update can run at once or after the scroll delay.
        fun reveal() {
            applyHighlight(target, step)
            stepDots.text = activity.getString(R.string.coach_step_counter, index + 1, steps.size)
            title.setText(step.titleRes)
            body.setText(step.bodyRes)
            nextBtn.setText(if (index == steps.lastIndex) R.string.onboarding_done else R.string.onboarding_next)
        }

        if (step.scroll) {
            scrollToTarget(target) { reveal() }
        } else {
            reveal()
        }
    }

    /**
     * Maps the target's rect into the scroll content and scrolls it to 48dp below the top, clamped
     * at 0. For example, at density 2 a top of 500 gives 404. onReady runs after a fixed 450 ms,
     * not when the scroll finishes.
     */
    private fun scrollToTarget(target: View, onReady: () -> Unit) {
        val rect = Rect()
        target.getDrawingRect(rect)
        scrollView.offsetDescendantRectToMyCoords(target, rect)
        val marginPx = 48 * density
        val scrollY = (rect.top - marginPx).toInt().coerceAtLeast(0)
        scrollView.smoothScrollTo(0, scrollY)
        scrollView.postDelayed({ onReady() }, 450)
    }

    /**
     * Only y is shifted by the overlay's screen top, and x is used as-is. For example, padDp 8 at
     * density 2 gives 16px, so a 100x50 target at (40, 300) with the overlay top at 80 gives (24,
     * 204, 156, 286).
     */
    private fun applyHighlight(target: View, step: CoachStep) {
        val screenLoc = IntArray(2)
        getLocationOnScreen(screenLoc)
        val overlayTop = screenLoc[1]

        val targetLoc = IntArray(2)
        target.getLocationOnScreen(targetLoc)

        val padPx = step.padDp * density
        val left = targetLoc[0] - padPx
        val top = targetLoc[1] - padPx - overlayTop
        val right = targetLoc[0] + target.width + padPx
        val bottom = targetLoc[1] + target.height + padPx - overlayTop

        val rect = RectF(left, top, right, bottom)
        val radiusPx = when (step.shape) {
            // Only ROUND_RECT gets a corner radius (the step's radiusDp); CIRCLE passes 0.
            SpotlightCanvasView.HoleShape.CIRCLE -> 0f
            SpotlightCanvasView.HoleShape.ROUND_RECT -> step.radiusDp * density
        }

        canvas.setAccentColor(activity.getColor(step.accentColorRes))
        canvas.setHole(step.shape, rect, radiusPx)
        // Waves are stopped explicitly, so an earlier step's pulse does not continue on a step
        // without one.
        if (step.showPulseRing) canvas.startWaves() else canvas.stopWaves()
    }
}
