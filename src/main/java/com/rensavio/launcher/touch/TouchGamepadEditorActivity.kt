package com.rensavio.launcher.touch

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Edits the touch pad's layout. */
class TouchGamepadEditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue: pad")
    }
}
