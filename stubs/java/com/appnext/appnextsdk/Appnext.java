package com.appnext.appnextsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Appnext ad module. There is no ad network here: nothing is shown, and caching
 * an ad is answered, posted on the main looper, through the no-ads callback.
 */
public class Appnext {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NoAdsInterface mNoAds;

    public Appnext(Activity activity) {
    }

    public void setAppID(String appId) {
    }

    // No ad is ever cached, so there is no bubble to show.
    public void showBubble() {
    }

    // Not kept: no ad ever loads, so it would never be called.
    public void setAdLoadInterface(OnAdLoadInterface onAdLoad) {
    }

    public void setNoAdsInterface(NoAdsInterface noAds) {
        mNoAds = noAds;
    }

    public void cacheAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mNoAds.noAds();
            }
        });
    }
}
