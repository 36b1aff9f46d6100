/*
 * Launches MainActivity under Robolectric with native graphics, first signing in from system
 * properties if they are given. It draws the window's decor view into a bitmap and writes it out
 * as a PNG. The test passes when the file is not empty.
 */
package com.cynenix.rider

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its launcher does, with the stand-ins' data, and saves what it shows to
 * target/screenshot.png; -Drider.user and -Drider.password sign a rider in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTest {

    @Test
    fun startsAndSavesScreenshot() {
        System.getProperty("rider.user")?.let {
            // Signing in before the activity is built makes it start in the signed-in state.
            ApplicationProvider.getApplicationContext<RiderApplication>().component.signInService.signIn(it, System.getProperty("rider.password", ""))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives work on other threads time to post its results; idling the main looper then runs
        // what was posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // The decor view's width and height come from the layout that setup performed.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(File("target/screenshot.png").length() > 0)
    }
}
