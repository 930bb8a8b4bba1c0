package com.belronia.readytext

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

import java.io.File
import java.time.Duration

/**
 * Not a test: the host's part of starting the app on the Robolectric phone, as a launcher would.
 * `mvn test -Dtest=LaunchApp` grants the overlay permission, starts the manifest's launcher
 * activity, lets the splash's delay pass, answers the microphone prompt with "allow", starts what
 * the app starts and writes a PNG of what then shows to target/launch.png. `-Dhome=true` sets the
 * widget's home flag, and `-Dtexts="one|two"` leaves those texts in SAVED_TEXT as a widget run would.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(true)
        System.getProperty("texts")?.split("|")?.forEachIndexed { i, text ->
            app.getSharedPreferences("SAVED_TEXT", 0).edit().putString("text_$i", text).commit()
        }
        if (System.getProperty("home") == "true") {
            app.getSharedPreferences("GO_HOME", 0).edit().putBoolean("is_go_home", true).commit()
        }

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        var shown: View? = null
        var activity: Activity? = start(launcher.setClassName(app, info.name))
        while (activity != null) {
            shown = activity.window.decorView
            if (shadowOf(activity).lastRequestedPermission != null) answerPermissions(activity, true)
            val service = shadowOf(app).nextStartedService
            if (service != null) {
                @Suppress("UNCHECKED_CAST")
                val started = Robolectric.buildService(Class.forName(service.component!!.className) as Class<Service>, service)
                    .create().startCommand(0, 1).get()
                idle()
                shown = (started as? FloatingWidgetShowService)?.floatingView ?: shown
            }
            val next = shadowOf(app).nextStartedActivity
            activity = if (next != null && next.component != null) start(next) else null
        }
        write(shown!!, File("target/launch.png"))
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    private fun write(view: View, file: File) {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.LTGRAY)
        view.draw(canvas)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
