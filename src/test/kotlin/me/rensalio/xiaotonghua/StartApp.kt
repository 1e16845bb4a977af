/*
 * Launches MainActivity with StandInsRule's setup in place, checks that the parent greeting shows,
 * and saves the whole window as a PNG. NATIVE graphics mode makes Robolectric render real pixels,
 * which captureToImage needs.
 */
package me.rensalio.xiaotonghua

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric, the Android host here, with the backend
 * stand-in; its first screen goes to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheFirstScreen() {
        rule.onNodeWithText("你好，家长").assertExists()
        // A relative path, so target/ resolves against the working directory; mkdirs creates it
        // when missing, and PNG ignores the quality 100.
        val png = File("target/first-screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
