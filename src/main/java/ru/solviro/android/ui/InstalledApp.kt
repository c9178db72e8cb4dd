/*
 * Holds an installed app's package name together with its display label, as a value.
 */
package ru.solviro.android.ui

internal data class InstalledApp(val packageName: String, val label: String)
