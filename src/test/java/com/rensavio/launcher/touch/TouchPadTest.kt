/*
 * Tests the on-screen gamepad: attaching it to the game activity, turning touches into sink calls,
 * the editor's saved layout that a later attach uses, and the pure geometry rules behind it.
 * Touches are aimed by reading a control's fractional centre from the view's placements and
 * scaling it by the view size, so they follow the layout rather than fixed pixels. The qualifier
 * fixes a 960 by 540 dp window. The sink records each call as text, so the first test can compare
 * the full ordered list.
 */
package com.rensavio.launcher.touch

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.rensavio.launcher.LauncherContract
import com.rensavio.launcher.viewsUnder
import com.wellenor.hades2.HadesPadLayout
import com.wellenor.hades2.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class TouchPadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config get() = TouchGamepadHost.config!!
    /**
     * JUnit 4 creates a new instance for each test, so every test starts with an empty list.
     */
    private val calls = mutableListOf<String>()
    private val sink = object : TouchGamepadSink {
        override fun button(code: Int, pressed: Boolean) { calls += "button $code $pressed" }
        override fun axis(code: Int, value: Int) { calls += "axis $code $value" }
    }

    /** The pad in [game]'s window, if any. */
    private fun pad(game: Activity) = viewsUnder(game.window.decorView).filterIsInstance<TouchGamepadView>().singleOrNull()

    private fun touch(view: View, action: Int, key: String, dx: Float = 0f, dy: Float = 0f) {
        // cx and cy are fractions of the view's width and height, so the event lands on the
        // control's centre offset by dx and dy pixels. getValue throws for an unknown key.
        val p = view.let { it as TouchGamepadView }.placements.getValue(key)
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.cx * view.width + dx, p.cy * view.height + dy, 0))
    }

    @Test
    fun gameAttachesThePadAndTouchesReachTheSink() {
        val game = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(LauncherContract.extraNameFor("touchpad_mode"), "on")).setup().get()
        // The private static method is reached by reflection, and the native side must report the
        // pad as attached.
        assertTrue(MainActivity::class.java.getDeclaredMethod("nativeVPadAttached").apply { isAccessible = true }.invoke(null) as Boolean)
        assertNotNull(pad(game))
        // Attaches again with explicit settings and the recording sink; the pad is looked up after
        // this attach.
        TouchGamepadOverlay.attach(game, TouchGamepadSettings.Settings(true, 0.7f, 170f, false), sink)
        val pad = pad(game)!!
        // Idling the main looper lets layout run, so the view has a width and height before any
        // touch coordinates are computed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        touch(pad, MotionEvent.ACTION_DOWN, "a")
        touch(pad, MotionEvent.ACTION_UP, "a")
        touch(pad, MotionEvent.ACTION_DOWN, "lstick")
        touch(pad, MotionEvent.ACTION_MOVE, "lstick", dx = 200f)
        touch(pad, MotionEvent.ACTION_UP, "lstick", dx = 200f)
        touch(pad, MotionEvent.ACTION_DOWN, "dpad", dy = -30f)
        TouchGamepadOverlay.releaseControls()
        touch(pad, MotionEvent.ACTION_DOWN, "lt")
        TouchGamepadOverlay.detach()
        // Trace: a down and up gives button 0 true then false. A stick press at its centre gives
        // axes 0 and 1 at 0; moving 200 px right gives axis 0 at 32767; lifting recentres both
        // axes. A press above the dpad centre gives button 11 true, which releaseControls turns
        // false. The lt press gives axis 4 at 32767, and detach returns it to 0.
        assertEquals(listOf("button 0 true", "button 0 false", "axis 0 0", "axis 1 0", "axis 0 32767", "axis 1 0",
            "axis 0 0", "axis 1 0", "button 11 true", "button 11 false", "axis 4 32767", "axis 4 0"), calls)
    }

    @Test
    fun gameWithThePadOffHasNoOverlay() {
        val game = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(LauncherContract.extraNameFor("touchpad_mode"), "off")).setup().get()
        assertEquals(null, pad(game))
    }

    @Test
    fun editorMovesHidesAndSavesTheLayoutThatTheGameThenUses() {
        val editor = Robolectric.buildActivity(TouchGamepadEditorActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val pad = viewsUnder(editor.window.decorView).filterIsInstance<TouchGamepadView>().single()
        // findViewsWithText collects every view with that text, and single() throws unless exactly
        // one matches.
        fun click(label: Int) {
            val out = ArrayList<View>()
            editor.window.decorView.findViewsWithText(out, editor.getString(label), View.FIND_VIEWS_WITH_TEXT)
            (out.single() as Button).performClick()
        }
        touch(pad, MotionEvent.ACTION_DOWN, "a")
        // This dx moves A's centre to the horizontal middle: half the width minus its current
        // centre x.
        val toX = 0.5f * pad.width - pad.placements.getValue("a").cx * pad.width
        touch(pad, MotionEvent.ACTION_MOVE, "a", dx = toX)
        touch(pad, MotionEvent.ACTION_UP, "a", dx = toX)
        // After a tap on start, the hide toggle acts on start, as the saved layout confirms with
        // hidden set to true.
        touch(pad, MotionEvent.ACTION_DOWN, "start")
        touch(pad, MotionEvent.ACTION_UP, "start")
        click(com.rensavio.launcher.R.string.pl_pad_hide_show)
        click(com.rensavio.launcher.R.string.pl_pad_save)
        val saved = TouchGamepadLayout.load(File(app.filesDir, config.customLayoutFile), config)
        assertEquals(0.5f, saved.getValue("a").cx, 0.01f)
        assertTrue(saved.getValue("start").hidden)
        // A plain Activity has no pad of its own, so the pad found afterwards comes from this
        // attach, and it uses the saved layout.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        TouchGamepadOverlay.attach(game, TouchGamepadSettings.Settings(true, 0.7f, 170f, false), sink)
        assertEquals(0.5f, pad(game)!!.placements.getValue("a").cx, 0.01f)
        TouchGamepadOverlay.detach()
    }

    @Test
    fun padRules() {
        // Table choice: near-square stacks, long phones take the phone table.
        assertEquals(HadesPadLayout.Table.STACKED, HadesPadLayout.tableFor(1200, 1000))
        assertEquals(HadesPadLayout.Table.WIDE, HadesPadLayout.tableFor(1920, 1200))
        assertEquals(HadesPadLayout.Table.PHONE, HadesPadLayout.tableFor(2400, 1080))
        // Stick axes: nothing inside the grace, full at the rim, scaled between.
        assertEquals(0 to 0, TouchGamepadLayout.stickAxes(19f, 0f, 100f, 0.2f))
        assertEquals(0 to -32767, TouchGamepadLayout.stickAxes(0f, -150f, 100f, 0.2f))
        assertEquals(16384 to 0, TouchGamepadLayout.stickAxes(60f, 0f, 100f, 0.2f))
        // Hit test: within the radius times the hit ratio.
        val a = config.controls.single { it.key == "a" }
        // With size 10, a touch at 9.9 hits A and one at 10.1 misses, so A's ratio is 1. lt still
        // takes a touch at 12, so its ratio is at least 1.2.
        assertTrue(TouchGamepadLayout.hits(a, 0f, 0f, 10f, 9.9f, 0f))
        assertFalse(TouchGamepadLayout.hits(a, 0f, 0f, 10f, 10.1f, 0f))
        val lt = config.controls.single { it.key == "lt" }
        assertTrue(TouchGamepadLayout.hits(lt, 0f, 0f, 10f, 12f, 0f))
        // Offset (10, −10) is a diagonal, so it presses both up and right.
        assertEquals(setOf(TouchGamepadLayout.DPAD_UP, TouchGamepadLayout.DPAD_RIGHT), TouchGamepadLayout.crossButtons(10f, -10f, 20f))
        // Layout file: round trip, and a file of another version is ignored.
        val file = File(app.filesDir, "layout.txt")
        // Adding y as moved and hidden makes the map differ from the authored defaults, so the
        // round trip proves something.
        val moved = TouchGamepadLayout.authored(config) + ("y" to TouchGamepadLayout.Placement(0.1f, 0.2f, 0.8f, true))
        TouchGamepadLayout.save(file, config, moved)
        assertEquals(moved, TouchGamepadLayout.load(file, config))
        // Rewriting the version line to 3 makes load ignore the file and return the authored
        // layout.
        file.writeText(file.readText().replace("version ${config.layoutVersion}", "version 3"))
        assertEquals(TouchGamepadLayout.authored(config), TouchGamepadLayout.load(file, config))
    }
}
