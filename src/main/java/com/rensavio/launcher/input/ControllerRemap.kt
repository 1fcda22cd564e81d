package com.rensavio.launcher.input

import android.app.Activity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/** A game controller's button and axis remap. */
class ControllerRemap private constructor() {
    val isIdentity: Boolean get() = TODO("issue: game")
    val deviceName: String get() = TODO("issue: game")
    val entryName: String get() = TODO("issue: game")
    fun remapKey(event: KeyEvent): KeyEvent = TODO("issue: game")
    fun remapMotion(event: MotionEvent): MotionEvent = TODO("issue: game")

    companion object {
        fun forDevice(activity: Activity, device: InputDevice, verbose: Boolean): ControllerRemap? = TODO("issue: game")
    }
}
