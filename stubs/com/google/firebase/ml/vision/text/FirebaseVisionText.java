// Stand-in for Firebase ML Vision's recognised text (see README).
package com.google.firebase.ml.vision.text;

public final class FirebaseVisionText {

    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
