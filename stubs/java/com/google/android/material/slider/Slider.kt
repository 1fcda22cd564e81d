// Stand-in for Material's Slider on the framework SeekBar: float values from valueFrom to valueTo in
// steps of stepSize, one SeekBar position per step.
package com.google.android.material.slider

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import kotlin.math.roundToInt

class Slider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {
    private val listeners = ArrayList<(Slider, Float, Boolean) -> Unit>()
    var labelBehavior: Int = 0
    var valueFrom: Float = 0f
        set(v) { field = v; sync() }
    var valueTo: Float = 1f
        set(v) { field = v; sync() }
    var stepSize: Float = 0f
        set(v) { field = v; sync() }
    /**
     * The SeekBar clamps a value outside valueFrom..valueTo here, while Material's Slider throws
     * for it.
     */
    var value: Float
        get() = valueFrom + progress * step
        set(v) { setProgress(((v - valueFrom) / step).roundToInt(), false) }

    /**
     * A stepSize of 0 snaps to 0.001 steps here, while Material's Slider is then continuous.
     */
    private val step get() = if (stepSize > 0f) stepSize else 0.001f

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                listeners.forEach { it(this@Slider, value, fromUser) }
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    private fun sync() {
        max = ((valueTo - valueFrom) / step).roundToInt().coerceAtLeast(0)
    }

    fun addOnChangeListener(listener: (Slider, Float, Boolean) -> Unit) {
        listeners += listener
    }
}
