package com.wellenor.hades2

/** A width and height in pixels. */
data class IntSize(val width: Int, val height: Int)
