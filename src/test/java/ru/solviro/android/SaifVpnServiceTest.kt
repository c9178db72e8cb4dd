/*
 * Runs SaifVpnService under Robolectric against XrayCore and a local ServerSocket that stands in
 * for a route. The app's start requests are replayed as the system would replay them, and phases
 * records every ConnectionPhase that repo.tunnel emits. After each test the collector is
 * cancelled, every built service is destroyed and the ViewModel factory is reset.
 */
package ru.solviro.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.solviro.android.domain.ConnectionPhase

@RunWith(RobolectricTestRunner::class)
class SaifVpnServiceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as SaifApplication
    private val repo get() = app.repository
    /**
     * Every controller built here is kept so that stopServices can destroy it after the test.
     */
    private val services = mutableListOf<ServiceController<SaifVpnService>>()
    /**
     * A CopyOnWriteArrayList is used because the collector appends from whatever thread emits,
     * while the test thread reads the list.
     */
    private val phases = CopyOnWriteArrayList<ConnectionPhase>()

    private val watcher = Job()

    @Before
    fun watchPhases() {
        // Dispatchers.Unconfined starts collecting at once on the calling thread, so the initial
        // OFF is recorded before the test acts.
        CoroutineScope(Dispatchers.Unconfined + watcher).launch { repo.tunnel.collect { phases += it.phase } }
    }

    @After
    fun stopServices() {
        watcher.cancel()
        services.forEach { it.destroy() }
        forgetViewModelFactory()
    }

    private fun subscribe(vararg routes: Pair<String, Int>) =
        SubscriptionServer(subscriptionFile(*routes.map { scenario(it.first, it.second) }.toTypedArray())).use {
            runBlocking { repo.import(it.url) }
        }

    /** Runs what the app asked to start, as the system would, or a connect when nothing was asked. */
    private fun startService(intent: Intent = shadowOf(app).nextStartedService ?: Intent(SaifVpnService.ACTION_CONNECT)) {
        // The service is created and then given one start command, whose start id counts up with
        // the number of services built so far.
        services += Robolectric.buildService(SaifVpnService::class.java, intent).create().apply { startCommand(0, services.size + 1) }
    }

    /**
     * The wait polls for up to 10 s until the tunnel reaches the given phase.
     */
    private fun waitFor(phase: ConnectionPhase) = rule.waitUntil(10_000) { repo.tunnel.value.phase == phase }

    /**
     * The test sets manual mode, the banks bypass preset and a custom DNS, then checks that the
     * bypass domain and the DNS both reach the core's config.
     */
    @Test
    fun connectAndDisconnectFromHome() = ServerSocket(0).use { server ->
        repo.updatePrefs(repo.prefs.value.copy(autoMode = false, bypassPresets = setOf("banks"), dns = "9.9.9.9"))
        subscribe("Турбо" to server.localPort)
        // Setting a null prepare result makes VpnService.prepare report that consent is already
        // granted, so Connect goes straight to starting the service.
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText("Подключить").performClick()
        startService()
        // Verification completes only when the route's port answers, and here the bound
        // ServerSocket answers.
        rule.waitUntil(10_000) { repo.tunnel.value.verified }
        rule.onNodeWithText("Подключено").assertExists()
        assertEquals("Турбо", repo.tunnel.value.routeName)
        assertTrue(XrayCore.config!!.let { "domain:sberbank.ru" in it && "9.9.9.9" in it })
        rule.onNodeWithText("Отключить").performClick()
        // The second start replays the disconnect intent that the Disconnect button sent.
        startService()
        waitFor(ConnectionPhase.OFF)
        assertNull(XrayCore.config)
    }

    @Test
    fun autoModeMovesPastASilentRouteOnlyWithAutoReconnect() = ServerSocket(0).use { server ->
        val closed = ServerSocket(0).run { close(); localPort }
        // "Авто" points at a port that was bound and then closed, so connecting to it is refused.
        // In auto mode that route comes first in the chain.
        subscribe("Турбо" to server.localPort, "Авто" to closed)
        startService()
        rule.waitUntil(10_000) { repo.tunnel.value.verified }
        assertEquals("Турбо", repo.tunnel.value.routeName)
        // Consecutive duplicate phases are collapsed. The expected ON before RECONNECTING shows
        // that the service first comes up on the silent route and only then moves on to "Турбо".
        val changes = phases.filterIndexed { i, phase -> i == 0 || phases[i - 1] != phase }
        assertEquals(listOf(ConnectionPhase.OFF, ConnectionPhase.CONNECTING, ConnectionPhase.ON, ConnectionPhase.RECONNECTING, ConnectionPhase.ON), changes)

        // The running service is stopped first, so the next start begins from OFF with
        // auto-reconnect disabled.
        services.removeLast().destroy()
        repo.updatePrefs(repo.prefs.value.copy(autoReconnect = false))
        startService()
        // Without auto-reconnect, the silent first route ends in ERROR, and the error message
        // names that route.
        waitFor(ConnectionPhase.ERROR)
        assertEquals("Маршрут «Авто» не отвечает", repo.tunnel.value.error)
    }

    @Test
    fun noRouteIsAnError() {
        // With no subscription the service fails during the start command itself, so no wait is
        // needed before the check.
        startService()
        assertEquals(ConnectionPhase.ERROR, repo.tunnel.value.phase)
    }
}
