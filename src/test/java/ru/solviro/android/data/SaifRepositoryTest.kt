/*
 * Exercises SaifRepository against a local SubscriptionServer: import, persistence, refresh,
 * delete, error messages, latency probing, saved preferences and route ordering. Most tests share
 * the application's repository, and some open a second SaifRepository on the same application to
 * prove that state reached storage.
 */
package ru.solviro.android.data

import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solviro.android.SaifApplication
import ru.solviro.android.SubscriptionServer
import ru.solviro.android.domain.Preferences
import ru.solviro.android.scenario
import ru.solviro.android.subscriptionFile
import ru.solviro.android.ui.SaifViewModel

@RunWith(RobolectricTestRunner::class)
class SaifRepositoryTest {
    /**
     * The repository comes from the Robolectric application, so each test gets a fresh one.
     */
    private val app = ApplicationProvider.getApplicationContext<SaifApplication>()
    private val repo = app.repository

    @Test
    fun importSavesLoadsRefreshesSelectsAndDeletes() = runBlocking {
        // The second argument is an encoded profile-title that must decode to the title asserted
        // below, and the third is a subscription-userinfo header.
        SubscriptionServer(subscriptionFile(scenario("Авто", 1001), scenario("Турбо", 1002)),
            "base64:0JzQvtGPINC/0L7QtNC/0LjRgdC60LA=", "upload=10; download=20; total=100; expire=4102444800").use { server ->
            repo.import(server.url)
            val imported = repo.subscription.value!!
            assertEquals("Моя подписка", imported.title)
            assertEquals(listOf("Авто", "Турбо"), imported.routes.map { it.name })
            // The used amount is upload plus download, so 10 + 20 gives 30.
            assertEquals(30L, imported.usage!!.used)
            // After an import with no earlier choice, the first route is selected.
            assertEquals(imported.routes[0].id, repo.selectedId.value)

            repo.select(imported.routes[1].id)
            val reopened = SaifRepository(app).apply { load() }
            // fetchedAt is copied from the reopened value, so every other field must survive the
            // save and load exactly.
            assertEquals(imported.copy(fetchedAt = reopened.subscription.value!!.fetchedAt), reopened.subscription.value)
            assertEquals(imported.routes[1].id, reopened.selectedId.value)

            server.file = subscriptionFile(scenario("Турбо", 1002), scenario("Обход", 1003))
            reopened.refresh()
            assertEquals(listOf("Турбо", "Обход"), reopened.subscription.value!!.routes.map { it.name })
            // "Турбо" keeps the same scenario after the refresh, so its id, and with it the
            // selection, carries over.
            assertEquals(imported.routes[1].id, reopened.selectedId.value)

            reopened.deleteSubscription()
            assertNull(reopened.subscription.value)
            // A new repository whose load finds nothing shows that the delete also cleared
            // storage.
            SaifRepository(app).apply { load() }.also { assertNull(it.subscription.value) }.import(server.url)
            // Three fetches happened: the import, the refresh and the import after the delete. All
            // three sent one hwid, so the device id outlives deleting the subscription.
            assertEquals(1, server.hwids.distinct().size)
            assertEquals(3, server.hwids.size)
        }
    }

    @Test
    fun launchLoadsTheSavedSubscriptionAndRefreshesIt() = SubscriptionServer(subscriptionFile(scenario("Авто", 1))).use { server ->
        runBlocking { SaifRepository(app).import(server.url) }
        // Building the ViewModel must load the saved subscription into app.repository and start a
        // refresh on its own.
        SaifViewModel(app)
        // The loop runs the main looper for up to 200 rounds of 20 ms, stopping early once the
        // server has seen two requests and importing has ended.
        repeat(200) { if (server.hwids.size < 2 || repo.importing.value) { shadowOf(getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(2, server.hwids.size)
        assertEquals("Авто", repo.subscription.value!!.routes.single().name)
    }

    @Test
    fun importShowsWhatWentWrong() = runBlocking {
        SubscriptionServer(subscriptionFile()).use { server ->
            repo.import("  ")
            // A blank link is rejected before any request, with a message that starts with
            // "Введите".
            assertEquals("Введите", repo.error.value!!.take(7))
            // The stub server answers 404 for any path other than /sub, and the repository reports
            // that status code.
            repo.import(server.url + "/missing")
            assertEquals("Сервер подписки вернул HTTP 404", repo.error.value)
            // An empty array has no usable routes, and a failed import leaves the subscription
            // null.
            repo.import(server.url)
            assertEquals("В подписке нет поддерживаемых Xray-маршрутов", repo.error.value)
            assertNull(repo.subscription.value)
        }
    }

    @Test
    fun probeMeasuresListeningPortsOnly() = runBlocking {
        ServerSocket(0).use { open ->
            val closed = ServerSocket(0).run { close(); localPort }
            SubscriptionServer(subscriptionFile(scenario("open", open.localPort), scenario("closed", closed))).use {
                repo.import(it.url)
            }
            repo.probe()
            val (up, down) = repo.subscription.value!!.routes
            assertNotNull(repo.latencies.value[up.id])
            assertNull(repo.latencies.value[down.id])
            // A failed probe still leaves a key whose value is null, which separates "tried and
            // unreachable" from "not measured".
            assertEquals(true, repo.latencies.value.containsKey(down.id))
        }
    }

    @Test
    fun prefsSurviveANewRepository() {
        val next = Preferences(appearance = "dark", accent = "blue", autoMode = false, bypassPresets = setOf("banks"),
            customDomains = "example.com", excludedApps = setOf("org.example"), dns = "9.9.9.9", mtu = 1400)
        repo.updatePrefs(next)
        // The preferences are read without calling load(), so the repository is expected to read
        // them on construction.
        assertEquals(next, SaifRepository(app).prefs.value)
    }

    @Test
    fun connectionRoutesFollowTheMode() = runBlocking {
        SubscriptionServer(subscriptionFile(scenario("Резерв", 1), scenario("Каскад резерв", 2), scenario("Авто", 3))).use {
            repo.import(it.url)
        }
        val (reserve, cascade, auto) = repo.subscription.value!!.routes
        repo.select(cascade.id)
        repo.updatePrefs(repo.prefs.value.copy(autoMode = false))
        // In manual mode only the selected route is tried.
        assertEquals(listOf(cascade), repo.connectionRoutes())
        repo.updatePrefs(repo.prefs.value.copy(autoMode = true))
        // In auto mode the order follows the routes' priority and not the selection: "Авто", then
        // the cascade, then the reserve.
        assertEquals(listOf(auto, cascade, reserve), repo.connectionRoutes())
    }
}
