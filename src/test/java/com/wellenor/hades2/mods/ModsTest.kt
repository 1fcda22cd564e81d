/*
 * Lays out game data folders and, where a test asks for it, an imported copy of the first game in
 * external files, then drives the install button and the mod switches. The install test runs the
 * whole install twice, the second time through the reinstall confirmation. It checks the placed
 * plugins, the moved data files, the enabled list and the value Play hands on. The other tests
 * cover the preflight notice when the first game is missing, and the switches that rewrite the
 * enabled state file.
 */
package com.wellenor.hades2.mods

import com.rensavio.launcher.viewsUnder
import com.rensavio.launcher.settle
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.rensavio.launcher.LauncherActivity
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import com.rensavio.launcher.mods.ModManagementActivity
import com.wellenor.hades2.BundledDualScreenMod
import com.wellenor.hades2.databuild.ModPins
import com.wellenor.hades2.databuild.ModStager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The mods screen end to end, on a download cache filled as an earlier run leaves it. */
@RunWith(RobolectricTestRunner::class)
class ModsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files get() = app.getExternalFilesDir(null)!!
    private val mods get() = File(files, "hades2-mods")

    private fun write(file: File, text: String) = file.apply { parentFile!!.mkdirs() }.writeText(text)

    private fun installGameData() {
        val root = File(files, "hades2")
        listOf("Content/Audio", "Content/Game", "Content/Scripts", "Content/Shaders", "Content/Packages/720p", "Content/Movies/720p")
            .forEach { File(root, it).mkdirs() }
        write(File(root, "Hades II"), "bin")
    }

    private fun importHades1() = listOf("x64/Hades.exe", "Content/Audio/FMOD/Build/Desktop/Music.bank", "Content/Movies/Intro.bik",
        "Content/Movies/Intro.bik_atlas", "Content/Movies/720p/Intro.bik", "Content/Movies/720p/Intro.bik_atlas",
        "Content/Maps/Tartarus_01.map_text", "Content/Scripts/Main.lua").forEach { write(File(files, "hades1/$it"), it) }

    /** Every pin fetched, with the fetcher's marker: code under src/, a manifest, the data sets. */
    private fun fillDownloadCache() {
        val cache = File(files, "databuild-cache/mods")
        // Each pin's own sha goes into its marker, so every pin counts as fetched at its current
        // sha.
        for (pin in ModPins.ALL) write(File(cache, "${pin.dir}/.pache-pin"), pin.sha)
        // Nineteen source folders, matching the 19 plugins the install test expects besides the
        // bundled one. A nested path such as Hades-2-Mods/IncantationsAPI takes its manifest name
        // from its last segment.
        for (dir in listOf("LuaENVY-ENVY", "ENVY", "Chalk", "SJSON-Plugin", "ReLoad", "DemonDaemon", "ModUtil", "zannc-GodsAPI-2.1.0",
            "zannc-KeepsakeExtender-1.0.1", "zannc-SharedKeepsakePort", "Hades-II-CosmeticsAPI", "Hades-II-UnlockHadesMusic-1.4.6",
            "BountyAPI", "Hades-2-Mods/IncantationsAPI", "Hades-II-HadesBiomes", "HermesDuos", "WrathOfOlympus",
            "Hades-2-Mods/FavorOfTheGods", "Flip_the_Arcana_Mod")) {
            write(File(cache, "$dir/src/main.lua"), "-- $dir")
            write(File(cache, "$dir/manifest.json"), """{"name":"${dir.substringAfterLast('/')}","namespace":"someone","description":"d"}""")
        }
        for (dir in listOf("Hades-II-UnlockHadesMusic-1.4.6", "HermesDuos", "WrathOfOlympus", "Flip_the_Arcana_Mod"))
            write(File(cache, "$dir/data/file.txt"), dir)
        // The biome mod's required-file list is copied from the app's bundled asset.
        write(File(cache, "Hades-II-HadesBiomes/src/Scripts/Meta/RequiredFileData.lua"),
            app.assets.open("zagreus-journey/RequiredFileData.lua").use { String(it.readBytes()) })
        write(File(cache, "Hades-II-HadesBiomes/data/Game/zj.sjson"), "zj")
    }

    private fun screen() = Robolectric.buildActivity(ModManagementActivity::class.java).setup().get()

    private fun result(screen: ModManagementActivity) = screen.findViewById<TextView>(R.id.pl_mods_result).text.toString()

    @Test
    fun installAllFromTheScreenStagesPlacesAndRegisters() {
        installGameData()
        importHades1()
        fillDownloadCache()
        var screen = screen()
        // On a first install the click starts work at once; the second run below meets a
        // confirmation first.
        screen.findViewById<View>(R.id.pl_mods_install).performClick()
        settle()
        assertEquals("Mods installed.", result(screen))
        // 19 plugin folders besides the bundled dual-screen mod, one for each source folder filled
        // above.
        assertEquals(19, File(mods, "plugins").list()!!.count { it != BundledDualScreenMod.GUID })
        assertTrue(BundledDualScreenMod.registered(app))
        // The first game's music bank ends up in the mod's data under a new name, and the copy in
        // the imported folder no longer exists.
        assertTrue(File(mods, "plugins_data/NikkelM-Zagreus_Journey/Content/Audio/Desktop/ZJ_Music.bank").isFile)
        assertFalse(File(files, "hades1/Content/Audio/FMOD/Build/Desktop/Music.bank").exists())
        val enabled = File(mods, "enabled-mods.txt").readLines().filterNot { it.startsWith("#") }
        // The five chosen mods come first, then their dependencies.
        assertEquals(listOf("NikkelM-Zagreus_Journey", "Wistiti-HermesDuos", "Wistiti-WrathOfOlympus", "BlueRaja-FavorOfTheGods",
            "ReadEmAndWeep-Flip_the_Arcana_Mod", "zannc-GodsAPI", "zannc-KeepsakeExtender", "zannc-SharedKeepsakePort",
            "NikkelM-Cosmetics_API", "NikkelM-Hades_OST_for_the_Music_Maker", "Siuhnexus-BountyAPI", "BlueRaja-IncantationsAPI"), enabled)
        // The version is taken from the -2.1.0 suffix of the source folder's name.
        assertTrue(File(mods, "plugins/zannc-GodsAPI/pache-modinfo.json").readText().contains("\"version\":\"2.1.0\""))
        // The download cache is removed once the install succeeds.
        assertFalse(File(files, "databuild-cache").exists())

        // Again: the reinstall confirmation, and the Hades I files moved back before they are placed anew.
        fillDownloadCache()
        screen = screen()
        screen.findViewById<View>(R.id.pl_mods_install).performClick()
        // With mods already installed, the install button first asks for confirmation; the
        // positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Mods installed.", result(screen))
        assertTrue(File(mods, "plugins_data/NikkelM-Zagreus_Journey/Content/Audio/Desktop/ZJ_Music.bank").isFile)
        // Play hands on only the five chosen mods, comma separated, and none of their
        // dependencies.
        assertEquals("NikkelM-Zagreus_Journey,Wistiti-HermesDuos,Wistiti-WrathOfOlympus,BlueRaja-FavorOfTheGods,ReadEmAndWeep-Flip_the_Arcana_Mod",
            Robolectric.buildActivity(LauncherActivity::class.java).setup().get().playIntent().getStringExtra("com.rensavio.launcher.MODS_ENABLED"))
    }

    @Test
    fun withoutHadesIThePreflightNoticeShowsAndZagreusJourneyIsLeftOut() {
        installGameData()
        fillDownloadCache()
        val screen = screen()
        screen.findViewById<View>(R.id.pl_mods_install).performClick()
        // Without a first-game import the click first shows the preflight notice; its positive
        // button installs anyway.
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(com.wellenor.hades2.R.string.h2_mods_no_hades1_title), shadowOf(notice).title.toString())
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Mods installed.", result(screen))
        // The mod that needs the first game gets no plugin folder and no enabled line.
        assertFalse(File(mods, "plugins/NikkelM-Zagreus_Journey").exists())
        assertFalse(File(mods, "enabled-mods.txt").readText().contains("Zagreus"))
        // An excluded plugin's data is not staged either, and its absent source is no failure.
        fillDownloadCache()
        val cache = File(files, "databuild-cache/mods")
        File(cache, "HermesDuos").deleteRecursively()
        File(mods, "plugins_data/Wistiti-HermesDuos").deleteRecursively()
        // Stages with one plugin excluded after its source folder was deleted; the stage call must
        // still complete without staging that plugin's data.
        ModStager(app, cache, mods, setOf("Wistiti-HermesDuos")).stage({ false }) { _, _, _ -> }
        assertFalse(File(mods, "plugins_data/Wistiti-HermesDuos").exists())
    }

    @Test
    fun switchesWriteTheStateFileAndChangeWhatPlayHandsOn() {
        installGameData()
        listOf("Wistiti-HermesDuos", "BlueRaja-FavorOfTheGods", "NikkelM-Zagreus_Journey").forEach { File(mods, "plugins/$it").mkdirs() }
        // Two chosen mods and two dependency lines are enabled; the third plugin folder is not
        // listed at all.
        write(File(mods, "enabled-mods.txt"), "Wistiti-HermesDuos\nzannc-GodsAPI\nBlueRaja-FavorOfTheGods\nBlueRaja-IncantationsAPI\n")
        fun play() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().playIntent().getStringExtra("com.rensavio.launcher.MODS_ENABLED")
        // Play passes only the chosen mods, in file order, leaving out the dependency lines.
        assertEquals("Wistiti-HermesDuos,BlueRaja-FavorOfTheGods", play())
        val screen = screen()
        val zj = viewsUnder(screen.window.decorView).filterIsInstance<Switch>().single { it.text == "Zagreus' Journey" }
        // Without first-game data, that mod's switch is disabled and the unavailable note is
        // shown.
        assertFalse(zj.isEnabled)
        assertTrue(viewsUnder(screen.window.decorView).any { it is TextView && it.text.contains(app.getString(com.wellenor.hades2.R.string.h2_mod_zj_unavailable)) })
        viewsUnder(screen.window.decorView).filterIsInstance<Switch>().single { it.text == "Hermes Duos" }.performClick()
        // Turning one mod off removes its line and the GodsAPI line; the remaining mod and its
        // dependency line stay.
        assertEquals(listOf("BlueRaja-FavorOfTheGods", "BlueRaja-IncantationsAPI"), File(mods, "enabled-mods.txt").readLines())
        assertEquals("BlueRaja-FavorOfTheGods", play())
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher subtitle reads Modded while mods are on.
        assertEquals("Modded", launcher.findViewById<TextView>(R.id.pl_launcher_subtitle).text.toString())
        // The master switch turns all mods off. Play then passes an empty string, the subtitle
        // reads Vanilla, and mods_enabled is stored as false in the launcher prefs.
        screen.findViewById<Switch>(R.id.pl_mods_master).performClick()
        assertEquals("", play())
        assertEquals("Vanilla", Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            .findViewById<TextView>(R.id.pl_launcher_subtitle).text.toString())
        assertFalse(app.getSharedPreferences(LauncherHost.config.prefsName, Context.MODE_PRIVATE).getBoolean("mods_enabled", true))
    }
}
