package com.wellenor.hades2

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
class GameGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mods = File(app.getExternalFilesDir(null), "hades2-mods")
    private val fps = LauncherContract.extraNameFor("fps_limit")

    private fun gate() = Robolectric.buildActivity(GameGateActivity::class.java,
        Intent(app, GameGateActivity::class.java).putExtra(fps, "45")).setup().get()

    @Test
    fun stagedRuntimeThatDiffersFromTheAppStopsTheLaunch() {
        File(mods, "plugins/x").mkdirs()
        File(mods, "runtime").mkdirs()
        File(mods, "runtime/loader.lua").writeText("old")
        val gate = gate()
        assertTrue(gate.isFinishing)
        assertNull(shadowOf(gate).nextStartedActivity)
        assertEquals(app.getString(R.string.h2_gate_runtime_refreshed), ShadowToast.getTextOfLatestToast())
        assertEquals(app.assets.open("mod-runtime/loader.lua").readBytes().toList(), File(mods, "runtime/loader.lua").readBytes().toList())
    }

    @Test
    fun stashedBakeCacheIsRestoredAndTheGameStartsWithTheExtras() {
        File(mods, "enabled-mods.txt").apply { parentFile!!.mkdirs() }.writeText("# none\n")
        File(mods, "plugins_data/_sjson_sets/vanilla").mkdirs()
        File(mods, "plugins_data/_sjson_sets/vanilla/redirects.txt").writeText("r")
        val started = shadowOf(gate()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("45", started.getStringExtra(fps))
        assertFalse(started.hasExtra(GameGateActivity.EXTRA_MODS_PREPARE))
        assertTrue(File(mods, "plugins_data/_sjson_cache/redirects.txt").isFile)
    }

    @Test
    fun missingBakeCacheRunsAPreparePassThenTheGame() {
        File(mods, "enabled-mods.txt").apply { parentFile!!.mkdirs() }.writeText("Wistiti-HermesDuos\n")
        val gate = gate()
        val prepare = shadowOf(gate).nextStartedActivityForResult
        assertTrue(prepare.intent.getBooleanExtra(GameGateActivity.EXTRA_MODS_PREPARE, false))
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("${app.packageName}:game").setTimestamp(System.currentTimeMillis() + 1)
            .setReason(ApplicationExitInfo.REASON_SIGNALED).build())
        shadowOf(gate).receiveResult(prepare.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        val game = shadowOf(gate).nextStartedActivity
        assertEquals(MainActivity::class.java.name, game.component!!.className)
        assertFalse(game.hasExtra(GameGateActivity.EXTRA_MODS_PREPARE))
        assertEquals("45", game.getStringExtra(fps))
    }
}
