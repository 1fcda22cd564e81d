package com.wellenor.hades2

import android.view.WindowManager
import kotlin.math.roundToLong

/** Height marks below the panel's own height, plus the panel's native size. */
object DisplayResolution {
    const val NATIVE = "native"
    val MARKS = listOf(540, 720, 900, 1080, 1440, 2160)

    fun choices(panelW: Int, panelH: Int): List<Pair<String, IntSize>> =
        MARKS.filter { it < panelH }.map { h ->
            h.toString() to IntSize(widthFor(h, panelW, panelH), h)
        } + (NATIVE to IntSize(panelW, panelH))

    /** Null for native, missing or invalid values. */
    fun widthFor(value: String?, panelW: Int, panelH: Int): Int? {
        if (value == null || value == NATIVE) return null
        val h = value.toIntOrNull()
            ?: return null
        if (h <= 0 || panelH <= 0) return null
        return widthFor(h, panelW, panelH)
    }

    /** Width at the panel's aspect ratio, rounded to an even number. */
    private fun widthFor(h: Int, panelW: Int, panelH: Int): Int =
        (h.toLong() * panelW / (panelH * 2.0)).roundToLong().toInt() * 2

    /** Longer side of the maximum window bounds as width, shorter as height. */
    fun panelOf(windowManager: WindowManager): IntSize {
        val bounds = windowManager.maximumWindowMetrics.bounds
        // The result is landscape no matter how the device is rotated.
        return IntSize(maxOf(bounds.width(), bounds.height()), minOf(bounds.width(), bounds.height()))
    }
}
