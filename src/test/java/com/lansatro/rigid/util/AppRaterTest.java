/*
 * Checks the rating prompt across repeated launches of LandingActivity. Each launch sets up the
 * activity and tears it down again. Only the third launch shows a dialog with a rating bar. A high
 * rating opens the store, a low one opens a mail chooser, and rating or choosing "don't ask" stops
 * later prompts. Started intents are drained until the one of the wanted action appears.
 */
package com.lansatro.rigid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RatingBar;

import com.lansatro.director.R;
import com.lansatro.rigid.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /** Starts the landing screen as a new launch of the app does and closes it again. */
    private static LandingActivity launch() {
        ActivityController<LandingActivity> c = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity landing = c.get();
        // Closes the activity so that each call counts as a separate launch.
        c.pause().stop().destroy();
        return landing;
    }

    private static Dialog rater() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing and holds the rating bar.
        return d != null && d.isShowing() && d.findViewById(R.id.ratingBar) != null ? d : null;
    }

    @Test
    public void everyThirdLaunchOffersRatingAndAGoodRatingOpensTheStore() {
        launch();
        assertNull(rater());
        launch();
        assertNull(rater());
        LandingActivity third = launch();
        Dialog dialog = rater();
        // The first two launches show nothing; the third shows the prompt titled plzfeedback.
        assertEquals(third.getString(R.string.plzfeedback), shadowOf(dialog).getTitle());

        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // Other activities may start first, so intents are skipped until an ACTION_VIEW appears.
        Intent store = shadowOf(third).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(third).getNextStartedActivity();
        }
        // The store link names the app's own package.
        assertEquals("market://details?id=" + third.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());

        // once rated it never asks again
        for (int i = 0; i < 3; i++) {
            // Clears the remembered dialog so that an old prompt is not mistaken for a new one.
            ShadowDialog.reset();
            launch();
            assertNull(rater());
        }
    }

    @Test
    public void lowRatingOpensMail() {
        launch();
        launch();
        LandingActivity third = launch();
        ((RatingBar) rater().findViewById(R.id.ratingBar)).setRating(2);
        // A rating of 2 starts a chooser instead of the store.
        Intent chooser = shadowOf(third).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(third).getNextStartedActivity();
        }
        // The mail intent is wrapped inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    @Test
    public void dontAskStopsTheOffers() {
        launch();
        launch();
        launch();
        rater().findViewById(R.id.dontask).performClick();
        // "Don't ask" clears the pending prompt, and later launches show nothing.
        assertFalse(AppRater.isGoingToShow());
        for (int i = 0; i < 3; i++) {
            ShadowDialog.reset();
            launch();
            assertNull(rater());
        }
    }
}
