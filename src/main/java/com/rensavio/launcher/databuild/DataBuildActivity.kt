/*
 * Each slot button records pickingSlot and launches a picker. onPicked stores the source and
 * starts an inspection thread, whose result drives showSlots and showOptions. Both of those
 * rebuild their views from picked, inspection and selections, and end in updateStart, which gates
 * Start through importAllowed. startBuild runs the builder on its own thread, posts each progress
 * snapshot to the UI thread, and polls the cancelled flag that the Cancel button sets. When a
 * build ends, the picks, touched options and inspection reset, and the waived slots are read
 * again.
 */
package com.rensavio.launcher.databuild

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import com.rensavio.launcher.ui.ProgressPanel
import com.rensavio.launcher.ui.ScreenChrome

/**
 * Imports the game's data as [LauncherHost.config]'s dataBuild describes: a folder or an archive
 * per source slot, the builder's inspection of them off the main thread, its build options, then
 * the build with progress, which can be cancelled. While the build runs, the destination carries
 * the build sentinel, unless it only adds to installed game data.
 */
class DataBuildActivity : AppCompatActivity() {

    /**
     * Non-null only because onCreate finishes when dataBuild is null, before anything reads this.
     */
    private val config get() = requireNotNull(LauncherHost.config.dataBuild)
    /**
     * Slot key to picked source; a new pick for the same slot replaces the old one.
     */
    private val picked = LinkedHashMap<String, DataSource>()
    /**
     * Option id to chosen choice ids. The click listeners mutate these same set objects, and
     * startBuild copies them into the request.
     */
    private val selections = HashMap<String, MutableSet<String>>()
    private val touched = HashSet<String>() // the options the user changed for this import
    private val slotStatus = HashMap<String, TextView>()
    /**
     * Null until an inspection of the current picks returns; while it is null, Start stays
     * disabled and each picked slot shows as inspecting.
     */
    private var inspection: Inspection? = null
    private var waived: Set<String> = emptySet()
    /**
     * Set by a slot button just before its picker opens. A picker result that arrives while it is
     * null is dropped.
     */
    private var pickingSlot: String? = null
    private var running = false
    /**
     * Volatile because the build thread reads it while the UI thread's Cancel button writes it.
     */
    @Volatile private var cancelled = false
    private lateinit var progress: ProgressPanel

    /**
     * The uri is null when the user backs out of the picker, and then nothing changes.
     */
    private val pickArchive = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onPicked(DataSource.Archive(it, SafZip(this, it), nameOf(it))) }
    }
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { onPicked(DataSource.Tree(SafTree(this, it), nameOf(it))) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LauncherHost.config.dataBuild == null) { finish(); return }
        setContentView(R.layout.activity_data_build)
        ScreenChrome.install(this, getString(R.string.pl_build_title))
        progress = ProgressPanel(this)
        waived = waivedSlots(this, config.sources)
        val slots = findViewById<LinearLayout>(R.id.pl_build_slots)
        for (slot in config.sources) {
            slots.addView(TextView(this).apply { text = slot.title; textSize = 18f })
            slots.addView(TextView(this).apply { text = slot.hint })
            slots.addView(TextView(this).also { slotStatus[slot.key] = it })
            val buttons = LinearLayout(this)
            if (slot.allowFolder) buttons.addView(MaterialButton(this).apply {
                setText(R.string.pl_build_pick_folder)
                setOnClickListener { pickingSlot = slot.key; pickFolder.launch(null) }
            })
            if (slot.archiveMimeTypes.isNotEmpty()) buttons.addView(MaterialButton(this).apply {
                setText(R.string.pl_build_pick_archive)
                setOnClickListener { pickingSlot = slot.key; pickArchive.launch(slot.archiveMimeTypes.toTypedArray()) }
            })
            slots.addView(buttons)
        }
        findViewById<View>(R.id.pl_build_consume).visibility = if (config.consumeSourceSwitch) View.VISIBLE else View.GONE
        findViewById<View>(R.id.pl_build_start).setOnClickListener { startBuild() }
        findViewById<View>(R.id.pl_build_cancel).setOnClickListener { cancelled = true }
        showSlots()
    }

    /**
     * Keeps the text after the last slash of the last path segment; for example, a segment of
     * primary:Games/data.zip gives data.zip.
     */
    private fun nameOf(uri: Uri): String = uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()

    private fun onPicked(source: DataSource) {
        picked[pickingSlot ?: return] = source
        // Dropping the old result makes showSlots mark the new pick as inspecting.
        inspection = null
        showSlots()
        inspect()
    }

    private fun inspect() {
        // A copy, so picks made while the thread runs do not change the map it reads.
        val sources = picked.toMap()
        Thread {
            val result = runCatching { config.builder.inspect(this, sources, { isFinishing }) }
            runOnUiThread {
                // A thrown error becomes an Inspection carrying only a problem, which showSlots
                // prints and updateStart passes to importAllowed.
                inspection = result.getOrElse { Inspection(problem = it.message ?: it.javaClass.simpleName) }
                showSlots()
                showOptions()
            }
        }.start()
    }

    private fun showSlots() {
        val found = inspection
        for (slot in config.sources) {
            // A waived slot reads as waived even when it is also required.
            val state = getString(when {
                slot.key in waived -> R.string.pl_build_waived
                slot.required -> R.string.pl_build_required
                else -> R.string.pl_build_optional
            })
            // Null parts are skipped: the slot's state, then the picked name, then an inspecting
            // note while no result exists, then the inspection's line, problem and warning for
            // this slot.
            slotStatus.getValue(slot.key).text = listOfNotNull(state, picked[slot.key]?.displayName,
                picked[slot.key]?.let { if (found == null) getString(R.string.pl_build_inspecting, it.displayName) else null },
                found?.slotLines?.get(slot.key), found?.slotProblems?.get(slot.key), found?.slotWarnings?.get(slot.key))
                .joinToString("\n")
        }
        findViewById<TextView>(R.id.pl_build_notes).text = listOfNotNull(found?.problem, found?.headline?.ifBlank { null })
            .plus(found?.details.orEmpty()).joinToString("\n")
        updateStart()
    }

    private fun showOptions() {
        val box = findViewById<LinearLayout>(R.id.pl_build_options)
        box.removeAllViews()
        // Only options the user clicked keep their choices. For example, with de chosen and a new
        // inspection that offers en and fr, the filter leaves an empty set, not the default.
        val kept = selections.filterKeys { it in touched }
        selections.clear()
        for (option in inspection?.options.orEmpty()) {
            // The user's choices that are still offered stay; untouched options take their defaults.
            val chosen = (kept[option.id]?.filterTo(HashSet()) { id -> option.choices.any { it.id == id } }
                ?: option.defaultSelected.toMutableSet()).also { selections[option.id] = it }
            box.addView(TextView(this).apply { text = option.title })
            val group = mutableListOf<CompoundButton>()
            for (choice in option.choices) {
                val button = if (option.multi) CheckBox(this) else RadioButton(this)
                button.text = if (choice.description.isBlank()) choice.label else "${choice.label}\n${choice.description}"
                button.isChecked = choice.id in chosen
                button.setOnClickListener {
                    // The buttons are not in a RadioGroup, so a single choice clears the set and
                    // unchecks its siblings by hand.
                    if (!option.multi) { chosen.clear(); group.forEach { it.isChecked = it === button } }
                    if (button.isChecked) chosen += choice.id else chosen -= choice.id
                    touched += option.id
                    updateStart()
                }
                group += button
                box.addView(button)
            }
        }
        updateStart()
    }

    private fun updateStart() {
        val found = inspection
        // Start needs no running build and a returned inspection, and importAllowed also sees
        // whether any variant is enabled and whether a multi-select option has nothing chosen.
        findViewById<View>(R.id.pl_build_start).isEnabled = !running && found != null && importAllowed(
            config.sources, picked.keys, found.slotProblems.keys, found.problem,
            hasBuildableVariant = found.variants.isEmpty() || found.variants.any { it.enabled },
            emptyMultiSelect = found.options.any { it.multi && selections[it.id].isNullOrEmpty() },
            waived = waived)
    }

    private fun startBuild() {
        running = true
        cancelled = false
        updateStart()
        // Adding to installed game data leaves that data ready while the build runs.
        val addOn = isAddOnBuild(waived, picked.keys)
        // The sentinel makes the launcher treat the game data as not ready until end removes it.
        if (!addOn) DataBuildStorage.begin(this, config)
        val request = BuildRequest(picked.toMap(),
            consumeSource = config.consumeSourceSwitch && findViewById<MaterialSwitch>(R.id.pl_build_consume).isChecked,
            selections = selections.mapValues { it.value.toList() })
        findViewById<View>(R.id.pl_build_cancel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.pl_build_result).text = ""
        progress.show(getString(R.string.pl_build_running))
        Thread {
            val result = runCatching { config.builder.build(this, request, { cancelled }) { p -> runOnUiThread { progress.render(p) } } }
            // Runs on the build thread. A failed or cancelled build passes null, so the sentinel
            // stays.
            if (!addOn) DataBuildStorage.end(this, config, result.getOrNull())
            runOnUiThread {
                running = false
                progress.hide()
                findViewById<View>(R.id.pl_build_cancel).visibility = View.GONE
                // On success, the summary lines are followed by the done text and the optional
                // post-build warning; a DataBuildCancelled shows as cancelled rather than failed.
                findViewById<TextView>(R.id.pl_build_result).text = result.fold(
                    { summary -> (summary + getString(R.string.pl_build_done) + listOfNotNull(config.postBuildWarning?.invoke(this))).joinToString("\n") },
                    { if (it is DataBuildCancelled) getString(R.string.pl_build_cancelled)
                      else getString(R.string.pl_build_failed, it.message ?: it.javaClass.simpleName) })
                // The next import starts clean; waived slots are read again because the build may
                // have changed them.
                picked.clear()
                touched.clear()
                inspection = null
                waived = waivedSlots(this, config.sources)
                showSlots()
                showOptions()
            }
        }.start()
    }
}
