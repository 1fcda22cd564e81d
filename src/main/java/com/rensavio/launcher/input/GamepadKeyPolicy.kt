package com.rensavio.launcher.input

import android.view.InputDevice
import android.view.KeyEvent

/** Which key events the game takes from a game controller. */
object GamepadKeyPolicy {
    /** A fallback event is the system's second try of a key the app did not handle. */
    fun isFallback(flags: Int): Boolean = flags and KeyEvent.FLAG_FALLBACK != 0

    fun isGamepadSource(source: Int): Boolean =
        source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
}
