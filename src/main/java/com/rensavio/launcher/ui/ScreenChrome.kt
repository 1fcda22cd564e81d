package com.rensavio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.rensavio.launcher.R

/**
 * Sets up a screen's MaterialToolbar: title and up-arrow behavior. The title is set on both
 * the activity and the toolbar itself.
 */
object ScreenChrome {

    /**
     * Set the title on the toolbar and activity and wire the navigation icon to the
     * activity's back dispatcher, so the toolbar's up arrow and the system back button
     * share one handling path. Returns the toolbar.
     */
    @JvmStatic
    fun install(activity: AppCompatActivity, title: CharSequence): MaterialToolbar {
        activity.title = title
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.pl_toolbar)
        toolbar.title = title
        // The up arrow goes through the dispatcher, so any registered back callbacks intercept it
        // exactly as they intercept system back.
        toolbar.setNavigationOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
        return toolbar
    }
}
