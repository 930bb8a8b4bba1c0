package com.belronia.readytext

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

class BeepHelper {

    /**
     * Plays on the alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
     */
    val toneG = ToneGenerator(AudioManager.STREAM_ALARM, 100)
    fun beep(duration : Int) {


        // Start playing the beep sound
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, duration)

        // Release the tone generator shortly after the beep has finished
        Handler(Looper.getMainLooper()).postDelayed({
            toneG.release()
        }, (duration + 50).toLong())

    }

}
