package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Amazon Mobile Ads' full-screen ad. There is no ad network here: every load is
 * answered, posted on the main looper, as failed for lack of an ad, and nothing is ever shown.
 */
public class InterstitialAd implements Ad {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    // Nothing is fetched, so there is nothing to time out.
    public void setTimeout(int timeout) {
    }

    public boolean loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdFailedToLoad(InterstitialAd.this, new AdError("No ad available"));
            }
        });
        return true;
    }

    // No ad is ever loaded.
    public boolean showAd() {
        return false;
    }
}
