/*
 * Checks mod rules one at a time on the external hades2-mods folder. They cover fetching a pinned
 * archive from a local HTTP server, expanding enabled mods with their dependencies, the runnable
 * subset, the bake cache kept per enabled set, the runtime refresh done once per build, and a
 * cancelled install. tarGz builds a minimal gzip-compressed tar, so the fetcher is fed without any
 * outside network.
 */
package com.wellenor.hades2.mods

import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.databuild.BuildProgress
import com.rensavio.launcher.databuild.DataBuildCancelled
import com.rensavio.launcher.databuild.ProgressSink
import com.rensavio.launcher.mods.ModEnabledStore
import com.sun.net.httpserver.HttpServer
import com.wellenor.hades2.Hades2ModInstaller
import com.wellenor.hades2.ModBakeCache
import com.wellenor.hades2.ModRuntimeRefresh
import com.wellenor.hades2.databuild.ModFetcher
import com.wellenor.hades2.databuild.ModPin
import com.wellenor.hades2.databuild.ModStager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class ModRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mods get() = File(app.getExternalFilesDir(null), "hades2-mods")
    private val spec get() = LauncherHost.config.modManagement!!

    /**
     * Writes one ustar entry per pair: a 512-byte header, the text, then zeros up to the next
     * 512-byte boundary.
     */
    private fun tarGz(vararg files: Pair<String, String>): ByteArray {
        val tar = ByteArrayOutputStream()
        for ((name, text) in files) {
            val header = ByteArray(512)
            // The name goes at offset 0 and the size at 124, as 11 octal digits and a NUL. The
            // size is text.length, which equals the byte count only for ASCII text.
            name.toByteArray().copyInto(header)
            "%011o\u0000".format(text.length).toByteArray().copyInto(header, 124)
            // Typeflag '0' at 156 marks a regular file. The checksum is the sum of all header
            // bytes with its own 8-byte field at 148 taken as spaces, then written into that field
            // as six octal digits, a NUL and a space.
            header[156] = '0'.code.toByte()
            "        ".toByteArray().copyInto(header, 148)
            "%06o\u0000 ".format(header.sumOf { it.toInt() and 0xff }).toByteArray().copyInto(header, 148)
            tar.write(header)
            tar.write(text.toByteArray())
            // Pads to whole blocks: 8 bytes of text get 504 zeros, and 512 bytes get (512 - 0) %
            // 512 = 0.
            tar.write(ByteArray((512 - text.length % 512) % 512))
        }
        // Two zero blocks end the archive.
        tar.write(ByteArray(1024))
        return ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(tar.toByteArray()) } }.toByteArray()
    }

    @Test
    fun fetchFromALocalServerWritesTheMarkerAndIsReused() {
        val requests = mutableListOf<String>()
        // Port 0 binds any free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val body = tarGz("m-abc/src/main.lua" to "return 1", "m-abc/img/logo.png" to "png", "m-abc/README.md" to "hi")
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val pin = ModPin("m", "http://127.0.0.1:${server.address.port}/o/m.git", "abc", exclude = listOf("img/"))
            val cache = File(app.cacheDir, "fetch")
            val first = ModFetcher(cache).fetchAll(listOf(pin), { false }) { _, _, _, _, _, _ -> }
            assertEquals(1, first.fetched)
            // The request path drops .git from the pin's URL and appends archive/<sha>.tar.gz.
            assertEquals(listOf("/o/m/archive/abc.tar.gz"), requests)
            // The archive's top folder m-abc is replaced by the pin's dir, and the excluded img/
            // subtree is not extracted; no m.partial folder is left behind.
            assertEquals("return 1", File(cache, "m/src/main.lua").readText())
            assertFalse(File(cache, "m/img").exists())
            assertFalse(File(cache, "m.partial").exists())
            assertTrue(ModFetcher(cache).isFetched(pin))
            // A second fetch of the same pin is counted as reused and makes no new request. The
            // same pin with another sha is not fetched.
            assertEquals(1, ModFetcher(cache).fetchAll(listOf(pin), { false }) { _, _, _, _, _, _ -> }.reused)
            assertEquals(1, requests.size)
            assertFalse(ModFetcher(cache).isFetched(pin.copy(sha = "def")))
        } finally {
            // Stopped in finally so that a failed assert does not leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun dependencyClosureAndRunnableMods() {
        mods.mkdirs()
        ModStager(app, File(app.cacheDir, "none"), mods).writeEnabledMods(listOf("Wistiti-WrathOfOlympus"))
        // The written file lists the chosen mod first, then its dependencies; # lines are left out
        // of the comparison.
        assertEquals(listOf("Wistiti-WrathOfOlympus", "zannc-GodsAPI", "Siuhnexus-BountyAPI"),
            File(mods, "enabled-mods.txt").readLines().filterNot { it.startsWith("#") })
        // closure keeps the same order: the requested mod, then its five dependencies.
        assertEquals(listOf("NikkelM-Zagreus_Journey", "zannc-GodsAPI", "zannc-KeepsakeExtender", "zannc-SharedKeepsakePort",
            "NikkelM-Cosmetics_API", "NikkelM-Hades_OST_for_the_Music_Maker"), ModEnabledStore.closure(spec, listOf("NikkelM-Zagreus_Journey")).toList())
        File(mods, "plugins/Wistiti-WrathOfOlympus").mkdirs()
        File(mods, "plugins/NikkelM-Zagreus_Journey").mkdirs()
        File(mods, "enabled-mods.txt").writeText("Wistiti-WrathOfOlympus\nNikkelM-Zagreus_Journey # needs Hades I\nRensaVio-DualScreen\n")
        val prefs = app.getSharedPreferences("hades2", 0)
        // Of the three enabled lines only one is runnable. The dual-screen mod has no plugin
        // folder yet, and the line with a trailing # note is left out although its plugin folder
        // exists.
        assertEquals(listOf("Wistiti-WrathOfOlympus"), ModEnabledStore.runnableMods(app, prefs, spec))
        File(mods, "runtime").mkdirs()
        File(mods, "runtime/dual_screen.lua").writeText("x")
        File(mods, "plugins/RensaVio-DualScreen").mkdirs()
        File(mods, "plugins/RensaVio-DualScreen/pache-modinfo.json").writeText("{}")
        // With its runtime script and plugin modinfo present, the dual-screen mod becomes runnable
        // and is listed first.
        assertEquals(listOf("RensaVio-DualScreen", "Wistiti-WrathOfOlympus"), ModEnabledStore.runnableMods(app, prefs, spec))
    }

    @Test
    fun bakeCacheIsKeptPerEnabledSet() {
        val enabled = File(mods, "enabled-mods.txt").apply { parentFile!!.mkdirs() }
        val live = File(mods, "plugins_data/_sjson_cache")
        enabled.writeText("a\nb\n")
        // The first sync for the set {a, b} leaves a rebuild pending, and so does the later switch
        // to {c}.
        ModBakeCache.sync(app)
        assertTrue(ModBakeCache.rebuildPending(app))
        File(live, "redirects.txt").writeText("set ab")
        enabled.writeText("c\n")
        ModBakeCache.sync(app)
        assertTrue(ModBakeCache.rebuildPending(app))
        // Order and # lines do not matter here: "b, a" is the set {a, b} again. So no rebuild is
        // pending, and the redirects file written for that set is back in the live folder.
        enabled.writeText("b\na\n# same set\n")
        ModBakeCache.sync(app)
        assertFalse(ModBakeCache.rebuildPending(app))
        assertEquals("set ab", File(live, "redirects.txt").readText())
    }

    @Test
    fun runtimeRefreshOncePerBuild() {
        var recorded: String? = null
        fun evaluate(stored: String?) = ModRuntimeRefresh.evaluate(mods, "build-2", stored, { recorded = it }, { app.assets.open(it) })
        assertTrue(evaluate("build-2") is ModRuntimeRefresh.Outcome.SameBuild)
        // A stored build equal to the current one gives SameBuild. With no stored build and no
        // plugins folder the result is NoMods, and the current build is still recorded.
        assertTrue(evaluate(null) is ModRuntimeRefresh.Outcome.NoMods)
        assertEquals("build-2", recorded)
        File(mods, "plugins").mkdirs()
        File(mods, "plugins_data/_sjson_cache").mkdirs()
        File(mods, "plugins_data/_sjson_cache/stamp.txt").writeText("baked")
        // An older stored build with plugins present refreshes every FILES entry in order and
        // deletes the baked sjson cache.
        val refreshed = evaluate("build-1") as ModRuntimeRefresh.Outcome.Refreshed
        assertEquals(ModRuntimeRefresh.FILES.map { it.first }, refreshed.files)
        assertFalse(File(mods, "plugins_data/_sjson_cache/stamp.txt").exists())
        // Evaluating the same older stored build again gives Current, not a second refresh.
        assertTrue(evaluate("build-1") is ModRuntimeRefresh.Outcome.Current)
    }

    @Test
    fun cancelledInstallStopsCleanly() {
        val sink = object : ProgressSink {
            override fun report(progress: BuildProgress) {}
            override val isCancelled = true
        }
        // A sink that is cancelled from the start makes run return a failed Result holding
        // DataBuildCancelled, and no plugins folder is created.
        assertTrue(Hades2ModInstaller(app).run(sink).exceptionOrNull() is DataBuildCancelled)
        assertFalse(File(mods, "plugins").exists())
    }
}
