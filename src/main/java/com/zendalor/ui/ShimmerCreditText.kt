package com.zendalor.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Подпись автора на главном экране: переливается, пока видна в окне. */
class ShimmerCreditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        GradientTextHelper.attachShimmer(this)
    }

    /**
     * Detaching cancels the animator, so it does not keep a detached view alive.
     */
    override fun onDetachedFromWindow() {
        GradientTextHelper.detach(this)
        super.onDetachedFromWindow()
    }
}
