// Stand-in for Mobile Vision's Element: one word read by tesseract (see README).
package com.google.android.gms.vision.text;

public final class Element {

    private final String value;

    Element(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
