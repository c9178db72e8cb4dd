/*
 * Covers the pure domain rules without Android: SubscriptionParser's input formats and limits, how
 * AutoRoutes.chain orders and drops routes, Bypass domain normalisation and presets, and Usage
 * header parsing.
 */
package ru.solviro.android.domain

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.solviro.android.scenario

class DomainRulesTest {
    /**
     * The text is encoded with the standard Base64 alphabet and no line breaks.
     */
    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun parserReadsJsonBase64AndBase64Lines() {
        val trojan = JSONObject().put("outbounds", JSONArray().put(JSONObject().put("protocol", "trojan")
            .put("server", "example.org").put("server_port", 8443)))
        // The list mixes a scenario, an entry without outbounds, a trojan outbound that uses
        // server and server_port instead of vnext, and a duplicate of the first scenario.
        val list = listOf(scenario("Авто", 443), JSONObject().put("remarks", "без outbounds"), trojan, scenario("Авто", 443))
        val json = JSONArray(list).toString()
        val routes = SubscriptionParser.parse(json.toByteArray())
        // The entry without outbounds and the duplicate are dropped. The unnamed trojan entry is
        // named by its 1-based position in the input, which is 3.
        assertEquals(listOf("Авто", "Маршрут 3"), routes.map { it.name })
        assertEquals(listOf("trojan", "example.org", 8443), routes[1].run { listOf(protocol, host, port) })
        // The same JSON encoded as Base64 and wrapped every 76 characters with newlines must parse
        // to equal routes.
        assertEquals(routes, SubscriptionParser.parse(base64(json).chunked(76).joinToString("\n").toByteArray()))
        val lines = list.joinToString("\n") { base64(it.toString()) } + "\nне base64"
        // One Base64 config per line also works. The trailing line that is not Base64 is skipped,
        // and the ids match, so an id does not depend on the input format.
        assertEquals(routes.map { it.id }, SubscriptionParser.parse(lines.toByteArray()).map { it.id })

        val empty = assertThrows(IllegalArgumentException::class.java) { SubscriptionParser.parse("{}".toByteArray()) }
        assertEquals("В подписке нет поддерживаемых Xray-маршрутов", empty.message)
        // The input is just one byte over MAX_BYTES. Its content does not matter because the size
        // check fails first.
        val large = assertThrows(IllegalArgumentException::class.java) { SubscriptionParser.parse(ByteArray(SubscriptionParser.MAX_BYTES + 1)) }
        assertEquals("Подписка превышает допустимый размер", large.message)
    }

    @Test
    fun autoChainLeadsWithTheFastestOfEachPriorityAndDropsExcluded() {
        val routes = listOf("Турбо 1", "Турбо 2", "YouTube", "ЛТЕ обход", "Авто", "Обход", "Каскад резерв")
            .map { Route(it, it, "vless", "{}", null, null) }
        // Each route's id and name are the same string here, so the latency map's keys match
        // either one. "Турбо 2" at 10 beats "Турбо 1" at 50, and "Авто" is kept although its
        // latency is null.
        val chain = AutoRoutes.chain(routes, mapOf("Турбо 1" to 50, "Турбо 2" to 10, "Авто" to null))
        // "Турбо 1", "YouTube" and "ЛТЕ обход" are left out, and the rest follow the priority
        // order.
        assertEquals(listOf("Авто", "Каскад резерв", "Обход", "Турбо 2"), chain.map { it.name })
        val excluded = routes.filter { it.name == "YouTube" } + Route("r", "Россия", "vless", "{}", null, null)
        // When every route is of an excluded kind, the chain returns the input unchanged rather
        // than an empty list.
        assertEquals(excluded, AutoRoutes.chain(excluded, emptyMap()))
    }

    @Test
    fun bypassKeepsValidDomainsOnce() {
        assertEquals("example.com", Bypass.normalize(" https://WWW.Example.com./path "))
        // Localhost, an IP address, a Cyrillic domain, a bare scheme and a name with a space are
        // all rejected, giving null.
        listOf("localhost", "10.0.0.1", "пример.рф", "http://", "a b.com").forEach { assertNull(it, Bypass.normalize(it)) }
        val gov = Bypass.presets.single { it.id == "gov" }.domains
        // Custom domains are split on commas and newlines. "mos.ru" repeats a gov domain and is
        // kept only once, while "bad" has no dot and is dropped.
        val domains = Bypass.domains(Preferences(bypassPresets = setOf("gov"), customDomains = "mos.ru, a.example.org\nbad"))
        assertEquals(gov + "a.example.org", domains)
    }

    @Test
    fun usageParsesKnownKeysOnly() {
        // expire=0 means that no expiry was given, so it becomes null.
        assertEquals(Usage(1, 2, 10, null), Usage.parse("upload=1; download=2; total=10; expire=0"))
        // Keys are matched without regard to case or spaces, "&" also separates pairs, and unknown
        // keys are ignored.
        assertEquals(Usage(total = 5, expiry = 1), Usage.parse("Total = 5&expire=1&other=9"))
        // A null or empty header, one with no known key, or one with a negative value gives null.
        listOf(null, "", "other=1", "upload=-1").forEach { assertNull(Usage.parse(it)) }
        // An expiry of 1 lies in the past, so the usage counts as expired, while a usage with no
        // expiry never does.
        assertTrue(Usage(expiry = 1).expired && !Usage().expired)
        // The used total stops at Long.MAX_VALUE instead of wrapping around to a negative number.
        assertEquals(Long.MAX_VALUE, Usage(upload = Long.MAX_VALUE, download = 1).used)
    }
}
