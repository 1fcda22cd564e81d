// Stand-in for Material's MaterialRadioButton: the framework RadioButton.
package com.google.android.material.radiobutton

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton

class MaterialRadioButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioButton(context, attrs)
