package com.rensavio.launcher

import android.app.Activity

/** How an option row is drawn by [OptionRows]. */
enum class LauncherOptionControl { DROPDOWN, TOGGLE, SLIDER }

/** One value of an option: [value] is stored and handed to the game, [label] is shown. */
data class LauncherOptionChoice(val value: String, val label: String)

/**
 * One launcher setting. Its value is saved under [key] and handed to the game as the extra
 * [LauncherContract.extraNameFor] ([key]). An option with a [screen] is listed on that
 * [LauncherOptionScreen] instead of the main screen.
 */
data class LauncherOption(
    val key: String,
    val label: String,
    val hint: String?,
    val choices: List<LauncherOptionChoice>,
    val defaultValue: String,
    val screen: String? = null,
    val control: LauncherOptionControl = LauncherOptionControl.DROPDOWN,
) {
    /** The index of [value] among the choices, or of [defaultValue] when [value] is not one of them. */
    fun indexOf(value: String?): Int =
        choices.indexOfFirst { it.value == value }.takeIf { it >= 0 }
            ?: choices.indexOfFirst { it.value == defaultValue }.coerceAtLeast(0)
}

/** A page of options with one action button that opens [actionActivity]. */
data class LauncherOptionScreen(
    val key: String,
    val title: String,
    val hint: String,
    val actionLabel: String,
    val actionHint: String,
    val actionActivity: Class<out Activity>,
)
