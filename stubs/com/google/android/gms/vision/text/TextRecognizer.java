// Stand-in for Mobile Vision's TextRecognizer. On a phone Google Play services reads the text;
// here the bitmap goes as a PNG to Debian's `tesseract` command (packages tesseract-ocr and
// tesseract-ocr-eng), whose TSV output becomes blocks, lines and words in reading order (see README).
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognizer {

    /** TSV columns: level page_num block_num par_num line_num word_num left top width height conf text */
    private static final int WORD_LEVEL = 5;

    private TextRecognizer() {
    }

    /** True only where the tesseract command runs. */
    public boolean isOperational() {
        // This runs tesseract --version on every call, where the library's isOperational reports
        // whether its on-device recognizer is ready.
        try {
            Process process = new ProcessBuilder("tesseract", "--version")
                    .redirectErrorStream(true).start();
            readAll(process.getInputStream());
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("tesseract could not read the image");
            }
            return toBlocks(tsv);
        } catch (IOException e) {
            throw new IllegalStateException("tesseract could not be run: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("text recognition was interrupted", e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    private static SparseArray<TextBlock> toBlocks(String tsv) {
        // block number -> (paragraph/line key -> words), both in the order tesseract reads them
        Map<String, Map<String, List<Element>>> words = new LinkedHashMap<>();
        String[] rows = tsv.split("\n");
        for (int i = 1; i < rows.length; i++) {
            String[] cols = rows[i].split("\t", -1);
            if (cols.length < 12 || Integer.parseInt(cols[0]) != WORD_LEVEL || cols[11].trim().isEmpty()) {
                continue;
            }
            // Blocks are keyed by page/block numbers and lines by paragraph/line numbers, so word
            // rows "Hi" and "you" that share all four numbers form one Line whose value is "Hi
            // you".
            words.computeIfAbsent(cols[1] + "/" + cols[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(cols[3] + "/" + cols[4], k -> new ArrayList<>())
                    .add(new Element(cols[11].trim()));
        }
        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (Map<String, List<Element>> block : words.values()) {
            List<Line> lines = new ArrayList<>();
            for (List<Element> line : block.values()) {
                lines.add(new Line(line));
            }
            // Keys run 0, 1, 2 and so on in tesseract's reading order.
            blocks.append(blocks.size(), new TextBlock(lines));
        }
        return blocks;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static final class Builder {
        /**
         * The context is ignored here, though the library's builder uses it.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
