/*
 * Adapts `SaifViewModel.prefs` into a plain function value that takes `Preferences` and forwards
 * each call unchanged.
 */
package ru.solviro.android.ui

import ru.solviro.android.domain.Preferences

internal class SaifPrefs(private val receiver: SaifViewModel) : (Preferences) -> Unit {
    override fun invoke(preferences: Preferences) {
        receiver.prefs(preferences)
    }
}
