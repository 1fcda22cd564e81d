// Stand-in for Material's MaterialButton on the framework Button: the icon is a start compound drawable.
package com.google.android.material.button

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button

class MaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    Button(context, attrs, defStyleAttr) {
    var iconSize: Int = 0
        set(value) { field = value; icon = icon }
    /**
     * No icon tint, padding or gravity is applied here, unlike Material's MaterialButton.
     */
    var icon: Drawable? = null
        set(value) {
            field = value
            value?.setBounds(0, 0, iconSize.takeIf { it > 0 } ?: value.intrinsicWidth, iconSize.takeIf { it > 0 } ?: value.intrinsicHeight)
            setCompoundDrawables(value, null, null, null)
        }
}
