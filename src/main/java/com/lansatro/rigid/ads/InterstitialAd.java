/*
 * Loads at most one interstitial per instance, and only if none has been shown within
 * INTERSTITIAL_PERIOD. The constructor reads the last-shown time from the default
 * SharedPreferences and, when enough time has passed, creates and loads an Amazon interstitial. It
 * also creates an AdMob interstitial, but that one is loaded only from the Amazon failure
 * callback. tryShow prefers Amazon and then falls back to a loaded AdMob ad. onInterstitialShown
 * records the time, which gates later constructions.
 */
package com.lansatro.rigid.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.util.Analytics;

public class InterstitialAd {

  private static final boolean ADMOB  = true;
  private static final boolean AMAZON = true;

  /**
   * Preference key for the epoch millis of the last shown interstitial.
   */
  private static final String TIMESTAMP = "interstitial";

  public static final long HOUR_IN_SEC = 60 * 60;
  public static final long DAY_IN_SEC  = HOUR_IN_SEC * 24;

  /**
   * Ten minutes; shouldLoadInterstitial compares whole elapsed seconds against it.
   */
  public static final int INTERSTITIAL_PERIOD = 10 * 60;  // sec

  /**
   * Both fields stay null when the constructor skips loading, and tryShow then returns false.
   */
  private com.amazon.device.ads.InterstitialAd amazonAd;
  private com.google.android.gms.ads.InterstitialAd admobAd;

  public InterstitialAd(Activity activity, String admobId) {
    if (shouldLoadInterstitial()) {
      AdListener amazonAdl = new DefaultAdListener() {

        @Override
        public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
          Analytics.event(Ad.AD_PREVIEW, "amazon_succeed", "interstitial");
        }

        @Override
        public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, AdError adError) {
          Log.i(Ad.TAG, "Failed to load amazon interstitial: " + adError.getMessage());
          // This is the only place the AdMob interstitial is loaded, so it serves purely as a
          // fallback after an Amazon failure.
          if (ADMOB) {
            admobAd.loadAd(Ad.request());
          }
          Analytics.event(Ad.AD_PREVIEW, "amazon_failed", "interstitial");
        }

        @Override
        public void onAdCollapsed(com.amazon.device.ads.Ad ad) {
        }

        @Override
        public void onAdDismissed(com.amazon.device.ads.Ad ad) {
        }
      };
      com.google.android.gms.ads.AdListener admobAdl = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          Log.i(Ad.TAG, "Failed to load admob interstitial: " + errorCode);
          Analytics.event(Ad.AD_PREVIEW, "admob_failed", "interstitial");
        }

        @Override
        public void onAdLoaded() {
          Analytics.event(Ad.AD_PREVIEW, "admob_succeed", "interstitial");
        }

        @Override
        public void onAdClosed() {
        }
      };
      if (Ad.ADS_ENABLED) {
        if (AMAZON) {
          amazonAd = new com.amazon.device.ads.InterstitialAd(activity);
          amazonAd.setListener(amazonAdl);
          amazonAd.setTimeout(Ad.LOAD_TIMEOUT);
          amazonAd.loadAd();
        }
        // The AdMob object is created and given its unit id here but not loaded.
        if (ADMOB) {
          admobAd = new com.google.android.gms.ads.InterstitialAd(activity);
          admobAd.setAdUnitId(admobId);
          admobAd.setAdListener(admobAdl);
        }
      }
    }
  }

  /**
   * Returns true if either network displayed an ad. Amazon's showAd reports whether it had an ad
   * ready to show.
   */
  public boolean tryShow() {
    boolean shown = true;
    if (Ad.ADS_ENABLED && AMAZON && amazonAd != null && amazonAd.showAd()) {
      onInterstitialShown("amazon");
    } else if (Ad.ADS_ENABLED && ADMOB && admobAd != null && admobAd.isLoaded()) {
      admobAd.show();
      onInterstitialShown("admob");
    } else {
      shown = false;
    }
    return shown;
  }

  /**
   * With no stored value the timestamp is 0, so the first check is true. A show 540 s ago gives
   * 540, which is not > 600, so the check is false.
   */
  public static boolean shouldLoadInterstitial() {
    long timestamp = PreferenceManager.getDefaultSharedPreferences(RigidApp.sInstance).getLong(TIMESTAMP, 0);
    return (System.currentTimeMillis() - timestamp) / 1000 > INTERSTITIAL_PERIOD;
  }

  public static void onInterstitialShown(String network) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RigidApp.sInstance);
    // commit writes synchronously, so the new time is stored before any later
    // shouldLoadInterstitial check.
    prefs.edit().putLong(TIMESTAMP, System.currentTimeMillis()).commit();
    Analytics.event(Ad.AD_PREVIEW, network + "_shown", "interstitial");
  }
}
