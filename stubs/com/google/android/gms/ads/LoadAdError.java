// Stand-in for Google Mobile Ads' LoadAdError (no ad service is reached here; see README).
package com.google.android.gms.ads;

public final class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
