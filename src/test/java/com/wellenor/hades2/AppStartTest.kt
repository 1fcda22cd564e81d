/*
 * Checks that the application object installs the launcher and touch pad configurations at start
 * by asserting key values of each. These include the preferences name, the gate activity used for
 * Play, the FPS limit slider, the ordered settings on the gamepad screen, the low asset tier, the
 * two data sources, the mod count and the pad's controls and layout version.
 */
package com.wellenor.hades2

import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.LauncherOptionControl
import com.rensavio.launcher.touch.TouchGamepadHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationInstallsLauncherAndTouchPadConfigs() {
        assertTrue(RuntimeEnvironment.getApplication() is HadesIIApplication)
        val config = LauncherHost.config
        assertEquals("hades2", config.prefsName)
        assertEquals(GameGateActivity::class.java, config.gameActivity)
        val fps = config.settings.single { it.key == HadesIIApplication.OPTION_FPS_LIMIT }
        assertEquals(20, fps.choices.size)
        assertEquals(LauncherOptionControl.SLIDER, fps.control)
        // indexOf gives the position among the 20 choices, so "60" is the seventh entry.
        assertEquals(6, fps.indexOf("60"))
        assertEquals(listOf("touchpad_mode", "touchpad_opacity", "touchpad_size", "touchpad_vibration"),
            config.settings.filter { it.screen == HadesIIApplication.SCREEN_GAMEPAD }.map { it.key })
        assertEquals("native", config.settings.single { it.key == HadesIIApplication.OPTION_RENDER_RES }.choices.last().value)
        assertEquals("720p", config.assetManagement!!.lowTier.value)
        assertEquals(listOf("hades2", "hades1"), config.dataBuild!!.sources.map { it.key })
        assertEquals(6, config.modManagement!!.mods.size)
        val pad = TouchGamepadHost.config!!
        assertEquals(15, pad.controls.size)
        assertEquals(HadesPadLayout.HIDDEN_BY_DEFAULT, pad.hiddenByDefaultIds)
        assertEquals(4, pad.layoutVersion)
    }
}
