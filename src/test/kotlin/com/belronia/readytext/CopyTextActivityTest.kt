package com.belronia.readytext

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CopyTextActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    // FileProvider keeps each authority's roots in a static cache, while every test gets new folders
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun open(): CopyTextActivity = Robolectric.buildActivity(CopyTextActivity::class.java).setup().get()

    private fun image(width: Int, height: Int, vararg lines: String): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textSize = 40f
        paint.isAntiAlias = true
        lines.forEachIndexed { i, line -> canvas.drawText(line, 20f, 60f + i * 60f, paint) }
        return bitmap
    }

    private fun pickFromGallery(activity: CopyTextActivity, bitmap: Bitmap) {
        activity.findViewById<TextView>(R.id.btnImageGallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.toByteArray().inputStream() }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun readText(activity: CopyTextActivity): String {
        val texts = activity.findViewById<LinearLayout>(R.id.linearLayoutTexts)
        waitUntil { texts.childCount > 0 }
        return (texts.getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun galleryImageShowsAndItsTextIsRead() {
        val activity = open()
        assertEquals("Text From Image", activity.supportActionBar!!.customView.findViewById<TextView>(R.id.title).text)
        pickFromGallery(activity, image(560, 160, "HELLO WORLD", "READY TEXT"))
        val text = readText(activity)
        assertEquals("HELLO WORLD\n\nREADY TEXT\n\n", text)
        assertTrue((activity.findViewById<LinearLayout>(R.id.linearLayoutTexts).getChildAt(0) as TextView).isTextSelectable)
        assertEquals(560, ((activity.findViewById<ImageView>(R.id.image).drawable) as BitmapDrawable).bitmap.width)
    }

    @Test
    fun imageWithNoTextSaysSo() {
        val activity = open()
        pickFromGallery(activity, image(300, 200))
        val status = activity.findViewById<TextView>(R.id.txt_image)
        waitUntil { status.text == "No text detected from the image" }
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.linearLayoutTexts).childCount)
    }

    @Test
    fun cameraPermissionDeniedOffersToAskAgain() {
        val activity = open()
        activity.findViewById<TextView>(R.id.btnImageCamera).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(activity, false))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You need to allow access permissions", shadowOf(dialog).message)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // OK asks again, and a grant then opens the camera
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(1)
        answerPermissions(activity, true)
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun cameraPhotoIsTurnedByItsExifOrientationAndRead() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = open()
        activity.findViewById<TextView>(R.id.btnImageCamera).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.belronia.readytext.provider", output.authority)

        // the camera app: the sensor's picture lies a quarter turn back, and EXIF says to turn it 90
        val upright = image(560, 160, "HELLO WORLD")
        val sensor = Bitmap.createBitmap(upright, 0, 0, 560, 160, Matrix().apply { postRotate(-90f) }, true)
        val photo = File.createTempFile("photo", ".jpg")
        photo.outputStream().use { sensor.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val exif = ExifInterface(photo.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        app.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)

        val shown = ((activity.findViewById<ImageView>(R.id.image).drawable) as BitmapDrawable).bitmap
        assertEquals(560, shown.width)
        assertEquals(160, shown.height)
        assertEquals("HELLO WORLD\n\n", readText(activity))
    }

    @Test
    fun menuSharesTheStoreLinkAndExitFinishes() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.belronia.readytext", share.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(activity).clickMenuItem(R.id.exit)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun backAndUpFinishAndRestartTheWidgetOnlyWhenItSentTheUserHere() {
        val plain = open()
        plain.onBackPressedDispatcher.onBackPressed()
        assertTrue(plain.isFinishing)
        assertNull(shadowOf(app).nextStartedService)

        app.getSharedPreferences("GO_TEXT_IMAGE", 0).edit().putBoolean("is_go_txt_image", true).commit()
        val fromWidget = open()
        shadowOf(fromWidget).clickMenuItem(android.R.id.home)
        assertTrue(fromWidget.isFinishing)
        assertEquals(FloatingWidgetShowService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bannersAreAskedForOnTheTextImageScreenAndTheWidget() {
        val activity = open()
        idleFor(1)
        val banner = activity.findViewById<ViewGroup>(R.id.ad_view_container).getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.google_banner), banner.adUnitId)

        val service = Robolectric.buildService(FloatingWidgetShowService::class.java).create().get()
        idleFor(1)
        val widgetBanner = service.floatingView!!.findViewById<ViewGroup>(R.id.ad_view_container).getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.google_banner), widgetBanner.adUnitId)
    }
}
