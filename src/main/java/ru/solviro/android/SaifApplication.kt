package ru.solviro.android

import android.app.Application
import ru.solviro.android.data.SaifRepository

/** Holds the one SaifRepository that the screen and the VPN service share. */
class SaifApplication : Application() {
    val repository by lazy { SaifRepository(this) }
}
