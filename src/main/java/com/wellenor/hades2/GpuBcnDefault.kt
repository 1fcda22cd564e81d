package com.wellenor.hades2

import android.content.Context

/** The bcn_texture_compatibility default this device calls for. */
object GpuBcnDefault {
    fun applyIfUnset(context: Context): Unit = TODO("issue: gpu")
}
