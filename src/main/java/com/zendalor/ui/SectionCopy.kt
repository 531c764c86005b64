/*
 * Builds styled text for two outline sections. Each public method loads a base string resource and
 * passes it, with color and phrase pairs, to highlight, which marks every occurrence of each
 * phrase in bold and in that color.
 */
package com.zendalor.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.zendalor.R

object SectionCopy {
    fun freeNoteTitle(context: Context): CharSequence = context.getString(R.string.outline_free_note_title)

    fun freeNoteBody(context: Context): CharSequence {
        val text = context.getString(R.string.outline_free_note)
        return highlight(
            context,
            text,
            R.color.accent_green to context.getString(R.string.outline_free_highlight_sync),
            R.color.accent_cyan to context.getString(R.string.outline_free_highlight_remote),
            R.color.accent_violet to context.getString(R.string.outline_free_highlight_stable),
        )
    }

    fun subscriptionSubtitle(context: Context): CharSequence {
        val text = context.getString(R.string.outline_section_subscription_subtitle)
        return highlight(
            context,
            text,
            R.color.telegram_blue to context.getString(R.string.outline_sub_highlight_region),
            R.color.accent_violet to context.getString(R.string.outline_sub_highlight_admin),
            R.color.accent_green to context.getString(R.string.outline_sub_highlight_sync),
        )
    }

    private fun highlight(
        context: Context,
        text: String,
        vararg marks: Pair<Int, String>,
    ): CharSequence {
        val out = SpannableStringBuilder(text)
        marks.forEach { (colorRes, phrase) ->
            if (phrase.isBlank()) return@forEach
            var from = 0
            // Finds every non-overlapping occurrence: for "sync" in "sync sync", matches land at
            // 0–4 and 5–9, then indexOf from 9 returns -1.
            while (true) {
                val idx = text.indexOf(phrase, from)
                if (idx < 0) break
                val end = idx + phrase.length
                // Each phrase is searched in the whole original text, so spans from different
                // marks may overlap.
                out.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(StyleSpan(Typeface.BOLD), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                from = end
            }
        }
        return out
    }
}
