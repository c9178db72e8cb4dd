package ru.solviro.android

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.solviro.android.ui.SaifApp
import ru.solviro.android.ui.SaifViewModel
import ru.solviro.android.ui.accents

class MainActivity : ComponentActivity() {
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startVpn(SaifVpnService.ACTION_CONNECT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val vm: SaifViewModel = viewModel()
            val prefs by vm.repo.prefs.collectAsState()
            val dark = when (prefs.appearance) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
            val accent = (accents[prefs.accent] ?: accents.getValue("gold")).second
            val onAccent = if (accent.luminance() > 0.4f) Color.Black else Color.White
            val colors = if (dark) darkColorScheme(primary = accent, onPrimary = onAccent)
            else lightColorScheme(primary = accent, onPrimary = onAccent)
            MaterialTheme(colors) {
                SaifApp(vm) { connect ->
                    if (!connect) startVpn(SaifVpnService.ACTION_DISCONNECT)
                    else VpnService.prepare(this)?.let(consent::launch) ?: startVpn(SaifVpnService.ACTION_CONNECT)
                }
            }
        }
    }

    private fun startVpn(action: String) {
        val intent = Intent(this, SaifVpnService::class.java).setAction(action)
        if (action == SaifVpnService.ACTION_CONNECT) startForegroundService(intent) else startService(intent)
    }
}
