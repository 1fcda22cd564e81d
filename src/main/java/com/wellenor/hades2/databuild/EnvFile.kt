package com.wellenor.hades2.databuild

import java.io.File
import java.io.FileNotFoundException

/**
 * Maintenance of the files-dir `env` file, whose export lines may include mod overrides
 * under [KEY_MODS].
 */
object EnvFile {
    /** The `env` variable holding mod overrides. */
    const val KEY_MODS = "HADES2_MODS"

    /** Deletes [KEY_MODS] export lines from `<filesRoot>/env`; non-mod lines are kept verbatim. */
    @Throws(FileNotFoundException::class)
    fun dropMods(filesRoot: File) {
        val env = File(filesRoot, "env")
        // A missing env file, or a directory in its place, leaves nothing to drop.
        if (!env.isFile) return
        val lines = env.readLines()
        val kept = lines.filterNot { isModsLine(it) }
        // With no mods line the file is left untouched; a rewrite would turn CRLF endings into
        // `\n` and add a trailing newline.
        if (kept.size == lines.size) return
        // Only blank lines left: delete the file instead of rewriting it.
        if (kept.all { it.isBlank() }) env.delete() else env.writeText(kept.joinToString("\n") + "\n")
    }

    /** True when [line] assigns [KEY_MODS], optionally indented and prefixed with `export `. */
    internal fun isModsLine(line: String): Boolean =
        line.trimStart().removePrefix("export ").trimStart().startsWith("$KEY_MODS=")
}
