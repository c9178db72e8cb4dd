package ru.solviro.android.domain

/**
 * Presets and excluded apps are sets, so repeats collapse; custom domains stay one raw string.
 */
data class Preferences(
    val appearance: String = "system",
    val accent: String = "gold",
    val autoMode: Boolean = true,
    val refreshOnLaunch: Boolean = true,
    val haptics: Boolean = true,
    val autoReconnect: Boolean = true,
    val bypassPresets: Set<String> = emptySet(),
    val customDomains: String = "",
    val excludedApps: Set<String> = emptySet(),
    val dns: String = "1.1.1.1",
    val mtu: Int = 1500,
)
