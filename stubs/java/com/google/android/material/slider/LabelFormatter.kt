// Stand-in for Material's slider LabelFormatter: the label-behaviour constant the launcher sets.
package com.google.android.material.slider

interface LabelFormatter {
    companion object {
        const val LABEL_GONE = 2
    }
}
