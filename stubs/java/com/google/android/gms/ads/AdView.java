package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' banner view. There is no ad network here: the view stays empty
 * (its adSize and adUnitId attributes are ignored) and every load is answered, posted on the main
 * looper, as failed with "no fill".
 */
public class AdView extends FrameLayout {
    /** Google Mobile Ads' ERROR_CODE_NO_FILL. */
    private static final int NO_FILL = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    /**
     * Empty: no ad is ever shown, so there is no refresh to pause.
     */
    public void pause() {
    }

    public void resume() {
    }
}
