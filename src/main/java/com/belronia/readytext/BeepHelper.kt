package com.belronia.readytext

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

class BeepHelper {

    fun beep(duration : Int) {
        // Plays on the alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
        // Each beep gets its own generator, because the one before it is released.
        val toneG = ToneGenerator(AudioManager.STREAM_ALARM, 100)

        // Start playing the beep sound
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, duration)

        // Release the tone generator shortly after the beep has finished
        Handler(Looper.getMainLooper()).postDelayed({
            toneG.release()
        }, (duration + 50).toLong())

    }

}
