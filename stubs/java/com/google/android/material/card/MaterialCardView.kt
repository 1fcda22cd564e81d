// Stand-in for Material's MaterialCardView: a FrameLayout with a plain card background.
package com.google.android.material.card

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class MaterialCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        if (background == null) setBackgroundColor(Color.rgb(48, 44, 60))
    }
}
