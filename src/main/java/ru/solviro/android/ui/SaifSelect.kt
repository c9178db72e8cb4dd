/*
 * Adapts `SaifViewModel.select` into a function value that takes a `Route` and passes it through
 * unchanged.
 */
package ru.solviro.android.ui

import ru.solviro.android.domain.Route

internal class SaifSelect(private val receiver: SaifViewModel) : (Route) -> Unit {
    override fun invoke(route: Route) {
        receiver.select(route)
    }
}
