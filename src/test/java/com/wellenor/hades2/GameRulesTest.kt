/*
 * Checks three pure rules on their own: the frame time taken from the launcher's fps_limit extra,
 * the controller remap found by vendor and product id, and which process exit records count for
 * the game. Robolectric builds each input, and only the returned values are asserted.
 */
package com.wellenor.hades2

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.rensavio.launcher.LauncherContract
import com.rensavio.launcher.input.ControllerRemap
import com.rensavio.launcher.log.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an activity that is never started; the fps_limit extra is put in only for a non-null
     * value, so null tests the case with no extra.
     */
    private fun frameUs(value: String?) = GameGlue.frameUsFromIntent(Robolectric.buildActivity(Activity::class.java,
        Intent().apply { value?.let { putExtra(LauncherContract.extraNameFor("fps_limit"), it) } }).get())

    @Test
    fun frameTimeFromTheFpsLimit() {
        // 60 gives 16666 µs (1,000,000 / 60 with the fraction dropped) and "unlimited" gives 0,
        // while text, zero or a missing extra each give -1.
        assertEquals(16666, frameUs("60"))
        assertEquals(0, frameUs("unlimited"))
        assertEquals(-1, frameUs("sixty"))
        assertEquals(-1, frameUs("0"))
        assertEquals(-1, frameUs(null))
    }

    @Test
    fun remapLookupByVendorAndProduct() {
        val pro = ControllerRemap.lookup(0x057e, 0x2009)!!
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, pro.keys[KeyEvent.KEYCODE_BUTTON_A])
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, pro.keys[KeyEvent.KEYCODE_BUTTON_Y])
        // Both ids must match: the known vendor with another product finds nothing, and so does
        // another vendor with the known product.
        assertNull(ControllerRemap.lookup(0x057e, 0x2006))
        assertNull(ControllerRemap.lookup(0x1234, 0x2009))
    }

    @Test
    fun exitRecordSelection() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        fun exit(process: String, at: Long, reason: Int) = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(process).setTimestamp(at).setReason(reason).build().also { shadowOf(am).addApplicationExitInfo(it) }
        val game = "${app.packageName}:game"
        exit(game, 1_000, ApplicationExitInfo.REASON_CRASH)
        val newest = exit(game, 3_000, ApplicationExitInfo.REASON_SIGNALED)
        exit(app.packageName, 4_000, ApplicationExitInfo.REASON_CRASH)
        // Only game-process records after the cut-off count. From 2_000 that leaves the 3_000
        // record, since the 4_000 crash belongs to the main process; from 3_001 nothing is left.
        assertEquals(newest.timestamp, CrashReporter.latestGameExitSince(app, game, 2_000)!!.timestamp)
        assertNull(CrashReporter.latestGameExitSince(app, game, 3_001))
        val all = am.getHistoricalProcessExitReasons(app.packageName, 0, 0)
        // pid 0 and maxNum 0 fetch every record of the package. Of the three, only the
        // game-process crash counts as unclean; the game's signaled exit and the main-process
        // crash do not.
        assertEquals(listOf(1_000L), all.filter(CrashReporter::isUncleanGameExit).map { it.timestamp })
    }
}
