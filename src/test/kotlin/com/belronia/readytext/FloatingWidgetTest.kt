package com.belronia.readytext

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val saved = app.getSharedPreferences("SAVED_TEXT", Context.MODE_PRIVATE)

    private fun startWidget(): ServiceController<FloatingWidgetShowService> {
        val controller = Robolectric.buildService(FloatingWidgetShowService::class.java).create().startCommand(0, 1)
        // the saved list is read on a worker thread and handed back to the main one
        if (saved.all.isNotEmpty()) waitUntil { rows(controller.get()).adapter != null }
        return controller
    }

    private fun view(service: FloatingWidgetShowService, id: Int): View = service.floatingView!!.findViewById(id)
    private fun rows(service: FloatingWidgetShowService): RecyclerView = view(service, R.id.recyclerview) as RecyclerView
    private fun message(service: FloatingWidgetShowService) = (view(service, R.id.textViewMessage) as TextView).text.toString()
    private fun expanded(service: FloatingWidgetShowService) = view(service, R.id.Layout_Expended).visibility == View.VISIBLE
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    private fun speak(service: FloatingWidgetShowService, result: String) {
        touch(view(service, R.id.micButton), MotionEvent.ACTION_DOWN, 10f, 10f)
        val results = Bundle()
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(result, "second guess"))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    private fun tapBubble(service: FloatingWidgetShowService, dx: Float, dy: Float) {
        val parent = view(service, R.id.MainParentRelativeLayout)
        touch(parent, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(parent, MotionEvent.ACTION_UP, 100f + dx, 300f + dy)
    }

    @Test
    fun tapUnderFivePixelsExpandsAndCloseIconsCollapse() {
        val service = startWidget().get()
        tapBubble(service, 5f, 0f)
        assertFalse(expanded(service))
        tapBubble(service, 4f, -4f)
        assertTrue(expanded(service))
        view(service, R.id.floating_Close_Icon).performClick()
        assertFalse(expanded(service))
        tapBubble(service, 0f, 0f)
        view(service, R.id.WebsiteLogoIcon).performClick()
        assertEquals(View.VISIBLE, view(service, R.id.Layout_Collapsed).visibility)
    }

    @Test
    fun dragMovesTheWindowByTheFingersDelta() {
        val service = startWidget().get()
        val parent = view(service, R.id.MainParentRelativeLayout)
        touch(parent, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(parent, MotionEvent.ACTION_MOVE, 140f, 310f)
        touch(parent, MotionEvent.ACTION_UP, 140f, 310f)
        val params = service.floatingView!!.layoutParams as WindowManager.LayoutParams
        assertEquals(40, params.x)
        assertEquals(240, params.y)
        assertFalse(expanded(service))
    }

    @Test
    fun spokenResultShowsWithItsChoices() {
        val service = startWidget().get()
        speak(service, "meet at noon")
        assertEquals("meet at noon", message(service))
        assertEquals(View.VISIBLE, view(service, R.id.llForAddNotAdd).visibility)
        assertEquals(View.GONE, view(service, R.id.layoutListeningBar).visibility)
    }

    @Test
    fun recognizerErrorsShowTheirMessages() {
        val service = startWidget().get()
        val messages = mapOf(
            SpeechRecognizer.ERROR_AUDIO to "Audio recording error. Try Again!",
            SpeechRecognizer.ERROR_CLIENT to "Audio recording error. Try Again!",
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "Insufficient permissions. Try Again!",
            SpeechRecognizer.ERROR_NETWORK to "Network erro. Try Again!",
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT to "Network timeout. Try Again!",
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY to "RecognitionService busy. Try Again!",
            SpeechRecognizer.ERROR_SERVER to "error from server. Try Again!",
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to "No speech input. Try Again!",
            99 to "Didn't understand, please try again."
        )
        for ((code, text) in messages) {
            touch(view(service, R.id.micButton), MotionEvent.ACTION_DOWN, 10f, 10f)
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(code)
            assertEquals(text, ShadowToast.getTextOfLatestToast())
            assertEquals(text, message(service))
        }
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        idleFor(1)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun noMatchBeepsAndIsSpoken() {
        val service = startWidget().get()
        touch(view(service, R.id.micButton), MotionEvent.ACTION_DOWN, 10f, 10f)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("No match. Try Again!", message(service))
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        idleFor(1)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertEquals("No match. Try Again!", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun copyAndSaveAddsARowCopiesAndCollapses() {
        val service = startWidget().get()
        tapBubble(service, 0f, 0f)
        speak(service, "  buy bread  ")
        view(service, R.id.btnCopySave).performClick()
        assertEquals("buy bread", clip())
        assertEquals(listOf(ItemsViewModel("buy bread")), service.data)
        assertEquals(1, rows(service).adapter!!.itemCount)
        assertFalse(expanded(service))
        assertEquals("", message(service))
    }

    @Test
    fun copyOnlyCopiesWithoutSavingAndCancelClears() {
        val service = startWidget().get()
        speak(service, "call home")
        view(service, R.id.btnCopyOnly).performClick()
        assertEquals("call home", clip())
        assertTrue(service.data.isEmpty())
        speak(service, "never mind")
        view(service, R.id.btnCancel).performClick()
        assertEquals("", message(service))
        assertEquals(View.GONE, view(service, R.id.llForAddNotAdd).visibility)
        assertEquals("call home", clip())
    }

    @Test
    fun blankResultCopiesAndSavesNothing() {
        saved.edit().putString("text_0", "kept").commit()
        val service = startWidget().get()
        speak(service, "   ")
        view(service, R.id.btnCopySave).performClick()
        assertNull(clip())
        assertEquals(1, rows(service).adapter!!.itemCount)
    }

    @Test
    fun savedListRowCopyCollapsesAndRemoveDeletesOnlyItsEntry() {
        saved.edit().putString("text_0", "first").putString("text_1", "second").putString("text_2", "first").commit()
        val service = startWidget().get()
        tapBubble(service, 0f, 0f)
        val list = rows(service)
        idleFor(1)
        val firstText = service.data[0].stringText
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgViewCopy).performClick()
        assertEquals(firstText, clip())
        assertFalse(expanded(service))

        // a row whose text is kept under two keys: only one key and one row go
        val twice = service.data.indexOfFirst { it.stringText == "first" }
        list.findViewHolderForAdapterPosition(twice)!!.itemView.findViewById<View>(R.id.imgViewRemove).performClick()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("first", "second"), saved.all.values.map { it.toString() }.sorted())
    }

    @Test
    fun swipeLeftCopiesAndKeepsTheRow() {
        saved.edit().putString("text_0", "swiped").commit()
        val service = startWidget().get()
        tapBubble(service, 0f, 0f)
        idleFor(1)
        val list = rows(service)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        val y = row.top + row.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, row.right - 10f, y)
        for (step in 1..10) touch(list, MotionEvent.ACTION_MOVE, row.right - 10f - step * 40f, y)
        touch(list, MotionEvent.ACTION_UP, row.right - 410f, y)
        idleFor(2)
        assertEquals("swiped", clip())
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(expanded(service))
    }

    @Test
    fun closeIconSavesTheListStopsAndRemovesTheOverlay() {
        val controller = startWidget()
        val service = controller.get()
        speak(service, "one")
        view(service, R.id.btnCopySave).performClick()
        speak(service, "two")
        view(service, R.id.btnCopySave).performClick()
        view(service, R.id.Widget_Close_Icon).performClick()
        assertEquals(mapOf("text_0" to "one", "text_1" to "two"), saved.all)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE)
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.isEmpty())

        // the next run reads them back
        assertEquals(setOf(ItemsViewModel("one"), ItemsViewModel("two")), startWidget().get().data.toSet())
    }

    @Test
    fun homeButtonSetsTheFlagsStopsAndOpensTheSplash() {
        val service = startWidget().get()
        speak(service, "note")
        view(service, R.id.btnCopySave).performClick()
        view(service, R.id.btnGoToMainActivity).performClick()
        assertTrue(app.getSharedPreferences("GO_HOME", 0).getBoolean("is_go_home", false))
        assertFalse(app.getSharedPreferences("GO_TEXT_IMAGE", 0).getBoolean("is_go_txt_image", true))
        assertEquals("note", saved.getString("text_0", null))
        assertTrue(shadowOf(service).isStoppedBySelf)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FirstSplashLayout::class.java.name, next.component!!.className)
        assertEquals("Copy One of Text Messages Below", next.getStringExtra("title"))
    }

    @Test
    fun textImageButtonSetsItsFlagAndOpensCopyTextActivity() {
        val service = startWidget().get()
        view(service, R.id.btnGoToTextImage).performClick()
        assertTrue(app.getSharedPreferences("GO_TEXT_IMAGE", 0).getBoolean("is_go_txt_image", false))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(CopyTextActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
