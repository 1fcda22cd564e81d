package com.rensavio.launcher.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * Picks the largest rectangle of a given aspect ratio that fits within a container of
 * (containerW x containerH). Returns Pair(width, height).
 */
object AspectFit {
    fun fit(containerW: Int, containerH: Int, ratio: Float): Pair<Int, Int> {
        // The ratio is width over height. First try filling the full width. For example, 1920x1200
        // at 16:9 gives a height of 1080, which fits, so the result is (1920, 1080).
        val byW = containerW / ratio
        return if (byW <= containerH) {
            containerW to byW.roundToInt()
        } else {
            // The width-filled height overflowed, so fill the full height instead. For example,
            // 1920x1000 at 16:9 gives a width of about 1778, so the result is (1778, 1000).
            (containerH * ratio).roundToInt() to containerH
        }
    }

    /** Resolve an aspect-ratio string to a numeric ratio. "16:9" and "4:3" are built in; any
     * other value is looked up in [customRatios] and yields null when absent. */
    fun ratioOf(aspectValue: String?, customRatios: Map<String, Float> = emptyMap()): Float? = when (aspectValue) {
        "16:9" -> 16f / 9f
        "4:3" -> 4f / 3f
        else -> customRatios[aspectValue]
    }

    /** Applies [fit] to a child [view] sitting inside a [FrameLayout] parent, centered. A null
     * [ratio] sets MATCH_PARENT on both axes.
     *
     * Returns the resulting pixel dimensions; a non-positive target (MATCH_PARENT) resolves to the
     * container dimension.
     */
    fun apply(
        view: View,
        containerW: Int,
        containerH: Int,
        ratio: Float?
    ): Pair<Int, Int> {
        val (outW, outH) = when {
            ratio == null -> FrameLayout.LayoutParams.MATCH_PARENT to FrameLayout.LayoutParams.MATCH_PARENT
            else -> fit(containerW, containerH, ratio)
        }
        val lp = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(outW, outH)
        // Skip the assignment if the layout params already match -- avoids forcing a fresh
        // measure pass when nothing changed. Compare field-wise.
        if (lp.width != outW || lp.height != outH || lp.gravity != Gravity.CENTER) {
            lp.width = outW
            lp.height = outH
            lp.gravity = Gravity.CENTER
            view.layoutParams = lp
        }
        // Report the container size for any axis left at MATCH_PARENT, so callers always get real
        // pixels.
        return (if (outW > 0) outW else containerW) to (if (outH > 0) outH else containerH)
    }
}
