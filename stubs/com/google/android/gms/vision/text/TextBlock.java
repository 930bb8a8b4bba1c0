// Stand-in for Mobile Vision's TextBlock: a block of lines read by tesseract (see README).
package com.google.android.gms.vision.text;

import java.util.List;

public final class TextBlock {

    private final List<Line> lines;

    TextBlock(List<Line> lines) {
        this.lines = lines;
    }

    public String getValue() {
        return String.join("\n", lines.stream().map(Line::getValue).toList());
    }

    public List<Line> getComponents() {
        return lines;
    }
}
