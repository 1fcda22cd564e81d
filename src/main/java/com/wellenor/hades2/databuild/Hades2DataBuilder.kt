package com.wellenor.hades2.databuild

import android.content.Context
import com.wellenor.hades2.GuestVersion
import com.wellenor.hades2.Hades2ModInstaller
import com.wellenor.hades2.HadesIIApplication
import com.wellenor.hades2.R
import com.rensavio.launcher.databuild.BuildChoice
import com.rensavio.launcher.databuild.BuildOption
import com.rensavio.launcher.databuild.BuildProgress
import com.rensavio.launcher.databuild.BuildRequest
import com.rensavio.launcher.databuild.DataBuildCancelled
import com.rensavio.launcher.databuild.DataBuilder
import com.rensavio.launcher.databuild.DataSource
import com.rensavio.launcher.databuild.Inspection
import com.rensavio.launcher.log.LauncherLog
import java.io.File
import java.io.IOException

/**
 * Hades II / Hades: the "data build" for the games' file-copy install.
 * Slots `"hades2"` (a Hades II macOS app payload) and `"hades1"` (an optional
 * Hades I install). Hades II files are laid out under
 * `getExternalFilesDir(null)/hades2`; the Hades I import goes next to it.
 * - a tier option selects which asset tiers are installed; unselected tiers are
 *   skipped and removed from earlier builds;
 * - files that are already at their destination with the same size are reused
 *   instead of copied again.
 */
class Hades2DataBuilder : DataBuilder {

    override fun inspect(
        context: Context,
        sources: Map<String, DataSource?>,
        cancelled: () -> Boolean,
    ): Inspection {
        val details = LinkedHashMap<String, String>()
        val problems = LinkedHashMap<String, String>()
        val warnings = LinkedHashMap<String, String>()
        val options = mutableListOf<BuildOption>()

        sources[SLOT_HADES2]?.let { picked ->
            val source = SourceFiles.of(context, picked)
            val scan = source.locate(SourceScan.HADES2, cancelled)
            val located = scan.path
                ?.let { located(source, it) }
            if (located == null) {
                problems[SLOT_HADES2] = notFound(context, R.string.h2_build_not_found, scan)
            } else if (located.tiers.isEmpty()) {
                // A Contents/ with no tier is no supported install.
                problems[SLOT_HADES2] = context.getString(R.string.h2_build_no_tier)
            } else {
                // A missing plist version shows a placeholder text; it does not block the build.
                val version = located.version?.let { "v$it" } ?: context.getString(R.string.h2_build_no_version)
                details[SLOT_HADES2] = context.getString(
                    R.string.h2_build_found_hades2, version,
                    located.tiers.joinToString(", "),
                    whereFound(context, located.contents.removeSuffix("Contents").trimEnd('/')),
                )
                options += tierOption(context, located.tiers)
                GuestVersion.versionWarning(
                    located.version,
                    context.getString(R.string.h2_build_version_warning, GuestVersion.SUPPORTED, "2026-06-03"),
                ) { context.getString(R.string.h2_build_version_found, it) }
                    ?.let { warnings[SLOT_HADES2] = it }
            }
        }

        sources[SLOT_HADES1]?.let { picked ->
            val scan = SourceFiles.of(context, picked).locate(SourceScan.HADES1, cancelled)
            val dir = scan.path
            if (dir != null) {
                details[SLOT_HADES1] = context.getString(
                    R.string.h2_build_found_hades1, whereFound(context, dir))
            } else {
                problems[SLOT_HADES1] = notFound(context, R.string.h2_build_no_hades1, scan)
            }
        }

        // Hades I alone only imports next to an already installed Hades II.
        val notes = mutableListOf<String>()
        if (SLOT_HADES2 !in sources && SLOT_HADES1 in sources &&
            SLOT_HADES1 !in problems) {
            notes += context.getString(
                if (HadesIIApplication.gameDataReady(context))
                    R.string.h2_build_hades1_only
                else
                    R.string.h2_build_hades2_needed,
            )
        }

        return Inspection(details, problems, warnings, details = notes, options = options)
    }

    private fun tierOption(context: Context, tiers: List<String>): BuildOption = BuildOption(
        id = OPTION_TIER,
        title = context.getString(R.string.h2_build_tier_title),
        choices = tiers.map { id ->
            BuildChoice(
                id = id,
                label = context.getString(if (id == TIER_HIGH) R.string.h2_build_tier_high else R.string.h2_build_tier_low),
                description = context.getString(if (id == TIER_HIGH) R.string.h2_build_tier_high_hint else R.string.h2_build_tier_low_hint),
            )
        },
        multi = true,
        // Default to the previously chosen tier when present, otherwise the first
        // supported tier (1080p before 720p).
        defaultSelected = listOfNotNull(
            HadesIIApplication.preferredAssetTier(context).takeIf { it in tiers }
                ?: tiers.firstOrNull(),
        ),
    )

    private class Located(
        val contents: String,
        val version: String?,
        val tiers: List<String>,
    ) {
        // These are recomputed on every read from contents.
        val content get() = SourceFiles.join(contents, "Resources/Content")
        val binary get() = SourceFiles.join(contents, "MacOS/Hades II")
    }

    /** The `Contents` dir of a Hades II payload in [source], with its version and tiers. */
    private fun locate(source: SourceFiles, cancelled: () -> Boolean): Located? =
        source.locate(SourceScan.HADES2, cancelled).path?.let { located(source, it) }

    private fun located(source: SourceFiles, contents: String): Located {
        val content = SourceFiles.join(contents, "Resources/Content")
        // The order matters: 1080p comes before 720p, and the first entry is the default tier
        // choice.
        val tiers = listOf(TIER_HIGH, TIER_LOW).filter { source.isDir(SourceFiles.join(content, "Packages/$it")) }
        return Located(
            contents = contents,
            version = plistVersion(source, contents),
            tiers = tiers,
        )
    }

    /** Describe where a game tree was found; `""` is the root itself. */
    private fun whereFound(context: Context, dir: String): String = when {
        dir.isEmpty() -> context.getString(R.string.h2_build_found_self)
        else -> {
            // For example, "a/b/Hades" gives the name "Hades" under "a/b/", and "Hades" alone has
            // an empty parent and is reported at the top.
            val name = dir.substringAfterLast('/')
            val parent = dir.substringBeforeLast('/', "")
            if (parent.isEmpty()) context.getString(R.string.h2_build_found_at_top, name)
            else context.getString(R.string.h2_build_found_at, name, "$parent/")
        }
    }

    /** "no game here", plus the scan-limit note when the walk gave up. */
    private fun notFound(context: Context, message: Int, scan: SourceScan.Result): String {
        val base = context.getString(message)
        // The scan-limit note is added only when the walk stopped early, so a miss there may not
        // be final.
        return if (scan.truncated) base + " " + context.getString(R.string.h2_build_scan_limit, scan.entriesSeen) else base
    }

    /**
     * The build's CFBundleVersion from Info.plist; a bare build number becomes
     * "1.<build>". Null when the plist or the key is missing.
     */
    private fun plistVersion(source: SourceFiles, contents: String): String? =
        source.readText(SourceFiles.join(contents, "Info.plist"))?.let { body ->
            Regex("<key>CFBundleVersion</key>\\s*<string>([^<]+)</string>").find(body)?.groupValues?.get(1)?.trim()
        }?.let { build -> if (build.matches(Regex("\\d+"))) "1.$build" else build }

    @Throws(IOException::class)
    override fun build(
        context: Context,
        request: BuildRequest,
        cancelled: () -> Boolean,
        progress: (BuildProgress) -> Unit,
    ): List<String> {
        val hades2 = request.source(SLOT_HADES2)
        val hades1 = request.source(SLOT_HADES1)
        val plan = steps(
            hasHades2 = hades2 != null,
            hasHades1 = hades1 != null,
            hades2Installed = hades2 == null && HadesIIApplication.gameDataReady(context),
        )
        if (plan.isEmpty())
            error(context.getString(R.string.h2_build_not_found))
        // Without CONTENT the plan is the Hades I-only one, which steps returns only when
        // hasHades1 is true, so hades1 is non-null here.
        if (Step.CONTENT !in plan) {
            return buildHades1Only(
                context = context,
                h1Source = SourceFiles.of(context, requireNotNull(hades1)),
                consume = request.consumeSource,
                cancelled = cancelled,
                progress = progress,
            )
        }
        val h2 = request.source(SLOT_HADES2)?.let { SourceFiles.of(context, it) }
            ?: error(context.getString(R.string.h2_build_not_found))
        // The source is scanned again here; the result from inspect is not carried over, so the
        // path found can differ if the source changed in between.
        val found = locate(h2, cancelled)
            ?: error(context.getString(R.string.h2_build_not_found))
        val h1 = request.source(SLOT_HADES1)?.let { SourceFiles.of(context, it) }
        val consume = request.consumeSource
        val filesRoot = context.getExternalFilesDir(null) ?: error("device storage is unavailable")
        val gameDir = File(filesRoot, "hades2")
        val summary = mutableListOf<String>()

        // ---- planning: every parse of the sources happens before any install ----

        // Selected tiers, intersected with what the payload actually ships.
        val tiers = request.selected(OPTION_TIER).filter { it in found.tiers }
            .ifEmpty { listOfNotNull(found.tiers.firstOrNull()) }
        // This can only fail when the payload ships no tier; otherwise the fallback above supplies
        // the first shipped tier.
        if (tiers.isEmpty()) error(context.getString(R.string.h2_build_no_tier))
        // This covers every known tier not selected, including tiers the payload lacks, so
        // directories left by earlier builds for those tiers are removed too.
        val skippedTiers = listOf(TIER_HIGH, TIER_LOW).filter { it !in tiers }

        val h1Plan: Hades1Importer.ImportPlan? = h1?.let { source ->
            progress(BuildProgress(context.getString(R.string.h2_build_phase_plan_hades1)))
            val h1Root = Hades1Importer.locate(source, cancelled)
                ?: error(context.getString(R.string.h2_build_no_hades1))
            Hades1Importer.planImport(context, source, h1Root, cancelled)
        }

        // Index the payload content, leaving out the skipped tiers.
        progress(BuildProgress(context.getString(R.string.h2_build_phase_index)))
        val content = h2.walk(found.content, cancelled)
            .filterKeys { path -> skippedTiers.none { path.startsWith("Packages/$it/") || path.startsWith("Movies/$it/") } }
        val binarySize = h2.size(found.binary)

        // ---- action: install, reusing files already in place ----
        val files = content.size.toLong() + 1L
        val total = content.values.sum() + binarySize
        var done = 0L
        // Reused files still add their size, so bytes reaches total even when nothing is copied.
        var bytes = 0L
        fun tick(label: String) = progress(BuildProgress(
            context.getString(R.string.h2_build_phase_content),
            label, done, files, bytes, total,
        ))

        bytes += install(h2, found.binary, binarySize,
            File(gameDir, "Hades II"), consume)
        done += 1; tick("Hades II")

        for ((path, size) in content) {
            // Cancellation is checked before each file, so files already installed stay in place.
            // A later build reuses them through the size check in install.
            if (cancelled()) throw DataBuildCancelled()
            bytes += install(h2, SourceFiles.join(found.content, path), size,
                File(gameDir, "Content/$path"), consume)
            done += 1
            tick(path)
        }

        // Remove skipped tiers left over from earlier builds.
        skippedTiers.forEach { tier ->
            File(gameDir, "Content/Packages/$tier").deleteRecursively()
            File(gameDir, "Content/Movies/$tier").deleteRecursively()
        }

        File(gameDir, "Hades II.app/Contents/Resources").mkdirs()
        // The file is deleted when no version is known, so a version from an earlier build does
        // not remain.
        if (found.version != null)
            File(gameDir, "version.txt").writeText(found.version)
        else
            File(gameDir, "version.txt").delete()
        summary += context.getString(R.string.h2_build_summary_content, done, tiers.joinToString(", "))

        if (h1 != null && h1Plan != null) {
            val copied = copyHades1(context, h1, h1Plan, filesRoot, consume, cancelled, progress)
            summary += context.getString(R.string.h2_build_summary_hades1, copied)
        }

        EnvFile.dropMods(filesRoot)

        // ---- cleanup only after every selected component has consumed its source ----
        h1?.finish(consume, listOfNotNull(h1Plan?.root))
        h2.finish(consume, listOf(found.contents.removeSuffix("Contents").trimEnd('/')))

        LauncherLog.write("databuild", "hades2 build done: $summary")
        return summary
    }

    /**
     * A Hades I-only build next to an already installed Hades II: just the
     * Hades I import.
     */
    @Throws(IOException::class)
    private fun buildHades1Only(
        context: Context,
        h1Source: SourceFiles,
        consume: Boolean,
        cancelled: () -> Boolean,
        progress: (BuildProgress) -> Unit,
    ): List<String> {
        val filesRoot = context.getExternalFilesDir(null) ?: error("device storage is unavailable")
        progress(BuildProgress(context.getString(R.string.h2_build_phase_plan_hades1)))
        val h1Root = Hades1Importer.locate(h1Source, cancelled)
            ?: error(context.getString(R.string.h2_build_no_hades1))
        val plan = Hades1Importer.planImport(context, h1Source, h1Root, cancelled)
        val imported = copyHades1(context, h1Source, plan, filesRoot, consume, cancelled, progress)
        h1Source.finish(consume, listOf(plan.root))

        val summary = mutableListOf(context.getString(R.string.h2_build_summary_hades1, imported))
        // With mods installed, remind the player to rerun the mod install.
        if (Hades2ModInstaller.isInstalled(context)) {
            summary += context.getString(R.string.h2_build_summary_mods_rerun)
        }
        LauncherLog.write("databuild", "hades1-only import done: $summary")
        return summary
    }

    @Throws(IOException::class)
    private fun copyHades1(
        context: Context,
        h1Source: SourceFiles,
        plan: Hades1Importer.ImportPlan,
        filesRoot: File,
        consume: Boolean,
        cancelled: () -> Boolean,
        progress: (BuildProgress) -> Unit,
    ): Int = Hades1Importer.runImport(
        source = h1Source,
        plan = plan,
        filesRoot = filesRoot,
        consume = consume,
        cancelled = cancelled,
    ) { label, done, bytesDone ->
        progress(BuildProgress(
            context.getString(R.string.h2_build_phase_hades1),
            label, done.toLong(), plan.files.size.toLong(),
            bytesDone, plan.totalBytes,
        ))
    }

    /**
     * Install [path] to [target] unless a file of the same non-zero size is
     * already there; returns the size in bytes.
     */
    @Throws(IOException::class)
    private fun install(source: SourceFiles, path: String, size: Long, target: File, consume: Boolean): Long {
        // A file is reused on size alone, never on content. A zero-size source is always installed
        // again, because an empty file at the target would otherwise match any empty or failed
        // earlier write.
        if (target.isFile && size > 0 && target.length() == size) return size
        return source.install(path, target, consume)
    }

    /**
     * The declaration order matches the order steps returns. build checks only whether CONTENT is
     * present and runs the remaining steps in this same order itself.
     */
    enum class Step {
        PLAN_HADES1,
        CONTENT,
        COPY_HADES1,
        ENV,
        FINISH_HADES1,
        FINISH_HADES2,
    }

    companion object {
        const val SLOT_HADES2 = "hades2"
        const val SLOT_HADES1 = "hades1"

        const val OPTION_TIER = "tier"

        const val TIER_HIGH = "1080p"
        const val TIER_LOW = "720p"

        /**
         * The full build when Hades II is picked; a Hades I-only import when
         * Hades II is already installed; otherwise nothing.
         */
        internal fun steps(
            hasHades2: Boolean,
            hasHades1: Boolean,
            hades2Installed: Boolean,
        ): List<Step> = when {
            hasHades2 -> listOfNotNull(
                Step.PLAN_HADES1.takeIf { hasHades1 },
                Step.CONTENT,
                Step.COPY_HADES1.takeIf { hasHades1 },
                Step.ENV,
                Step.FINISH_HADES1.takeIf { hasHades1 },
                Step.FINISH_HADES2,
            )
            // A Hades I-only plan is returned only when Hades II game data is already ready;
            // otherwise nothing is built.
            hasHades1 && hades2Installed -> listOf(
                Step.PLAN_HADES1, Step.COPY_HADES1, Step.FINISH_HADES1,
            )
            else -> emptyList()
        }
    }
}
