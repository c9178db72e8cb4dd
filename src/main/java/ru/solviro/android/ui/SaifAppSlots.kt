/*
 * Holds fixed Compose content lambdas (the texts and icons of the SaifApp screen) that screens
 * pass into slot parameters. Lambdas typed with a RowScope receiver fill Button or TextButton
 * content, and the plain ones fill labels, placeholders, titles and icons. MainActivityTest finds
 * nodes by these exact strings and content descriptions, so changing any of them can break those
 * tests.
 */
package ru.solviro.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Постоянные composable-слоты (тексты и иконки) экрана SaifApp. */
internal object SaifAppSlots {

    /**
     * Each slot is a val of this object, so one lambda instance is reused on every recomposition
     * instead of a new one per call.
     */
    val subscriptionLinkLabel: @Composable () -> Unit = {
        Text("Ссылка подписки")
    }

    /**
     * The ellipsis hints that a full URL is expected, and the text only shows while the field is
     * empty.
     */
    val subscriptionLinkPlaceholder: @Composable () -> Unit = {
        Text("https://…")
    }

    /**
     * This is a plain title slot with no RowScope receiver, so it cannot be passed straight into a
     * button.
     */
    val ownDomainsTitle: @Composable () -> Unit = {
        Text("Свои домены")
    }

    /**
     * The line break shows the expected input format: one domain per line.
     */
    val domainsHint: @Composable () -> Unit = {
        Text("example.com\nДругой домен с новой строки")
    }

    /**
     * The RowScope receiver lets this be passed straight as a Button or TextButton content slot.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    /**
     * MainActivityTest confirms a delete with the exact text of deleteButtonText, so this label
     * must stay distinct from it.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * MainActivityTest checks that this exact title appears as proof that the confirm dialog
     * opened.
     */
    val deleteSubscriptionTitle: @Composable () -> Unit = {
        Text("Удалить подписку?")
    }

    /**
     * The message names both the link and the saved routes, because deleting the subscription
     * clears both.
     */
    val deleteSubscriptionMessage: @Composable () -> Unit = {
        Text("Ссылка и сохранённые маршруты будут удалены с этого устройства.")
    }

    /**
     * Unlike the other icons, this one carries its own description because no text label sits
     * beside it.
     */
    val addSubscriptionIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, "Добавить подписку", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The icon has no description because the text next to it already names the action.
     */
    val addSubscriptionButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.AddLink, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Добавить подписку")
    }

    /**
     * MainActivityTest types its search queries into the node carrying this text, so it labels the
     * search field itself.
     */
    val findRouteText: @Composable () -> Unit = {
        Text("Найти маршрут")
    }

    /**
     * The icon has a null description because the neighbouring field text already says what it is
     * for.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, null)
    }

    val byDelayText: @Composable () -> Unit = {
        Text("По задержке")
    }

    /**
     * At 16 dp this icon is smaller than the 18 dp icons, so it sits inside a compact chip or
     * label.
     */
    val speedIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Speed, null, Modifier.size(16.dp))
    }

    /**
     * The RowScope receiver lets this text fill a button or menu row directly.
     */
    val replaceSubscriptionText: @Composable RowScope.() -> Unit = {
        Text("Заменить подписку")
    }

    /**
     * The error colour sets this destructive action apart from the neighbouring options.
     */
    val removeFromDeviceText: @Composable RowScope.() -> Unit = {
        Text("Удалить с устройства", color = MaterialTheme.colorScheme.error)
    }

    /**
     * This text is the same as the icon description and the button content above, so a text lookup
     * and a description lookup find different nodes.
     */
    val addSubscriptionButtonText: @Composable RowScope.() -> Unit = {
        Text("Добавить подписку")
    }

    /**
     * MainActivityTest clicks this content description to clear the repository's error message.
     */
    val closeMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "Закрыть сообщение", Modifier.size(18.dp))
    }
}
