package com.belronia.readytext

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()
    private val saved = app.getSharedPreferences("SAVED_TEXT", Context.MODE_PRIVATE)

    /** Starts the manifest's launcher activity and lets the splash's delay pass. */
    private fun launch(title: String? = null): Activity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(name) as Class<Activity>,
            launcher.setClassName(app, name).putExtra("title", title)).setup().get()
        assertFalse(splash.isFinishing)
        idleFor(2)
        return splash
    }

    private fun rows(activity: Activity): RecyclerView = activity.findViewById(R.id.recyclerview)

    @Test
    fun launcherStartsTheWidgetWithItsOverlayAndNotification() {
        ShadowSettings.setCanDrawOverlays(true)
        val splash = launch()
        assertNull(shadowOf(app).peekNextStartedService())

        // a refused microphone still starts the widget
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissions(splash, false))
        assertTrue(splash.isFinishing)
        val started = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started)
            .create().startCommand(0, 1).get() as FloatingWidgetShowService
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE)
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.contains(service.floatingView))
        assertEquals(View.VISIBLE, service.floatingView!!.findViewById<View>(R.id.Layout_Collapsed).visibility)
        assertEquals(View.GONE, service.floatingView!!.findViewById<View>(R.id.Layout_Expended).visibility)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Textify Voice", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(service.CHANNEL_ID)
        assertEquals("com.belronia.readytext:raw/notification_tone", app.resources.getResourceName(channel.sound.lastPathSegment!!.toInt()))
    }

    @Test
    fun missingOverlayPermissionSendsTheUserToSettingsFirst() {
        val splash = launch()
        val settings = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:com.belronia.readytext", settings.dataString)
        assertNull(shadowOf(app).peekNextStartedService())

        // back from Settings with the permission granted, it goes on
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null)
        answerPermissions(splash, true)
        assertEquals(FloatingWidgetShowService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun homeFlagOpensTheMainScreenWithTheSavedTexts() {
        saved.edit().putString("text_0", "first").putString("text_1", "").putString("text_2", "second").commit()
        app.getSharedPreferences("GO_HOME", 0).edit().putBoolean("is_go_home", true).commit()
        val splash = launch("Copy One of Text Messages Below")
        assertTrue(splash.isFinishing)
        assertFalse(app.getSharedPreferences("GO_HOME", 0).getBoolean("is_go_home", true))
        assertNull(shadowOf(app).peekNextStartedService())

        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Copy One of Text Messages Below", main.supportActionBar!!.title)
        val list = rows(main)
        assertEquals(2, list.adapter!!.itemCount)
        val texts = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(R.id.textView).text.toString() }
        assertEquals(setOf("first", "second"), texts.toSet())
        val colours = (0..1).map { (list.findViewHolderForAdapterPosition(it)!!.itemView.background as ColorDrawable).color }
        assertEquals(listOf(0xFFF2F2F2.toInt(), 0xFFD9D9D9.toInt()), colours)
    }

    @Test
    fun mainScreenRowCopiesAndRemoveDeletesOnlyItsEntry() {
        saved.edit().putString("text_0", "alpha").putString("text_1", "beta").putString("text_2", "alpha").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = rows(main)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        val firstText = first.findViewById<android.widget.TextView>(R.id.textView).text.toString()

        first.findViewById<View>(R.id.imgViewCopy).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(firstText, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast())

        val left = saved.all.values.map { it.toString() }.toMutableList()
        left.remove(firstText)
        first.findViewById<View>(R.id.imgViewRemove).performClick()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(left.sorted(), saved.all.values.map { it.toString() }.sorted())
    }
}
