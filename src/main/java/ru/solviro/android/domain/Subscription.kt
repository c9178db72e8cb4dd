/*
 * Holds one fetched subscription: its title, routes, optional usage and fetch time.
 */
package ru.solviro.android.domain

data class Subscription(val title: String, val routes: List<Route>, val usage: Usage?, val fetchedAt: Long)
