package com.wellenor.hades2.databuild

/**
 * An archive at [url] plus the mapping from its internal paths to output paths.
 *
 * @property strip leading path segments removed from each archive entry.
 * @property remap `archive prefix to output prefix` pairs; longest matching prefix wins and
 * the unmatched tail is appended to the output prefix (`x/y/a` with `x/ to z/` becomes `z/y/a`).
 * @property exclude archive paths that are never mapped; an entry is excluded when it starts
 * with one of them or equals one without its trailing `/`.
 */
data class ArchiveSource(
    val url: String,
    val kind: Kind,
    val strip: Int,
    val remap: List<Pair<String, String>> = emptyList(),
    val exclude: List<String> = emptyList(),
) {
    /** Mapped output path for an archive entry, or null if the entry is excluded or maps to an empty path. */
    fun map(path: String): String? {
        // Exclusion wins over any remap rule; the trimmed form also catches the bare directory
        // entry, e.g. `dir` for `dir/`.
        if (exclude.any { path == it.trimEnd('/') || path.startsWith(it) }) return null
        val rule = remap
            .filter { path.startsWith(it.first) }
            .maxByOrNull { it.first.length }
        // An entry equal to a prefix remapped to `""` maps to an empty string, which the next line
        // turns into null.
        val mapped = if (rule == null) path else rule.second + path.removePrefix(rule.first)
        return mapped.ifEmpty { null }
    }

    enum class Kind { TAR_GZ, ZIP }
}
