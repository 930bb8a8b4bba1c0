// Stand-in for Firebase ML Vision's on-device text recognizer: reads the image off the main
// thread with Debian's `tesseract` command, through the Mobile Vision stand-in (see README).
package com.google.firebase.ml.vision.text;

import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseVisionTextRecognizer {

    private static final Executor WORKER = Executors.newCachedThreadPool();

    /** Succeeds with the text read, or fails with the error that stopped the reading. */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        // Each call builds a fresh tesseract-backed TextRecognizer on a pooled thread, and an
        // IllegalStateException from it fails the task. Blocks "a" and "b" give "a", a newline,
        // then "b".
        return Tasks.call(WORKER, () -> {
            SparseArray<TextBlock> blocks = new TextRecognizer.Builder(null).build()
                    .detect(new Frame.Builder().setBitmap(image.getBitmap()).build());
            List<String> text = new ArrayList<>();
            for (int i = 0; i < blocks.size(); i++) {
                text.add(blocks.valueAt(i).getValue());
            }
            return new FirebaseVisionText(String.join("\n", text));
        });
    }
}
