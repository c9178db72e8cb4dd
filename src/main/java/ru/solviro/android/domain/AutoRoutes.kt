package ru.solviro.android.domain

/**
 * Автоматическая цепочка маршрутов: сначала по одному маршруту каждого приоритета,
 * затем остальные, с сортировкой по приоритету и задержке; не более четырёх.
 */
object AutoRoutes {
    private fun priority(route: Route): Int {
        val name = route.name.lowercase()
        return when {
            "авто" in name -> 0
            "резерв" in name && "каскад" in name -> 1
            "обход" in name && "лте" !in name -> 2
            "турбо" in name -> 3
            "лте" in name -> 5
            else -> 4
        }
    }

    /**
     * Routes named with youtube, игры or россия are dropped; unknown latency sorts last. The
     * fastest route per priority leads, then the rest; if nothing survives filtering, the first
     * four inputs return.
     */
    fun chain(routes: List<Route>, latency: Map<String, Int?>): List<Route> =
        routes
            .filter { route -> listOf("youtube", "игры", "россия").none { it in route.name.lowercase() } }
            .sortedWith(compareBy<Route> { priority(it) }.thenBy { latency[it.id] ?: Int.MAX_VALUE })
            .let { sorted ->
                val first = sorted.distinctBy(::priority)
                (first + sorted.filter { it !in first }).take(4)
            }
            .ifEmpty { routes.take(4) }
}
