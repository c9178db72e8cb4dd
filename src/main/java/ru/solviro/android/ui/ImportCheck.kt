package ru.solviro.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.solviro.android.domain.Subscription

// Closes the import dialog once an import has finished without error and a subscription is present.
internal fun importCheck(importing: State<Boolean>, error: State<String?>, url: MutableState<String>, subscription: State<Subscription?>, importOpen: MutableState<Boolean>) {
    // Any error or a blank URL keeps the dialog open even when a subscription exists. This only
    // ever closes the dialog and never reopens it.
    if (!importing.value && error.value == null && url.value.isNotBlank() && subscription.value != null) {
        importOpen.value = false
    }
}
