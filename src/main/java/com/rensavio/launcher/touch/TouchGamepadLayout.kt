package com.rensavio.launcher.touch

import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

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

    /** Where one control is drawn: centre as fractions of the screen, its scale, and whether it is hidden. */
    data class Placement(val cx: Float, val cy: Float, val scale: Float = 1f, val hidden: Boolean = false)

    /** The authored layout: every control at its own spot, the hidden-by-default ones hidden. */
    fun authored(config: TouchGamepadConfig): Map<String, Placement> =
        config.controls.associate { it.key to Placement(it.cx, it.cy, 1f, it.key in config.hiddenByDefaultIds) }

    /** The authored layout with the saved one over it; a file of another layout version is ignored. */
    fun load(file: File, config: TouchGamepadConfig): Map<String, Placement> {
        val out = authored(config).toMutableMap()
        val lines = runCatching { file.readLines() }.getOrNull() ?: return out
        if (lines.firstOrNull()?.trim() != "version ${config.layoutVersion}") return out
        for (line in lines.drop(1)) {
            val f = line.trim().split(' ')
            if (f.size != 5 || f[0] !in out) continue
            val p = Placement(f[1].toFloatOrNull() ?: continue, f[2].toFloatOrNull() ?: continue,
                f[3].toFloatOrNull() ?: continue, f[4] == "1")
            out[f[0]] = p.copy(scale = p.scale.coerceIn(config.scaleRange))
        }
        return out
    }

    fun save(file: File, config: TouchGamepadConfig, placements: Map<String, Placement>) {
        file.writeText((listOf("version ${config.layoutVersion}") + placements.map { (key, p) ->
            "$key ${p.cx} ${p.cy} ${p.scale} ${if (p.hidden) 1 else 0}"
        }).joinToString("\n", postfix = "\n"))
    }

    /** True when ([x], [y]) lies within the control's radius times its hit ratio. */
    fun hits(control: Control, centreX: Float, centreY: Float, radius: Float, x: Float, y: Float): Boolean =
        hypot(x - centreX, y - centreY) <= radius * control.hitRatio

    const val AXIS_MAX = 32767

    /**
     * A stick's two axis values for a touch at ([dx], [dy]) from its centre: 0 inside [grace]
     * (a fraction of [radius]), then rising to [AXIS_MAX] at the rim, in the touch's direction.
     */
    fun stickAxes(dx: Float, dy: Float, radius: Float, grace: Float): Pair<Int, Int> {
        val m = min(1f, hypot(dx, dy) / radius)
        if (m <= grace || m == 0f) return 0 to 0
        val k = (m - grace) / (1f - grace) / m / radius * AXIS_MAX
        return (dx * k).roundToInt().coerceIn(-AXIS_MAX, AXIS_MAX) to (dy * k).roundToInt().coerceIn(-AXIS_MAX, AXIS_MAX)
    }

    // SDL game controller button numbers of the d-pad.
    const val DPAD_UP = 11
    const val DPAD_DOWN = 12
    const val DPAD_LEFT = 13
    const val DPAD_RIGHT = 14

    /** The d-pad buttons held by a touch at ([dx], [dy]): one of eight directions, none near the centre. */
    fun crossButtons(dx: Float, dy: Float, radius: Float): Set<Int> {
        if (hypot(dx, dy) < radius * 0.2f) return emptySet()
        val sector = ((atan2(dy, dx) / (PI / 4)).roundToInt() + 8) % 8
        return when (sector) {
            0 -> setOf(DPAD_RIGHT)
            1 -> setOf(DPAD_RIGHT, DPAD_DOWN)
            2 -> setOf(DPAD_DOWN)
            3 -> setOf(DPAD_DOWN, DPAD_LEFT)
            4 -> setOf(DPAD_LEFT)
            5 -> setOf(DPAD_LEFT, DPAD_UP)
            6 -> setOf(DPAD_UP)
            else -> setOf(DPAD_UP, DPAD_RIGHT)
        }
    }
}
