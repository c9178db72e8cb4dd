/*
 * Drives MainActivity through its Compose tree under Robolectric. Subscriptions come from a local
 * SubscriptionServer, either through the add dialog or through repository import. Each test then
 * checks both the screen and the repository state it caused.
 */
package ru.solviro.android

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solviro.android.data.SaifRepository

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule launches a fresh MainActivity before each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This reads through the current activity on every use, so after a recreate it still reaches
     * the repository of the live application.
     */
    private val repo get() = (rule.activity.application as SaifApplication).repository

    /**
     * This must run after every test, or the next Robolectric application gets a ViewModel bound
     * to this test's repository.
     */
    @After
    fun forgetApplication() = forgetViewModelFactory()

    /**
     * The wait polls for up to 5 s. With present = false it waits until no node contains the text,
     * which is how a closing dialog is detected.
     */
    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        // A substring match lets a prefix such as "Введите" match a longer error message.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * This imports through the repository and blocks the test thread, skipping the dialog so a
     * test starts with routes already loaded.
     */
    private fun imported(server: SubscriptionServer) = runBlocking { repo.import(server.url) }

    @Test
    fun pagesSwitchAndTheMessageCloses() {
        // Setting the error directly makes the message bar appear without any network failure.
        repo.error.value = "Проверьте интернет"
        rule.onNodeWithContentDescription("Закрыть сообщение").performClick()
        rule.runOnIdle { assertNull(repo.error.value) }
        // Each tab is checked by a text that only its own page shows.
        rule.onNodeWithText("Маршруты").performClick()
        rule.onNodeWithText("Найти маршрут").assertExists()
        rule.onNodeWithText("Подписка").performClick()
        rule.onNodeWithText("Добавить подписку").assertExists()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Оформление").assertExists()
        rule.onNodeWithText("Главная").performClick()
        // The home page has the add action only as an icon, so it is found by content description
        // rather than by text.
        rule.onNodeWithContentDescription("Добавить подписку").assertExists()
    }

    @Test
    fun addSubscriptionThroughTheDialogShowsItsRoutes() {
        // The server sends "My VPN" as the profile-title header, which the home screen is expected
        // to show as the subscription's name.
        SubscriptionServer(subscriptionFile(scenario("Авто", 1), scenario("Турбо", 2)), "My VPN").use { server ->
            rule.onNodeWithContentDescription("Добавить подписку").performClick()
            rule.onNodeWithText("Ссылка подписки").performTextInput(server.url)
            // With the dialog open, this exact text is the dialog's confirm button.
            rule.onNodeWithText("Добавить подписку").performClick()
            // The dialog closes only after the import succeeds, so the disappearing field label
            // shows that the import finished.
            waitForText("Ссылка подписки", present = false)
            rule.onNodeWithText("My VPN").assertExists()
            rule.onNodeWithText("Маршруты").performClick()
            rule.onNodeWithText("Турбо").assertExists()
        }
    }

    @Test
    fun blankLinkKeepsTheDialogOpenWithItsMessage() {
        rule.onNodeWithContentDescription("Добавить подписку").performClick()
        // Confirming with an empty field must keep the dialog open and show a message that starts
        // with "Введите".
        rule.onNodeWithText("Добавить подписку").performClick()
        waitForText("Введите")
        rule.onNodeWithText("Ссылка подписки").assertExists()
    }

    @Test
    fun searchAndPickARoute() {
        SubscriptionServer(subscriptionFile(scenario("Авто", 1), scenario("Турбо", 2))).use { imported(it) }
        rule.onNodeWithText("Маршруты").performClick()
        // The lowercase query "тур" must still match "Турбо", so the filter ignores case.
        rule.onNodeWithText("Найти маршрут").performTextInput("тур")
        waitForText("Авто", present = false)
        rule.onNodeWithText("Турбо").performClick()
        // Picking "Турбо" selects the second route, and the wait lasts until the repository
        // records that choice.
        rule.waitUntil(5_000) { repo.selectedId.value == repo.subscription.value!!.routes[1].id }
        rule.onNodeWithText("Турбо").assertIsSelected()
        // Picking a route by hand is expected to switch auto mode off.
        assertFalse(repo.prefs.value.autoMode)
    }

    @Test
    fun deleteThroughTheConfirmDialog() {
        SubscriptionServer(subscriptionFile(scenario("Авто", 1))).use { imported(it) }
        rule.onNodeWithText("Подписка").performClick()
        // The delete action opens a confirm dialog instead of deleting at once.
        rule.onNodeWithText("Удалить с устройства").performClick()
        rule.onNodeWithText("Удалить подписку?").assertExists()
        // An exact match on "Удалить" hits the confirm button, not the title or the "Удалить с
        // устройства" entry.
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntil(5_000) { repo.subscription.value == null }
        rule.onNodeWithText("Добавить подписку").assertExists()
    }

    @Test
    fun settingsSurviveANewActivity() {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Тёмное").performClick()
        rule.onNodeWithText("Банки").performScrollTo().performClick()
        // The MTU field starts at 1500. "abc" is typed first, and replacing it with 1400 must
        // still save the number.
        rule.onNodeWithText("1500").performTextReplacement("abc")
        rule.onNodeWithText("abc").performTextReplacement("1400")
        // Recreating the activity checks that the choices were persisted and not just kept in
        // Compose state.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Тёмное").assertIsSelected()
        // A new SaifRepository reads the stored preferences, which proves they were written and
        // not merely held in memory.
        val saved = SaifRepository(rule.activity).prefs.value
        assertEquals(Triple("dark", setOf("banks"), 1400), Triple(saved.appearance, saved.bypassPresets, saved.mtu))
    }
}
