/*
 * Can run as a JUnit test or through main. The test lets the activity settle, draws the decor view
 * into a bitmap, and saves it as a PNG.
 */
package com.velrirex

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of starting the app (README: start command): starts MainActivity under Robolectric,
 * lets its main looper run, writes target/velrirex-start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle(2000) advances in 16 ms steps, about 125 frames, before the screen is captured.
        idle(2000)
        val decor = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from receiving a zero size if the decor has not been
        // laid out.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/velrirex-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        texts().forEach { println("  $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnitCore runs the class through its Robolectric runner. The process exits with 0 on
            // success and 1 otherwise, after printing each failure trace.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
