package ru.solviro.android.domain

/** One routing profile of a subscription. */
data class Route(
    val id: String,
    val name: String,
    val protocol: String,
    val config: String,
    val host: String?,
    val port: Int?,
)
