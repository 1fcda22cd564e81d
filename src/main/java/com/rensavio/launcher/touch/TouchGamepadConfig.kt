package com.rensavio.launcher.touch

/**
 * The touch pad a product installs through [TouchGamepadHost]: its authored [controls], the
 * defaults of its settings, the ranges the editor allows, and where a custom layout is saved.
 */
class TouchGamepadConfig(
    val controls: List<TouchGamepadLayout.Control>,
    /** File name, in the app's files dir, of the layout saved by the editor. */
    val customLayoutFile: String,
    val defaultOpacity: Float,
    val defaultSizeDp: Float,
    val allowFlipControllerAction: Boolean = false,
    /** The pad sizes allowed, in dp; null keeps the size options' own range. */
    val sizeRangeDp: ClosedFloatingPointRange<Float>? = null,
    /** The scale range of one control in the editor. */
    val scaleRange: ClosedFloatingPointRange<Float> = DEFAULT_SCALE_RANGE,
    val hiddenByDefaultIds: Set<String> = emptySet(),
    val prefsKeyPrefix: String,
    val skin: TouchGamepadSkin = TouchGamepadSkin.KENNEY,
    /** A saved layout of another version is ignored. */
    val layoutVersion: Int = 1,
) {
    companion object {
        val DEFAULT_SCALE_RANGE: ClosedFloatingPointRange<Float> = 0.5f..1.5f
    }
}

/** Process-wide holder of the installed [TouchGamepadConfig]. */
object TouchGamepadHost {
    @Volatile var config: TouchGamepadConfig? = null
        private set

    fun install(config: TouchGamepadConfig) {
        this.config = config
    }
}

/** Receives the pad's input: button codes pressed and released, axis codes with their values. */
interface TouchGamepadSink {
    fun button(code: Int, pressed: Boolean)
    fun axis(code: Int, value: Int)
}
