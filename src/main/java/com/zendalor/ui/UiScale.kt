/*
 * Resizes the main screen's power button views and caps the label widths from the display metrics.
 * applyMainScreen picks a scale factor from the orientation and the height in dp, multiplies three
 * dimension resources by it and clamps each result to fixed dp bounds. It then writes the results
 * into each view's existing layout params. powerRing and powerIcon must already carry
 * FrameLayout.LayoutParams, or the casts throw.
 */
package com.zendalor.ui

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zendalor.R

object UiScale {

    /**
     * Scales the main ON/OFF button and mode-label width for small or short screens.
     */
    fun applyMainScreen(
        context: Context,
        powerWrap: FrameLayout,
        powerRing: FrameLayout,
        powerIcon: ImageView,
        modeLabel: TextView,
        brandCredit: TextView,
    ) {
        val dm: DisplayMetrics = context.resources.displayMetrics
        val density = dm.density

        // The shorter side stays the same on rotation. For example, 1080x2400 at density 2.75
        // gives about 392.7dp wide and 872.7dp high.
        val smallestWidthDp = minOf(dm.widthPixels, dm.heightPixels) / density
        val heightDp = dm.heightPixels / density
        val isLandscape = context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE

        val baseWrapPx = context.resources.getDimensionPixelSize(R.dimen.power_wrap_size)
        val baseRingPx = context.resources.getDimensionPixelSize(R.dimen.power_ring_size)
        val baseIconPx = context.resources.getDimensionPixelSize(R.dimen.power_icon_size)

        // The branches are checked in order. A portrait height of 640dp fails the 620 test and
        // matches 680, giving 0.95. Landscape at 400dp or more and portrait at 680dp or more keep
        // 1.0.
        val scale = when {
            isLandscape && heightDp < 400f -> 0.88f   // landscape + short height
            !isLandscape && heightDp < 620f -> 0.90f  // portrait + compact height
            !isLandscape && heightDp < 680f -> 0.95f
            else -> 1.0f
        }

        // The bounds are dp converted to px. For example, a base of 660px at density 3 scaled by
        // 0.9 gives 594, which lies inside 450 to 750.
        val wrapPx = (baseWrapPx * scale).toInt()
            .coerceIn((150 * density).toInt(), (250 * density).toInt())
        val ringPx = (baseRingPx * scale).toInt()
            .coerceIn((120 * density).toInt(), (200 * density).toInt())
        val iconPx = (baseIconPx * scale).toInt()
            .coerceIn((40 * density).toInt(), (68 * density).toInt())

        // Assigning the params back, rather than only changing them, makes the view request a new
        // layout.
        powerWrap.layoutParams = powerWrap.layoutParams.apply {
            width = wrapPx
            height = wrapPx
        }

        powerRing.layoutParams = (powerRing.layoutParams as FrameLayout.LayoutParams).apply {
            width = ringPx
            height = ringPx
            gravity = Gravity.CENTER
        }

        powerIcon.layoutParams = (powerIcon.layoutParams as FrameLayout.LayoutParams).apply {
            width = iconPx
            height = iconPx
        }

        // Mode label width: responsive on all screen sizes
        val maxLabelWidth = if (smallestWidthDp >= 600f) {
            // Screens with a smallest width of 600dp or more cap at content_max_width. Others use
            // 90% of the current width, so 1080px gives 972.
            context.resources.getDimensionPixelSize(R.dimen.content_max_width)
        } else {
            (dm.widthPixels * 0.90f).toInt()
        }
        modeLabel.maxWidth = maxLabelWidth
        brandCredit.maxWidth = maxLabelWidth
    }
}
