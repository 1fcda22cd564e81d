/*
 * Shows a fixed system entry followed by the drivers from GpuDriverStorage.list as selectable
 * cards, and saves the chosen entry's value in shared preferences under config.prefsKey. On create
 * it runs GpuDriverStorage.ensureBundled on a background thread and then builds the cards.
 * Importing a zip through the document picker and deleting an imported driver both end by
 * rebuilding the list through refresh. A busy flag is set around each background job: it shows the
 * progress bar, disables the import button, cards, radios and trash buttons, and makes select and
 * confirmDelete ignore clicks. A stored value that matches no listed entry is reset to system.
 */
package com.rensavio.launcher

import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.radiobutton.MaterialRadioButton
import com.rensavio.launcher.gpu.GpuDriver
import com.rensavio.launcher.gpu.GpuDriverConfig
import com.rensavio.launcher.gpu.GpuDriverStorage
import com.rensavio.launcher.ui.ScreenChrome

/**
 * Launcher-owned custom GPU driver manager. Lists the system driver first, followed by the
 * installed drivers, and lets the user import, select and delete them.
 */
class GpuDriverManagementActivity : AppCompatActivity() {

    /**
     * value is what gets stored in prefs and set as the card tag; a null driver marks the system
     * entry, which details and the trash logic both rely on.
     */
    private data class Entry(val label: String, val value: String, val driver: GpuDriver? = null)

    /**
     * The getter reads LauncherHost on every access, and requireNotNull throws when
     * gpuDriverManagement is null, so onCreate must finish before anything touches this.
     */
    private val config: GpuDriverConfig
        get() = requireNotNull(LauncherHost.config.gpuDriverManagement)
    private val prefs get() = getSharedPreferences(LauncherHost.config.prefsName, MODE_PRIVATE)
    private lateinit var list: LinearLayout
    private lateinit var importButton: MaterialButton
    private lateinit var progress: LinearProgressIndicator
    private var entries: List<Entry> = emptyList()
    private var busy = false

    /**
     * The import runs off the main thread, and its Result is handled back on the UI thread, where
     * busy is cleared first so the list is enabled again; only a successful import triggers
     * refresh.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        setBusy(true)
        Thread {
            val result = GpuDriverStorage.importZip(this, config, uri)
            runOnUiThread {
                setBusy(false)
                result.onSuccess {
                    Toast.makeText(this, getString(R.string.pl_gpu_driver_imported, it.label),
                        Toast.LENGTH_LONG).show()
                    refresh()
                }.onFailure { error ->
                    Toast.makeText(this, getString(R.string.pl_gpu_driver_error,
                        error.message ?: error.javaClass.simpleName), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing before setContentView means the lateinit views are never set, so no later
        // method may run in this case.
        if (LauncherHost.config.gpuDriverManagement == null) { finish(); return }
        setContentView(R.layout.activity_gpu_driver_management)
        ScreenChrome.install(this, getString(R.string.pl_gpu_driver_title))
        list = findViewById(R.id.pl_gpu_driver_list)
        importButton = findViewById(R.id.pl_gpu_driver_import)
        progress = findViewById(R.id.pl_gpu_driver_progress)
        importButton.setOnClickListener { picker.launch(arrayOf("application/zip", "application/octet-stream")) }
        loadDrivers()
    }

    private fun loadDrivers() {
        setBusy(true)
        Thread {
            // ensureBundled returns a Result; a failure only shows a toast, and refresh still runs
            // so any drivers already stored are listed.
            val bootstrap = GpuDriverStorage.ensureBundled(this, config)
            runOnUiThread {
                setBusy(false)
                bootstrap.onFailure { error ->
                    Toast.makeText(this, getString(R.string.pl_gpu_driver_error,
                        error.message ?: error.javaClass.simpleName), Toast.LENGTH_LONG).show()
                }
                refresh()
            }
        }.start()
    }

    private fun refresh() {
        entries = listOf(Entry(getString(R.string.pl_gpu_driver_system),
            "system")) + GpuDriverStorage.list(this, config).map {
            Entry(it.label, it.selectionValue, it)
        }
        // If prefs hold the value of a driver that list no longer returns, none matches, so the
        // choice falls back to system and that is written back.
        var selected = prefs.getString(config.prefsKey, "system") ?: "system"
        if (entries.none { it.value == selected }) {
            selected = "system"
            prefs.edit().putString(config.prefsKey, selected).apply()
        }
        list.removeAllViews()
        entries.forEach { entry ->
            val card = layoutInflater.inflate(R.layout.pl_gpu_driver_card, list, false) as MaterialCardView
            // The tag links the card to its entry so showSelection and updateEnabled can work on
            // views alone.
            card.tag = entry.value
            card.findViewById<TextView>(R.id.pl_gpu_driver_card_label).text = entry.label
            card.findViewById<TextView>(R.id.pl_gpu_driver_card_details).text = details(entry)
            // select ignores clicks while busy, so the stored choice cannot change during an
            // import or bootstrap.
            card.setOnClickListener { select(entry.value) }
            // Only imported drivers can be deleted
            entry.driver?.takeIf { it.imported }?.let { driver ->
                card.findViewById<ImageButton>(R.id.pl_gpu_driver_trash).apply {
                    visibility = android.view.View.VISIBLE
                    contentDescription = getString(R.string.pl_gpu_driver_delete_content, driver.label)
                    setOnClickListener { confirmDelete(driver) }
                }
            }
            list.addView(card)
        }
        showSelection(selected)
        updateEnabled()
    }

    private fun select(value: String) {
        if (busy) return
        prefs.edit().putString(config.prefsKey, value).apply()
        showSelection(value)
    }

    private fun showSelection(value: String) {
        for (i in 0 until list.childCount) {
            val card = list.getChildAt(i)
            // Exactly the card whose tag equals value is checked and all others are cleared.
            card.findViewById<MaterialRadioButton>(R.id.pl_gpu_driver_radio).isChecked = card.tag == value
        }
    }

    private fun details(entry: Entry): String {
        val driver = entry.driver ?: return getString(R.string.pl_gpu_driver_system_details)
        // With both vendor and version set this gives "vendor · version"; with both null it is an
        // empty string, which takeIf then drops.
        val version = listOfNotNull(driver.vendor, driver.version).joinToString(" · ")
        return listOf(version.takeIf { it.isNotBlank() }, driver.description, driver.libraryName)
            .mapNotNull { it }
            .joinToString("\n")
    }

    private fun confirmDelete(driver: GpuDriver) {
        if (busy) return
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.pl_gpu_driver_delete_confirm, driver.label))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.pl_gpu_driver_delete_action) { _, _ ->
                if (GpuDriverStorage.delete(this, config, driver)) {
                    // Resetting here keeps the stored choice from pointing at the removed driver;
                    // the toast shows only when delete returns true.
                    if (prefs.getString(config.prefsKey, "system") == driver.selectionValue) {
                        prefs.edit().putString(config.prefsKey, "system").apply()
                    }
                    Toast.makeText(this, R.string.pl_gpu_driver_deleted, Toast.LENGTH_SHORT).show()
                }
                // refresh runs even when delete returns false, so the cards are rebuilt either
                // way.
                refresh()
            }.show()
    }

    private fun updateEnabled() {
        importButton.isEnabled = !busy
        for (i in 0 until list.childCount) {
            val card = list.getChildAt(i)
            card.isEnabled = !busy
            card.findViewById<android.view.View>(R.id.pl_gpu_driver_radio).isEnabled = !busy
            // Trash buttons are disabled on every card, including the hidden ones on non-imported
            // entries.
            card.findViewById<android.view.View>(R.id.pl_gpu_driver_trash).isEnabled = !busy
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        // GONE removes the bar from layout when idle rather than leaving blank space.
        progress.visibility = if (value) android.view.View.VISIBLE else android.view.View.GONE
        updateEnabled()
    }
}
