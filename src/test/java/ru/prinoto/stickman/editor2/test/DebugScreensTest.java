/*
 * Starts MatrixInterpolTest with an explicit component and checks that its content view is shown,
 * then starts AppnextAd and checks that clicking the first child of its content view finishes it.
 */
package ru.prinoto.stickman.editor2.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void matrixTestShowsItsViewAndAdClosesOnTap() {
        MatrixInterpolTest matrix = Robolectric.buildActivity(MatrixInterpolTest.class,
                new Intent().setClassName("com.lansatro.director", MatrixInterpolTest.class.getName()))
                .setup().get();
        assertTrue(matrix.getWindow().getDecorView().findViewById(android.R.id.content).isShown());

        AppnextAd ad = Robolectric.buildActivity(AppnextAd.class).setup().get();
        // The ad screen must still be running before the tap, so the finish seen afterwards comes
        // from the click.
        assertFalse(ad.isFinishing());
        ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(ad.isFinishing());
    }
}
