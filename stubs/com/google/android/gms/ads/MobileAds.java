// Stand-in for Google Mobile Ads' MobileAds (no ad service is reached here; see README).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    private MobileAds() {
    }

    /** There is nothing to set up, so initialisation completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The callback runs synchronously and carries no status, unlike the library's later
        // callback.
        listener.onInitializationComplete();
    }
}
