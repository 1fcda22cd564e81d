package com.rensavio.launcher.ui

/**
 * Pure positioning math for an overlay badge anchored to a centered surface's top-right corner.
 * Kept separate from any view/LayoutParams manipulation.
 */
internal object FpsOverlayLayout {
    /**
     * `(rightMargin, topMargin)` inset for the top-right badge in container coordinates (px).
     *
     * `(parentW - surfaceW) / 2` is a centered surface's horizontal inset from its container
     * (0 when it fills it); adding [base] places the badge [base] px inside the surface.
     * Mirrored vertically. `.coerceAtLeast(0)` keeps a surface larger than its parent
     * from pushing a margin negative.
     */
    fun margins(parentW: Int, parentH: Int, surfaceW: Int, surfaceH: Int, base: Int): Pair<Int, Int> {
        // For example, parent 1920, surface 1440 and base 8 give (1920 - 1440) / 2 + 8 = 248.
        val rightMargin = ((parentW - surfaceW) / 2).coerceAtLeast(0) + base
        val topMargin = ((parentH - surfaceH) / 2).coerceAtLeast(0) + base
        return rightMargin to topMargin
    }
}
