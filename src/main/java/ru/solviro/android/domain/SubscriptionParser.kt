/*
 * Turns a downloaded subscription body into a list of Route values. parse falls through its
 * decoding stages and returns the first non-empty result, because parseJson turns any parse error
 * into an empty list. parseObject accepts a JSON array, an object with a "scenarios" array, or a
 * single object. It makes one Route per entry whose outbounds array is non-empty, and identical
 * config text collapses into one route.
 */
package ru.solviro.android.domain

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object SubscriptionParser {
    /**
     * Size cap of 12 MiB (12,582,912 bytes); a larger body makes parse throw
     * IllegalArgumentException before any decoding.
     */
    const val MAX_BYTES = 12 * 1024 * 1024

    fun parse(bytes: ByteArray): List<Route> {
        require(bytes.size <= MAX_BYTES) { "Подписка превышает допустимый размер" }

        // Plain JSON first, then the whole body as Base64, then Base64 line by line.
        val bodyText = String(bytes, Charsets.UTF_8).trim()
        parseJson(bodyText).takeIf { it.isNotEmpty() }?.let { return it }

        // Whitespace is stripped because the basic decoder rejects line breaks; a decode failure
        // becomes null and falls through to the next stage.
        runCatching { String(Base64.getDecoder().decode(bodyText.filterNot { it.isWhitespace() })) }
            .getOrNull()
            ?.let { decoded -> parseJson(decoded).takeIf { it.isNotEmpty() }?.let { return it } }

        // Each line is decoded on its own; lines that are not Base64 or not JSON add nothing, and
        // for duplicate ids the first route is kept.
        val routes = bodyText.lineSequence()
            .flatMap { line ->
                val decoded = runCatching {
                    String(Base64.getDecoder().decode(line.trim()))
                }.getOrNull()
                if (decoded != null) parseJson(decoded) else emptyList()
            }
            .toList()
            .distinctBy { it.id }

        // Throws when no stage found a route.
        require(routes.isNotEmpty()) { "В подписке нет поддерживаемых Xray-маршрутов" }
        return routes
    }

    private fun parseJson(value: String): List<Route> = runCatching {
        parseObject(JSONTokener(value).nextValue())
    }.getOrDefault(emptyList())

    private fun parseObject(parsed: Any?): List<Route> {
        // Array elements that are not objects are skipped.
        val objects = when (parsed) {
            is JSONArray -> (0 until parsed.length()).mapNotNull { parsed.optJSONObject(it) }
            is JSONObject -> parsed.optJSONArray("scenarios")?.let { array ->
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            } ?: listOf(parsed)
            else -> emptyList()
        }

        // index counts every extracted object, so a skipped scenario still uses up a number in the
        // fallback names.
        return objects.mapIndexedNotNull { index, scenario ->
            val config = scenario.optJSONObject("config") ?: scenario
            val outbounds = config.optJSONArray("outbounds") ?: return@mapIndexedNotNull null
            if (outbounds.length() == 0) return@mapIndexedNotNull null

            // For example, the protocols vless, freedom, vmess, vless become [vless, vmess], which
            // are later joined as "vless / vmess".
            val protocols = (0 until outbounds.length())
                .mapNotNull { outbounds.optJSONObject(it)?.optString("protocol") }
                .filter { it !in listOf("", "freedom", "blackhole", "dns", "loopback") }
                .distinct()
                .sorted()

            // First outbound with a usable address and port.
            var remote: Pair<String, Int>? = null
            for (outboundIndex in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(outboundIndex) ?: continue
                val settings = outbound.optJSONObject("settings")
                // The endpoint is the first vnext entry, else the first servers entry, else
                // settings itself; a missing or out-of-range port (optInt gives 0) is rejected.
                val nestedEndpoint = settings?.optJSONArray("vnext")?.optJSONObject(0)
                    ?: settings?.optJSONArray("servers")?.optJSONObject(0)
                val endpoint = nestedEndpoint ?: settings
                val address = endpoint?.optString("address")?.takeIf { it.isNotBlank() }
                    ?: outbound.optString("server").takeIf { it.isNotBlank() }
                val port = endpoint?.optInt("port", 0)?.takeIf { it in 1..65535 }
                    ?: outbound.optInt("server_port", 0).takeIf { it in 1..65535 }
                if (address != null && port != null) {
                    remote = address to port
                    break
                }
            }

            // The id is the first 12 digest bytes as 24 hex characters, so the same config text
            // always yields the same id.
            val canonical = config.toString()
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString("") { "%02x".format(it) }

            val name = listOf("remarks", "name", "title")
                .firstNotNullOfOrNull { key -> scenario.optString(key).takeIf { it.isNotBlank() } }
                ?: "Маршрут ${index + 1}"
            val protocol = scenario.optString("protocol").ifBlank { protocols.joinToString(" / ") }

            Route(
                id = digest,
                name = name,
                protocol = protocol,
                config = canonical,
                host = remote?.first,
                port = remote?.second,
            )
        }.distinctBy { it.id }
    }
}
