/*
 * Six connection phases: off, connecting, on, reconnecting, stopping, error.
 */
package ru.solviro.android.domain

enum class ConnectionPhase { OFF, CONNECTING, ON, RECONNECTING, STOPPING, ERROR }
