package com.quaranix.linobotsocial

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import backend.BackendServer
import com.quaranix.linobotsocial.data.api.ApiClient
import com.quaranix.linobotsocial.ui.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

/**
 * The README's start command (not part of the test run): the backend stand-in on a free loopback
 * port, ApiClient pointed at it, the launcher started in Robolectric, and the screen it lands on
 * saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = BackendServer.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl())
        val launcher = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Runs the main-thread work queued during setup, which may start another activity.
        shadowOf(Looper.getMainLooper()).idle()
        // If the launcher started an activity, that class is built with the same intent and shown
        // instead. Otherwise the launcher itself is captured.
        val landed: Activity = shadowOf(launcher).nextStartedActivity
            ?.let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get() }
            ?: launcher
        shadowOf(Looper.getMainLooper()).idle()
        val root = landed.window.decorView
        // createBitmap rejects a zero size, which a view that has not been laid out reports, so
        // each side is raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Backend stand-in at ${server.baseUrl()}; launcher landed on ${landed.javaClass.simpleName}; screenshot: target/start.png")
        server.stop()
    }
}
