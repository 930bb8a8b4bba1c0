package com.belronia.readytext

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Taps [item] in the text-image screen's menu and resolves the intent it starts, as Android would. */
    private fun fromMenu(item: Int): Intent {
        val screen = Robolectric.buildActivity(CopyTextActivity::class.java).setup().get()
        shadowOf(screen).clickMenuItem(item)
        val intent = shadowOf(screen).nextStartedActivity
        return Intent(intent).setClassName(app, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }

    @Test
    fun aboutShowsTheHtmlTextWithLinksThatRespondToTaps() {
        val intent = fromMenu(R.id.about)
        assertEquals(AboutApp::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutApp::class.java, intent).setup().get()
        val text = about.findViewById<TextView>(R.id.textView1)
        assertTrue(text.text.toString().startsWith("ReadyText"))
        assertTrue(text.movementMethod is LinkMovementMethod)
        val link = (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java).single()
        link.onClick(text)
        assertEquals(link.url, shadowOf(about).nextStartedActivity.dataString)
    }

    @Test
    fun appListShowsTheMakersAppsAndOpensTheStorePage() {
        val intent = fromMenu(R.id.applist)
        assertEquals(YosidroidAppList::class.java.name, intent.component!!.className)
        val list = Robolectric.buildActivity(YosidroidAppList::class.java, intent).setup().get()
        val listView = list.findViewById<ListView>(R.id.appList)
        assertEquals("ReadyText", listView.adapter.getItem(0))
        shadowOf(listView).performItemClick(0)
        val store = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.belronia.readytext", store.dataString)
    }
}
