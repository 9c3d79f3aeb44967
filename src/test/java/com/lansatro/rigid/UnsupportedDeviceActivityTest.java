/*
 * Checks the download button of the unsupported-device screen. It first starts a store details
 * page. Once Robolectric is told to check started activities, nothing resolves that intent, and
 * the screen shows a no-store toast instead.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lansatro.director.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedDeviceActivityTest {

    @Test
    public void downloadOpensTheStorePage() {
        UnsupportedDeviceActivity activity =
                Robolectric.buildActivity(UnsupportedDeviceActivity.class).setup().get();
        activity.findViewById(R.id.download).performClick();
        assertEquals("market://details?id=com.example.otherapp",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // no store on the device: the user is told so
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.download).performClick();
        assertEquals("No app store found", ShadowToast.getTextOfLatestToast());
    }
}
