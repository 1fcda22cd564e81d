/*
 * Exercises imported GPU driver packages, both through the management screen and through
 * GpuDriverStorage directly. Zips are built in the cache and passed to the screen's import button
 * by answering its activity-for-result. After each step the test checks the list of cards, the
 * selection saved in the launcher's shared preferences, and the extras on the launcher's Play
 * intent. The second test covers package validation, falling back to "system" when the selected
 * package is gone, and the BCn compatibility default.
 */
package com.rensavio.launcher.gpu

import com.rensavio.launcher.settle
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.rensavio.launcher.GpuDriverManagementActivity
import com.rensavio.launcher.LauncherActivity
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import com.wellenor.hades2.GpuBcnDefault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GpuDriversTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The !! makes every test here require a driver management config.
     */
    private val config get() = LauncherHost.config.gpuDriverManagement!!
    /**
     * This is the preferences file the launcher reads; the selected driver is stored under
     * config.prefsKey.
     */
    private val prefs get() = app.getSharedPreferences(LauncherHost.config.prefsName, Context.MODE_PRIVATE)

    private fun zip(name: String, vararg files: Pair<String, String>): Uri {
        val file = File(app.cacheDir, name)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((path, text) in files) { out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()); out.closeEntry() }
        }
        return Uri.fromFile(file)
    }

    /**
     * meta.json names the library file that sits beside it in the zip. From this package the tests
     * expect the selection value "imported:turnip-24.1" and the label "Turnip".
     */
    private val turnip = arrayOf("meta.json" to """{"name":"Turnip","vendor":"Mesa","driverVersion":"24.1","description":"Open driver","libraryName":"libvulkan_freedreno.so"}""",
        "libvulkan_freedreno.so" to "ELF")

    private fun cards(screen: GpuDriverManagementActivity): LinearLayout {
        val list = screen.findViewById<LinearLayout>(R.id.pl_gpu_driver_list)
        // settle() runs pending work before the caller reads childCount. The list reference is
        // taken first, but its children are read only after settle().
        settle()
        return list
    }

    private fun import(screen: GpuDriverManagementActivity, uri: Uri) {
        screen.findViewById<android.view.View>(R.id.pl_gpu_driver_import).performClick()
        // Reading nextStartedActivityForResult consumes the picker intent, so each import needs
        // its own click.
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importSelectAndDeleteFromTheScreen() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // A long press on the launcher icon opens the management screen, as shown by the class
        // name of the started activity.
        launcher.findViewById<android.view.View>(R.id.pl_launcher_icon).performLongClick()
        assertEquals(GpuDriverManagementActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)

        var screen = Robolectric.buildActivity(GpuDriverManagementActivity::class.java).setup().get()
        // Before any import there is one card, and the same single card is all that remains after
        // the delete further down.
        assertEquals(1, cards(screen).childCount)
        import(screen, zip("plain.zip", "libvulkan.so" to "ELF"))
        assertEquals(1, cards(screen).childCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not imported"))
        import(screen, zip("turnip.zip", *turnip))
        val list = cards(screen)
        assertEquals(2, list.childCount)
        assertEquals("Turnip", list.getChildAt(1).findViewById<TextView>(R.id.pl_gpu_driver_card_label).text.toString())
        // Clicking the card selects the driver; the screen rebuilt below shows its radio button
        // checked, which means the choice was persisted.
        list.getChildAt(1).performClick()

        screen = Robolectric.buildActivity(GpuDriverManagementActivity::class.java).setup().get()
        assertTrue(cards(screen).getChildAt(1).findViewById<RadioButton>(R.id.pl_gpu_driver_radio).isChecked)
        // A freshly built launcher's Play intent carries the driver id, library name, label and a
        // directory that contains the library.
        val play = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().playIntent()
        assertEquals("imported:turnip-24.1", play.getStringExtra("com.rensavio.launcher.GPU_DRIVER"))
        assertEquals("libvulkan_freedreno.so", play.getStringExtra("com.rensavio.launcher.GPU_DRIVER_LIB"))
        assertEquals("Turnip", play.getStringExtra("com.rensavio.launcher.GPU_DRIVER_LABEL"))
        assertTrue(File(play.getStringExtra("com.rensavio.launcher.GPU_DRIVER_DIR")!!, "libvulkan_freedreno.so").isFile)

        cards(screen).getChildAt(1).findViewById<android.view.View>(R.id.pl_gpu_driver_trash).performClick()
        // Confirming the dialog removes the card, resets the selection to "system", and removes
        // the driver extra from Play.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(1, cards(screen).childCount)
        assertEquals("system", prefs.getString(config.prefsKey, null))
        assertFalse(Robolectric.buildActivity(LauncherActivity::class.java).setup().get().playIntent().hasExtra("com.rensavio.launcher.GPU_DRIVER"))
    }

    @Test
    fun packageRulesSelectionFallbackAndBcnDefault() {
        val dir = File(app.cacheDir, "d").apply { mkdirs() }
        File(dir, "meta.json").writeText("""{"name":"X","libraryName":"libx.so"}""")
        // read with true fails while the named library is missing, and the error message names
        // that file.
        assertTrue(runCatching { GpuDriverStorage.read(dir, true) }.exceptionOrNull()!!.message!!.contains("libx.so"))
        File(dir, "libx.so").writeText("ELF")
        val x = GpuDriverStorage.read(dir, true)!!
        // With no driverVersion, the value is just "imported:" plus the lowercased name; a missing
        // vendor reads as null.
        assertEquals("imported:x", x.selectionValue)
        assertEquals(null, x.vendor)
        // An entry that climbs out with ../ fails the import, and so does a meta.json that has no
        // name.
        assertTrue(GpuDriverStorage.importZip(app, config, zip("escape.zip", "../meta.json" to "{}")).isFailure)
        assertTrue(GpuDriverStorage.importZip(app, config, zip("noname.zip", "meta.json" to """{"libraryName":"a.so"}""", "a.so" to "")).isFailure)

        // This selection points at a package that does not exist; building the screen and its
        // cards resets it to "system".
        prefs.edit().putString(config.prefsKey, "imported:gone").apply()
        cards(Robolectric.buildActivity(GpuDriverManagementActivity::class.java).setup().get())
        assertEquals("system", prefs.getString(config.prefsKey, null))

        assertEquals("1", GpuBcnDefault.defaultFor("QTI"))
        assertEquals("0", GpuBcnDefault.defaultFor("Google"))
        // applyIfUnset leaves an existing value in place. Once the key is removed, it writes
        // defaultFor of this device's SOC_MANUFACTURER.
        prefs.edit().putString("bcn_texture_compatibility", "1").apply()
        GpuBcnDefault.applyIfUnset(app)
        assertEquals("1", prefs.getString("bcn_texture_compatibility", null))
        prefs.edit().remove("bcn_texture_compatibility").apply()
        GpuBcnDefault.applyIfUnset(app)
        assertEquals(GpuBcnDefault.defaultFor(android.os.Build.SOC_MANUFACTURER), prefs.getString("bcn_texture_compatibility", null))
    }
}
