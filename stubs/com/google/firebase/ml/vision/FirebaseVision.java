// Stand-in for Firebase ML Vision's entry point: its on-device text recognizer hands on to
// Debian's `tesseract` command through the Mobile Vision stand-in (see README).
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public final class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        // No FirebaseApp is needed here; the library's getInstance throws if none has been
        // initialized.
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
