/*
 * Robolectric tests of the data import rules. They cover which source slots are waived and when an
 * import may start, reading a zip built by the zip helper and building the Hades II data from it
 * with tier fallback, and planning a Hades import together with its missing-file error.
 */
package com.rensavio.launcher.databuild

import android.net.Uri
import com.wellenor.hades2.databuild.Hades1Importer
import com.wellenor.hades2.databuild.Hades2DataBuilder
import com.wellenor.hades2.databuild.SourceFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun zip(vararg files: Pair<String, String>): DataSource.Archive {
        // The archive is named by its entry count, so two zips with the same count in one test
        // would share a file.
        val file = File(app.cacheDir, "z${files.size}.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            for ((path, text) in files) { out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()); out.closeEntry() }
        }
        val uri = Uri.fromFile(file)
        return DataSource.Archive(uri, SafZip(app, uri), file.name)
    }

    @Test
    fun slotWaivingAndImportAllowed() {
        val game = DataSourceSlot("game", "Game", requiredUnless = { true })
        val extra = DataSourceSlot("extra", "Extra", required = false)
        val broken = DataSourceSlot("broken", "Broken", requiredUnless = { error("no storage") })
        // game is waived because its check returns true. extra has no check, and broken's check
        // throws, yet the call still returns the one waived slot.
        assertEquals(setOf("game"), waivedSlots(app, listOf(game, extra, broken)))
        val slots = listOf(game.copy(requiredUnless = null), extra)
        // A required slot that is neither selected nor waived blocks the import. Waiving it allows
        // the import, while a slot problem or an empty multi-select blocks it again.
        assertFalse(importAllowed(slots, setOf("extra")))
        assertTrue(importAllowed(slots, setOf("extra"), waived = setOf("game")))
        assertFalse(importAllowed(slots, setOf("game"), slotProblems = setOf("game")))
        assertFalse(importAllowed(slots, setOf("game"), emptyMultiSelect = true))
        assertTrue(isAddOnBuild(setOf("game"), setOf("extra")))
        assertFalse(isAddOnBuild(setOf("game"), setOf("game", "extra")))
    }

    @Test
    fun zipReadingTierFallbackAndReuseOfSameSizeFiles() {
        val contents = "Hades II.app/Contents"
        val source = zip("$contents/MacOS/Hades II" to "bin", "$contents/Resources/Content/Packages/1080p/p.pkg" to "1080",
            "$contents/Resources/Content/Packages/720p/p.pkg" to "720", "$contents/Resources/Content/Game/g.sjson" to "game")
        // The sizes are the byte lengths of "bin", "1080", "720" and "game".
        assertEquals(listOf(3L, 4L, 3L, 4L), source.zip.entries.map { it.size })
        // Entries keep their write order, so index 2 is the 720p package.
        assertEquals("720", source.zip.open(source.zip.entries[2]).use { String(it.readBytes()) })

        val gameDir = File(app.getExternalFilesDir(null), "hades2")
        File(gameDir, "Content/Game/g.sjson").apply { parentFile!!.mkdirs() }.writeText("kept")
        File(gameDir, "Content/Packages/720p/old.pkg").apply { parentFile!!.mkdirs() }.writeText("old")
        // The two trailing lambdas get a constant false and a no-op.
        Hades2DataBuilder().build(app, BuildRequest(mapOf("hades2" to source), selections = mapOf("tier" to emptyList())), { false }) {}
        // No tier chosen: the first shipped one (1080p); the other tier's folders are removed.
        assertTrue(File(gameDir, "Content/Packages/1080p/p.pkg").isFile)
        assertFalse(File(gameDir, "Content/Packages/720p").exists())
        // "kept" and "game" are both 4 bytes, so the existing file stays and is not overwritten.
        assertEquals("kept", File(gameDir, "Content/Game/g.sjson").readText())
        // This build writes no version.txt.
        assertFalse(File(gameDir, "version.txt").exists())
    }

    @Test
    fun hades1PlanAndItsMissingFilesError() {
        val base = listOf("x64/Hades.exe", "Content/Audio/FMOD/Build/Desktop/Music.bank", "Content/Movies/Intro.bik",
            "Content/Movies/Intro.bik_atlas", "Content/Movies/720p/Intro.bik", "Content/Movies/720p/Intro.bik_atlas",
            "Content/Maps/Tartarus_01.map_text", "Content/Scripts/Main.lua", "Content/Scripts/notes.txt")
        val full = SourceFiles.of(app, zip(*base.map { "Hades/$it" to it }.toTypedArray()))
        val plan = Hades1Importer.planImport(app, full, Hades1Importer.locate(full)!!, { false })
        assertEquals("Hades", plan.root)
        // The plan's keys are relative to the "Hades" root, and notes.txt is left out.
        assertEquals((base - "Content/Scripts/notes.txt").toSet(), plan.files.keys)
        // Dropping the four entries that contain "Intro" gives the "missing 4 file(s)" error.
        val partial = SourceFiles.of(app, zip(*base.filterNot { it.contains("Intro") }.map { "Hades/$it" to it }.toTypedArray()))
        val error = runCatching { Hades1Importer.planImport(app, partial, "Hades", { false }) }.exceptionOrNull()!!
        assertTrue(error.message!!, error.message!!.contains("missing 4 file(s)"))
    }
}
