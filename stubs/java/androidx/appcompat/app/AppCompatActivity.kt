// Stand-in for AppCompat's AppCompatActivity on the framework's Activity: a back dispatcher and
// registerForActivityResult over startActivityForResult/onActivityResult.
package androidx.appcompat.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class AppCompatActivity : Activity() {
    private val results = ArrayList<(Int, Intent?) -> Unit>()

    /**
     * Back here always calls finish(); unlike AndroidX's OnBackPressedDispatcher, no callbacks can
     * be added to intercept it.
     */
    val onBackPressedDispatcher = OnBackPressedDispatcher { finish() }

    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        val requestCode = REQUEST_BASE + results.size
        results += { code, data -> callback(contract.parseResult(code, data)) }
        return ActivityResultLauncher { input -> startActivityForResult(contract.createIntent(this, input), requestCode) }
    }

    @Deprecated("framework callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results.getOrNull(requestCode - REQUEST_BASE)?.invoke(resultCode, data)
            ?: super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("framework callback")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    class OnBackPressedDispatcher(private val fallback: () -> Unit) {
        fun onBackPressed() = fallback()
    }

    private companion object {
        const val REQUEST_BASE = 0x4C00
    }
}
