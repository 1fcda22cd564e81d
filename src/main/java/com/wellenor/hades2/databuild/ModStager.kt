package com.wellenor.hades2.databuild

import android.content.Context
import com.rensavio.launcher.databuild.DataBuildCancelled
import java.io.File
import org.json.JSONObject

/**
 * Builds the mods directory from the fetched source checkouts.
 *
 * runtime/, plugins/ and bootstrap.lua are deleted and rebuilt on every run,
 * so a stale plugin from an earlier run cannot survive.
 *
 * Plugin versions are read from the runtime loader.lua asset, the same file
 * installed to `runtime/`.
 */
class ModStager(
    private val context: Context,
    private val cacheRoot: File,
    private val modsRoot: File,
    /** Plugin guids dropped from the staged set. */
    private val exclude: Set<String> = emptySet(),
) {

    /** What one run staged, for the build progress detail line. */
    class Report(val plugins: Int, val files: Int, val bytes: Long)

    /** Source location of every plugin, relative to the cache root. */
    private val plugins: List<Pair<String, String>> = listOf(
        "LuaENVY-ENVY" to "LuaENVY-ENVY",
        "SGG_Modding-ENVY" to "ENVY",
        "SGG_Modding-Chalk" to "Chalk",
        "SGG_Modding-SJSON" to "SJSON-Plugin",
        "SGG_Modding-ReLoad" to "ReLoad",
        "SGG_Modding-DemonDaemon" to "DemonDaemon",
        "SGG_Modding-ModUtil" to "ModUtil",
        "zannc-GodsAPI" to "zannc-GodsAPI-2.1.0",
        "zannc-KeepsakeExtender" to "zannc-KeepsakeExtender-1.0.1",
        "zannc-SharedKeepsakePort" to "zannc-SharedKeepsakePort",
        "NikkelM-Cosmetics_API" to "Hades-II-CosmeticsAPI",
        "NikkelM-Hades_OST_for_the_Music_Maker" to "Hades-II-UnlockHadesMusic-1.4.6",
        "Siuhnexus-BountyAPI" to "BountyAPI",
        "BlueRaja-IncantationsAPI" to "Hades-2-Mods/IncantationsAPI",
        "NikkelM-Zagreus_Journey" to "Hades-II-HadesBiomes",
        "Wistiti-HermesDuos" to "HermesDuos",
        "Wistiti-WrathOfOlympus" to "WrathOfOlympus",
        "BlueRaja-FavorOfTheGods" to "Hades-2-Mods/FavorOfTheGods",
        "ReadEmAndWeep-Flip_the_Arcana_Mod" to "Flip_the_Arcana_Mod",
    )

    /** Plugin data copied under plugins_data/<guid>: (guid, source path relative
     *  to the cache root, sub-path inside the target; empty means the target
     *  root itself). */
    private val pluginData: List<Triple<String, String, String>> = listOf(
        Triple("NikkelM-Hades_OST_for_the_Music_Maker",
            "Hades-II-UnlockHadesMusic-1.4.6/data",
            ""),
        Triple("Wistiti-HermesDuos",
            "HermesDuos/data",
            "Content/Packages"),
        Triple("Wistiti-WrathOfOlympus",
            "WrathOfOlympus/data",
            "Content/Packages"),
        Triple("ReadEmAndWeep-Flip_the_Arcana_Mod",
            "Flip_the_Arcana_Mod/data",
            "Content/Packages"),
    )

    /** The plugin set actually staged: the full list minus the excluded guids. */
    private val staged: List<Pair<String, String>>
        get() = plugins.filter { it.first !in exclude }

    fun stage(cancelled: () -> Boolean, progress: (String, Int, Int) -> Unit): Report {
        // Only runtime/, plugins/ and bootstrap.lua are cleared. plugins_data/ and config/ are
        // kept, so config written earlier survives, and data files are overwritten only where a
        // staged file has the same path.
        File(modsRoot, "runtime").deleteRecursively()
        File(modsRoot, "plugins").deleteRecursively()
        File(modsRoot, "bootstrap.lua").delete()
        for (d in listOf("runtime", "plugins", "plugins_data", "config"))
            File(modsRoot, d).mkdirs()

        copyAsset("mod-runtime/bootstrap.lua", File(modsRoot, "bootstrap.lua"))
        // The returned text feeds orderVersions, so recorded versions always match the loader.lua
        // installed here.
        val loaderLua = copyAsset("mod-runtime/loader.lua", File(modsRoot, "runtime/loader.lua"))
        copyAsset("mod-runtime/rom.lua", File(modsRoot, "runtime/rom.lua"))
        copyAsset("mod-runtime/mapsweep.lua", File(modsRoot, "runtime/mapsweep.lua"))
        copyAsset("mod-runtime/dual_screen.lua", File(modsRoot, "runtime/dual_screen.lua"))

        val versions = orderVersions(loaderLua)
        var files = 0
        var bytes = 0L
        val active = staged
        val data = pluginData.filter { it.first !in exclude }
        // Both loops share one counter. With no exclusions that is 19 plugins plus 4 data sets, 23
        // steps, and the data steps report as 20 to 23.
        val total = active.size + data.size
        for ((index, pair) in active.withIndex()) {
            val (guid, dir) = pair
            if (cancelled()) throw DataBuildCancelled()
            progress(guid, index + 1, total)
            val source = File(cacheRoot, dir)
            // The plugin code is either in src/ or, with main.lua, at the
            // checkout root; a missing checkout is a named stage failure.
            if (!source.isDirectory)
                error(missingSourceMessage(guid, dir))
            // src/ takes precedence. main.lua at the checkout root is used only when there is no
            // src/ directory.
            val root = if (File(source, "src").isDirectory) File(source, "src")
            else if (File(source, "main.lua").isFile) source
            else error("mod source $dir has neither src/ nor main.lua")
            val target = File(modsRoot, "plugins/$guid")
            val copied = copyTree(root, target, cancelled)
            files += copied.first
            bytes += copied.second
            // The manifest, toml and icon are read from the checkout root, not from src/. A guid
            // with no ORDER entry in loader.lua gets a null version.
            writeModInfo(guid, source, target, versions[guid])
        }
        for ((index, pair) in data.withIndex()) {
            val (guid, dir, sub) = pair
            if (cancelled()) throw DataBuildCancelled()
            progress("$guid data", active.size + index + 1, total)
            val source = File(cacheRoot, dir)
            if (!source.isDirectory) error("mod data $dir is not in the fetched source")
            var target = File(modsRoot, "plugins_data/$guid")
            // An empty sub copies straight into plugins_data/<guid>.
            if (sub.isNotEmpty()) target = File(target, sub)
            val copied = copyTree(source, target, cancelled)
            files += copied.first
            bytes += copied.second
        }
        // The plugin count excludes the data sets, but the file and byte totals include them.
        return Report(active.size, files, bytes)
    }

    /** The stage-failure message for a plugin whose source is not in the
     *  download cache. Zagreus' Journey needs the Hades I game files, so its
     *  message names the game import. */
    private fun missingSourceMessage(guid: String, dir: String): String {
        return if (guid == "NikkelM-Zagreus_Journey") {
            "the Zagreus' Journey source ($dir) was not downloaded. " +
                "Import the Hades I game files first, then install the mods again."
        } else {
            "the source of $guid ($dir) is not in the download cache"
        }
    }

    /** Write enabled-mods.txt into modsRoot, seeded with the dependency closure
     *  of the selected mods. The base plugins are never written: the loader
     *  does not filter them. */
    fun writeEnabledMods(selected: List<String>) {
        val requires = mapOf(
            "NikkelM-Zagreus_Journey" to listOf(
                "zannc-GodsAPI", "zannc-KeepsakeExtender",
                "zannc-SharedKeepsakePort", "NikkelM-Cosmetics_API",
                "NikkelM-Hades_OST_for_the_Music_Maker",
            ),
            "zannc-SharedKeepsakePort" to listOf("zannc-GodsAPI", "zannc-KeepsakeExtender"),
            "Wistiti-HermesDuos" to listOf("zannc-GodsAPI"),
            "Wistiti-WrathOfOlympus" to listOf("zannc-GodsAPI", "Siuhnexus-BountyAPI"),
            "BlueRaja-FavorOfTheGods" to listOf("BlueRaja-IncantationsAPI"),
            "ReadEmAndWeep-Flip_the_Arcana_Mod" to listOf("BlueRaja-IncantationsAPI"),
        )
        // The insertion-ordered set keeps guids in first-visit order. add() returning false stops
        // duplicates and cycles. Selecting WrathOfOlympus writes Wrath, GodsAPI, BountyAPI.
        val closure = linkedSetOf<String>()
        val queue = ArrayDeque(selected)
        while (queue.isNotEmpty()) {
            val guid = queue.removeFirst()
            // Requirements are followed transitively. Zagreus_Journey pulls in SharedKeepsakePort,
            // whose own requirements are already queued and are skipped.
            if (closure.add(guid)) requires[guid]?.forEach { queue.addLast(it) }
        }
        File(modsRoot, "enabled-mods.txt").writeText(listOf(
            "# Enabled mods, one plugin guid per line. Written by the launcher's Manage Mods",
            "# screen, and seeded here with the dependency closure of what this build staged.",
            "# The 7 base plugins are never listed: the loader does not filter them.",
        ).plus(closure).joinToString("\n") + "\n")
    }

    /** Emit pache-modinfo.json + icon.png into the staged plugin directory,
     *  from the mod's manifest.json and thunderstore.toml (the toml values win).
     *  thunderstore.toml is parsed with three regex captures, and nothing is
     *  written when neither a name nor a description was found. */
    private fun writeModInfo(guid: String, sourceRoot: File, target: File, version: String?) {
        var displayName: String? = null
        var author: String? = null
        var description: String? = null

        val manifest = File(sourceRoot, "manifest.json")
        if (manifest.isFile) {
            // A manifest that fails to parse is ignored, and the toml values alone decide.
            val json = runCatching { JSONObject(manifest.readText()) }.getOrNull()
            if (json != null) {
                // optString gives "" for a missing key. ifBlank turns it into null, so the toml
                // step and the check below treat it as absent.
                displayName = json.optString("name").ifBlank { null }
                author = json.optString("namespace").ifBlank { null }
                description = json.optString("description").ifBlank { null }
            }
        }
        val toml = File(sourceRoot, "thunderstore.toml")
        if (toml.isFile) {
            val body = toml.readText()
            // These run after the manifest, so toml values win. An empty quoted value still
            // overrides and counts as found.
            TOML_NAME.find(body)?.groupValues?.get(1)?.let { displayName = it }
            TOML_NAMESPACE.find(body)?.groupValues?.get(1)?.let { author = it }
            TOML_DESCRIPTION.find(body)?.groupValues?.get(1)?.let { description = it }
        }
        // The icon is copied only when metadata is written.
        if (displayName == null && description == null) return

        val icon = File(sourceRoot, "icon.png")
        if (icon.isFile) icon.copyTo(File(target, "icon.png"), overwrite = true)

        File(target, "pache-modinfo.json").writeText(
            JSONObject().apply {
                put("guid", guid)
                // org.json's put with a null value removes the key, so missing fields are left out
                // of the file.
                put("name", displayName?.replace('_', ' '))
                put("version", version)
                put("author", author)
                put("description", description)
                // JSONObject.NULL keeps the "icon" key present, unlike the other null fields.
                put("icon", if (icon.isFile) "icon.png" else JSONObject.NULL)
            }.toString())
    }

    /** guid -> version from the loader.lua ORDER entries. */
    private fun orderVersions(loaderLua: String): Map<String, String> {
        // If a guid appears twice, associate keeps the later version.
        return ORDER_ENTRY.findAll(loaderLua).associate {
            it.groupValues[1] to it.groupValues[2]
        }
    }

    private fun copyAsset(assetPath: String, target: File): String {
        target.parentFile?.mkdirs()
        val bytes = context.assets.open(assetPath).use { it.readBytes() }
        target.writeBytes(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /** Recursive copy; returns (file count, byte count). */
    private fun copyTree(source: File, target: File, cancelled: () -> Boolean): Pair<Int, Long> {
        var files = 0
        var bytes = 0L
        // walkTopDown yields the source directory and subdirectories too. Only files are copied,
        // so empty directories are not recreated.
        for (file in source.walkTopDown()) {
            if (cancelled()) throw DataBuildCancelled()
            if (!file.isFile) continue
            // Backslashes are normalised so the relative path resolves the same way under target.
            val relative = file.relativeTo(source).path.replace('\\', '/')
            val out = File(target, relative)
            out.parentFile?.mkdirs()
            file.copyTo(out, overwrite = true)
            files++
            bytes += file.length()
        }
        return files to bytes
    }

    companion object {
        /**
         * Matches only guid before version, both single-quoted, e.g. guid = 'X', version = '1.0'.
         */
        private val ORDER_ENTRY = Regex(
            """guid\s*=\s*'([^']+)'\s*,\s*version\s*=\s*'([^']+)'""")

        /**
         * (?m) anchors ^ at each line, and find takes the first matching line anywhere in the
         * file. The capture ends at the next double quote.
         */
        private val TOML_NAME = Regex(
            """(?m)^\s*name\s*=\s*"([^"]*)"""")
        private val TOML_NAMESPACE = Regex(
            """(?m)^\s*namespace\s*=\s*"([^"]*)"""")
        private val TOML_DESCRIPTION = Regex(
            """(?m)^\s*description\s*=\s*"([^"]*)"""")
    }
}
