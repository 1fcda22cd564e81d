// Stand-in for Material's LinearProgressIndicator: a horizontal framework ProgressBar.
package com.google.android.material.progressindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class LinearProgressIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    fun setProgressCompat(progress: Int, animated: Boolean) = setProgress(progress, animated)
}
