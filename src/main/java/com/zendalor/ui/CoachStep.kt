/*
 * Holds one coach-mark step. target is a function, so its view is looked up when the step runs,
 * and the step also carries title and body strings plus spotlight shape, padding, radius, accent,
 * scrolling and pulse-ring options.
 */
package com.zendalor.ui

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zendalor.R

data class CoachStep(
    val target: () -> View,
    @StringRes val titleRes: Int,
    @StringRes val bodyRes: Int,
    val shape: SpotlightCanvasView.HoleShape = SpotlightCanvasView.HoleShape.CIRCLE,
    val padDp: Float = 12f,
    val radiusDp: Float = 22f,
    @ColorRes val accentColorRes: Int = R.color.accent_cyan,
    val scroll: Boolean = true,
    val showPulseRing: Boolean = true,
)
