/*
 * The editor takes the pad config from `TouchGamepadHost` and the size and opacity from the
 * launcher's prefs. It shows a `TouchGamepadView` in editing mode whose input goes to a sink that
 * drops it. The slider and the buttons change `pad.placements` for `pad.selected` and then redraw,
 * and Save writes those placements through `TouchGamepadLayout.save`.
 */
package com.rensavio.launcher.touch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.rensavio.launcher.LauncherContract
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import java.io.File

/**
 * Edits the touch pad's layout: the pad as the game shows it, where dragging moves a control; the
 * selected control can be resized within the config's scale range and hidden or shown; the
 * layout can be flipped and reset; Save writes the config's custom layout file.
 */
class TouchGamepadEditorActivity : AppCompatActivity() {

    private lateinit var pad: TouchGamepadView
    private lateinit var config: TouchGamepadConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no pad config installed there is nothing to edit, so the screen closes.
        config = TouchGamepadHost.config ?: run { finish(); return }
        title = getString(R.string.pl_pad_editor_title)
        // The pad at the size and opacity the launcher's options hold.
        val prefs = getSharedPreferences(LauncherHost.config.prefsName, MODE_PRIVATE)
        // `resolve` reads an Intent, so the saved pref strings are copied in as extras under the
        // contract's names; keys missing from the prefs are left out.
        val settings = TouchGamepadSettings.resolve(this, Intent().apply {
            for (key in listOf(TouchGamepadSettings.KEY_SIZE, TouchGamepadSettings.KEY_OPACITY))
                prefs.getString(key, null)?.let { putExtra(LauncherContract.extraNameFor(key), it) }
        })
        pad = TouchGamepadView(this, config, TouchGamepadSettings.Settings(true, settings.opacity, settings.sizeDp, false),
            NO_SINK, editing = true)
        // The slider spans the config's scale range in steps of 0.05; the default 0.5 to 1.5 range
        // gives 21 positions.
        val size = Slider(this).apply {
            valueFrom = config.scaleRange.start
            valueTo = config.scaleRange.endInclusive
            stepSize = 0.05f
            value = 1f
            // The `fromUser` check keeps the slider update at 578 from writing back into the
            // placement.
            addOnChangeListener { _, v, fromUser -> if (fromUser) update { it.copy(scale = v) } }
        }
        fun button(label: Int, action: () -> Unit) = MaterialButton(this).apply {
            setText(label)
            // Every action is followed by `invalidate` so the pad redraws with the new placements.
            setOnClickListener { action(); pad.invalidate() }
        }
        val bar = LinearLayout(this).apply {
            addView(button(R.string.pl_pad_hide_show) { update { it.copy(hidden = !it.hidden) } })
            if (config.allowFlipControllerAction) addView(button(R.string.pl_pad_flip) {
                // This mirrors each control horizontally, so cx 0.2 becomes 0.8, while cy, scale
                // and hidden stay the same.
                pad.placements.replaceAll { _, p -> p.copy(cx = 1f - p.cx) }
            })
            // `putAll` overwrites every authored key, restoring scale 1 and the default hidden
            // state and discarding unsaved moves.
            addView(button(R.string.pl_pad_reset) { pad.placements.putAll(TouchGamepadLayout.authored(config)) })
            addView(button(R.string.pl_pad_save) { save() })
            addView(size, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pad, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        // The touch goes to the view's own handler first, then the slider follows the selected
        // control's scale; returning true consumes the event.
        pad.setOnTouchListener { v, event ->
            v.onTouchEvent(event)
            pad.selected?.let { size.value = pad.placements.getValue(it).scale }
            true
        }
    }

    /**
     * This does nothing when no control is selected; `getValue` throws if the key has no
     * placement.
     */
    private fun update(change: (TouchGamepadLayout.Placement) -> TouchGamepadLayout.Placement) {
        val key = pad.selected ?: return
        pad.placements[key] = change(pad.placements.getValue(key))
        pad.invalidate()
    }

    private fun save() {
        // The file lives in the app's files dir, where `TouchGamepadLayout.load` can read it back
        // with the same version line.
        TouchGamepadLayout.save(File(filesDir, config.customLayoutFile), config, pad.placements)
        Toast.makeText(this, R.string.pl_pad_saved, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Both methods are empty, so nothing is sent to the game while editing.
         */
        val NO_SINK = object : TouchGamepadSink {
            override fun button(code: Int, pressed: Boolean) {}
            override fun axis(code: Int, value: Int) {}
        }
    }
}
