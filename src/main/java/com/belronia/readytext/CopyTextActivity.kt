/*
 * Lets the user capture or pick an image, recognizes the text in it, and shows the recognized
 * lines in a selectable view, with banner and interstitial ads around that flow. A button tap
 * launches the camera or gallery and records in viewId which one was used; the matching result
 * callback decodes a downsampled bitmap, decodeBitmapUri uses viewId to decide whether to correct
 * EXIF rotation, and getTextFromImage ends in extractTextFromImage, which fills linearLayoutTexts.
 * Camera captures depend on imageFile and cameraPhotoFilePath being set by openCameraForImage
 * before the camera result arrives. Leaving through back or the exit menu goes through
 * showInterstitialAd, which finishes the activity, while onResume stops the floating widget
 * service that leaving may start.
 */
package com.belronia.readytext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ContentValues.TAG
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * Screen for extracting text from a camera photo or gallery image; ads and the floating widget
 * service are coordinated from its lifecycle callbacks.
 */
class CopyTextActivity : AppCompatActivity() {
    /**
     * Holds the loaded interstitial; it stays null until the load callback succeeds and is set
     * back to null on failure, in which case showInterstitialAd logs and skips the ad.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var adView: AdView
    private lateinit var adContainerView: FrameLayout

    /**
     * Target file for the current camera capture, written only by openCameraForImage; its EXIF
     * data decides how the decoded camera bitmap is rotated.
     */
    var imageFile: File? = null
    var PERMISSION_REQUEST_CODE = 1234
    var GALLERY_IMAGE_REQUEST = 1
    var CAMERA_IMAGE_REQUEST = 2
    /**
     * FileProvider content URI of imageFile, handed to the camera as its output location and read
     * back by the camera result callback.
     */
    var cameraPhotoFilePath: Uri? = null
    /**
     * Id of the button that started the latest image request; decodeBitmapUri compares it with the
     * two button ids to choose between the gallery path and the EXIF-rotating camera path.
     */
    var viewId: Int? = null
    var btn_image_camera: Button? = null
    var btn_image_gallery: Button? = null
    var mImageView: ImageView? = null
    var txt_image: TextView? = null
    var instructionTxt: TextView? = null
    var linearLayoutTexts: LinearLayout? = null
    var progressBar: ProgressBar? = null
    lateinit var detector: TextRecognizer
    var font: Typeface? = null
    var font2: Typeface? = null

    var randomGenerator: Random? = null
    var randomInt = 0

    /**
     * Guards loadBanner so the banner is sized and requested once, even though global layout
     * callbacks fire on every layout pass.
     */
    private var initialLayoutComplete = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        font = Typeface.createFromAsset(assets, "Lobster_1.3.otf")
        font2 = Typeface.createFromAsset(assets, "PTN57F.ttf")
        setContentView(R.layout.activity_copy_text)

        // Back presses are routed through showInterstitialAd, which decides between an ad and the
        // floating widget and then finishes the activity.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showInterstitialAd()
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)


        //admob initialized
        MobileAds.initialize(this) {}

        adContainerView = findViewById(R.id.ad_view_container)
        adView = AdView(this)

        // Add the ad view to its container.
        adContainerView.addView(adView)

        // Since we're loading the banner based on the adContainerView size, we need to wait until this
        // view is laid out before we can get the width.
        adContainerView.viewTreeObserver.addOnGlobalLayoutListener {
            // The container width is only known after layout, so the banner is requested from the
            // first layout callback rather than directly in onCreate.
            if (!initialLayoutComplete) {
                initialLayoutComplete = true

                loadBanner()
            }
        }

        // Request an interstitial ad
        val adReqsInter = AdRequest.Builder().build()
        // The interstitial is requested once per activity creation; showInterstitialAd uses
        // whatever has loaded by the time the user leaves.
        InterstitialAd.load(this, getString(R.string.google_interstitial), adReqsInter, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message?:"default")
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
            }
        })


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        val inflator = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val v = inflator.inflate(R.layout.titleview, null)
        var titleTextView = v.findViewById<TextView>(R.id.title)
        titleTextView.text = title
        titleTextView.textSize = 19F
        titleTextView.typeface = font2
        titleTextView.setTextColor(Color.WHITE)


        titleTextView = v.findViewById<TextView>(R.id.title)

        titleTextView.text = "Text From Image"
        actionBar.customView = v

        // Mobile Vision text detector used by extractTextFromImage for the text that is actually
        // displayed.
        detector = TextRecognizer.Builder(applicationContext).build()
        mImageView = findViewById(R.id.image)
        btn_image_camera = findViewById(R.id.btnImageCamera)
        btn_image_gallery = findViewById(R.id.btnImageGallery)
        txt_image = findViewById(R.id.txt_image)
        instructionTxt = findViewById(R.id.instructionTxt)
        linearLayoutTexts = findViewById(R.id.linearLayoutTexts)


        // viewId is recorded right after the launch call; the result is delivered in a later
        // callback, so decodeBitmapUri sees the id of the button that started this request.
        btn_image_camera?.setOnClickListener {
            openCamera()
            viewId = it?.id
            txt_image?.text = "Extracted text from an image"
        }

        btn_image_gallery?.setOnClickListener {
            openGallery()
            viewId = it?.id
            txt_image?.text = "Extracted text from an image"
        }


    }
    public override fun onResume() {
        adView.resume()

        // Returning to this screen stops the floating widget service if it is running, so the
        // widget and this activity are not shown together.
        val i = Intent(applicationContext, FloatingWidgetShowService::class.java)
        if (isMyServiceRunning(FloatingWidgetShowService::class.java)) {
            this.stopService(i)
        }
        super.onResume()

    }
    public override fun onPause() {
        adView.pause()
        super.onPause()
    }

    /** Called before the activity is destroyed.  */
    public override fun onDestroy() {
        adView.destroy()
        randomGenerator = null
        super.onDestroy()
    }

    /**
     * Scans the running services for one whose class name matches serviceClass exactly;
     * Int.MAX_VALUE asks for the whole list rather than a capped number.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                Log.i("isMyServiceRunning?", true.toString() + "")
                return true
            }
        }
        Log.i("isMyServiceRunning?", false.toString() + "")
        return false
    }

    /**
     * ACTION_PICK on the external images collection returns a content URI of the chosen image in
     * the result intent's data.
     */
    private fun openGallery() {
        val i = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        resultLauncherGallery.launch(i)
    }

    private fun openCamera() {

        // The camera opens immediately only when CAMERA is already granted; otherwise
        // onRequestPermissionsResult opens it after the user grants it.
        if (checkPermission()) {
            openCameraForImage()
        } else {
            requestPermission()
        }
    }


    /**
     * Creates a fresh output file, exposes it through the FileProvider authority and asks the
     * camera app to write the full-size photo there.
     */
    private fun openCameraForImage() {
        var photoFile: File? = null
        val i = Intent("android.media.action.IMAGE_CAPTURE")
        try {
            photoFile = createImageFileInAppDir()
        } catch (e: IOException) {
        }
        // If creating the file throws, the intent goes out without EXTRA_OUTPUT and imageFile and
        // cameraPhotoFilePath keep their earlier values.
        if (photoFile != null) {

            val photoURI = FileProvider.getUriForFile(
                this,
                "com.belronia.readytext.provider", photoFile
            )
            imageFile = photoFile
            cameraPhotoFilePath = photoURI
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        }

        // The read and write grants let the camera app write into the content URI given as
        // EXTRA_OUTPUT.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        resultLauncherCamera.launch(i)
    }



    // Result of selecting an image from phone storage
    //gallery request
    var resultLauncherGallery =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Each new result clears the text views produced by the previous image before
                // decoding the new one.
                progressBar?.visibility = View.VISIBLE
                linearLayoutTexts?.removeAllViews()
                val data: Uri? = result.data?.data

                // A result without a data URI leaves image null and takes the "No Image data
                // detected" branch.
                val image = data?.let { decodeBitmapUri(this, it) }

                if (image != null) {
                    mImageView!!.setImageBitmap(image)
                    getTextFromImage(image)

                } else {
                    txt_image?.text = "No Image data detected"
                    instructionTxt?.visibility = View.GONE
                    progressBar?.visibility = View.GONE
                }


            }
        }



    //camera startActivityForResult is deprecated
    var resultLauncherCamera =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                progressBar?.visibility = View.VISIBLE
                linearLayoutTexts?.removeAllViews()


                // The camera result reads the photo from the URI prepared before launch; when no
                // URI was prepared, the result is ignored and nothing on screen changes.
                val uri = cameraPhotoFilePath
                if (uri != null) {

                    val image = decodeBitmapUri(this, uri)

                    if (image != null) {
                        mImageView!!.setImageBitmap(image)
                        getTextFromImage(image)

                    } else {
                        txt_image?.text = "No Image data detected"
                        instructionTxt?.visibility = View.GONE
                        progressBar?.visibility = View.GONE
                    }
                }


            }
        }

    @Throws(IOException::class)
    private fun createImageFileInAppDir(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File(storageDir, "JPEG_" + timeStamp + "_" + ".jpg")
    }

    // Decode a downsampled bitmap from the given uri
    @Throws(FileNotFoundException::class, IOException::class)
    private fun decodeBitmapUri(ctx: Context, uri: Uri): Bitmap? {
        // Returns null when viewId matches neither button, or on the camera path when the stream
        // decodes to nothing or imageFile is unset.
        var imgBitmap: Bitmap? = null
        val bounds = BitmapFactory.Options()
        // First pass reads only the image dimensions into bounds, without allocating pixels, so
        // the sample size can be chosen before the real decode.
        bounds.inJustDecodeBounds = true
        val inputStream = ctx.contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(inputStream, null, bounds)
        inputStream?.close()
        val imgWidth = bounds.outWidth
        val imgHeight = bounds.outHeight
        // Integer division per axis: a 4000x3000 photo gives min(6, 5) = 5, which BitmapFactory
        // rounds down to a power of two, 4, yielding 1000x750; an image under 600 px on either
        // side gives 0, which BitmapFactory treats as 1, full size.
        val scale = Math.min(imgWidth / 600, imgHeight / 600)
        bounds.inJustDecodeBounds = false
        bounds.inSampleSize = scale
        // camera photos are rotated according to their EXIF orientation
        if (viewId == btn_image_gallery?.id) {

            // Gallery images are decoded as stored, with no EXIF correction.
            imgBitmap = ctx.contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, bounds)
            }


        } else if (viewId == btn_image_camera?.id) {
            // A second stream is opened because the first one was consumed and closed by the
            // bounds pass.
            val cameraBitmap = ctx.contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, bounds)
            }

            if (cameraBitmap != null) {
                // EXIF is read from imageFile, the capture target, not from the URI, so this path
                // depends on imageFile matching cameraPhotoFilePath.
                if (imageFile != null) {
                    imgBitmap = rotateImageIfRequired(cameraBitmap, imageFile!!)
                }
            }

        }

        return imgBitmap
    }

    //Rotate the image if required using EXIF
    @Throws(IOException::class, SecurityException::class)
    private fun rotateImageIfRequired(img: Bitmap, imageFile: File): Bitmap {
        // Unknown or missing orientation falls to ORIENTATION_UNDEFINED and the bitmap is returned
        // unrotated; mirrored orientations are also returned as is.
        val ei = imageFile.inputStream().use { ExifInterface(it) }
        val orientation = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
        )
        // Each of the three rotate tags maps to a clockwise rotation by the same angle, for
        // example ORIENTATION_ROTATE_90 turns a 1000x750 bitmap into 750x1000.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(
                img,
                90F
            )

            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(
                img,
                180F
            )

            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(
                img,
                270F
            )

            else -> img
        }
    }

    //Rotate the image
    private fun rotateImage(img: Bitmap, degree: Float): Bitmap {
        // postRotate with filtering creates a new bitmap; for 90 and 270 degrees width and height
        // swap.
        val matrix = Matrix()
        matrix.postRotate(degree)
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        // The source bitmap is recycled, so callers must use only the returned bitmap afterwards.
        img.recycle()
        return rotatedImg
    }

    // Method fo detecting the text from the image resource
    private fun getTextFromImage(bitmap: Bitmap?) {
        // Runs the Firebase on-device recognizer on the bitmap; a failure shows the exception
        // message and hides the progress bar, and no text is shown in that case.
        val image = FirebaseVisionImage.fromBitmap(bitmap!!)
        var detector: FirebaseVisionTextRecognizer

        // Get access to the detector
        val firebaseVision = FirebaseVision.getInstance()
        detector = firebaseVision.onDeviceTextRecognizer

        // Create a task to process the image
        val task = detector.processImage(image)

        // If the task succeed
        task.addOnSuccessListener {
            // On success the bitmap is passed to extractTextFromImage, whose Mobile Vision
            // detection produces the text that is displayed.
            extractTextFromImage(bitmap)
        }

        // If the task fail
        task.addOnFailureListener { exception ->
            Toast.makeText(this, exception.message, Toast.LENGTH_SHORT).show()
            progressBar?.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun extractTextFromImage(bitmap: Bitmap?) {
        try {
            // When the detector's native parts are not ready, or the bitmap is null, the screen
            // shows "No Image data detected" instead of running detection.
            if (detector.isOperational && bitmap != null) {
                val frame = Frame.Builder().setBitmap(bitmap).build()
                val textBlocks = detector.detect(frame)
                var blocks = ""
                var lines = ""
                var words = ""

                // Walks blocks, then their lines, then their words; for one block with lines
                // "Hello world" and "Bye", lines becomes "Hello world\n\nBye\n\n" and words
                // becomes "Hello, world, Bye, ".
                for (index in 0 until textBlocks.size()) {
                    //extract scanned text blocks here
                    val tBlock = textBlocks.valueAt(index)

                    // blocks and words are only logged; the lines string is what reaches the
                    // screen.
                    blocks += tBlock.value + "\n" + "\n"
                    for (tLine in tBlock.components) {
                        //extract scanned text lines here
                        lines = lines + tLine.value + "\n" + "\n"
                        for (tword in tLine.components) {
                            //extract scanned text words here
                            words += tword.value + ", "
                        }
                    }
                }


                // An empty detection result clears any old views and reports that no text was
                // found.
                if (textBlocks.size() == 0) {
                    txt_image?.text = "No text detected from the image"
                    linearLayoutTexts?.removeAllViews()
                    instructionTxt?.visibility = View.GONE
                    progressBar?.visibility = View.GONE

                } else {
                    Log.e("text", "blocks")
                    Log.e("text", blocks)

                    Log.e("text", "lines")
                    Log.e("text", lines)


                    Log.e("text", "words")
                    Log.e("text", words)

                    // A selectable TextView lets the user select and copy the recognized lines;
                    // one view is added per image because the container was cleared when the
                    // result arrived.
                    val textview1 = TextView(this)
                    textview1.setTextIsSelectable(true)
                    textview1.text = lines

                    linearLayoutTexts?.addView(textview1)
                    instructionTxt?.visibility = View.VISIBLE
                    progressBar?.visibility = View.GONE

                }


            } else {
                // Same reset as the empty-result case, so stale text from an earlier image is not
                // left on screen.
                txt_image?.text = "No Image data detected"
                linearLayoutTexts?.removeAllViews()
                instructionTxt?.visibility = View.GONE
                progressBar?.visibility = View.GONE
            }
        } catch (e: java.lang.Exception) {
            // Any exception during detection is reported with a generic toast and logged; the
            // views keep whatever state they had.
            Toast.makeText(this, "Failed to load Image", Toast.LENGTH_SHORT).show()
            Log.e("text", e.toString())
        }
    }


    /**
     * Only the CAMERA permission is checked; the gallery path does not call this.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    }

    private fun requestPermission() {


        // The answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(
            this, arrayOf(android.Manifest.permission.CAMERA),
            PERMISSION_REQUEST_CODE
        )

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults can be empty when the request is interrupted, which is treated the same as
        // a denial.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            val cameraAccepted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

            if (cameraAccepted) {
                Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_SHORT).show()
                openCameraForImage()


            } else {

                Toast.makeText(applicationContext, "Permission Denied", Toast.LENGTH_SHORT).show()


                // After a denial the dialog's OK button asks for the permission again; Cancel just
                // closes it.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    showMessageOKCancel(
                        "You need to allow access permissions"
                    ) { _, _ ->
                        requestPermission()

                    }

                }
            }
        }
    }

    /**
     * The positive button runs okListener; the negative button has no listener and only dismisses
     * the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()


    }

    /**
     * Builds an anchored adaptive banner whose width in dp is the container width divided by
     * screen density.
     */
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.google_banner)

        // Determine the screen width (less decorations) to use for the ad width.
        var displayMetrics = DisplayMetrics()

        //For android version 11 we use the below code to determine the DisplayMetrics else the afterthat
        val density: Float
        // From Android 11 the system resources' display metrics are used; earlier versions read
        // the default display of this window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayMetrics = Resources.getSystem().displayMetrics
            density = displayMetrics.density
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            density = displayMetrics.density
        }

        // Example: a 1080 px wide container at density 2.75 gives an ad width of 392 dp after
        // truncation.
        var adWidthPixels = adContainerView.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }
        // Get adaptive ad size and set it on the ad view.
        val adWidth = (adWidthPixels / density).toInt()

        // The size must be set before loadAd, which is why it is computed here rather than when
        // the AdView is created.
        adView.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        adView.loadAd(adRequest)


    }

    private fun showInterstitialAd(){
        // The private boolean in GO_TEXT_IMAGE chooses the exit path: false shows an interstitial,
        // true starts the floating widget service.
        val prefsGoTextImage: SharedPreferences = getSharedPreferences(
            "GO_TEXT_IMAGE",
            MODE_PRIVATE
        )

        //to display floating widget or ad
        if(!prefsGoTextImage.getBoolean("is_go_txt_image", false)){


            // nextInt(100) yields 0 to 99, so the check below passes for 71 of the 100 values and
            // an ad is attempted on about 71 percent of exits.
            randomGenerator = Random()
            randomInt = randomGenerator!!.nextInt(100)
            if (randomInt <= 70 ) {
                if (mInterstitialAd != null) {
                    mInterstitialAd!!.show(this)
                    this.overridePendingTransition(R.anim.left_push_in, R.anim.left_push_out)
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.")
                }
            }



        }else{

            // From Android 8 a background-capable service must be started with
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                    Intent(
                        this,
                        FloatingWidgetShowService::class.java
                    )
                )



            } else {
                startService(
                    Intent(
                        this,
                        FloatingWidgetShowService::class.java
                    )
                )

            }




        }
        // Every path ends the activity, whether or not an ad was shown or the service was started.
        finish()


    }
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The inflated menu supplies the share, about, applist and exit items handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.map_menu, menu)
        return true
    }


    public override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up button behaves like back, so it also goes through the back callback
        // registered in onCreate.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            this.overridePendingTransition(R.anim.right_push_in, R.anim.right_push_out)
        }

        when (item.itemId) {

            R.id.share -> {

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Download the app from the link below"
                )
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=com.belronia.readytext"
                )
                // The share chooser is launched with request code 1, and its result is not handled
                // in this class.
                startActivityForResult(
                    Intent.createChooser(shareIntent, "Select one of the following Applications to share this App"),
                    1
                )


            }
            R.id.about -> {

                startActivity(Intent("com.belronia.readytext.ABOUTAPP"))
            }

            R.id.applist -> {

                startActivity(Intent("com.belronia.readytext.YOSIDROIDAPPLIST"))
                this.overridePendingTransition(R.anim.right_push_in, R.anim.right_push_out)

            }
            R.id.exit -> {

                showInterstitialAd()

            }


        }
        // Returning false leaves the item to other handlers even after it was handled above.
        return false
    }
}
