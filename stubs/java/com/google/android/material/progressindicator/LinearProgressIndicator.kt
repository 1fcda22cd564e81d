// Stand-in for Material's LinearProgressIndicator: a horizontal framework ProgressBar on a 0..1000 scale.
package com.google.android.material.progressindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class LinearProgressIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    init {
        max = 1000
    }

    fun setProgressCompat(progress: Int, animated: Boolean) = setProgress(progress, animated)
}
