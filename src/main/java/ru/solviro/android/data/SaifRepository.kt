/*
 * Keeps the saved subscription, the selected route and the app settings, and publishes them to the
 * UI through state flows. One JSON document goes through SecureVault. load restores it into
 * memory, import fetches a subscription and rewrites it, and refresh re-imports the saved link.
 * The Mutex guards that document and every vault write. probe times TCP connects into latencies,
 * which connectionRoutes uses in auto mode. Settings are stored apart, in SharedPreferences.
 */
package ru.solviro.android.data

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.solviro.android.domain.AutoRoutes
import ru.solviro.android.domain.SubscriptionParser
import ru.solviro.android.domain.Preferences
import ru.solviro.android.domain.Route
import ru.solviro.android.domain.Subscription
import ru.solviro.android.domain.TunnelState
import ru.solviro.android.domain.Usage

class SaifRepository(context: Context) {
    private val vault = SecureVault(context)
    private val storage = context.getSharedPreferences("saif_settings", Context.MODE_PRIVATE)
    private val lock = Mutex()
    private val fetcher = SubscriptionClient()
    /**
     * In-memory copy of the vault contents, read and changed only under lock. It stays an empty
     * object until load replaces it.
     */
    private var document = JSONObject()

    val subscription = MutableStateFlow<Subscription?>(null)
    val selectedId = MutableStateFlow<String?>(null)
    val hasUrl = MutableStateFlow(false)
    val importing = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /**
     * Route id to connect time in milliseconds. The value is null when the route has no host or
     * port, is hysteria, or could not be reached.
     */
    val latencies = MutableStateFlow<Map<String, Int?>>(emptyMap())
    val probing = MutableStateFlow(false)
    val tunnel = MutableStateFlow(TunnelState())
    val prefs = MutableStateFlow(readPrefs())

    suspend fun load() = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                document = vault.read()
                // A device keeps one stable HWID, generated on first load.
                if (!document.has("hwid")) {
                    document.put("hwid", UUID.randomUUID().toString())
                    vault.write(document)
                }
                // optString gives an empty string for a missing key, so a blank or absent
                // selection becomes null.
                selectedId.value = document.optString("selected").takeIf { it.isNotBlank() }
                hasUrl.value = document.optString("url").isNotBlank()
                document.optJSONObject("subscription")?.let { saved ->
                    val routes = SubscriptionParser.parse(saved.getJSONArray("routes").toString().toByteArray())
                    subscription.value = Subscription(
                        title = saved.optString("title", "SolviRo"),
                        routes = routes,
                        usage = Usage.parse(saved.optString("usage")),
                        fetchedAt = saved.getLong("fetchedAt")
                    )
                }
            } catch (_: Exception) {
                // A failure after vault.read, such as a missing routes array or fetchedAt, leaves
                // the flows already set in place and only reports this message.
                error.value = "Не удалось открыть сохранённую подписку. Импортируйте её заново."
            }
        }
    }

    suspend fun import(url: String) {
        // A second call returns while one import is running. The flag is cleared in finally on
        // every exit.
        if (importing.value) return
        importing.value = true
        error.value = null
        try {
            val hwid = lock.withLock {
                // If load has not run, a new hwid is put into the document here, and it is saved
                // only by the vault.write below.
                document.optString("hwid").ifBlank { UUID.randomUUID().toString().also { document.put("hwid", it) } }
            }
            // The network fetch runs outside the lock, so select, probe and reads are not held up
            // by it.
            val imported = fetcher.fetch(url, hwid)
            withContext(Dispatchers.IO) { lock.withLock {
                // Usage is stored as semicolon-separated pairs for Usage.parse in load, for
                // example "upload=5;download=7;total=100;expire=0", where 0 stands for a missing
                // expiry.
                val usageText = imported.usage?.let {
                    "upload=${it.upload};download=${it.download};total=${it.total};expire=${it.expiry ?: 0}"
                } ?: ""
                val routesJson = JSONArray()
                imported.routes.forEach { route ->
                    routesJson.put(JSONObject().put("remarks", route.name).put("config", JSONObject(route.config)))
                }
                document.put("url", url.trim())
                document.put("subscription", JSONObject()
                    .put("title", imported.title)
                    .put("routes", routesJson)
                    .put("usage", usageText)
                    .put("fetchedAt", imported.fetchedAt))
                // The current selection is kept if the new routes still contain it, otherwise the
                // first route is chosen. An empty route list throws here and shows the generic
                // error.
                if (imported.routes.none { it.id == selectedId.value }) selectedId.value = imported.routes.first().id
                document.put("selected", selectedId.value)
                vault.write(document)
                subscription.value = imported
                hasUrl.value = true
            } }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error.
            throw error
        } catch (error: IllegalArgumentException) {
            // Parser and client messages go through safeError, so only recognised user-facing text
            // reaches the UI.
            this.error.value = safeError(error)
        } catch (error: IllegalStateException) {
            this.error.value = safeError(error)
        } catch (_: Exception) {
            this.error.value = "Не удалось обновить подписку. Проверьте интернет и ссылку."
        } finally {
            importing.value = false
        }
    }

    // Only messages with known user-facing prefixes are shown as they are;
    // anything else is replaced with a generic message.
    private fun safeError(error: Exception): String =
        error.message?.takeIf { it.startsWith("Введите") || it.startsWith("В подписке") || it.startsWith("Подписка") || it.startsWith("Сервер подписки вернул HTTP") }
            ?: "Не удалось прочитать подписку"

    suspend fun refresh() {
        val url = lock.withLock { document.optString("url") }
        // With no saved link, refresh does nothing and sets no error.
        if (url.isBlank()) return
        import(url)
    }

    suspend fun select(id: String) = withContext(Dispatchers.IO) { lock.withLock {
        // The id is not checked against the current routes.
        selectedId.value = id; document.put("selected", id); vault.write(document)
    } }

    suspend fun deleteSubscription() = withContext(Dispatchers.IO) {
        lock.withLock {
            // hwid stays in the document, so a later import reuses the same device id.
            document.remove("url"); document.remove("subscription"); document.remove("selected")
            vault.write(document); subscription.value = null; selectedId.value = null
            hasUrl.value = false; latencies.value = emptyMap()
        }
    }

    fun connectionRoutes(): List<Route> {
        val routes = subscription.value?.routes.orEmpty()
        // In auto mode AutoRoutes.chain builds the list from the routes and latencies. In manual
        // mode the result holds the selected route only, and is empty when that id is not in the
        // subscription.
        return if (prefs.value.autoMode) AutoRoutes.chain(routes, latencies.value)
        else routes.filter { it.id == selectedId.value }.take(1)
    }

    suspend fun probe() {
        withContext(Dispatchers.IO) {
            // An already running probe makes this call return at once.
            if (probing.value) return@withContext
            probing.value = true
            try {
                coroutineScope {
                    // At most four connection attempts run at the same time.
                    val limit = Semaphore(4)
                    val results = subscription.value?.routes.orEmpty().map { route ->
                        async {
                            limit.withPermit {
                                // Each route yields its id paired with a latency or null. Routes
                                // whose protocol contains "hysteria" get null without a connect
                                // attempt.
                                route.id to route.host?.let { host ->
                                    route.port?.takeUnless { route.protocol.contains("hysteria") }?.let { port ->
                                        connectLatency(host, port)
                                    }
                                }
                            }
                        }
                    }
                    // The whole map is replaced once every probe has finished, so routes no longer
                    // in the subscription drop out.
                    latencies.value = results.awaitAll().toMap()
                }
            } finally {
                probing.value = false
            }
        }
    }

    companion object {
        /** Milliseconds of one TCP connect, at least 1; [prepare] gets the socket before it connects. */
        fun connectLatency(host: String, port: Int, prepare: (Socket) -> Unit = {}): Int? = runCatching {
            // Any exception, such as a timeout after 3000 ms, a refused connection or a failure in
            // prepare, becomes null via runCatching. A 0.4 ms connect divides to 0 and is raised
            // to 1, so a result of 0 never appears.
            Socket().use { socket ->
                prepare(socket)
                val started = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), 3_000)
                ((System.nanoTime() - started) / 1_000_000).toInt().coerceAtLeast(1)
            }
        }.getOrNull()
    }

    fun updatePrefs(next: Preferences) {
        // The flow updates at once, while apply writes to disk in the background.
        prefs.value = next
        storage.edit()
            .putString("appearance", next.appearance).putString("accent", next.accent)
            .putBoolean("autoMode", next.autoMode).putBoolean("refreshOnLaunch", next.refreshOnLaunch)
            .putBoolean("haptics", next.haptics).putBoolean("autoReconnect", next.autoReconnect)
            .putStringSet("bypassPresets", next.bypassPresets).putString("customDomains", next.customDomains)
            .putStringSet("excludedApps", next.excludedApps).putString("dns", next.dns)
            .putInt("mtu", next.mtu).apply()
    }

    /**
     * Every key has a non-null default, which the !! relies on. String sets are copied with toSet
     * rather than kept as the instances SharedPreferences returns.
     */
    private fun readPrefs() = Preferences(
        appearance = storage.getString("appearance", "system")!!,
        accent = storage.getString("accent", "gold")!!,
        autoMode = storage.getBoolean("autoMode", true),
        refreshOnLaunch = storage.getBoolean("refreshOnLaunch", true),
        haptics = storage.getBoolean("haptics", true),
        autoReconnect = storage.getBoolean("autoReconnect", true),
        bypassPresets = storage.getStringSet("bypassPresets", emptySet())!!.toSet(),
        customDomains = storage.getString("customDomains", "")!!,
        excludedApps = storage.getStringSet("excludedApps", emptySet())!!.toSet(),
        dns = storage.getString("dns", "1.1.1.1")!!,
        mtu = storage.getInt("mtu", 1500)
    )
}
