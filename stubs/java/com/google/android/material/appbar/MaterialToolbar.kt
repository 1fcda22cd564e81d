// Stand-in for Material's MaterialToolbar: the framework Toolbar.
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import android.widget.Toolbar

class MaterialToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)
