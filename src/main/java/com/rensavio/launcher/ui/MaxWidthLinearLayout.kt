/*
 * Reads android:maxWidth once at construction and narrows any bounded incoming width spec to it
 * before LinearLayout measures its children.
 */
package com.rensavio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * LinearLayout that caps its measured width at the `android:maxWidth` attribute.
 */
class MaxWidthLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val maxWidth: Int

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxWidth))
        // Without the attribute the cap is Int.MAX_VALUE, so no width spec exceeds it.
        maxWidth = a.getDimensionPixelSize(0, Int.MAX_VALUE)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // UNSPECIFIED passes through; an AT_MOST or EXACTLY 1200px spec with maxWidth 800 keeps
        // its mode at 800.
        val effective = if (mode != MeasureSpec.UNSPECIFIED && w > maxWidth) {
            MeasureSpec.makeMeasureSpec(maxWidth, mode)
        } else {
            widthMeasureSpec
        }
        super.onMeasure(effective, heightMeasureSpec)
    }
}
