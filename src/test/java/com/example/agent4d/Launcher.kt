package com.example.agent4d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the launcher activity in Robolectric against the server stand-in and
 * writes a PNG of the screen it shows to target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {
    @Test
    fun start() {
        val activity = start(MainActivity::class.java)
        waitFor("check_status") { activity.findViewById<View>(R.id.mainWrapperProgressBar).visibility != View.VISIBLE }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png of " + activity.javaClass.simpleName)
    }
}
