package com.rensavio.launcher.input

import android.app.Activity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * The button and axis remap of one connected game controller, from [ENTRIES], so that the game
 * sees the standard layout. A controller with no entry gets the identity remap.
 */
class ControllerRemap private constructor(
    val deviceName: String,
    private val entry: Entry?,
) {
    /** One known controller: matched by vendor and product id, with its key and axis swaps. */
    class Entry(val name: String, val vendorId: Int, val productIds: Set<Int>, val keys: Map<Int, Int>, val axes: Map<Int, Int>)

    val entryName: String get() = entry?.name ?: "identity"

    val isIdentity: Boolean get() = entry == null || (entry.keys.isEmpty() && entry.axes.isEmpty())

    fun remapKey(event: KeyEvent): KeyEvent {
        val code = entry?.keys?.get(event.keyCode) ?: return event
        return KeyEvent(event.downTime, event.eventTime, event.action, code, event.repeatCount, event.metaState,
            event.deviceId, event.scanCode, event.flags, event.source)
    }

    /** A copy with the remapped axes moved (the caller recycles it), or [event] when nothing moves. */
    fun remapMotion(event: MotionEvent): MotionEvent {
        val axes = entry?.axes?.takeIf { it.isNotEmpty() } ?: return event
        val count = event.pointerCount
        val props = Array(count) { MotionEvent.PointerProperties().also { p -> event.getPointerProperties(it, p) } }
        val coords = Array(count) { i ->
            MotionEvent.PointerCoords().also { c ->
                event.getPointerCoords(i, c)
                val source = MotionEvent.PointerCoords(c)
                for ((from, to) in axes) c.setAxisValue(to, source.getAxisValue(from))
            }
        }
        return MotionEvent.obtain(event.downTime, event.eventTime, event.action, count, props, coords,
            event.metaState, event.buttonState, event.xPrecision, event.yPrecision, event.deviceId,
            event.edgeFlags, event.source, event.flags)
    }

    companion object {
        private fun swap(a: Int, b: Int) = listOf(a to b, b to a)

        val ENTRIES = listOf(
            // Nintendo's layout: A/B and X/Y are where the standard layout has B/A and Y/X.
            Entry("Nintendo Switch Pro Controller", 0x057e, setOf(0x2009),
                (swap(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B) +
                    swap(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y)).toMap(), emptyMap()),
            // Reports the right stick on RX/RY where the game reads Z/RZ.
            Entry("Xbox 360 Wireless Receiver", 0x045e, setOf(0x0719, 0x0291),
                emptyMap(), mapOf(MotionEvent.AXIS_RX to MotionEvent.AXIS_Z, MotionEvent.AXIS_RY to MotionEvent.AXIS_RZ)),
        )

        fun lookup(vendorId: Int, productId: Int): Entry? =
            ENTRIES.firstOrNull { it.vendorId == vendorId && productId in it.productIds }

        fun forDevice(activity: Activity, device: InputDevice, verbose: Boolean): ControllerRemap {
            val entry = lookup(device.vendorId, device.productId)
            if (verbose) {
                com.rensavio.launcher.log.LauncherLog.write("input", "${activity.localClassName}: ${device.name} " +
                    "(%04x:%04x) -> ${entry?.name ?: "identity"}".format(device.vendorId, device.productId))
            }
            return ControllerRemap(device.name, entry)
        }
    }
}
