package com.lansatro.rigid.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.lansatro.director.R;
import com.lansatro.rigid.LandingActivity;
import com.lansatro.rigid.billing.IAPUtils;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static ViewPager pager(LandingActivity landing) {
        return (ViewPager) landing.findViewById(R.id.container);
    }

    @Test
    public void landingHasAnAdPageUntilSomethingIsBought() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ViewPager pager = pager(landing);
        int pages = ObjectsPack.getAvailableSubPacks().length + 2;
        assertEquals(pages, pager.getAdapter().getCount());

        pager.setCurrentItem(pages - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View amazon = landing.findViewById(R.id.amazon_ad);
        View admob = landing.findViewById(R.id.admob_ad);
        assertNotNull(amazon);
        // no Amazon ad: the AdMob view takes its place
        assertEquals(View.GONE, amazon.getVisibility());
        assertEquals(View.VISIBLE, admob.getVisibility());
        // neither network has an ad: the page goes
        assertEquals(pages - 1, pager.getAdapter().getCount());

        DbUtils.unlock(landing, IAPUtils.PRODUCT_NO_AD);
        LandingActivity paid = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals(pages - 1, pager(paid).getAdapter().getCount());
    }

    @Test
    public void bannerFailuresReachTheListener() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        final boolean[] failed = {false};
        Ad.AdBlock block = Ad.bind(host.getLayoutInflater(), R.layout.ad_fragment_300_250, parent,
                new FrameLayout.LayoutParams(300, 250), new Ad.Listener() {
                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onFailed() {
                        failed[0] = true;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
        assertEquals(parent, block.adGroup.getParent());
    }

    @Test
    public void interstitialShowsNothingWithoutAnAdAndAtMostEveryTenMinutes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(InterstitialAd.shouldLoadInterstitial());
        InterstitialAd ad = new InterstitialAd(host, "unit");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.tryShow());

        InterstitialAd.onInterstitialShown("amazon");
        assertFalse(InterstitialAd.shouldLoadInterstitial());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("interstitial", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        assertTrue(InterstitialAd.shouldLoadInterstitial());
    }
}
