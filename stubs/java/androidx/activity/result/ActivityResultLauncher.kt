// Stand-in for AndroidX Activity's ActivityResultLauncher.
package androidx.activity.result

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
