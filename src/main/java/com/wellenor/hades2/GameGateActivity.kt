package com.wellenor.hades2

import android.app.Activity
import android.os.Bundle

/** The step between the launcher's Play and [MainActivity]. */
class GameGateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue: game")
    }
}
