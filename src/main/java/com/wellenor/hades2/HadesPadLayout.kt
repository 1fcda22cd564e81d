/*
 * Builds the Hades II touch-pad controls for one of three authored layouts. `tableFor` picks a
 * `Table` from the live surface size, and `controls` builds every control for that table. Each
 * control takes its centre and size from `SLOTS` through `slotControl`, and its skin from
 * `buttonSkin`, `faceSkin` or the shared stick and cross factories. `SKIN` carries the left-stick
 * art and the four-way D-pad art, built once through `stickArt`.
 */
package com.wellenor.hades2

import com.rensavio.launcher.touch.TouchGamepadLayout
import com.rensavio.launcher.touch.TouchGamepadSkin
import com.rensavio.launcher.touch.TouchGamepadSprite

/**
 * Hades II's virtual-pad table: the per-table control positions and the art skin
 * that the shared [TouchGamepadLayout] / [TouchGamepadSkin] code consumes.
 */
object HadesPadLayout {

    /** Grace zone handed to both sticks. */
    const val STICK_GRACE: Float = 0.20f

    /** Version of the authored pad layout. */
    const val LAYOUT_VERSION: Int = 4

    // ----- Authored layout, per table --------------------------------------------
    // Design space: x 0=left, y 0=top, size = diameter / BASE_DP.

    /** Long/short aspect at or above which a non-stacked surface takes the phone table. */
    const val PHONE_ASPECT_MIN: Float = 1.9f

    /**
     * Each `Slot` holds one centre per value here, and `slotControl` picks the matching pair with
     * an exhaustive `when`, so adding a table means adding two fields to `Slot` and two branches
     * there.
     */
    enum class Table { WIDE, STACKED, PHONE }

    /** One control's frame on each table: centre x/y for WIDE (w), STACKED (s) and
     *  PHONE (p), plus the diameter in dp, scaled by BASE_DP. */
    private class Slot(
        val wx: Float, val wy: Float,
        val sx: Float, val sy: Float,
        val px: Float, val py: Float,
        val dp: Float
    )

    /** Controls that start hidden. */
    val HIDDEN_BY_DEFAULT: Set<String> = setOf("rstick", "back", "l3", "r3")

    /**
     * Keyed by control key, with 15 entries that match the 15 controls built in `controls` one for
     * one. For example, "a" on PHONE sits at (0.9084, 0.7710) with diameter 72/170 ≈ 0.424.
     */
    private val SLOTS = mapOf(
        "back"   to Slot(0.735f, 0.0889f, 0.6467f, 0.0889f, 0.7572f, 0.1018f, 40f),
        "r3"     to Slot(0.805f, 0.0889f, 0.7400f, 0.0889f, 0.8213f, 0.1018f, 40f),
        "l3"     to Slot(0.875f, 0.0889f, 0.8333f, 0.0889f, 0.8855f, 0.1018f, 40f),
        "start"  to Slot(0.945f, 0.0889f, 0.9267f, 0.0889f, 0.9496f, 0.1018f, 40f),
        "lt"     to Slot(0.0625f, 0.1111f, 0.0833f, 0.1111f, 0.0573f, 0.0916f, 44f),
        "lb"     to Slot(0.1375f, 0.1111f, 0.1833f, 0.1111f, 0.1329f, 0.0916f, 44f),
        "rt"     to Slot(0.9000f, 0.4889f, 0.8667f, 0.4889f, 0.9084f, 0.4198f, 48f),
        "rb"     to Slot(0.8075f, 0.5133f, 0.7433f, 0.5133f, 0.8213f, 0.4427f, 48f),
        // Face buttons
        "b" to Slot(0.9000f, 0.6289f, 0.8667f, 0.6289f, 0.9084f, 0.5802f, 62f),
        "y" to Slot(0.8075f, 0.6533f, 0.7433f, 0.6533f, 0.8213f, 0.6031f, 62f),
        "x" to Slot(0.8075f, 0.8089f, 0.7433f, 0.8089f, 0.8213f, 0.7812f, 62f),
        "a" to Slot(0.9000f, 0.7956f, 0.8667f, 0.7956f, 0.9084f, 0.7710f, 72f),
        // Sticks and dpad
        "lstick" to Slot(0.1625f, 0.7111f, 0.2167f, 0.7111f, 0.1489f, 0.6692f, 120f),
        "dpad"   to Slot(0.1000f, 0.3022f, 0.1333f, 0.3022f, 0.0951f, 0.3053f, 104f),
        "rstick" to Slot(0.6875f, 0.7778f, 0.5833f, 0.7778f, 0.7136f, 0.7455f, 96f)
    )

    /** Maps a live surface pixel size to its authored table. */
    fun tableFor(widthPx: Int, heightPx: Int): Table = when {
        // The stacked test runs first, so a surface it accepts becomes STACKED whatever its aspect
        // ratio.
        TouchGamepadLayout.prefersStacked(widthPx, heightPx) -> Table.STACKED
        else -> {
            // Comparing the long side with the short side makes the choice the same in portrait
            // and landscape.
            val long = maxOf(widthPx, heightPx).toFloat()
            val short = minOf(widthPx, heightPx).toFloat()
            // For example, 2400x1080 gives 2.22, so PHONE, while 1920x1200 gives 1.6, so WIDE. In
            // float division a zero short side gives Infinity and picks PHONE, while 0x0 gives
            // NaN, which compares false and picks WIDE.
            if (long / short >= PHONE_ASPECT_MIN) Table.PHONE else Table.WIDE
        }
    }

    /** The authored skin: left-stick art and a four-button D-pad. */
    val SKIN = TouchGamepadSkin(
        stick = stickArt("ls", 28f / 60f),
        dpad = TouchGamepadSkin.DpadArt(
            TouchGamepadSkin.DpadStyle.FOUR_BUTTONS,
            listOf(
                TouchGamepadSkin.Art(R.drawable.h2_pad_dpad_up, R.drawable.h2_pad_dpad_up_fill),
                TouchGamepadSkin.Art(R.drawable.h2_pad_dpad_right, R.drawable.h2_pad_dpad_right_fill),
                TouchGamepadSkin.Art(R.drawable.h2_pad_dpad_down, R.drawable.h2_pad_dpad_down_fill),
                TouchGamepadSkin.Art(R.drawable.h2_pad_dpad_left, R.drawable.h2_pad_dpad_left_fill)
            ),
            0.375f
        )
    )

    /**
     * `nub` becomes `nubDiameter`; the callers pass 28/60 ≈ 0.467 for the left stick and 55/120 ≈
     * 0.458 for the right.
     */
    private fun stickArt(prefix: String, nub: Float): TouchGamepadSkin.StickArt {
        // Only the exact prefix "ls" selects the left-stick drawables; any other string selects
        // the right-stick ones.
        val left = prefix == "ls"
        return TouchGamepadSkin.StickArt(
            TouchGamepadSkin.Art(
                if (left) R.drawable.h2_pad_ls_pad else R.drawable.h2_pad_rs_pad,
                if (left) R.drawable.h2_pad_ls_pad_fill else R.drawable.h2_pad_rs_pad_fill
            ),
            TouchGamepadSkin.Art(
                if (left) R.drawable.h2_pad_ls_nub else R.drawable.h2_pad_rs_nub,
                if (left) R.drawable.h2_pad_ls_nub_fill else R.drawable.h2_pad_rs_nub_fill
            ),
            nubDiameter = nub
        )
    }

    /**
     * Divides each slot's dp, so a 170 dp control gets diameter 1.0 and the 120 dp left stick gets
     * about 0.706.
     */
    const val BASE_DP: Float = 170f

    private fun slotControl(
        table: Table,
        key: String,
        nameRes: Int,
        skin: TouchGamepadSprite.Skin,
        hitRatio: Float? = null
    ): TouchGamepadLayout.Control {
        // `getValue` throws `NoSuchElementException` for a key missing from `SLOTS`, so a new
        // control needs a `SLOTS` entry first.
        val slot = SLOTS.getValue(key)
        // Both coordinates come from the same table, so a control never mixes one table's x with
        // another's y.
        val cx = when (table) { Table.WIDE -> slot.wx; Table.STACKED -> slot.sx; Table.PHONE -> slot.px }
        val cy = when (table) { Table.WIDE -> slot.wy; Table.STACKED -> slot.sy; Table.PHONE -> slot.py }
        // Without an explicit hit ratio the control keeps the layout's default.
        return if (hitRatio == null) {
            TouchGamepadLayout.Control(
                key,
                nameRes,
                cx = cx,
                cy = cy,
                diameter = slot.dp / BASE_DP,
                skin = skin
            )
        } else {
            // In `controls`, back, start, r3, l3, rt, rb and the four face buttons take this
            // branch with 1f. The lt, lb, dpad and both sticks use the other branch.
            TouchGamepadLayout.Control(
                key,
                nameRes,
                cx = cx,
                cy = cy,
                diameter = slot.dp / BASE_DP,
                skin = skin,
                hitRatio = hitRatio
            )
        }
    }

    /**
     * Resolves `nameRes` through `text` for the label and pairs the outline drawable with its fill
     * drawable. The ids passed across `controls` are all distinct.
     */
    private fun buttonSkin(
        text: (Int) -> String,
        id: Int,
        line: Int,
        fill: Int,
        nameRes: Int
    ): TouchGamepadSprite.Skin = TouchGamepadLayout.artButton(id, TouchGamepadSkin.Art(line, fill), text(nameRes))

    /**
     * Same inputs as `buttonSkin`, but hands them to `faceButton`; only b, y, x and a use it.
     */
    private fun faceSkin(
        text: (Int) -> String,
        id: Int,
        line: Int,
        fill: Int,
        nameRes: Int
    ): TouchGamepadSprite.Skin = TouchGamepadLayout.faceButton(id, TouchGamepadSkin.Art(line, fill), text(nameRes))

    /**
     * The built table for one geometry: every control placed at its authored spot;
     * [text] resolves a string resource to the control's label.
     */
    fun controls(table: Table, text: (Int) -> String): List<TouchGamepadLayout.Control> {
        // Closes over `table`, so each list entry gives only its key, label, skin and optional hit
        // ratio.
        fun s(key: String, nameRes: Int, skin: TouchGamepadSprite.Skin, hitRatio: Float? = null) =
            slotControl(table, key, nameRes, skin, hitRatio)
        // Every entry passes its name resource twice: once as the control's `nameRes` and once
        // into the skin, where `text` turns it into the label. Only the right stick is given stick
        // art here, built with the "rs" prefix; the left stick passes null.
        return listOf(
            s("back", R.string.pl_pad_back, buttonSkin(text, 4, R.drawable.h2_pad_back, R.drawable.h2_pad_back_fill, R.string.pl_pad_back), hitRatio = 1f),
            s("start", R.string.pl_pad_start, buttonSkin(text, 6, R.drawable.h2_pad_start, R.drawable.h2_pad_start_fill, R.string.pl_pad_start), hitRatio = 1f),
            s("r3", R.string.h2_pad_r3, buttonSkin(text, 8, R.drawable.h2_pad_r3, R.drawable.h2_pad_r3_fill, R.string.h2_pad_r3), hitRatio = 1f),
            s("l3", R.string.h2_pad_l3, buttonSkin(text, 7, R.drawable.h2_pad_l3, R.drawable.h2_pad_l3_fill, R.string.h2_pad_l3), hitRatio = 1f),
            s("lt", R.string.h2_pad_lt, buttonSkin(text, 110, R.drawable.h2_pad_lt, R.drawable.h2_pad_lt_fill, R.string.h2_pad_lt)),
            s("lb", R.string.h2_pad_lb, buttonSkin(text, 9, R.drawable.h2_pad_lb, R.drawable.h2_pad_lb_fill, R.string.h2_pad_lb)),
            s("rt", R.string.h2_pad_rt, buttonSkin(text, 111, R.drawable.h2_pad_rt, R.drawable.h2_pad_rt_fill, R.string.h2_pad_rt), hitRatio = 1f),
            s("rb", R.string.h2_pad_rb, buttonSkin(text, 10, R.drawable.h2_pad_rb, R.drawable.h2_pad_rb_fill, R.string.h2_pad_rb), hitRatio = 1f),
            // Face buttons
            s("b", R.string.h2_pad_b, faceSkin(text, 1, R.drawable.h2_pad_b, R.drawable.h2_pad_b_fill, R.string.h2_pad_b), hitRatio = 1f),
            s("y", R.string.h2_pad_y, faceSkin(text, 3, R.drawable.h2_pad_y, R.drawable.h2_pad_y_fill, R.string.h2_pad_y), hitRatio = 1f),
            s("x", R.string.h2_pad_x, faceSkin(text, 2, R.drawable.h2_pad_x, R.drawable.h2_pad_x_fill, R.string.h2_pad_x), hitRatio = 1f),
            s("a", R.string.h2_pad_a, faceSkin(text, 0, R.drawable.h2_pad_a, R.drawable.h2_pad_a_fill, R.string.h2_pad_a), hitRatio = 1f),
            s("lstick", R.string.pl_pad_left_stick, TouchGamepadLayout.stick(100, null, null, true, STICK_GRACE)),
            s("dpad", R.string.pl_pad_dpad, TouchGamepadLayout.cross(102)),
            s("rstick", R.string.pl_pad_right_stick, TouchGamepadLayout.stick(101, null, stickArt("rs", 55f / 120f), true, STICK_GRACE))
        )
    }
}
