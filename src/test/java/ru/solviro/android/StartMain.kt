/*
 * Launches MainActivity at 360×720 dp, xhdpi, with native graphics. It draws the window's decor
 * view into an ARGB bitmap and writes it to target/start.png.
 */
package ru.solviro.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (README): MainActivity under Robolectric, its screen saved as target/start.png. Not a test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartMain {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The wait lets the first composition and layout finish, so the decor view has a non-zero
        // size for createBitmap.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread, as View.draw requires.
        rule.runOnUiThread { view.draw(Canvas(screen)) }
        // PNG compression is lossless, so the quality of 100 has no effect. If the target folder
        // is missing, outputStream throws.
        File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
