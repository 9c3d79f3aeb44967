/*
 * Manages banner ads. Each ad layout is inflated once, into a group that holds an Amazon view and
 * an AdMob view, and the resulting block is cached by layout id and reattached to whichever parent
 * is passed in. A load always starts with the Amazon view. If it fails, its listener hides that
 * view, shows the AdMob view and loads an AdMob request instead. Success on either network stamps
 * lastLoaded, and refreshView uses that time to allow at most one reload per REFRESH_PERIOD.
 */
package com.lansatro.rigid.ads;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lansatro.director.R;
import com.lansatro.rigid.util.Analytics;

public class Ad {

  public static final String TAG = "rigid-ads";

  public static final boolean ADS_ENABLED = true;

  /**
   * Given to the Amazon setTimeout calls here and in InterstitialAd.
   */
  public static final int LOAD_TIMEOUT = 5000;

  /**
   * Compared with whole elapsed seconds in refreshView, and the check is strict.
   */
  public static final int REFRESH_PERIOD = 60;  // sec

  public static final String AD_PREVIEW = "";

  public static final String AD_PACK_CHOOSER = "";

  public static final String AD_ON_SHARE = "";

  public static final String AD_ON_SAVE = "";

  /**
   * lastLoaded holds epoch millis of the last successful load on either network. It stays 0 until
   * a load succeeds, so the first refresh always loads.
   */
  public static class AdBlock {
    public final ViewGroup adGroup;
    public final AdLayout amazonView;
    public final AdView admobView;
    public long lastLoaded;

    public AdBlock(ViewGroup adGroup, AdLayout amazonView, AdView admobView) {
      this.adGroup = adGroup;
      this.amazonView = amazonView;
      this.admobView = admobView;
    }
  }

  /**
   * Keyed by layout resource id, so the same view instances are moved between parents instead of
   * being inflated again.
   */
  private static SparseArray<AdBlock> blocks = new SparseArray<>();

  /**
   * Returns the cached or newly inflated block attached to newParent, and starts a reload when the
   * refresh period has passed.
   */
  public static AdBlock bind(LayoutInflater inflater, int adLayoutId, ViewGroup newParent,
                             ViewGroup.LayoutParams params, Listener listener) {
    AdBlock block = blocks.get(adLayoutId);
    if (block == null) {
      // Inflated with no parent so that it can be attached below with the caller's params.
      ViewGroup adGroup = (ViewGroup)inflater.inflate(adLayoutId, null);
      AdLayout amazonView = (AdLayout)adGroup.findViewById(R.id.amazon_ad);
      AdView admobView = (AdView)adGroup.findViewById(R.id.admob_ad);
      // Amazon is tried first; the AdMob view stays hidden until the Amazon load fails.
      amazonView.setTimeout(LOAD_TIMEOUT);
      amazonView.setVisibility(View.VISIBLE);
      admobView.setVisibility(View.GONE);
      block = new AdBlock(adGroup, amazonView, admobView);
      // The block is cached only when ads are enabled; otherwise every bind inflates a new one.
      if (ADS_ENABLED) {
        blocks.put(adLayoutId, block);
      }
    }
    ViewGroup curParent = (ViewGroup)block.adGroup.getParent();
    // A view can have only one parent, so the group is detached before being added. Note that
    // removeAllViews clears every child of the old parent, not just the ad group.
    if (curParent != newParent) {
      if (curParent != null) {
        curParent.removeAllViews();
      }
      newParent.addView(block.adGroup, params);
    }
    if (ADS_ENABLED) {
      refreshView(block, listener);
    }
    return block;
  }

  /**
   * Only the AdMob view is paused; the Amazon view is left untouched.
   */
  public static void pause(AdBlock block) {
    if (block != null) {
      block.admobView.pause();
    }
  }

  /**
   * Resumes the AdMob view and reloads if the period has expired.
   */
  public static void resume(AdBlock block, Listener listener) {
    if (block != null) {
      block.admobView.resume();
      refreshView(block, listener);
    }
  }

  private static void refreshView(AdBlock block, Listener listener) {
    // Integer division truncates the elapsed time. For example, 61000 ms gives 61 > 60, so it
    // reloads, but 60900 ms gives 60, so it does not. Because lastLoaded changes only on success,
    // a bind made while a load is still in flight can start another load.
    if (block != null && (System.currentTimeMillis() - block.lastLoaded) / 1000 > REFRESH_PERIOD) {
      // A new listener per load ties the callbacks to this caller's Listener and replaces the one
      // set earlier.
      block.amazonView.setListener(new AmazonListener(listener, block));
      block.amazonView.loadAd();
    }
  }

  /**
   * Builds the AdMob request used both by the banner fallback and by InterstitialAd.
   */
  public static AdRequest request() {
    AdRequest.Builder builder = new AdRequest.Builder();
    builder.addKeyword("cartoons");
    builder.addKeyword("creative");
    builder.addKeyword("draw");
    builder.addKeyword("kids");
    builder.addTestDevice("");
    builder.addTestDevice("");
    builder.addTestDevice("");
    return builder.build();
  }

  /**
   * onLoaded fires after success on either network. onFailed fires only when the AdMob fallback
   * also fails; an Amazon failure alone is not reported.
   */
  public interface Listener {
    public void onLoaded();
    public void onFailed();
  }

  private static class AmazonListener extends DefaultAdListener {
    private final Listener listener;
    private final Ad.AdBlock block;

    public AmazonListener(Listener listener, Ad.AdBlock block) {
      this.listener = listener;
      this.block = block;
    }

    @Override
    public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
      block.lastLoaded = System.currentTimeMillis();
      if (listener != null) {
        listener.onLoaded();
      }
      Analytics.event(AD_PREVIEW, "amazon_succeed", "banner");
    }
    @Override
    public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, AdError error) {
      Log.i(TAG, "Failed to load amazon ad: " + error.getMessage());
      // The views are swapped before the AdMob load so that the AdMob view occupies the slot.
      block.amazonView.setVisibility(View.GONE);
      block.admobView.setVisibility(View.VISIBLE);
      // A new AdMob listener is installed on every Amazon failure, bound to the current caller's
      // Listener.
      block.admobView.setAdListener(new com.google.android.gms.ads.AdListener () {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          Log.i(TAG, "Failed to load admob ad: " + errorCode);
          if (listener != null) {
            listener.onFailed();
          }
          Analytics.event(AD_PREVIEW, "admob_failed", "banner");
        }

        @Override
        public void onAdLoaded() {
          block.lastLoaded = System.currentTimeMillis();
          if (listener != null) {
            listener.onLoaded();
          }
          Analytics.event(AD_PREVIEW, "admob_succeed", "banner");
        }
      });
      if (ADS_ENABLED) {
        block.admobView.loadAd(request());
      }
      Analytics.event(AD_PREVIEW, "amazon_failed", "banner");
    }
  }
}
