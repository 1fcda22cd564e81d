/*
 * Tests the gate activity that sits between the launcher's Play and MainActivity. play() stores a
 * 45 FPS limit, builds the gate from the launcher's Play intent, and the tests inspect what the
 * gate then starts. installMods stages runtime files from app assets plus an enabled list.
 * endPreparePass adds a process exit record and returns the prepare activity's result, so the
 * gate's next step can be observed. The tests cover a vanilla start, a stale staged runtime, a
 * crashed and a clean prepare pass, and cache reuse per mod set.
 */
package com.wellenor.hades2

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Looper
import com.rensavio.launcher.LauncherActivity
import com.rensavio.launcher.LauncherContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameGateTest {
    // The package manager of a device sets the native library folder; here it is the engine stand-in's.
    private val app = RuntimeEnvironment.getApplication().apply { applicationInfo.nativeLibraryDir = File("target/native").absolutePath }
    private val mods = File(app.getExternalFilesDir(null), "hades2-mods")
    /**
     * This is the intent extra name for the fps_limit option, used to check that 45 reaches the
     * game.
     */
    private val fps = LauncherContract.extraNameFor("fps_limit")

    /** The launcher's Play, with 45 FPS chosen, into the gate. */
    private fun play(): GameGateActivity {
        // apply() updates the in-memory preferences at once, so the launcher built on the next
        // line already reads 45.
        app.getSharedPreferences("hades2", Context.MODE_PRIVATE).edit().putString("fps_limit", "45").apply()
        val intent = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().playIntent()
        return Robolectric.buildActivity(GameGateActivity::class.java, intent).setup().get()
    }

    /** [guids] installed and enabled, as the mods screen leaves them, with this build's runtime staged. */
    private fun installMods(vararg guids: String) {
        for ((path, asset) in ModRuntimeRefresh.FILES)
            // Each runtime file is copied byte for byte from its asset, so the staged runtime
            // matches the app's until a test overwrites one.
            File(mods, path).apply { parentFile!!.mkdirs() }.writeBytes(app.assets.open(asset).readBytes())
        guids.forEach { File(mods, "plugins/$it").mkdirs() }
        // One guid per line, with a trailing newline after the last.
        File(mods, "enabled-mods.txt").writeText(guids.joinToString("\n", postfix = "\n"))
    }

    /** The prepare pass started by [gate] ends with an exit record of [reason]. */
    private fun endPreparePass(gate: Activity, reason: Int) {
        val prepare = shadowOf(gate).nextStartedActivity
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The record names the ":game" process and is stamped 1 ms after now; its reason decides
        // whether the gate stops or starts the game.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("${app.packageName}:game").setTimestamp(System.currentTimeMillis() + 1).setReason(reason).build())
        shadowOf(gate).receiveResult(prepare, Activity.RESULT_OK, null)
        // Runs main-looper work posted up to one second ahead, so the gate's reaction takes place
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun vanillaPlayStartsTheGameDirectly() {
        val started = shadowOf(play()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("45", started.getStringExtra(fps))
        assertFalse(started.hasExtra(GameGateActivity.EXTRA_MODS_PREPARE))
    }

    @Test
    fun stagedRuntimeThatDiffersFromTheAppStopsTheLaunch() {
        installMods("Wistiti-HermesDuos")
        File(mods, "runtime/loader.lua").writeText("old")
        val gate = play()
        // A changed loader.lua makes the gate finish without starting anything and copy the asset
        // back over the staged file.
        assertTrue(gate.isFinishing)
        assertNull(shadowOf(gate).nextStartedActivity)
        assertEquals(app.getString(R.string.h2_gate_runtime_refreshed), ShadowToast.getTextOfLatestToast())
        assertEquals(app.assets.open("mod-runtime/loader.lua").readBytes().toList(), File(mods, "runtime/loader.lua").readBytes().toList())
    }

    @Test
    fun modsArePreparedOnceAndACrashedPassStopsTheLaunch() {
        installMods("Wistiti-HermesDuos")
        var gate = play()
        // peek leaves the intent queued, so endPreparePass can still consume it.
        assertTrue(shadowOf(gate).peekNextStartedActivity().getBooleanExtra(GameGateActivity.EXTRA_MODS_PREPARE, false))
        endPreparePass(gate, ApplicationExitInfo.REASON_CRASH)
        assertNull(shadowOf(gate).nextStartedActivity)
        assertEquals(app.getString(R.string.h2_gate_prepare_failed), ShadowToast.getTextOfLatestToast())

        // The next Play prepares again: the engine bakes the cache, then the game starts.
        gate = play()
        try {
            // MainActivity runs with the prepare intent, so the engine writes redirects.txt. The
            // finally block sets HADES2_MODS_PREPARE back to "0" even if setup throws.
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(gate).peekNextStartedActivity()).setup()
        } finally {
            MainActivity.nativeSetEnv("HADES2_MODS_PREPARE", "0")
        }
        assertTrue(File(mods, "plugins_data/_sjson_cache/redirects.txt").isFile)
        // A clean exit leads the gate to start the game without the prepare extra and with the 45
        // FPS limit.
        endPreparePass(gate, ApplicationExitInfo.REASON_EXIT_SELF)
        val game = shadowOf(gate).nextStartedActivity
        assertEquals(MainActivity::class.java.name, game.component!!.className)
        assertFalse(game.hasExtra(GameGateActivity.EXTRA_MODS_PREPARE))
        assertEquals("45", game.getStringExtra(fps))

        // The baked set is kept, and restored after another set had its turn: no prepare pass.
        fun prepares() = shadowOf(play()).nextStartedActivity.hasExtra(GameGateActivity.EXTRA_MODS_PREPARE)
        assertFalse(prepares())
        // Adding a second mod changes the set and needs a new pass; going back to the first set
        // reuses its baked cache.
        installMods("Wistiti-HermesDuos", "Wistiti-WrathOfOlympus")
        assertTrue(prepares())
        installMods("Wistiti-HermesDuos")
        assertFalse(prepares())
    }
}
