package com.rensavio.launcher.databuild

import com.rensavio.launcher.viewsUnder
import com.rensavio.launcher.settle
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import com.wellenor.hades2.HadesIIApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.documents.FolderDocumentsProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val files get() = app.getExternalFilesDir(null)!!

    private fun payload(vararg paths: String): Uri {
        val zip = File(app.cacheDir, "payload.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (path in paths) {
                out.putNextEntry(ZipEntry(path))
                out.write(if (path.endsWith("Info.plist")) "<key>CFBundleVersion</key>\n<string>138464</string>".toByteArray() else path.toByteArray())
                out.closeEntry()
            }
        }
        return Uri.fromFile(zip)
    }

    private val game = listOf("Info.plist", "MacOS/Hades II", "Resources/Content/Audio/a.bank", "Resources/Content/Game/g.sjson",
        "Resources/Content/Scripts/s.lua", "Resources/Content/Shaders/x.spv", "Resources/Content/Packages/1080p/p.pkg",
        "Resources/Content/Packages/720p/p.pkg", "Resources/Content/Movies/1080p/m.bik", "Resources/Content/Movies/720p/m.bik")
        .map { "Hades II.app/Contents/$it" }.toTypedArray()

    /** A Hades I install in a folder served by the documents provider stand-in. */
    private fun hades1Folder(): Uri {
        val root = File(app.cacheDir, "Hades").apply { deleteRecursively() }
        listOf("x64/Hades.exe", "Content/Audio/FMOD/Build/Desktop/Music.bank", "Content/Movies/Intro.bik", "Content/Movies/Intro.bik_atlas",
            "Content/Movies/720p/Intro.bik", "Content/Movies/720p/Intro.bik_atlas", "Content/Maps/Tartarus_01.map_text",
            "Content/Game/Text.sjson", "Content/Scripts/Main.lua").forEach { File(root, it).apply { parentFile!!.mkdirs() }.writeText(it) }
        FolderDocumentsProvider.root = File(app.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }
        root.renameTo(File(FolderDocumentsProvider.root, "Hades"))
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        return FolderDocumentsProvider.treeUri
    }

    private fun screen() = Robolectric.buildActivity(DataBuildActivity::class.java).setup().get()

    private fun pick(screen: DataBuildActivity, slotIndex: Int, label: Int, uri: Uri) {
        viewsUnder(screen.window.decorView).filterIsInstance<Button>().filter { it.text == screen.getString(label) }[slotIndex].performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private fun text(screen: DataBuildActivity) = viewsUnder(screen.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    @Test
    fun importsTheChosenTierAndHadesIFromTheScreen() {
        assertFalse(HadesIIApplication.gameDataReady(app))
        val screen = screen()
        pick(screen, 0, R.string.pl_build_pick_archive, payload(*game))
        assertTrue(text(screen), text(screen).contains("Hades II v1.138464 with 1080p, 720p assets"))
        viewsUnder(screen.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("1080p") }.performClick()
        pick(screen, 1, R.string.pl_build_pick_folder, hades1Folder())
        assertTrue(text(screen), text(screen).contains("Hades I, found in Hades"))
        val start = screen.findViewById<View>(R.id.pl_build_start)
        assertTrue(start.isEnabled)
        start.performClick()
        settle()
        assertTrue(text(screen), screen.findViewById<TextView>(R.id.pl_build_result).text.contains("Import finished."))
        assertTrue(File(files, "hades2/Content/Packages/720p/p.pkg").isFile)
        assertFalse(File(files, "hades2/Content/Packages/1080p").exists())
        assertEquals("1.138464", File(files, "hades2/version.txt").readText())
        assertTrue(File(files, "hades1/x64/Hades.exe").isFile)
        assertTrue(File(files, "hades1/Content/Movies/720p/Intro.bik").isFile)
        assertTrue(HadesIIApplication.gameDataReady(app))
        assertFalse(DataBuildStorage.buildInProgress(app, LauncherHost.config.dataBuild!!))
    }

    @Test
    fun archiveWithoutTheGameAndHadesIAloneNextToInstalledData() {
        var screen = screen()
        pick(screen, 0, R.string.pl_build_pick_archive, payload("readme.txt"))
        assertTrue(text(screen).contains(app.getString(com.wellenor.hades2.R.string.h2_build_not_found)))
        assertFalse(screen.findViewById<View>(R.id.pl_build_start).isEnabled)

        val root = File(files, "hades2")
        listOf("Content/Audio", "Content/Game", "Content/Scripts", "Content/Shaders", "Content/Packages/720p", "Content/Movies/720p").forEach { File(root, it).mkdirs() }
        File(root, "Hades II").writeText("bin")
        screen = screen()
        pick(screen, 1, R.string.pl_build_pick_folder, hades1Folder())
        assertTrue(text(screen), text(screen).contains(app.getString(com.wellenor.hades2.R.string.h2_build_hades1_only)))
        screen.findViewById<View>(R.id.pl_build_start).performClick()
        settle()
        assertTrue(text(screen), screen.findViewById<TextView>(R.id.pl_build_result).text.contains("9 Hades I files imported"))
        assertTrue(File(files, "hades1/Content/Maps/Tartarus_01.map_text").isFile)
    }
}
