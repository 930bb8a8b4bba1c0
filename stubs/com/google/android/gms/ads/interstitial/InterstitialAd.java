// Stand-in for Google Mobile Ads' InterstitialAd: every load answers onAdFailedToLoad, so no ad
// is ever handed back (see README).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // The failure arrives synchronously, before load returns; the library calls back later.
        callback.onAdFailedToLoad(new LoadAdError("No ad is served here (" + adUnitId + ")"));
    }

    public abstract void show(Activity activity);
}
