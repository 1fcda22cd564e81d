package com.rensavio.launcher.touch

import androidx.annotation.DrawableRes
import com.rensavio.launcher.R

/**
 * The drawable set a touch pad paints its controls from.
 *
 * Every part is a line + fill pair of drawables. [KENNEY] is the default set. The trigger rows reuse
 * the two button bodies ([wide] / [circle]); [dpad] can use either [DpadStyle].
 */
data class TouchGamepadSkin(
    /** Art for the round button body. */
    val circle: Art = Art(R.drawable.pl_kenney_button_circle, R.drawable.pl_kenney_button_circle_fill),
    /** Art for the wide button body. */
    val wide: Art = Art(R.drawable.pl_kenney_button_circle_wide, R.drawable.pl_kenney_button_circle_wide_fill),
    val stick: StickArt = StickArt(
        pad = Art(R.drawable.pl_kenney_joystick_circle_pad_a, R.drawable.pl_kenney_joystick_circle_pad_a_fill),
        nub = Art(R.drawable.pl_kenney_joystick_circle_nub_a, R.drawable.pl_kenney_joystick_circle_nub_a_fill),
    ),
    val dpad: DpadArt = DpadArt(
        style = DpadStyle.ARMS,
        // up, right, down, left
        parts = listOf(
            Art(R.drawable.pl_kenney_dpad_separate_north, R.drawable.pl_kenney_dpad_separate_north_fill),
            Art(R.drawable.pl_kenney_dpad_separate_east, R.drawable.pl_kenney_dpad_separate_east_fill),
            Art(R.drawable.pl_kenney_dpad_separate_south, R.drawable.pl_kenney_dpad_separate_south_fill),
            Art(R.drawable.pl_kenney_dpad_separate_west, R.drawable.pl_kenney_dpad_separate_west_fill),
        ),
    ),
) {
    /**
     * A control's line + fill drawable pair.
     */
    data class Art(@param:DrawableRes val line: Int, @param:DrawableRes val fill: Int)

    data class StickArt(
        val pad: Art,
        val nub: Art,
        /** The nub's diameter as a fraction of the pad, in (0, 1]. */
        val nubDiameter: Float = 0.5f,
    ) {
        init {
            // At 1 the nub is as wide as the pad.
            require(nubDiameter > 0f && nubDiameter <= 1f) { "nubDiameter out of range: $nubDiameter" }
        }
    }

    /**
     * Exactly four parts in up, right, down, left order.
     *
     * [buttonDiameter] is the size of each button on the unit square for the four-buttons
     * [DpadStyle], in (0, 0.5].
     */
    data class DpadArt(
        val style: DpadStyle,
        val parts: List<Art>,
        val buttonDiameter: Float = 0.375f,
    ) {
        init {
            // Slot numbers in buttonBox index this order: 0 up, 1 right, 2 down, 3 left.
            require(parts.size == 4) { "a d-pad needs exactly four parts (up, right, down, left)" }
            require(buttonDiameter > 0f && buttonDiameter <= 0.5f) {
                "buttonDiameter out of range: $buttonDiameter"
            }
        }

        /** The box of button [slot] on the unit square, as left, top, right, bottom. */
        fun buttonBox(slot: Int): FloatArray {
            // The offset puts each button flush with an edge of the unit square. With the default
            // 0.375, offset is 0.3125, so slot 0 (up) centres at (0.5, 0.1875) and gets box
            // 0.3125, 0, 0.6875, 0.375.
            val offset = (1f - buttonDiameter) / 2f
            val cx = 0.5f + when (slot) { 1 -> offset; 3 -> -offset; else -> 0f }
            // Top is smaller y, so up (slot 0) moves by minus offset. Any slot other than 0 to 3
            // gets the centred box.
            val cy = 0.5f + when (slot) { 0 -> -offset; 2 -> offset; else -> 0f }
            return floatArrayOf(
                cx - buttonDiameter / 2f, cy - buttonDiameter / 2f,
                cx + buttonDiameter / 2f, cy + buttonDiameter / 2f,
            )
        }
    }

    enum class DpadStyle {
        /** The d-pad drawn as four arms. */
        ARMS,

        /** Up/right/down/left drawn as four separate buttons. */
        FOUR_BUTTONS,
    }

    /**
     * The art for a button body, selected by the body the layout declares.
     */
    fun art(body: TouchGamepadSprite.Body): Art = when (body) {
        // This when has no else, so a new Body value needs a branch here before it compiles.
        TouchGamepadSprite.Body.CIRCLE -> circle
        TouchGamepadSprite.Body.WIDE -> wide
    }

    companion object {
        /**
         * Built from the defaults alone.
         */
        val KENNEY = TouchGamepadSkin()
    }
}
