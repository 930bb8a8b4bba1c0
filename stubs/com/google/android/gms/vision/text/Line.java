// Stand-in for Mobile Vision's Line: a line of words read by tesseract (see README).
package com.google.android.gms.vision.text;

import java.util.List;

public final class Line {

    private final List<Element> words;

    Line(List<Element> words) {
        this.words = words;
    }

    public String getValue() {
        return String.join(" ", words.stream().map(Element::getValue).toList());
    }

    public List<Element> getComponents() {
        return words;
    }
}
