/*
 * Sets up the launcher activity in Robolectric and builds the screen it started from the recorded
 * intent. It then prints that screen's texts and saves a PNG screenshot of its decor view. main
 * runs the test outside an IDE runner and exits with code 0 on success or 1 on failure.
 */
package com.telrilio.parent

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.telrilio.parent.common.LauncherActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start: Robolectric (the host) creates MyApp and the launcher activity against the stand-in
 * server, then prints the texts on the screen and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTest() {

    @Test
    fun start() {
        println("stand-in server: ${server.url()}")
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Robolectric does not start the next activity itself; the shadow only records the intent,
        // so the screen is built from it by hand.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        waitFor { true }
        val root = screen.window.decorView
        println("screen: ${screen.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap throws if the decor view has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream fails if the target
        // folder does not exist.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppRun::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
