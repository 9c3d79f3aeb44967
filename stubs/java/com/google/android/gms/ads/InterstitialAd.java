package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' full-screen ad. There is no ad network here: every load is
 * answered, posted on the main looper, as failed with "no fill", so it is never loaded or shown.
 */
public class InterstitialAd {
    /** Google Mobile Ads' ERROR_CODE_NO_FILL. */
    private static final int NO_FILL = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored; Google Mobile Ads throws if loadAd runs with no ad unit id set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdFailedToLoad(NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    // Never loaded, so there is nothing to show.
    public void show() {
    }
}
