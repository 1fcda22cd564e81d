package com.wellenor.hades2.databuild

/**
 * One mod, pinned to an exact commit.
 *
 * [dir] names the directory under the source cache.
 */
data class ModPin(
    val dir: String,
    /** Repo URL, with or without the trailing .git. */
    val url: String,
    val sha: String,
    val exclude: List<String> = emptyList(),
    /** Optional Thunderstore build, tried before the repo archives. */
    val thunderstore: Thunderstore? = null,
) {
    /** Sources in the order a fetch tries them. */
    fun sources(mirrorOwner: String): List<ArchiveSource> = buildList {
        // The Thunderstore source carries its remap but never the exclude list. The repo archives
        // carry the exclude list.
        thunderstore?.let {
            add(ArchiveSource(it.downloadUrl, ArchiveSource.Kind.ZIP, strip = 0, remap = it.remap))
        }
        // The repo's own archive of the pinned commit.
        add(ArchiveSource(archiveUrl, ArchiveSource.Kind.TAR_GZ, strip = 1, exclude = exclude))
        // The same commit from the mirror owner's copy of the repo.
        add(ArchiveSource(mirrorUrl(mirrorOwner), ArchiveSource.Kind.TAR_GZ, strip = 1, exclude = exclude))
    }

    /** The repo's own archive of the pinned commit. */
    val archiveUrl: String get() = "${base()}/archive/$sha.tar.gz"

    /** The same commit's archive in [owner]'s repo of the same name. */
    fun mirrorUrl(owner: String): String =
        "https://github.com/$owner/${base().substringAfterLast('/')}/archive/$sha.tar.gz"

    private fun base(): String = url.removeSuffix(".git").trimEnd('/')
}
