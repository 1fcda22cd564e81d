/*
 * Runs the game activity end to end under Robolectric. The first test launches once with no
 * launcher extras to check the device render default, then once with a full set of extras. It then
 * checks the engine environment built from those extras, the frame rate the engine reports, the
 * written engine config, work posted to run later, log files and the double-back exit. The second
 * test checks that enabling the dual-screen mod shows a Presentation on an external display.
 */
package com.wellenor.hades2

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.app.Presentation
import android.hardware.display.DisplayManager
import android.view.Display
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import android.view.KeyEvent
import android.widget.TextView
import com.rensavio.launcher.LauncherContract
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest {
    // The package manager of a device sets the native library folder; here it is the engine stand-in's.
    private val app = RuntimeEnvironment.getApplication().apply { applicationInfo.nativeLibraryDir = File("target/native").absolutePath }
    private fun opt(key: String) = LauncherContract.extraNameFor(key)

    /**
     * Boolean values go in as boolean extras and every other value as its toString(), so numbers
     * arrive as strings.
     */
    private fun launch(vararg extras: Pair<String, Any>) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply {
            for ((k, v) in extras) if (v is Boolean) putExtra(k, v) else putExtra(k, v.toString())
        })

    @Test
    fun gameHandsLauncherChoicesToTheEngineAndExitsOnDoubleBack() {
        // A fresh install chose no resolution: the device's render default applies.
        ShadowBuild.setModel("Retroid Pocket Mini V2")
        // A full lifecycle with no extras; only the logged device default size is checked.
        launch().setup().pause().stop().destroy()
        assertTrue(ShadowLog.getLogsForTag("hades2/glue").any { it.msg.startsWith("device render default for 'Retroid Pocket Mini V2': {HADES2_RENDER_W=1280, HADES2_RENDER_H=720}") })
        // Cleared so that the later negative check sees only the second launch's log.
        ShadowLog.clear()
        val controller = launch(opt("render_res") to "720", opt("fps_limit") to "60", opt("present_mode") to "mailbox", opt("asset_quality") to "720p",
            opt("cel_shading") to "noprepass", opt("bcn_texture_compatibility") to "1", opt("async_submit") to "0",
            opt("touchpad_mode") to "off", "com.rensavio.launcher.MODS_ENABLED" to "RensaVio-DualScreen",
            "com.rensavio.launcher.GPU_DRIVER" to "turnip", "com.rensavio.launcher.SHOW_FPS" to true,
            "com.rensavio.launcher.DEBUG_LOG" to true).setup()
        val game = controller.get()
        val env = GameGlue.launcherEnvFromIntent(game)
        // A render_res of 720 becomes a 1058 x 720 render size. fps_limit, touchpad_mode, SHOW_FPS
        // and DEBUG_LOG add no entry to this map.
        assertEquals(mapOf("HADES2_RENDER_W" to "1058", "HADES2_RENDER_H" to "720", "HADES2_PRESENT_MODE" to "mailbox", "HADES2_ASSET_TIER" to "720p", "HADES2_GRANNY_DEPTH" to "noprepass",
            "HADES2_BCN_LAYER" to "1", "HADES2_ASYNC_SUBMIT" to "0", "HADES2_MODS" to "RensaVio-DualScreen",
            "HADES2_VULKAN_DRIVER" to "turnip"), env)
        // An explicit resolution means the device default is neither applied nor logged.
        assertFalse(ShadowLog.getLogsForTag("hades2/glue").any { it.msg.startsWith("device render default") })
        // The engine stand-in presents frames at the rate HADES2_FRAME_US asks for.
        assertEquals(60f, MainActivity.nativeReadFps(), 0.01f)
        assertTrue(File(game.filesDir, "conf/engine.conf").readText().contains("ConfDir=${File(game.filesDir, "conf").absolutePath}"))
        assertFalse(MainActivity.nativeVPadAttached())
        // Runs every main-looper task due within the next 31 s. Only after this are the FPS
        // overlay text and the launch-confirmed file expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("60.0 FPS", findFps(game).text.toString())
        assertTrue(LauncherContract.launchConfirmedFile(game).isFile)
        val logs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "HadesII")
        // Session logs are expected in the public Downloads folder, in a file whose name starts
        // with game-.
        assertTrue(logs.listFiles()!!.any { it.name.startsWith("game-") })

        fun back() {
            game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // The first back only shows the toast; the second finishes the activity with RESULT_OK.
        back()
        assertEquals(app.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(game.isFinishing)
        back()
        assertTrue(game.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        // The log is read after destroy so that both the start and end session lines can be
        // asserted.
        controller.pause().stop().destroy()
        // The host runs the game in the launcher's process, so the session lines land in its log file.
        val log = File(game.getExternalFilesDir(null), "logs/launcher.log").readText()
        assertTrue(log, log.contains("[game] session start") && log.contains("[game] session end"))
    }

    private fun findFps(game: Activity): TextView {
        val out = ArrayList<android.view.View>()
        // Collects every view whose text contains FPS; single() fails the test if none or more
        // than one is found.
        game.window.decorView.findViewsWithText(out, "FPS", android.view.View.FIND_VIEWS_WITH_TEXT)
        return out.single() as TextView
    }

    @Test
    fun enabledDualScreenModShowsItsPresentationOnTheExternalDisplay() {
        // Adds a 480x320 dp external display, which the display manager then lists under the
        // presentation category.
        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL)
        val game = launch("com.rensavio.launcher.MODS_ENABLED" to "RensaVio-DualScreen,Wistiti-HermesDuos").setup().get()
        // 300 ms of looper time is given for the presentation to appear. single() also asserts
        // that exactly one Presentation is shown and that it uses the only presentation display.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val presentation = ShadowDialog.getShownDialogs().filterIsInstance<Presentation>().single()
        assertEquals(game.getSystemService(DisplayManager::class.java).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).single(),
            presentation.display)
    }
}
