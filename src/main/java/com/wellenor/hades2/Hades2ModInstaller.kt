package com.wellenor.hades2

import android.content.Context
import android.text.format.Formatter
import com.wellenor.hades2.databuild.EnvFile
import com.wellenor.hades2.databuild.Hades1Importer
import com.wellenor.hades2.databuild.ModFetcher
import com.wellenor.hades2.databuild.ModPins
import com.wellenor.hades2.databuild.ModStager
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.databuild.BuildProgress
import com.rensavio.launcher.databuild.DataBuildCancelled
import com.rensavio.launcher.databuild.ProgressSink
import com.rensavio.launcher.log.LauncherLog
import java.io.File
import kotlin.math.max

class Hades2ModInstaller(private val context: Context) {

    /**
     * Every throw from install, including DataBuildCancelled, ends up in the failed Result after
     * one log line and is never rethrown.
     */
    fun run(sink: ProgressSink): Result<Unit> = runCatching { install(sink) }
        .onFailure { LauncherLog.write("mods", "mod install stopped: ${it.message}") }

    private fun install(sink: ProgressSink) {
        val cancelled = { sink.isCancelled }
        val filesRoot = context.getExternalFilesDir(null)
            ?: error("device storage is unavailable")
        val modsRoot = File(filesRoot, MODS_DIR)
        val knownMods = LauncherHost.config.modManagement?.mods?.map { it.guid }?.toSet()
            ?: error("mod management is unavailable")

        // This must run before the delete below, because it is given modsRoot and the wipe removes
        // that folder; a null result falls back to the canonical list further down.
        val previousEnabled = BundledDualScreenMod.previousSelection(modsRoot, knownMods)

        sink.report(BuildProgress(context.getString(R.string.h2_mods_phase_wipe)))
        val kept = Hades1Importer.reclaim(filesRoot)
        // deleteRecursively can remove part of the tree and still return false, so the build stops
        // instead of staging over leftovers.
        if (modsRoot.exists() && !modsRoot.deleteRecursively()) {
            error("could not delete ${modsRoot.absolutePath}")
        }
        val withZagJourney = Hades1Importer.present(filesRoot)
        LauncherLog.write(
            "mods",
            "install: wiped $MODS_DIR ($kept Hades I file(s) kept), Zagreus' Journey " +
                if (withZagJourney) "included" else "skipped (no Hades I files)",
        )

        val cacheRoot = File(filesRoot, "databuild-cache")
        val cacheMods = File(cacheRoot, "mods").apply { mkdirs() }
        val pins = if (withZagJourney) ModPins.ALL
        else ModPins.ALL.filterNot { it.dir == ModPins.ZAGREUS_JOURNEY_DIR }
        val fetcher = ModFetcher(cacheMods)
        fetcher.fetchAll(pins, cancelled) { name, doneBytes, totalBytes, bytesPerSecond, doneCount, totalCount ->
            val fetched = Formatter.formatShortFileSize(context, doneBytes)
            // With a rate the line shows name, size and speed; with bytes but no rate, name and
            // size; before any bytes, just the name.
            val text = when {
                bytesPerSecond > 0 -> context.getString(
                    R.string.h2_build_fetch_rate,
                    name, fetched, Formatter.formatShortFileSize(context, bytesPerSecond),
                )
                doneBytes > 0 -> context.getString(R.string.h2_build_fetch_started, name, fetched)
                else -> name
            }
            // The byte total is raised to doneBytes when the download overshoots; for example,
            // total 900 and done 1000 gives 1000. Otherwise the bar would pass 100 percent. A
            // non-positive total is reported as 0.
            sink.report(BuildProgress(
                context.getString(R.string.h2_build_phase_fetch),
                text,
                doneCount.toLong(),
                totalCount.toLong(),
                doneBytes,
                if (totalBytes > 0) max(totalBytes, doneBytes) else 0L,
            ))
        }

        // Without Hades I files, Zagreus' Journey is left out of staging.
        val exclude = if (withZagJourney) emptySet() else setOf("NikkelM-Zagreus_Journey")
        val stager = ModStager(context, cacheMods, modsRoot, exclude)
        stager.stage(cancelled) { name, index, count ->
            sink.report(BuildProgress(
                context.getString(R.string.h2_build_phase_mods), name, index.toLong(), count.toLong(),
            ))
        }

        if (withZagJourney) {
            sink.report(BuildProgress(context.getString(R.string.h2_build_phase_plan_hades1)))
            // The source is read from cacheMods, so this step has to finish before cacheRoot is
            // deleted below.
            val journey = fetcher.sourceDir(ModPins.byDir(ModPins.ZAGREUS_JOURNEY_DIR))
            val plan = Hades1Importer.planInstall(filesRoot, journey, cancelled)
            // The totals come from the plan, which is fixed before any file is written.
            Hades1Importer.runInstall(filesRoot, plan, cancelled) { item, done, written ->
                sink.report(BuildProgress(
                    context.getString(R.string.h2_build_phase_hades1),
                    item,
                    done.toLong(),
                    plan.fileCount.toLong(),
                    written,
                    plan.totalBytes,
                ))
            }
        }

        val canonical = mutableListOf<String>()
        if (withZagJourney) canonical.add("NikkelM-Zagreus_Journey")
        canonical.addAll(listOf(
            "Wistiti-HermesDuos", "Wistiti-WrathOfOlympus",
            "BlueRaja-FavorOfTheGods", "ReadEmAndWeep-Flip_the_Arcana_Mod",
        ))
        // Keep the previous selection, minus mods that are no longer installed.
        val selection = previousEnabled
            ?.filter { it == "RensaVio-DualScreen" || File(modsRoot, "plugins/$it").isDirectory }
            ?: canonical
        // A previous selection that is empty stays empty rather than falling back to the canonical
        // list. RensaVio-DualScreen is kept even though it has no plugins folder.
        stager.writeEnabledMods(selection)

        EnvFile.dropMods(filesRoot)

        // The cache is removed even on cancel. A cancel seen only here leaves the staged mods and
        // enabled list written but skips completeInstall.
        cacheRoot.deleteRecursively()
        if (cancelled()) throw DataBuildCancelled()
        BundledDualScreenMod.completeInstall(modsRoot)
        LauncherLog.write("mods", "install: done")
    }

    companion object {
        const val MODS_DIR = "hades2-mods"

        /**
         * This checks only that the plugins folder exists; it returns false when storage is
         * unavailable.
         */
        fun isInstalled(context: Context): Boolean =
            context.getExternalFilesDir(null)?.let { File(it, "$MODS_DIR/plugins").isDirectory } == true

        fun hades1Importable(context: Context): Boolean =
            context.getExternalFilesDir(null)?.let(Hades1Importer::present) == true

        fun hades1Present(context: Context): Boolean =
            context.getExternalFilesDir(null)?.let(Hades1Importer::available) == true
    }
}
