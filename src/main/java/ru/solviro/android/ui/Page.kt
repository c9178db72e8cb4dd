/*
 * Lists the app's four pages, each pairing a fixed label with a rounded Material icon.
 */
package ru.solviro.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The declaration order sets each entry's ordinal and the order `values()` returns, so reordering
 * entries changes both.
 */
internal enum class Page(val label: String, val icon: ImageVector) {
    Home("Главная", Icons.Rounded.Shield),
    Routes("Маршруты", Icons.Rounded.Public),
    Subscription("Подписка", Icons.Rounded.CreditCard),
    Settings("Настройки", Icons.Rounded.Tune)
}
