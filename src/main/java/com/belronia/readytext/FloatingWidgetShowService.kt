/*
 * Runs a foreground service that keeps a draggable overlay window on screen, which switches
 * between a small collapsed view and an expanded panel. In the panel the user holds the mic to
 * dictate, and the top recognition result can be copied to the clipboard and optionally added to a
 * list of saved texts. Swiping a list row copies its text. Saved texts live in the SAVED_TEXT
 * preferences: onCreate loads them on a worker thread and builds the list on the main thread, and
 * saveData writes the in-memory list back before every button path that stops the service.
 * onDestroy removes the overlay and releases the recognizer, speech engine, executor and banner
 * ad.
 */
package com.belronia.readytext

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Every view of the overlay is a nullable field found by ID in onCreate, and all listeners reach
 * the UI through these fields, so they only act after onCreate has run.
 */
class FloatingWidgetShowService : Service() {

    /**
     * Shared by createNotificationChannel and the notification builder in onStartCommand, and the
     * two must match for the notification to use the channel created here.
     */
    val CHANNEL_ID = "ForegroundServiceChannel"
    var pendingIntent: PendingIntent? = null

    //View objects
    var floatingView: View? = null
    var collapsedView: View? = null
    var expandedView: View? = null
    var progressBar: ProgressBar? = null
    /**
     * Becomes true once a list of saved texts exists, either loaded in onCreate or started by the
     * first saved dictation, and is never reset. btnCopySave uses it to tell whether mAdapter is
     * already set.
     */
    var isDataAvailable: Boolean = false

    var windowManager: WindowManager? = null
    var params: WindowManager.LayoutParams? = null
    private var layoutListeningBar: LinearLayout? = null
    var progressBarVoice: ProgressBar? = null
    private var textViewListening: TextView? = null
    private var textViewMessage: TextView? = null
    private var textViewTapMic: TextView? = null
    private var micButton: ImageView? = null
    private var llForAddNotAdd: LinearLayout? = null
    private var btnCopySave: Button? = null
    private var btnCopyOnly: Button? = null
    private var btnCancel: Button? = null


    private var layoutSpeechList: LinearLayout? = null

    private var speechRecognizer: SpeechRecognizer? = null
    var textToSpeech: TextToSpeech? = null
    /**
     * Top result of the last successful dictation, which both copy buttons read; it is never
     * cleared after use.
     */
    private var textFromSpeechString: String? = null

    var recyclerview: RecyclerView? = null
    var flRecyclerViewProgressBar: FrameLayout? = null
    var layout_gigs: LinearLayout? = null
    /**
     * Set either in doBackgroundTask's main-thread block or in btnCopySave's first-item branch;
     * reading it before one of those runs throws, since the property is lateinit.
     */
    private lateinit var mAdapter: FloatingAdapter

    val hashMap: HashMap<String, String> = HashMap()
    /**
     * In-memory list of saved texts that backs the adapter; saveData persists it and the swipe
     * handler indexes into it by adapter position.
     */
    val data: ArrayList<ItemsViewModel> = ArrayList()

    /**
     * A single worker thread, so background loads run one at a time; it is shut down in onDestroy.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posts work from the worker back to the main thread, where views may be touched.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    // banner Ads
    private var initialLayoutComplete = false
    private lateinit var adContainerView: FrameLayout
    private lateinit var adView: AdView

    /**
     * Returns null, so clients cannot bind; the service is driven only through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on each start request: it creates the channel, builds the ongoing notification that
     * opens MainActivity, and moves the service to the foreground with ID 1. The intent is not
     * read, which fits START_STICKY, where the system may restart the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        createNotificationChannel()

        // FLAG_IMMUTABLE is required for PendingIntents on API 31+, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        //     initializing a notification instance object.
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Textify Voice")
            .setContentText("Textify Voice is using a floating feature")
            .setSmallIcon(R.drawable.ic_menu_overlay)
            .setContentIntent(pendingIntent)
            .build()
        startForeground(1, notification)

        return START_STICKY
    }

    /**
     * Builds the whole overlay once per service instance: it adds the window, wires the ad, loads
     * saved texts, sets up speech recognition and attaches every button and drag listener.
     */
    override fun onCreate() {
        super.onCreate()

        // inflate the floating widget layout
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null)

        // window type for the overlay
        val layoutFlag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TYPE_APPLICATION_OVERLAY is the overlay type allowed from API 26; older releases use
            // TYPE_PHONE.
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Wraps content in both directions and is not focusable, so the overlay takes no key input
        // and touches outside it reach the app beneath.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Set the gravity of the Floating Window
        params!!.gravity = Gravity.TOP or Gravity.LEFT


        // Set the initial position
        params!!.x = 0
        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, so the widget
        // starts at the left edge 230 px down; the drag handler rewrites both later.
        params!!.y = 230

        // Add the view to the window.
        windowManager = getSystemService(Service.WINDOW_SERVICE) as WindowManager
        // Adding the view needs the overlay permission; the same view is removed in onDestroy.
        windowManager!!.addView(floatingView, params);

        // collapsed and expanded states of the widget
        collapsedView = floatingView?.findViewById(R.id.Layout_Collapsed)
        // The drag handler and collapseView toggle these two views so that one is VISIBLE while
        // the other is GONE.
        expandedView = floatingView?.findViewById(R.id.Layout_Expended)

        // get all objects for Recyclerview
        flRecyclerViewProgressBar = floatingView?.findViewById(R.id.flRecyclerViewProgressBar)
        recyclerview = floatingView?.findViewById(R.id.recyclerview)
        progressBar = floatingView?.findViewById(R.id.progressBar)

        // ad start
        MobileAds.initialize(this) {}
        // The banner is created without a size here; loadBanner sets its size and unit ID later,
        // because it needs the container's measured width.
        adContainerView = floatingView?.findViewById<FrameLayout>(R.id.ad_view_container)!!
        adView = AdView(this)
        adContainerView.addView(adView)
        // Global layout callbacks fire on every layout pass; the flag limits loadBanner to the
        // first one, when the container already has a width.
        adContainerView.viewTreeObserver.addOnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true
                loadBanner()
            }
        }

        // load the saved texts if there are any
        val sharedPrefCheckData = getSharedPreferences("SAVED_TEXT", MODE_PRIVATE)
        // Any entry counts, whatever its key; the worker thread reads them all again.
        val allEntries: Map<String?, *> = sharedPrefCheckData.all
        if (allEntries.isNotEmpty()) {
            // The list area is shown at once, and its progress bar stays up until
            // doBackgroundTask's main-thread block hides it.
            flRecyclerViewProgressBar?.visibility = View.VISIBLE
            isDataAvailable = true

            //  recyclerview with background thread
            doBackgroundTask()

        } else {
            // With nothing saved, the list area stays hidden until btnCopySave creates the first
            // item.
            flRecyclerViewProgressBar?.visibility = View.GONE
        }

        //  get Speech To text ids for mic
        layoutListeningBar = floatingView?.findViewById(R.id.layoutListeningBar)
        progressBarVoice = floatingView?.findViewById(R.id.progressBarVoice)

        layoutListeningBar?.visibility = View.GONE

        textViewListening = floatingView?.findViewById(R.id.textViewListening)
        textViewMessage = floatingView?.findViewById(R.id.textViewMessage)
        textViewTapMic = floatingView?.findViewById(R.id.textViewTapMic)

        micButton = floatingView?.findViewById(R.id.micButton)

        btnCopySave = floatingView?.findViewById(R.id.btnCopySave)
        btnCopyOnly = floatingView?.findViewById(R.id.btnCopyOnly)
        btnCancel = floatingView?.findViewById(R.id.btnCancel)

        llForAddNotAdd = floatingView?.findViewById(R.id.llForAddNotAdd)
        // The Copy & Save / Copy / Cancel row appears only after a successful result in onResults.
        llForAddNotAdd?.visibility = View.GONE

        //--------------------------------------------------------------------------------------
        //  speech text
        //--------------------------------------------------------------------------------------
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)

        // Uses the free-form model with the device's default language tag, e.g. en-US; the same
        // intent is reused for every press of the mic.
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

        // Recognition callbacks drive the panel: speech start shows the listening bar, speech end
        // beeps, and errors and results both reset the mic icon and bar, but only results reveal
        // the copy row.
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {

            override fun onBeginningOfSpeech() {
                layoutListeningBar?.visibility = View.VISIBLE

                progressBarVoice?.isIndeterminate = true
                textViewTapMic?.visibility = View.GONE
            }

            override fun onEndOfSpeech() {
                // play beep sound if speaking stoped
                BeepHelper().beep(50)
            }

            // Shows the mapped message as a toast and in the message view, hides the copy row,
            // then lets errorTextToSpeech decide whether to also speak the message.
            override fun onError(errorCode: Int) {
                val errorMessage: String = getErrorText(errorCode)
                Toast.makeText(this@FloatingWidgetShowService, errorMessage, Toast.LENGTH_SHORT)
                    .show()

                micButton?.setImageResource(R.drawable.ic_mic_black_off)
                layoutListeningBar?.visibility = View.GONE

                progressBarVoice?.isIndeterminate = false

                textViewMessage?.text = errorMessage
                textViewTapMic?.visibility = View.VISIBLE

                llForAddNotAdd?.visibility = View.GONE

                errorTextToSpeech(errorCode, errorMessage)
            }

            // Takes the first, most likely candidate from RESULTS_RECOGNITION, shows it and stores
            // it for the copy buttons.
            override fun onResults(results: Bundle) {
                micButton?.setImageResource(R.drawable.ic_mic_black_off)
                layoutListeningBar?.visibility = View.GONE
                progressBarVoice?.isIndeterminate = false
                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                textViewMessage?.text = text!![0]
                textViewTapMic?.visibility = View.VISIBLE
                textFromSpeechString = text[0]
                llForAddNotAdd?.visibility = View.VISIBLE
            }

            // These are left empty, and partial results are not requested in the intent.
            override fun onPartialResults(partialResults: Bundle) {}
            override fun onEvent(eventType: Int, params: Bundle) {}
            override fun onBufferReceived(buffer: ByteArray) {}
            override fun onReadyForSpeech(params: Bundle) {}
            override fun onRmsChanged(rmsdB: Float) {}
        })
        // Press-and-hold control: ACTION_DOWN starts listening and resets the panel, and ACTION_UP
        // asks the recognizer to stop and finish with what it heard. Returning false leaves the
        // event to the view's own handling as well.
        micButton?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                speechRecognizer?.stopListening()
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                micButton?.setImageResource(R.drawable.ic_mic_black_24dp)

                speechRecognizer?.startListening(speechRecognizerIntent)

                layoutListeningBar?.visibility = View.VISIBLE
                progressBarVoice?.isIndeterminate = true
                // Clears the previous result text so only the new dictation is shown.
                textViewMessage?.text = ""
                textViewTapMic?.visibility = View.GONE

                llForAddNotAdd?.visibility = View.GONE
            }
            false
        }



        //--------------------------------------------------------------------------------------
        // close the add data layout (gone it)
        btnCancel?.setOnClickListener {
            // Cancel removes the shown result from the panel and collapses without copying or
            // saving.
            textViewMessage?.text = ""

            llForAddNotAdd?.visibility = View.GONE
            textViewTapMic?.visibility = View.VISIBLE

            collapseView()
        }
        //--------------------------------------------------------------------------------------
        // copy add data and copy to clipboard,
        btnCopySave?.setOnClickListener {

            // Trimmed so surrounding spaces are not saved. A null or blank result skips both
            // saving and copying, but the panel still resets and collapses.
            val textFrom: String? = textFromSpeechString?.trim()

            // When a list already exists, the new item goes to the adapter as a one-element list
            // and the whole list is redrawn.
            if (isDataAvailable) {
                val dataNew: ArrayList<ItemsViewModel> = ArrayList()
                if (textFrom != null && textFrom.isNotEmpty()) {
                    dataNew.add(ItemsViewModel(textFrom))
                }

                mAdapter.updateItems(dataNew)
                recyclerview?.adapter?.notifyDataSetChanged()

            } else {
                // First saved item: this branch runs only while isDataAvailable is false and sets
                // it true, so together with doBackgroundTask the swipe helper is attached at most
                // once per service instance.
                if (textFrom != null && textFrom.isNotEmpty()) {
                    flRecyclerViewProgressBar?.visibility = View.VISIBLE
                    isDataAvailable = true

                    // Clearing first means the new adapter starts with exactly this one item.
                    data.clear()
                    data.add(ItemsViewModel(textFrom))

                    mAdapter = FloatingAdapter(this, data)

                    recyclerview?.layoutManager = LinearLayoutManager(
                        this
                    )
                    recyclerview?.adapter = mAdapter

                    // implement swipe function
                    swipeRecyclerViewItem()

                    // The list's progress bar is hidden here because no background load runs in
                    // this case.
                    progressBar?.visibility = View.GONE
                }
            }

            textViewMessage?.text = ""

            llForAddNotAdd?.visibility = View.GONE
            textViewTapMic?.visibility = View.VISIBLE

            if (textFrom != null && textFrom.isNotEmpty()) {
                copyToClipboard(textFrom)
            }

            collapseView()
        }

        //--------------------------------------------------------------------------------------
        // copy add data and not save
        btnCopyOnly?.setOnClickListener {

            // Same reset and copy as btnCopySave, without touching the list or data.
            val textFrom: String? = textFromSpeechString?.trim()
            textViewMessage?.text = ""
            llForAddNotAdd?.visibility = View.GONE
            textViewTapMic?.visibility = View.VISIBLE

            if (textFrom != null && textFrom.isNotEmpty()) {
                copyToClipboard(textFrom)
            }

            collapseView()
        }
        //--------------------------------------------------------------------------------------

        //Go to home activity.
        val buttonGoToMain: View? = floatingView?.findViewById(R.id.btnGoToMainActivity)
        // Leaves the overlay for the main flow: it writes both navigation flags, persists the
        // list, stops the service and launches FirstSplashLayout. stopSelf only schedules
        // onDestroy, so the activity start below still runs in this click.
        buttonGoToMain?.setOnClickListener {

            // save flag to shared preference for showing the home screen
            val shared = getSharedPreferences("GO_HOME", MODE_PRIVATE)
            val editor = shared.edit()
            editor.putBoolean("is_go_home", true)
            // commit writes synchronously, so the flag is stored before the activity that reads it
            // starts.
            editor.commit()

            // save flag to shared preference for not showing the text image screen
            val sharedData = getSharedPreferences("GO_TEXT_IMAGE", MODE_PRIVATE)
            val editorData = sharedData.edit()
            editorData.putBoolean("is_go_txt_image", false)
            editorData.commit()

            // save data into shared preferences
            saveData()

            //Close the service and remove the view from the window
            stopSelf()

            //Open the activity
            val intent = Intent(this@FloatingWidgetShowService, FirstSplashLayout::class.java)
            intent.putExtra("title", "Copy One of Text Messages Below")
            // NEW_TASK is required when starting an activity from a Service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        //Go to text Messages activity.
        val buttonTextImages: View? = floatingView?.findViewById(R.id.btnGoToTextImage)
        // Works like the home button, but sets only the text-image flag to true, leaves GO_HOME
        // unchanged, and opens CopyTextActivity.
        buttonTextImages?.setOnClickListener {

            // save flag to shared preference for showing the text image screen
            val sharedData = getSharedPreferences("GO_TEXT_IMAGE", MODE_PRIVATE)
            val editorData = sharedData.edit()
            editorData.putBoolean("is_go_txt_image", true)
            editorData.commit()

            // save data into shared preferences
            saveData()

            //Close the service and remove the view from the window
            stopSelf()

            //Open the activity
            val intent = Intent(this@FloatingWidgetShowService, CopyTextActivity::class.java)
            intent.putExtra("title", "Copy One of Text Messages Below")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        //Close the service and remove the view from the window
        val closeButton = floatingView?.findViewById<View>(R.id.Widget_Close_Icon)
        // Closing persists the list first, and onDestroy then removes the overlay.
        closeButton?.setOnClickListener {

            // save data into shared preferences
            saveData()

            //Close the service and remove the view from the window
            stopSelf()
        }

        //Get the widget view

        val websiteLogoIcon = floatingView?.findViewById<View>(R.id.WebsiteLogoIcon)
        // Both icons only collapse the panel; the service keeps running.
        websiteLogoIcon?.setOnClickListener {
            collapseView()
        }

        val floatingCloseIcon = floatingView?.findViewById<View>(R.id.floating_Close_Icon)
        floatingCloseIcon?.setOnClickListener {
            collapseView()
        }

        val mainParentRelativeLayout =
            floatingView?.findViewById<View>(R.id.MainParentRelativeLayout)
        // Drag-and-tap handler for the whole widget. The anonymous object keeps the window and
        // finger positions from ACTION_DOWN between events.
        mainParentRelativeLayout?.setOnTouchListener(object : View.OnTouchListener {
            var initialX = 0
            var initialY = 0
            var initialTouchX = 0f
            var initialTouchY = 0f

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stores the window's start offset and the raw screen touch point. Raw
                        // coordinates are used because the view itself moves during the drag.
                        initialX = params!!.x
                        initialY = params!!.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        return true
                    }

                    MotionEvent.ACTION_UP -> {

                        //when the drag is ended switching the state of the widget

                        val xDiff = event.rawX - initialTouchX
                        val yDiff = event.rawY - initialTouchY
                        // Movement under 5 px on both axes counts as a tap and expands the panel.
                        // For example, down at rawX 100 and up at 103 expands it, while up at 110
                        // is a drag and changes nothing.
                        if (Math.abs(xDiff) < 5 && Math.abs(yDiff) < 5) {
                            //when click event happens the following block of code will be executed
                            collapsedView?.visibility = View.GONE
                            expandedView?.visibility = View.VISIBLE
                        }

                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {

                        //this code is helping the widget to move around the screen with fingers
                        params!!.x = initialX + (event.rawX - initialTouchX).toInt()
                        params!!.y = initialY + (event.rawY - initialTouchY).toInt()
                        windowManager!!.updateViewLayout(floatingView, params)
                        return true
                    }
                }
                // Other actions, such as cancel, are not consumed.
                return false
            }
        })
    }

    /**
     * Releases what onCreate and errorTextToSpeech created: the overlay window, recognizer, TTS
     * engine, worker thread and ad.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (floatingView != null) windowManager!!.removeView(floatingView)
        speechRecognizer?.destroy()
        textToSpeech?.shutdown()
        myExecutor.shutdown()
        adView.destroy()
    }

    /**
     * Replaces the primary clip with the text under the label "Copied Text" and confirms with a
     * left-aligned toast.
     */
    fun copyToClipboard(copyText: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // create a new ClipData object with your text to copy
        val clipData = ClipData.newPlainText("Copied Text", copyText)
        // set the clipboard's primary clip to your ClipData object
        clipboard.setPrimaryClip(clipData)

        val copiedToast = Toast.makeText(this, "Text copied", Toast.LENGTH_SHORT)
        copiedToast.setGravity(Gravity.LEFT, 0, 0)
        copiedToast.show()
    }

    /**
     * The inverse of the tap branch in the drag handler; every copy, cancel and swipe path ends
     * here.
     */
    fun collapseView() {
        collapsedView?.visibility = View.VISIBLE
        expandedView?.visibility = View.GONE
    }

    /**
     * Rewrites SAVED_TEXT from data: it clears the file, then stores each item under its own key
     * with one commit per item. When data is empty nothing is written, so previously saved entries
     * stay.
     */
    private fun saveData() {

        if (data.size > 0) {
            val shared = getSharedPreferences("SAVED_TEXT", MODE_PRIVATE)
            val editor = shared.edit().clear()
            editor.commit()

            // save data into the shared preference
            var idx = 0
            // Keys follow list position, e.g. three items become text_0, text_1 and text_2.
            for (dataItem: ItemsViewModel in data) {
                val text: String = dataItem.stringText

                val sharedText = getSharedPreferences("SAVED_TEXT", MODE_PRIVATE)
                val editorText = sharedText.edit()
                editorText.putString("text_$idx", text)
                editorText.commit()
                idx++
            }
        }
    }

    /**
     * Loads saved texts on the worker thread, then builds the adapter, layout manager and swipe
     * helper on the main thread and hides the progress bar.
     */
    private fun doBackgroundTask() {

        myExecutor.execute{

            // Starting from an empty list keeps a repeated load from duplicating items.
            data.clear()

            val sharedPref = getSharedPreferences("SAVED_TEXT", MODE_PRIVATE)
            val allEntries: Map<String?, *> = sharedPref.all
            if (allEntries.isNotEmpty()) {
                // Every key is read as a string, and entries with empty values are skipped.
                for (key: String? in sharedPref.all.keys) {
                    // get data from shared preferences
                    val text = sharedPref.getString(key, "")

                    if (!text.isNullOrEmpty()) {
                        data.add(ItemsViewModel(text))
                    }
                }
            }

            // Views and the adapter are created only on the main thread.
            myHandler.post{

                mAdapter = FloatingAdapter(this, data)

                recyclerview?.layoutManager = LinearLayoutManager(
                    this
                )
                recyclerview?.adapter = mAdapter

                // implement swipe function
                swipeRecyclerViewItem()

                progressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * Attaches a left-swipe-only helper: a swipe copies the row's text and collapses the panel,
     * and onChildDraw paints a coloured strip with the copy icon behind the row.
     */
    private fun swipeRecyclerViewItem() {
        // implement swipe function

        val itemTouchHelperCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Dragging to reorder is disabled.
                return false
            }

            // The row is not removed: notifyItemChanged rebinds it so it returns to place, and
            // data is indexed by the absolute adapter position to fetch its text.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {

                val absPosition = viewHolder.absoluteAdapterPosition
                when (swipeDir) {
                    ItemTouchHelper.LEFT -> {

                        mAdapter.notifyItemChanged(viewHolder.absoluteAdapterPosition)

                        val textMessage: String = data[absPosition].stringText
                        copyToClipboard(textMessage)

                        // copy the data and collapse view
                        collapseView()
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Background and icon are drawn only while swiping, before super draws the moved
                // row over them.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    val icon = AppCompatResources.getDrawable(
                        this@FloatingWidgetShowService,
                        R.drawable.ic_menu_copy
                    )

                    val iconBitmap = getBitmapFromDrawable(icon!!)

                    val itemView = viewHolder.itemView
                    // The icon's side is one third of the row height, centred vertically, e.g. a
                    // 150 px row gives a 50 px icon from top+50 to bottom-50.
                    val iconSize = (itemView.bottom.toFloat() - itemView.top) / 3
                    val iconLeft: Float
                    val iconRight: Float
                    val iconTop = itemView.top + iconSize
                    val iconBottom = itemView.bottom - iconSize

                    // Positive dX paints from the left edge to dX and places the icon one
                    // icon-width in from the left.
                    if (dX > 0) {
                        val p = Paint()
                        p.color = Color.parseColor("#388E3C")

                        val background = RectF(
                            itemView.left.toFloat(),
                            itemView.top.toFloat(),
                            dX,
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)

                        iconLeft = itemView.left + iconSize
                        iconRight = itemView.left + iconSize * 2
                        val iconDest = RectF(
                            iconLeft,
                            iconTop,
                            iconRight,
                            iconBottom
                        )
                        c.drawBitmap(iconBitmap, null, iconDest, p)

                    } else if (dX < 0) {
                        // Negative dX paints from right+dX to the right edge with the other colour
                        // and places the icon one icon-width in from the right, e.g. a 150 px row
                        // with right 1080 puts the icon at 980 to 1030.
                        val p = Paint()
                        p.color = Color.parseColor("#D32F2F")

                        val background = RectF(
                            itemView.right + dX,
                            itemView.top.toFloat(),
                            itemView.right.toFloat(),
                            itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)

                        iconLeft = itemView.right - iconSize * 2
                        iconRight = itemView.right - iconSize
                        val iconDest = RectF(
                            iconLeft,
                            iconTop,
                            iconRight,
                            iconBottom
                        )
                        c.drawBitmap(iconBitmap, null, iconDest, p)
                    }

                }

                // The row moves by half the finger travel while the background uses the full dX.
                // For example, dX -200 paints 200 px of strip but slides the row only 100 px,
                // leaving 100 px of strip and the icon exposed.
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX / 2,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
            }

        }

        // implement swipe function
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerview)
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap and is called on
     * every swipe frame. An intrinsic width or height of 0 or less makes createBitmap throw.
     */
    private fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val bitmap =
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Only ERROR_NO_MATCH is spoken: after a beep it waits 500 ms on the main thread, then starts
     * a new engine and speaks the message in English once initialization reports SUCCESS. Other
     * errors are shown only as text.
     */
    private fun errorTextToSpeech(errorCode: Int, errMessage: String) {

        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {

            BeepHelper().beep(50)

            Handler(Looper.getMainLooper()).postDelayed({
                // Each spoken error replaces the textToSpeech reference with a fresh engine, after
                // shutting down the one before it.
                textToSpeech?.shutdown()
                textToSpeech = TextToSpeech(applicationContext) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech?.setLanguage(Locale.ENGLISH)
                        // QUEUE_FLUSH drops anything still queued on this engine.
                        textToSpeech?.speak(errMessage, TextToSpeech.QUEUE_FLUSH, null, null)
                    }
                }
            }, 500)

        }
    }

    /**
     * Sizes an anchored adaptive banner to the container width in dp and loads it; it runs once,
     * from the first global layout.
     */
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.google_banner)

        // Determine the banner size for the given screen width.
        val density: Float
        var displayMetrics = DisplayMetrics()

        // On API 30+ the density comes from system resources, and on older releases from the
        // window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayMetrics = Resources.getSystem().displayMetrics
            density = displayMetrics.density
        } else {
            windowManager!!.defaultDisplay.getMetrics(displayMetrics)
            density = displayMetrics.density
        }

        var adWidthPixels = adContainerView.width.toFloat()
        // Falls back to the full screen width when the container has not been measured.
        if (adWidthPixels == 0f) {
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp, e.g. 1080 px at density 2.75 gives a width of 392.
        val adWidth: Int = (adWidthPixels / density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            adWidth
        )
        adView.setAdSize(adSize)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }


    /**
     * Only needed on API 26+; the channel plays a bundled raw tone with alarm usage. Android keeps
     * an existing channel's sound, so changing it here has no effect once the channel exists on
     * the device.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val soundUri: Uri =
                Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.notification_tone}")

            val att = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            serviceChannel.setSound(soundUri, att)

            val manager = getSystemService(NotificationManager::class.java)

            // create notification channel
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Maps recognizer error codes to user text. ERROR_AUDIO and ERROR_CLIENT share a message, and
     * any other code falls to the default.
     */
    private fun getErrorText(errorCode: Int): String {
        return when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> "Audio recording error. Try Again!"
            SpeechRecognizer.ERROR_CLIENT -> "Audio recording error. Try Again!"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions. Try Again!"
            SpeechRecognizer.ERROR_NETWORK -> "Network erro. Try Again!"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout. Try Again!"
            SpeechRecognizer.ERROR_NO_MATCH -> "No match. Try Again!"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy. Try Again!"
            SpeechRecognizer.ERROR_SERVER -> "error from server. Try Again!"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input. Try Again!"
            else -> "Didn't understand, please try again."
        }
    }
}
