// Stand-in for Google Mobile Ads' AdSize (no ad service is reached here; see README).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** The height in dp that the stand-in gives every anchored banner. */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The context is ignored here; the library's adaptive height depends on the device screen.
        return new AdSize(width, BANNER_HEIGHT);
    }
}
