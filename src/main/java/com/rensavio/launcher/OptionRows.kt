/*
 * Builds the views for one launcher option inside a vertical container. add picks a layout from
 * the option's control kind: a labeled spinner, a switch, or a slider with a value header and
 * reset button, each optionally followed by a hint line. Every control reports the user's choice
 * through onSelected as an index into option.choices, and toggles report 0 or 1. Bottom margins
 * work together: a control followed by a hint takes 8dp and the hint closes with 12dp, while a
 * control without a hint takes the 12dp itself.
 */
package com.rensavio.launcher

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import kotlin.math.roundToInt

/**
 * Builds the rows that render a launcher [LauncherOption]: a DROPDOWN, TOGGLE or SLIDER
 * control plus its optional hint line.
 */
object OptionRows {

    /**
     * Set a descriptive label, or fully remove the row when there is nothing to show —
     * collapsing its bottom margin so it leaves no empty space.
     */
    fun goneIfBlank(view: TextView?, text: CharSequence?, above: View? = null) {
        // A null view leaves nothing to update, so the method returns before any layout params are
        // read.
        if (view == null) return
        with(view) {
            val own = layoutParams as? ViewGroup.MarginLayoutParams
            // If the params carry no margins, ownMargin is 0, so nothing is ever handed to the row
            // above.
            val ownMargin = own?.bottomMargin ?: 0
            if (text.isNullOrBlank()) {
                visibility = View.GONE
                // Hand this row's bottom margin up to the row above when ours is the larger,
                // so removing this row doesn't leave a gap.
                val ap = (above?.layoutParams as? ViewGroup.MarginLayoutParams)
                // Only ever enlarges the margin above. With our 12dp and above's 8dp, above
                // becomes 12dp; with our 8dp and above's 12dp, nothing changes.
                if (above != null && ap != null && ownMargin > ap.bottomMargin) {
                    ap.bottomMargin = ownMargin
                    // Assigning layoutParams again makes the view request a new layout, so the
                    // edited margin takes effect.
                    above.layoutParams = ap
                }
            } else {
                // Set explicitly because an earlier blank call on the same view may have left it
                // GONE.
                visibility = View.VISIBLE
                this.text = text
            }
        }
    }

    /**
     * Appends one option's views to container in order: label (dropdowns only), then the control,
     * then the hint. selectedIndex is the current choice index.
     */
    fun add(
        context: Context,
        container: ViewGroup,
        option: LauncherOption,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        // Converts the dp constants below to pixels, truncated by toInt. For example, 12dp at
        // density 2.75 gives 33px.
        val density = context.resources.displayMetrics.density

        // Sliders lay out their own name and value header and their own margins, so this path
        // returns before the shared label and spinner code.
        if (option.control == LauncherOptionControl.SLIDER) {
            addSlider(context, container, option, selectedIndex, onSelected)
            addHint(context, container, option)
            return
        }

        // Only dropdowns get a separate label view, because the switch shows option.label as its
        // own text.
        if (option.control == LauncherOptionControl.DROPDOWN) {
            val label = TextView(context).apply {
                text = option.label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = (2 * density).toInt()
                    }
            }
            container.addView(label)
        }

        // The control (switch/spinner) gets a smaller bottom margin when a hint
        // TextView will follow (which carries its own 12dp bottom margin).
        val withHint = !option.hint.isNullOrBlank()

        // Any control other than TOGGLE reaches the spinner branch, since SLIDER has already
        // returned.
        if (option.control == LauncherOptionControl.TOGGLE) {
            // A labeled switch uses 2 choices: 0 or 1, where 1 means "on".
            val toggle =
                MaterialSwitch(context).apply {
                    text = option.label
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    // A 48dp minimum keeps the switch row tall enough to tap comfortably.
                    minHeight = (48 * density).toInt()
                    // Any index other than 1, such as 0 or 2, shows the switch off.
                    isChecked = selectedIndex == 1
                    // The listener is attached after isChecked is set, so setting the initial
                    // state does not call onSelected.
                    setOnCheckedChangeListener { _, isChecked ->
                        onSelected(if (isChecked) 1 else 0)
                    }
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = ((if (withHint) 8 else 12) * density).toInt()
                        }
                }
            container.addView(toggle)
        } else {
            val spinner = Spinner(context)
            // Adapter positions follow the order of option.choices, so a spinner position can be
            // passed on directly as the choice index.
            val adapter =
                ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    option.choices.map { it.label }
                )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            // The selection is set before the listener exists. Spinner can still report its
            // selection once laid out, so onSelected may receive the unchanged index.
            spinner.setSelection(selectedIndex)
            spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        onSelected(position)
                    }

                    // Leaves the last reported index in place.
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            spinner.layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = ((if (withHint) 8 else 12) * density).toInt()
                }
            container.addView(spinner)
        }

        // The hint comes last so its 12dp margin closes the group under a control that used the
        // smaller 8dp.
        addHint(context, container, option)
    }

    /** Renders the secondary explanatory line under a control. Skipped when blank. */
    private fun addHint(
        context: Context,
        container: ViewGroup,
        option: LauncherOption
    ) {
        // A blank hint adds no view, which matches add's withHint choice of a 12dp control margin.
        if (option.hint.isNullOrBlank()) return
        val density = context.resources.displayMetrics.density
        val hint = TextView(context).apply {
            text = option.hint
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            // If the theme resolves no colour, the TextView keeps its default text colour.
            secondaryTextColor(context)?.let(::setTextColor)
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (12 * density).toInt()
                }
        }
        container.addView(hint)
    }

    private fun addSlider(
        context: Context,
        container: ViewGroup,
        option: LauncherOption,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        val density = context.resources.displayMetrics.density
        val count = option.choices.size
        // Requires at least one choice. With none, maxIndex is -1 and coerceIn(0, -1) throws
        // IllegalArgumentException.
        val maxIndex = count - 1
        // Clamps an out-of-range selection. With 4 choices, -1 becomes 0 and 9 becomes 3.
        val initial = selectedIndex.coerceIn(0, maxIndex)

        // Created before the slider so the change listener can update the shown label.
        val valueText = TextView(context).apply {
            text = option.choices[initial].label
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            secondaryTextColor(context)?.let(::setTextColor)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val header =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Weight 1 lets the name take the spare width, which pushes the value label to the
                // right edge.
                val name = TextView(context).apply {
                    text = option.label
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    layoutParams =
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                }
                addView(name)
                addView(valueText)
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = 0 }
            }
        container.addView(header)

        // Lets the slider's own setup change its value without reporting a selection.
        var suppressCallback = false
        val slider =
            Slider(context).apply {
                valueFrom = 0f
                // The slider value is the choice index itself. With 4 choices the range is 0..3,
                // and stepSize 1 allows only whole stops.
                valueTo = maxIndex.toFloat()
                stepSize = 1f
                labelBehavior = LabelFormatter.LABEL_GONE
                layoutParams =
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addOnChangeListener { _, value, _ ->
                    if (suppressCallback) return@addOnChangeListener
                    // Rounding and clamping turn float drift back into a valid index, for example
                    // 2.0000002 becomes 2.
                    val index = value.roundToInt().coerceIn(0, maxIndex)
                    valueText.text = option.choices[index].label
                    onSelected(index)
                }
                // The initial value is assigned under suppression, so it neither calls onSelected
                // nor rewrites valueText, which already shows this label.
                suppressCallback = true
                this.value = initial.toFloat()
                suppressCallback = false
            }

        val resetButton =
            MaterialButton(
                context,
                null,
                com.google.android.material.R.attr.materialIconButtonStyle
            ).apply {
                icon =
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.pl_ic_option_reset
                    )
                iconSize = (20 * density).toInt()
                // The option's label is part of the description, so each reset button is announced
                // distinctly.
                contentDescription =
                    context.getString(R.string.pl_option_reset, option.label)
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = (4 * density).toInt()
                    }
                // Runs while suppressCallback is false, so the change listener updates valueText
                // and reports the default's index.
                setOnClickListener {
                    // Snap back to the descriptor's default; the listener commits it.
                    slider.value = option.indexOf(option.defaultValue).toFloat()
                }
            }

        val row =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(slider)
                addView(resetButton)
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Uses the same 8dp or 12dp rule as the switch and spinner, depending on
                        // whether a hint follows.
                        bottomMargin = ((if (option.hint.isNullOrBlank()) 12 else 8) * density).toInt()
                    }
            }
        container.addView(row)
    }

    fun secondaryTextColor(context: Context): ColorStateList? {
        // Resolves the theme's textColorSecondary. The one-attribute array puts it at index 0.
        val array = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorSecondary))
        val colors = array.getColorStateList(0)
        // The colours are read out before the TypedArray is recycled, so returning them afterwards
        // does not depend on the array.
        array.recycle()
        return colors
    }
}
