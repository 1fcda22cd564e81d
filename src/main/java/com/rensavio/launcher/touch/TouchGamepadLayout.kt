package com.rensavio.launcher.touch

import kotlin.math.max
import kotlin.math.min

/** The pad's controls on the unit square of the screen, and the rules that place them. */
object TouchGamepadLayout {

    /** Long over short side below which the controls stack (near-square and portrait-ish screens). */
    const val STACKED_ASPECT_MAX = 1.5f

    /**
     * One control: [cx], [cy] its centre as fractions of the screen, [diameter] as a fraction of
     * the pad size; a touch hits it within [hitRatio] times its radius.
     */
    data class Control(
        val key: String,
        val nameRes: Int,
        val cx: Float,
        val cy: Float,
        val diameter: Float,
        val skin: TouchGamepadSprite.Skin,
        val hitRatio: Float = DEFAULT_HIT_RATIO,
    )

    const val DEFAULT_HIT_RATIO = 1.25f

    fun prefersStacked(widthPx: Int, heightPx: Int): Boolean {
        val short = min(widthPx, heightPx)
        return short > 0 && max(widthPx, heightPx).toFloat() / short < STACKED_ASPECT_MAX
    }

    /** The largest pad size on a stacked screen: under half the short side, at least 80 dp. */
    fun stackedMaxSizeDp(shortSideDp: Float): Float = max(80f, shortSideDp * 0.45f)

    fun artButton(code: Int, art: TouchGamepadSkin.Art, label: String): TouchGamepadSprite.Skin =
        TouchGamepadSprite.Skin.Button(code, art, label, TouchGamepadSprite.Body.WIDE)

    fun faceButton(code: Int, art: TouchGamepadSkin.Art, label: String): TouchGamepadSprite.Skin =
        TouchGamepadSprite.Skin.Button(code, art, label, TouchGamepadSprite.Body.CIRCLE)

    fun stick(code: Int, pressCode: Int?, art: TouchGamepadSkin.StickArt?, floating: Boolean, grace: Float): TouchGamepadSprite.Skin =
        TouchGamepadSprite.Skin.Stick(code, pressCode, art, floating, grace)

    fun cross(code: Int): TouchGamepadSprite.Skin = TouchGamepadSprite.Skin.Cross(code)
}
