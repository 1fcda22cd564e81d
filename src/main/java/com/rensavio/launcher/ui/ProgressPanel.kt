/*
 * Looks up the panel's views from the activity once at construction; show() resets them to an
 * indeterminate, count-less state and render() then updates phase, counts, label and bar from each
 * BuildProgress snapshot. hide() only changes visibility, so the last rendered text stays until
 * the next show().
 */
package com.rensavio.launcher.ui

import android.app.Activity
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.rensavio.launcher.R
import com.rensavio.launcher.databuild.BuildProgress
import java.text.NumberFormat

/** Build/pull progress panel, bound to a [BuildProgress] snapshot. The bar is indeterminate
 *  while both totals are unknown and determinate once either total is > 0; progress is shown
 *  on a 0..1000 scale. */
class ProgressPanel(private val activity: Activity) {
    private val panel = activity.findViewById<View>(R.id.pl_progress_panel)
    private val phase = activity.findViewById<TextView>(R.id.pl_progress_phase)
    private val counts = activity.findViewById<TextView>(R.id.pl_progress_counts)
    private val bar: LinearProgressIndicator = activity.findViewById(R.id.pl_progress_bar)
    private val current = activity.findViewById<TextView>(R.id.pl_progress_current)

    fun show(initialPhase: CharSequence) {
        panel.visibility = View.VISIBLE
        phase.text = initialPhase
        counts.text = ""
        counts.visibility = View.GONE
        current.text = ""
        bar.isIndeterminate = true
    }

    fun hide() {
        panel.visibility = View.GONE
    }

    fun render(p: BuildProgress) {
        phase.text = p.phase
        val known = p.totalBytes > 0L || p.totalUnits > 0L
        // These two guarded lines toggle isIndeterminate in both directions as totals appear or
        // vanish, writing it only when the mode actually changes.
        if (bar.isIndeterminate && known) bar.isIndeterminate = false
        if (!bar.isIndeterminate && !known) bar.isIndeterminate = true

        // Counts with bytes when the byte total is known, units only otherwise, empty when nothing is known yet.
        counts.text = when {
            p.totalBytes > 0L -> activity.getString(
                R.string.pl_build_counts,
                NUMBER.format(p.units), NUMBER.format(p.totalUnits),
                Formatter.formatShortFileSize(activity, p.bytes),
                Formatter.formatShortFileSize(activity, p.totalBytes)
            )
            p.totalUnits > 0L -> activity.getString(
                R.string.pl_build_counts_files,
                NUMBER.format(p.units), NUMBER.format(p.totalUnits))
            else -> ""
        }
        // The text just assigned is read back, so the empty branch hides the row.
        counts.visibility = if (counts.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        current.text = p.label

        if (known) {
            val fraction = when {
                // Bytes take priority over units when both totals are known; for example 250 of
                // 1000 bytes gives 0.25 and progress 250.
                p.totalBytes > 0L -> p.bytes.toDouble() / p.totalBytes
                p.totalUnits > 0L -> p.units.toDouble() / p.totalUnits
                else -> 0.0
            }
            // coerceIn keeps a count past its total, such as 1100 of 1000 units, at 1000.
            bar.setProgressCompat((fraction * 1000).toInt().coerceIn(0, 1000), true)
        }
    }

    private companion object {
        /**
         * Integer formatting with the default locale's digit grouping, shared by every panel
         * instance.
         */
        val NUMBER: NumberFormat = NumberFormat.getIntegerInstance()
    }
}
