package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Amazon Mobile Ads' banner view. There is no ad network here: the view stays empty
 * and every load is answered, posted on the main looper, as failed for lack of an ad.
 */
public class AdLayout extends FrameLayout implements Ad {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;

    public AdLayout(Context context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Nothing is fetched, so there is nothing to time out.
    public void setTimeout(int timeout) {
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdFailedToLoad(AdLayout.this, new AdError("No ad available"));
            }
        });
        return true;
    }
}
