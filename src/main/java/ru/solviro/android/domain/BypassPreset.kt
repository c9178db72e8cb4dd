package ru.solviro.android.domain

/** Преднастроенный список доменов раздельного обхода. */
data class BypassPreset(val id: String, val title: String, val domains: List<String>)
