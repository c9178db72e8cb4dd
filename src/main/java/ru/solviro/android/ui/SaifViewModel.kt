/*
 * Connects the UI to the shared SaifRepository. Each action starts a repository call in
 * viewModelScope, so the work is cancelled when the view model is cleared. On creation it loads
 * stored state and refreshes at once if the preferences ask for it and a URL is set. It also lists
 * launcher apps into a state flow.
 */
package ru.solviro.android.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.solviro.android.SaifApplication
import ru.solviro.android.data.SaifRepository
import ru.solviro.android.domain.Preferences
import ru.solviro.android.domain.Route

class SaifViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be a SaifApplication, or a ClassCastException is
     * thrown.
     */
    val repo: SaifRepository = (app as SaifApplication).repository
    internal val apps = MutableStateFlow<List<InstalledApp>>(emptyList())

    init {
        viewModelScope.launch {
            repo.load()
            // The flags are read only after load() returns, so the check sees whatever load()
            // stored.
            if (repo.prefs.value.refreshOnLaunch && repo.hasUrl.value) repo.refresh()
        }
    }

    fun import(url: String) {
        viewModelScope.launch { repo.import(url) }
    }

    fun refresh() {
        viewModelScope.launch { repo.refresh() }
    }

    fun probe() {
        viewModelScope.launch { repo.probe() }
    }

    /** Pick a profile; a manual choice turns auto-follow off. */
    fun select(route: Route) {
        // Auto mode is turned off synchronously, before the launched select call runs.
        repo.updatePrefs(repo.prefs.value.copy(autoMode = false))
        viewModelScope.launch { repo.select(route.id) }
    }

    fun prefs(next: Preferences) {
        repo.updatePrefs(next)
    }

    fun deleteSubscription() {
        viewModelScope.launch { repo.deleteSubscription() }
    }

    /** Launchable installed apps, excluding this one, sorted by label. */
    fun loadApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val pm = getApplication<Application>().packageManager
            // This runs on the IO dispatcher. A package with several launcher activities keeps
            // only its first entry, and sorting ignores case.
            apps.value = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
                .filter { it.packageName != getApplication<Application>().packageName }
                .distinctBy { it.packageName }
                .sortedBy { it.label.lowercase() }
        }
    }
}
