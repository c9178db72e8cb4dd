package ru.solviro.android.domain

/** Live tunnel state: phase, traffic totals and rates, latency, start time. */
data class TunnelState(
    val phase: ConnectionPhase = ConnectionPhase.OFF,
    val routeName: String? = null,
    val startedAt: Long = 0L,
    val upload: Long = 0L, val download: Long = 0L,
    val uploadRate: Long = 0L, val downloadRate: Long = 0L,
    val latency: Int? = null,
    val verified: Boolean = false,
    val error: String? = null,
)
