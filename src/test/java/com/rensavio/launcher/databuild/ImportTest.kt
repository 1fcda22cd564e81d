/*
 * Drives the import screen end to end under Robolectric. Helpers build a zip archive and a folder
 * tree in the app cache and hand them to the screen's pickers by answering the activity-for-result
 * each picker button starts. The tests then read the screen's reports by joining every TextView,
 * check the files written under the external files folder, and check what the launcher shows once
 * it is restarted and resumed. Each step that starts background work is followed by settle()
 * before anything is asserted.
 */
package com.rensavio.launcher.databuild

import com.rensavio.launcher.viewsUnder
import com.rensavio.launcher.settle
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.rensavio.launcher.LauncherActivity
import com.rensavio.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.documents.FolderDocumentsProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access asks Android for the external files folder again; the !! fails the
     * test if none is available.
     */
    private val files get() = app.getExternalFilesDir(null)!!

    /** A zip of [paths]; [binaryPadding] zero bytes make the game binary large enough to cancel during its copy. */
    private fun payload(vararg paths: String, binaryPadding: Int = 0): Uri {
        // The archive always goes to the same cache path, so each call overwrites the previous
        // payload and only the latest Uri points at matching content.
        val zip = File(app.cacheDir, "payload.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (path in paths) {
                out.putNextEntry(ZipEntry(path))
                // Info.plist entries get a version plist body; every other entry holds its own
                // path as text, so no file is empty. The later check expects version.txt to read
                // 1.138464 from the 138464 in this body.
                out.write(if (path.endsWith("Info.plist")) "<key>CFBundleVersion</key>\n<string>138464</string>".toByteArray() else path.toByteArray())
                // Only the binary gets padding. With 64 shl 20 = 67,108,864 zero bytes, the copy
                // runs long enough for a Cancel click to arrive while it is still going.
                if (path.endsWith("MacOS/Hades II")) out.write(ByteArray(binaryPadding))
                out.closeEntry()
            }
        }
        return Uri.fromFile(zip)
    }

    /**
     * Packages and Movies each have 1080p and 720p folders, and the screen then reports "with
     * 1080p, 720p assets". Every path is prefixed with the bundle's Contents folder.
     */
    private val game = listOf("Info.plist", "MacOS/Hades II", "Resources/Content/Audio/a.bank", "Resources/Content/Game/g.sjson",
        "Resources/Content/Scripts/s.lua", "Resources/Content/Shaders/x.spv", "Resources/Content/Packages/1080p/p.pkg",
        "Resources/Content/Packages/720p/p.pkg", "Resources/Content/Movies/1080p/m.bik", "Resources/Content/Movies/720p/m.bik")
        .map { "Hades II.app/Contents/$it" }.toTypedArray()

    /** A Hades I install in a folder served by the documents provider stand-in. */
    private fun hades1Folder(): Uri {
        // The tree is deleted before it is rebuilt, so a second call in the same test starts again
        // from the same nine files.
        val root = File(app.cacheDir, "Hades").apply { deleteRecursively() }
        listOf("x64/Hades.exe", "Content/Audio/FMOD/Build/Desktop/Music.bank", "Content/Movies/Intro.bik", "Content/Movies/Intro.bik_atlas",
            "Content/Movies/720p/Intro.bik", "Content/Movies/720p/Intro.bik_atlas", "Content/Maps/Tartarus_01.map_text",
            "Content/Game/Text.sjson", "Content/Scripts/Main.lua").forEach { File(root, it).apply { parentFile!!.mkdirs() }.writeText(it) }
        // The provider root is wiped and recreated on each call. The tree is then moved in as a
        // "Hades" subfolder, which is the name the screen reports in "found in Hades".
        FolderDocumentsProvider.root = File(app.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }
        root.renameTo(File(FolderDocumentsProvider.root, "Hades"))
        // Registers the provider under its authority so that the returned tree Uri resolves
        // through it.
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        return FolderDocumentsProvider.treeUri
    }

    /**
     * Each call builds a new activity through full create, start and resume. Only what an earlier
     * screen wrote to disk or preferences carries over.
     */
    private fun screen() = Robolectric.buildActivity(DataBuildActivity::class.java).setup().get()

    private fun pick(screen: DataBuildActivity, slotIndex: Int, label: Int, uri: Uri) {
        // slotIndex picks, in layout order, among the buttons that share the label. Index 0 is
        // used with the archive label and index 1 with the folder label. Indexing throws if too
        // few buttons match.
        viewsUnder(screen.window.decorView).filterIsInstance<Button>().filter { it.text == screen.getString(label) }[slotIndex].performClick()
        // Answers the intent that the click just started with RESULT_OK and the Uri as data.
        // Reading nextStartedActivityForResult consumes that intent, so every pick needs its own
        // click.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /**
     * Joins the text of every TextView, including buttons and checkboxes, so assertions match
     * substrings anywhere on screen and the failure message dumps the whole screen.
     */
    private fun text(screen: DataBuildActivity) = viewsUnder(screen.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /** The launcher as the user finds it on coming back from the import screen. */
    private fun ActivityController<LauncherActivity>.back() = restart().resume().get()

    @Test
    fun importsTheChosenTierAndHadesIFromTheScreen() {
        // The launcher is set up and then paused and stopped, as if the user had left it for the
        // import screen; back() later brings it through restart.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().pause().stop()
        var screen = screen()
        pick(screen, 0, R.string.pl_build_pick_archive, payload(*game))
        assertTrue(text(screen), text(screen).contains("Hades II v1.138464 with 1080p, 720p assets"))
        // The checkbox is found by its text prefix, and first() throws if no checkbox matches.
        viewsUnder(screen.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("1080p") }.performClick()
        // Picking Hades I inspects again; the ticked 1080p stays.
        pick(screen, 1, R.string.pl_build_pick_folder, hades1Folder())
        assertTrue(text(screen), text(screen).contains("Hades I, found in Hades"))
        val start = screen.findViewById<View>(R.id.pl_build_start)
        assertTrue(start.isEnabled)
        start.performClick()
        settle()
        assertTrue(text(screen), screen.findViewById<TextView>(R.id.pl_build_result).text.contains("Import finished."))
        // The bundle's Contents/Resources/Content ends up as hades2/Content, and version.txt holds
        // 1.138464.
        assertTrue(File(files, "hades2/Content/Packages/1080p/p.pkg").isFile)
        assertEquals("1.138464", File(files, "hades2/version.txt").readText())
        assertTrue(File(files, "hades1/x64/Hades.exe").isFile)
        assertTrue(File(files, "hades1/Content/Movies/720p/Intro.bik").isFile)
        var home = launcher.back()
        assertTrue(home.findViewById<View>(R.id.pl_launcher_play).isEnabled)
        val tiers = viewsUnder(home.window.decorView).filterIsInstance<Spinner>().single().adapter
        // The tier Spinner must be the only Spinner on the launcher, because single() throws
        // otherwise.
        assertTrue((0 until tiers.count).any { tiers.getItem(it).toString() == "1080p assets (installed)" })
        assertEquals("Hades I files imported", home.findViewById<TextView>(R.id.pl_launcher_assets).text.toString())

        // An import cancelled mid-copy leaves the data incomplete: Play stays closed until one finishes.
        launcher.pause().stop()
        screen = screen()
        pick(screen, 0, R.string.pl_build_pick_archive, payload(*game, binaryPadding = 64 shl 20))
        screen.findViewById<View>(R.id.pl_build_start).performClick()
        // Cancel is clicked straight after Start with no settle() between them, so the padded copy
        // is still running when the cancel arrives.
        screen.findViewById<View>(R.id.pl_build_cancel).performClick()
        settle()
        assertEquals("Import cancelled.", screen.findViewById<TextView>(R.id.pl_build_result).text.toString())
        // After a cancel, the screen must not show its pl_build_waived text.
        assertFalse(text(screen), text(screen).contains(screen.getString(R.string.pl_build_waived)))
        home = launcher.back()
        assertFalse(home.findViewById<View>(R.id.pl_launcher_play).isEnabled)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.pl_launcher_play_hint).visibility)
        launcher.pause().stop()
        screen = screen()
        // The same archive without padding runs to the end, and Play opens again.
        pick(screen, 0, R.string.pl_build_pick_archive, payload(*game))
        screen.findViewById<View>(R.id.pl_build_start).performClick()
        settle()
        assertTrue(launcher.back().findViewById<View>(R.id.pl_launcher_play).isEnabled)
    }

    @Test
    fun archiveWithoutTheGameAndHadesIAloneNextToInstalledData() {
        var screen = screen()
        // An archive holding only readme.txt is reported as not found, and Start stays disabled.
        pick(screen, 0, R.string.pl_build_pick_archive, payload("readme.txt"))
        assertTrue(text(screen).contains(app.getString(com.wellenor.hades2.R.string.h2_build_not_found)))
        assertFalse(screen.findViewById<View>(R.id.pl_build_start).isEnabled)

        val root = File(files, "hades2")
        // Lays out a hades2 tree with only the 720p tier plus a binary. With this data already
        // present, picking only the hades1 folder gives the h2_build_hades1_only message.
        listOf("Content/Audio", "Content/Game", "Content/Scripts", "Content/Shaders", "Content/Packages/720p", "Content/Movies/720p").forEach { File(root, it).mkdirs() }
        File(root, "Hades II").writeText("bin")
        screen = screen()
        pick(screen, 1, R.string.pl_build_pick_folder, hades1Folder())
        assertTrue(text(screen), text(screen).contains(app.getString(com.wellenor.hades2.R.string.h2_build_hades1_only)))
        screen.findViewById<View>(R.id.pl_build_start).performClick()
        settle()
        // The count of 9 matches the nine files that hades1Folder writes.
        assertTrue(text(screen), screen.findViewById<TextView>(R.id.pl_build_result).text.contains("9 Hades I files imported"))
        assertTrue(File(files, "hades1/Content/Maps/Tartarus_01.map_text").isFile)
    }
}
