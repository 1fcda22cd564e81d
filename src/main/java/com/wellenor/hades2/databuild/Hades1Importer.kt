package com.wellenor.hades2.databuild

import android.content.Context
import com.rensavio.launcher.databuild.DataBuildCancelled
import java.io.File

/**
 * Hades I files for Zagreus' Journey: importing them from a picked folder into
 * a launcher-owned store (`files/hades1`), placing them into the mods tree for
 * install, and moving moved files back.
 *
 * The file manifest is Zagreus' Journey's RequiredFileData.lua, bundled as an
 * APK asset ([BUNDLED_MANIFEST]).
 */
object Hades1Importer {
    const val STORE_DIR = "hades1"
    const val EXE = "x64/Hades.exe"

    /** The Zagreus' Journey version and commit this importer targets. */
    const val ZJ_VERSION = "1.3.0"
    const val ZJ_PIN = "938e18d745a5d3e3f34c11b709f7eb6e2ab73ead"
    const val GUID = "NikkelM-Zagreus_Journey"

    /** Asset path of the bundled RequiredFileData.lua. */
    const val BUNDLED_MANIFEST = "zagreus-journey/RequiredFileData.lua"

    /** Ledger of bulk files moved into the mods tree, beside the store; read by [reclaim]. */
    const val LEDGER = ".placed-in-mods"

    private const val PLUGIN_DATA = "plugins_data/$GUID"
    private const val GAME_FOLDER = "hades1"

    /** Content subtrees copied into the game folder, each with the file extension it keeps. */
    private val GAME_SUBTREES = listOf("Game" to ".sjson", "Subtitles" to ".csv", "Scripts" to ".lua")

    private class Step(val source: String, val placed: String, val bulk: Boolean)

    /** The file lists ZJ's RequiredFileData.lua declares, as the importer consumes them. */
    private class Manifest(lua: String) {
        val audio: Map<String, String> = luaMap(lua, "AudioFileMappings")
        val biks: List<String> = luaArray(lua, "BikFileNames")
        val maps: Map<String, String> = luaMap(lua, "MapFileMappings")
        val shipped: Set<String> = luaTrueSet(lua, "MapTextFileNames")
    }

    /**
     * The files one import copies.
     *
     * @property root the located root the file keys are relative to
     * @property files relative key (forward slashes) to size; [runImport] copies these keys
     * @property totalBytes the sum of all file sizes
     */
    class ImportPlan(val root: String, val files: Map<String, Long>) {
        /**
         * Summed again on each access.
         */
        val totalBytes: Long get() = files.values.sum()
    }

    /**
     * The files one install places: staged files with their destinations, and
     * files copied from the Zagreus' Journey data tree.
     *
     * @property bulk destinations whose files are moved rather than copied and
     *   recorded in the ledger
     */
    class InstallPlan(
        internal val steps: List<Pair<File, File>>,
        internal val bulk: Set<File>,
        internal val fromCache: List<Pair<File, File>>,
        val totalBytes: Long,
    ) {
        /**
         * Counts both staged steps and data-tree copies, matching what [runInstall] reports.
         */
        val fileCount: Int get() = steps.size + fromCache.size
    }

    private fun steps(
        manifest: Manifest,
        listGameFolder: (String) -> Collection<String>,
    ): List<Step> {
        val out = mutableListOf<Step>()

        for ((source, placed) in manifest.audio) {
            out += Step(
                "Content/Audio/FMOD/Build/Desktop/$source.bank",
                "$PLUGIN_DATA/Content/Audio/Desktop/$placed.bank",
                bulk = true,
            )
        }

        for (name in manifest.biks) {
            // Each name gives four steps. The 1080p copy comes from Content/Movies itself and the
            // 720p copy from its subfolder. For example, 2 names give 8 steps.
            for (ext in listOf(".bik", ".bik_atlas")) {
                out += Step(
                    "Content/Movies/$name$ext",
                    "$PLUGIN_DATA/Content/Movies/1080p/$name$ext",
                    bulk = true,
                )
                out += Step(
                    "Content/Movies/720p/$name$ext",
                    "$PLUGIN_DATA/Content/Movies/720p/$name$ext",
                    bulk = true,
                )
            }
        }

        // Map texts listed in MapTextFileNames are not placed.
        for ((source, placed) in manifest.maps) {
            // Entries whose source is in MapTextFileNames are skipped.
            if (source in manifest.shipped) continue
            out += Step(
                "Content/Maps/$source.map_text",
                "$PLUGIN_DATA/Content/Maps/$placed.map_text",
                bulk = true,
            )
        }

        // Hades.exe is copied, not moved, so the store keeps it and [present] stays true after an
        // install.
        out += Step(EXE, "$GAME_FOLDER/$EXE", bulk = false)
        for ((folder, ext) in GAME_SUBTREES) {
            for (relative in listGameFolder(folder)) {
                if (relative.endsWith(ext, ignoreCase = true)) {
                    out += Step(
                        "Content/$folder/$relative",
                        "$GAME_FOLDER/Content/$folder/$relative",
                        bulk = false,
                    )
                }
            }
        }
        // Collapse duplicate destinations, keeping the last step for each.
        return out.associateBy { it.placed }.values.toList()
    }

    /**
     * Lists at most four paths. For example, 7 missing gives four names and "(and 3 more)".
     */
    private fun missingError(missing: List<String>): Nothing = error(
        "the Hades I files are missing ${missing.size} file(s) Zagreus' Journey needs: " +
            missing.take(4).joinToString("; ") +
            (if (missing.size > 4) " (and ${missing.size - 4} more)" else ""),
    )

    /** Finds the Hades I root in [source]. */
    internal fun locate(source: SourceFiles, cancelled: () -> Boolean = { false }): String? =
        source.locate(SourceScan.HADES1, cancelled).path

    /** Sizes every file the manifest needs under [root]; fails if any is missing. */
    internal fun planImport(
        context: Context,
        source: SourceFiles,
        root: String,
        cancelled: () -> Boolean,
    ): ImportPlan {
        val lua = context.assets.open(BUNDLED_MANIFEST).use { it.readBytes().toString(Charsets.UTF_8) }
        val manifest = Manifest(lua)
        val content = SourceFiles.join(root, "Content")
        val walked = HashMap<String, Long>()
        for (sub in listOf("Movies", "Maps", "Audio/FMOD/Build/Desktop") + GAME_SUBTREES.map { it.first }) {
            for ((relative, size) in source.walk(SourceFiles.join(content, sub), cancelled)) {
                walked["Content/$sub/$relative"] = size
            }
        }
        // A negative size means Hades.exe was not found. It is then left out of walked, so the
        // missing check reports it.
        source.size(SourceFiles.join(root, EXE)).takeIf { it >= 0 }?.let { walked[EXE] = it }

        // The game-folder listing is built from the keys already walked, so no second walk is
        // needed.
        val all = steps(manifest) { folder ->
            walked.keys.filter { it.startsWith("Content/$folder/") }
                .map { it.substring("Content/$folder/".length) }
        }
        val missing = all.map { it.source }.filterNot(walked::containsKey)
        if (missing.isNotEmpty()) missingError(missing)
        // getValue cannot fail here, because every source was checked against walked above.
        return ImportPlan(root, all.associate { it.source to walked.getValue(it.source) })
    }

    /**
     * Copies the plan's files into `files/hades1`. A file already staged with
     * the planned size is skipped, so a relaunched import continues where it
     * stopped.
     */
    internal fun runImport(
        source: SourceFiles,
        plan: ImportPlan,
        filesRoot: File,
        consume: Boolean,
        cancelled: () -> Boolean,
        progress: (name: String, filesDone: Int, bytesDone: Long) -> Unit,
    ): Int {
        val store = File(filesRoot, STORE_DIR)
        var files = 0
        var bytes = 0L
        for ((relative, size) in plan.files) {
            // Files finished before cancelling stay staged, so the next run skips them.
            if (cancelled()) throw DataBuildCancelled()
            val target = File(store, relative)
            // A zero-size entry is always copied again, so an empty target is never taken as
            // already staged.
            if (!target.isFile || size <= 0 || target.length() != size) {
                source.install(SourceFiles.join(plan.root, relative), target, consume)
            }
            files += 1
            bytes += size
            progress(target.name, files, bytes)
        }
        return files
    }

    /** True when Hades.exe is in the store. */
    fun present(filesRoot: File): Boolean = File(filesRoot, "$STORE_DIR/$EXE").isFile

    /** Present in the store, or moved into the mods tree with the ledger still in place. */
    fun available(filesRoot: File): Boolean =
        present(filesRoot) ||
            File(filesRoot, "$STORE_DIR/$LEDGER").isFile && File(filesRoot, "hades2-mods/$GAME_FOLDER/$EXE").isFile

    /**
     * The install plan for the Zagreus' Journey source at [zjSource]. Bulk files
     * already moved into place by an earlier run count as present.
     */
    fun planInstall(filesRoot: File, zjSource: File, cancelled: () -> Boolean): InstallPlan {
        val required = File(zjSource, "src/Scripts/Meta/RequiredFileData.lua")
        if (!required.isFile) error("the Zagreus' Journey source has no Meta/RequiredFileData.lua")
        // The manifest comes from the source tree, not the bundled asset. A store imported against
        // a different manifest shows up as missing here.
        val manifest = Manifest(required.readText())
        val store = File(filesRoot, STORE_DIR)
        val modsRoot = File(filesRoot, "hades2-mods")
        val all = steps(manifest) { folder ->
            val folderRoot = File(store, "Content/$folder")
            // Backslashes become forward slashes, so keys match the step paths.
            folderRoot.walkTopDown().filter { it.isFile }
                .map { it.relativeTo(folderRoot).path.replace('\\', '/') }.toList()
        }
        val placements = mutableListOf<Pair<File, File>>()
        val missing = mutableListOf<String>()
        val bulk = mutableSetOf<File>()
        for (step in all) {
            val from = File(store, step.source)
            val to = File(modsRoot, step.placed)
            when {
                from.isFile -> placements += from to to
                // Already moved on an earlier run: nothing left to move.
                step.bulk && to.isFile -> placements += from to to
                else -> {
                    missing += step.source
                    // A missing step is never added to the bulk set.
                    continue
                }
            }
            if (step.bulk) bulk += to
        }
        if (missing.isNotEmpty()) {
            error(
                "the imported Hades I files are missing ${missing.size} file(s) this " +
                    "Zagreus' Journey needs (${missing.take(4).joinToString("; ")}). " +
                    "Import game data again with the Hades I files.",
            )
        }
        val data = File(zjSource, "data")
        if (!data.isDirectory) error("the Zagreus' Journey source has no data/ tree")
        val cache = File(modsRoot, PLUGIN_DATA)
        val fromCache = data.walkTopDown()
            .onEach { if (cancelled()) throw DataBuildCancelled() }
            .filter { it.isFile }
            .map { file -> file to File(cache, file.relativeTo(data).path.replace('\\', '/')) }
            .toList()
        // Bulk files already moved are sized at their placed path, matching what [runInstall]
        // adds.
        val total = placements.sumOf { (from, to) -> if (from.isFile) from.length() else to.length() } +
            fromCache.sumOf { it.first.length() }
        return InstallPlan(placements, bulk, fromCache, total)
    }

    /**
     * Places the plan's files into the mods tree. Bulk files are moved, each
     * recorded in [LEDGER] before it is touched so an interrupted run can be
     * reclaimed; other files are copied unless one of the same size is already
     * there. The hiddenConfig is written last.
     */
    fun runInstall(
        filesRoot: File,
        plan: InstallPlan,
        cancelled: () -> Boolean,
        progress: (name: String, filesDone: Int, bytesDone: Long) -> Unit,
    ): Int {
        val ledger = File(filesRoot, "$STORE_DIR/$LEDGER")
        var files = 0
        var bytes = 0L
        for ((from, to) in plan.steps) {
            if (cancelled()) throw DataBuildCancelled()
            // The size is read before the move, since a bulk source is gone afterwards. A file
            // moved on an earlier run is sized at its placed path.
            val size = if (from.isFile) from.length() else to.length()
            to.parentFile?.mkdirs()
            if (to in plan.bulk) {
                if (from.isFile) {
                    // Each ledger line is the store path, a tab, then the placed path, which is
                    // the format [reclaim] splits on. It is appended before the move, so a run
                    // that stops mid-move still lists the file.
                    ledger.appendText("${from.path}\t${to.path}\n")
                    // A stale file at the destination is removed first, because renameTo does not
                    // reliably replace an existing file.
                    if (to.exists()) to.delete()
                    // renameTo can fail, for example across file systems. Copying and then
                    // deleting the source still leaves the file only at its destination.
                    if (!from.renameTo(to)) {
                        from.copyTo(to, overwrite = true)
                        from.delete()
                    }
                }
            } else if (!to.isFile || to.length() != from.length()) {
                from.copyTo(to, overwrite = true)
            }
            files += 1
            bytes += size
            progress(to.name, files, bytes)
        }
        for ((from, to) in plan.fromCache) {
            if (cancelled()) throw DataBuildCancelled()
            if (!to.isFile || to.length() != from.length()) {
                to.parentFile?.mkdirs()
                from.copyTo(to, overwrite = true)
            }
            files += 1
            bytes += from.length()
            progress(to.name, files, bytes)
        }
        writeHiddenConfig(File(filesRoot, "hades2-mods/$PLUGIN_DATA"))
        return files
    }

    /**
     * Moves the files listed in the ledger back to their store paths and
     * deletes the ledger.
     *
     * @return the number of files moved back
     */
    fun reclaim(filesRoot: File): Int {
        val ledger = File(filesRoot, "$STORE_DIR/$LEDGER")
        if (!ledger.isFile) return 0
        var moved = 0
        for (line in ledger.readLines()) {
            val tab = line.indexOf('\t')
            // Lines without a tab, or with an empty store path, are ignored.
            if (tab <= 0) continue
            val store = File(line.substring(0, tab))
            val placed = File(line.substring(tab + 1))
            // A store file that already exists is never overwritten. An entry with nothing placed
            // is dropped.
            if (!placed.isFile || store.isFile) continue
            store.parentFile?.mkdirs()
            if (placed.renameTo(store) || runCatching { placed.copyTo(store, true); placed.delete() }.isSuccess) {
                moved += 1
            }
        }
        // The ledger is deleted even when some entries were skipped or failed to move back.
        ledger.delete()
        return moved
    }

    /** Writes the plugin's cache/hiddenConfig.sjson for [ZJ_VERSION]. */
    private fun writeHiddenConfig(pluginData: File) {
        val cache = File(pluginData, "cache").apply { mkdirs() }
        File(cache, "hiddenConfig.sjson").writeText(
            "{DeveloperMode=false,MustShowUninstallFailureScreen=false," +
                "InstalledModVersion=\"$ZJ_VERSION\",EnableVanillaDebugKeybinds=false," +
                "InstallationFailReason=\"\",IsValidInstallation=false," +
                "HasShownSuccessfulInstallScreen=false,MustShowIncompatibleModsInstallScreen=false}\n",
        )
    }

    /** Body of the top-level `mod.<name> = { ... }` block. */
    private fun luaBlock(source: String, name: String): String {
        // (?m) with ^ matches only a `mod.<name>` that starts a line. The name is escaped so its
        // characters match literally.
        val head = Regex("""(?m)^mod\.${Regex.escape(name)}\s*=\s*\{""").find(source)
            ?: error("RequiredFileData.lua has no mod.$name")
        var depth = 0
        // The scan starts on the opening brace itself, so depth reaches 1 at once. The returned
        // body excludes both braces.
        for (index in head.range.last until source.length) {
            when (source[index]) {
                '{' -> depth++
                '}' -> if (--depth == 0) return source.substring(head.range.last + 1, index)
            }
        }
        error("mod.$name is not closed")
    }

    /**
     * Drops a `--` comment through the end of its line, unless the `--` opens a long bracket such
     * as `--[[` or `--[==[`.
     */
    private fun decomment(text: String) = text.replace(Regex("""--(?!\[=*\[).*"""), "")

    /**
     * Every quoted string in the block, in order of appearance.
     */
    private fun luaArray(source: String, name: String): List<String> =
        Regex("""\"([^\"]+)\"""").findAll(decomment(luaBlock(source, name))).map { it.groupValues[1] }.toList()

    private fun luaMap(source: String, name: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Entries take three forms: `["a"] = "b"`, `a = "b"`, or a bare `"a"`, which maps to
        // itself.
        for (raw in decomment(luaBlock(source, name)).split(',')) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val mapping = Regex("""^\[\"([^\"]+)\"\]\s*=\s*\"([^\"]+)\"$""").find(line)
                ?: Regex("""^(\w+)\s*=\s*\"([^\"]+)\"$""").find(line)
            if (mapping != null) {
                out[mapping.groupValues[1]] = mapping.groupValues[2]
                continue
            }
            Regex("""^\"([^\"]+)\"$""").find(line)?.let { out[it.groupValues[1]] = it.groupValues[1] }
        }
        return out
    }

    /**
     * Matches `["x"] = true` or `x = true`. The key comes from whichever of the two groups
     * matched.
     */
    private fun luaTrueSet(source: String, name: String): Set<String> =
        Regex("""(?:\[\"([^\"]+)\"\]|(\w+))\s*=\s*true""")
            .findAll(decomment(luaBlock(source, name)))
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter(String::isNotEmpty)
            .toSet()
}
