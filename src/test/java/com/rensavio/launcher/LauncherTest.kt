/*
 * Robolectric tests that build a fake game install under the external files folder and then drive
 * the launcher, the option screen and the asset tier helpers. They check that settings survive a
 * restart, that Play passes the chosen options to GameGateActivity as extras, that a crash of the
 * game process reaches the launcher log, and how tiers and stored values fall back.
 */
package com.rensavio.launcher

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.rensavio.launcher.assets.AssetStorage
import com.rensavio.launcher.touch.TouchGamepadEditorActivity
import com.wellenor.hades2.GameGateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config get() = LauncherHost.config
    /**
     * Maps an option key to the intent extra name that Play uses for it.
     */
    private fun opt(key: String) = LauncherContract.extraNameFor(key)

    /** A game install as the data build leaves it, with the given tiers. */
    private fun installGame(vararg tiers: String) {
        // Every required path becomes a folder, except "Hades II", which is written as a file.
        // version.txt holds the supported version, so the subtitle shows "game 1.138464".
        val root = File(app.getExternalFilesDir(null), "hades2")
        (config.assetManagement!!.requiredPaths - "Hades II").forEach { File(root, it).mkdirs() }
        File(root, "Hades II").writeText("bin")
        File(root, "version.txt").writeText("1.138464")
        // Each tier gets both a Packages and a Movies folder.
        for (tier in tiers) listOf("Packages", "Movies").forEach { File(root, "Content/$it/$tier").mkdirs() }
    }

    private fun labelled(activity: Activity, label: String): View =
        viewsUnder(activity.window.decorView).first { it is TextView && it.text.toString() == label }

    /** The slider of the option row whose header shows [label]. */
    private fun slider(activity: Activity, label: String): Slider {
        // This relies on the row layout: the label sits in a header row, and the header's next
        // sibling is a group whose first child is the slider.
        val header = labelled(activity, label).parent as View
        val container = header.parent as ViewGroup
        return (container.getChildAt(container.indexOfChild(header) + 1) as ViewGroup).getChildAt(0) as Slider
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp")
    fun launcherKeepsTheSettingsAndPlayHandsThemToTheGame() {
        installGame("720p")
        var launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals("Hades II", launcher.findViewById<TextView>(R.id.pl_launcher_title).text.toString())
        assertEquals("Vanilla · game 1.138464", launcher.findViewById<TextView>(R.id.pl_launcher_subtitle).text.toString())
        assertTrue(launcher.findViewById<View>(R.id.pl_launcher_play).isEnabled)
        // An untouched option sends no extra.
        assertFalse(launcher.playIntent().hasExtra(opt("render_res")))
        slider(launcher, "FPS limit").value = 3f // 45 FPS
        slider(launcher, "Display resolution").value = 1f // 540, 720, 900, native
        (labelled(launcher, "Cel shading") as Switch).performClick()
        (launcher.findViewById<Switch>(R.id.pl_launcher_show_fps)).performClick()
        (launcher.findViewById<Switch>(R.id.pl_launcher_debug_log)).performClick()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A crash record for the ":game" process, timestamped now, for the next launcher start to
        // find.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("${app.packageName}:game").setTimestamp(System.currentTimeMillis()).setReason(ApplicationExitInfo.REASON_CRASH).build())

        // The next start reports the game's crash to the debug log.
        launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(File(app.getExternalFilesDir(null), "logs/launcher.log").readText().contains("the game exited uncleanly"))
        assertEquals(3f, slider(launcher, "FPS limit").value)
        // The click turned the switch off, and that state is kept across the restart. It goes out
        // as "noprepass".
        assertFalse((labelled(launcher, "Cel shading") as Switch).isChecked)
        launcher.findViewById<View>(R.id.pl_launcher_play).performClick()
        val play = shadowOf(launcher).nextStartedActivity
        assertEquals(GameGateActivity::class.java.name, play.component!!.className)
        assertEquals("45", play.getStringExtra(opt("fps_limit")))
        assertEquals("noprepass", play.getStringExtra(opt("cel_shading")))
        // Slider index 1 picks 720 from 540, 720, 900, native.
        assertEquals("720", play.getStringExtra(opt("render_res")))
        // Options left alone send nothing, so the game's own defaults apply.
        assertFalse(play.hasExtra(opt("present_mode")) || play.hasExtra(opt("touchpad_mode")))
        // The default tier (1080p or 720p by the device's memory) falls back to the installed one.
        assertEquals("720p", play.getStringExtra(opt("asset_quality")))
        assertTrue(play.getBooleanExtra("com.rensavio.launcher.SHOW_FPS", false))
        assertTrue(play.getBooleanExtra("com.rensavio.launcher.DEBUG_LOG", false))
        // MODS_ENABLED is present but empty, which makes GameGateActivity skip its mod step and
        // launch directly.
        assertEquals("", play.getStringExtra("com.rensavio.launcher.MODS_ENABLED"))
        assertFalse(play.hasExtra("com.rensavio.launcher.GPU_DRIVER"))
    }

    @Test
    fun withoutGameDataPlayPointsToTheImport() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // With no installGame call, Play stays disabled and its hint shows.
        assertFalse(launcher.findViewById<View>(R.id.pl_launcher_play).isEnabled)
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.pl_launcher_play_hint).visibility)
    }

    @Test
    fun optionScreenListsItsOptionsAndItsActionOpensTheEditor() {
        val page = Robolectric.buildActivity(OptionScreenActivity::class.java, android.content.Intent(app, OptionScreenActivity::class.java)
            .putExtra(OptionScreenActivity.EXTRA_SCREEN, "gamepad")).setup().get()
        assertEquals("Touch gamepad", page.title.toString())
        listOf("Opacity", "Size", "Vibration").forEach { labelled(page, it) }
        page.findViewById<View>(R.id.pl_option_screen_action).performClick()
        assertEquals(TouchGamepadEditorActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun tierStateAutoSelectAndDefaults() {
        val assets = config.assetManagement!!
        assertFalse(AssetStorage.anyTierReady(app, assets))
        installGame("1080p")
        val state = AssetStorage.state(app, assets)
        assertTrue(state.high.installed)
        assertFalse(state.low.installed)
        // Asking for 720p when only 1080p is installed yields 1080p.
        assertEquals("1080p", AssetStorage.effectiveTier("720p", state, assets))
        File(app.getExternalFilesDir(null), "hades2/Content/Audio").deleteRecursively()
        // Removing Content/Audio makes no tier ready, even though the 1080p folders remain.
        assertFalse(AssetStorage.anyTierReady(app, assets))
        val prefs = app.getSharedPreferences(config.prefsName, Context.MODE_PRIVATE)
        val fps = config.settings.single { it.key == "fps_limit" }
        assertEquals("60", LauncherActivity.valueOf(prefs, fps))
        prefs.edit().putString("fps_limit", "999").apply()
        // "999" is not one of the option's choices, so valueOf falls back to the default "60".
        assertEquals("60", LauncherActivity.valueOf(prefs, fps))
    }
}
