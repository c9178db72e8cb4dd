/*
 * Wraps `SaifViewModel.probe` as a no-argument function value that forwards each invocation.
 */
package ru.solviro.android.ui

internal class SaifProbe(private val receiver: SaifViewModel) : () -> Unit {
    override fun invoke() {
        receiver.probe()
    }
}
