/*
 * Checks two rules of the data build: where the first game's install is found in a scanned path
 * tree, and the ordered archive sources and path mappings that a mod pin yields.
 */
package com.wellenor.hades2.databuild

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SourceRulesTest {
    @Test
    fun hades1IsFoundByTheFolderHoldingHadesExe() {
        val tree = SourceScan.PathTree(listOf("Games/Hades/x64/Hades.exe", "Games/Hades/Content/Game/a.sjson"))
        assertEquals("Games/Hades", SourceScan.find(tree, SourceScan.HADES1).path)
        // The root is the folder that holds x64/Hades.exe, two levels above the exe; an exe under
        // x86 gives no path.
        assertNull(SourceScan.find(SourceScan.PathTree(listOf("Hades/Content/a", "Hades/x86/Hades.exe")), SourceScan.HADES1).path)
    }

    @Test
    fun pinsYieldThunderstoreThenRepoThenMirrorArchives() {
        val zj = ModPins.byDir(ModPins.ZAGREUS_JOURNEY_DIR)
        val sources = zj.sources("mirror")
        assertEquals(listOf(ArchiveSource.Kind.ZIP, ArchiveSource.Kind.TAR_GZ, ArchiveSource.Kind.TAR_GZ), sources.map { it.kind })
        assertEquals("https://thunderstore.io/package/download/NikkelM/Zagreus_Journey/1.3.0/", sources[0].url)
        // The zip source maps plugins_data/x to data/x. The repository tarball drops img/ paths by
        // mapping them to null, and with a mirror owner the last source's URL uses that owner.
        assertEquals("data/x", sources[0].map("plugins_data/x"))
        assertEquals("https://github.com/NikkelM/Hades-II-HadesBiomes/archive/${zj.sha}.tar.gz", sources[1].url)
        assertNull(sources[1].map("img/a.png"))
        assertEquals("https://github.com/mirror/BountyAPI/archive/ccca66b39a65defdf54b4be3d5b77f40d0bb5389.tar.gz",
            ModPins.byDir("BountyAPI").sources("mirror").last().url)
    }
}
