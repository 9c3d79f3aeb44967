/*
 * Checks LandingActivity's first start. Once the main looper idles, it has started IntroTutorial,
 * and its pager holds at least three pages. settings starts SettingsActivity, and open_saved shows
 * no_saves. After the first activity is destroyed, a second start launches nothing, so the
 * tutorial opens only once.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void startShowsPacksSettingsAndSavesAndOpensTheTutorialOnce() {
        ActivityController<LandingActivity> first = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity landing = first.get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent tutorial = shadowOf(landing).getNextStartedActivity();
        assertEquals(IntroTutorial.class.getName(), tutorial.getComponent().getClassName());

        ViewPager pager = (ViewPager) landing.findViewById(com.lansatro.director.R.id.container);
        assertTrue(pager.getAdapter().getCount() >= 3);

        landing.findViewById(com.lansatro.director.R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        landing.findViewById(com.lansatro.director.R.id.open_saved).performClick();
        assertTrue(landing.findViewById(com.lansatro.director.R.id.no_saves).isShown());

        // The first activity is torn down fully before the second is built, and the second must
        // not start the tutorial again.
        first.pause().stop().destroy();
        LandingActivity again = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
