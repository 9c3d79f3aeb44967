package com.lansatro.rigid.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.lansatro.director.R;
import com.lansatro.rigid.LandingActivity;
import com.lansatro.rigid.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private static PurchaseActivity open() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // billing answers on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void purchaseIsRefusedAndNothingUnlocks() {
        PurchaseActivity activity = open();
        Button buyAll = (Button) activity.findViewById(R.id.purchase_all);
        Button buyNoAd = (Button) activity.findViewById(R.id.purch_ad);
        // the products are offered with their prices
        assertTrue(buyAll.getText().toString().startsWith(activity.getString(R.string.price)));
        assertTrue(buyNoAd.getText().toString().startsWith(activity.getString(R.string.price)));

        buyAll.performClick();
        buyNoAd.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertFalse(DbUtils.isUnlocked(activity, ""));
        assertFalse(DbUtils.isUnlocked(activity, IAPUtils.PRODUCT_ALL));
        assertTrue(buyAll.getText().toString().startsWith(activity.getString(R.string.price)));
    }

    @Test
    public void productOwnedOnPlayIsRestoredAndShownAsPurchased() {
        BillingProcessor.setOwnedForTest(IAPUtils.PRODUCT_NO_AD, true);
        try {
            PurchaseActivity activity = open();
            assertEquals(activity.getString(R.string.purchased),
                    ((Button) activity.findViewById(R.id.purch_ad)).getText().toString());
            assertTrue(DbUtils.isUnlocked(activity, IAPUtils.PRODUCT_NO_AD));
            assertFalse(DbUtils.isUnlocked(activity, IAPUtils.PRODUCT_ALL));
        } finally {
            BillingProcessor.setOwnedForTest(IAPUtils.PRODUCT_NO_AD, false);
        }
    }

    @Test
    public void withoutStickmanRestoreOffersToInstallIt() {
        PurchaseActivity activity = open();
        activity.findViewById(R.id.restore_stickman).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.prinoto.stickman", market.getDataString());
        assertFalse(DbUtils.isUnlocked(activity, ""));
    }

    @Test
    public void stickmanComboUnlocksEverything() {
        installStickman();
        PurchaseActivity activity = open();
        activity.findViewById(R.id.restore_stickman).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull(request);
        assertEquals(IAPUtils.STICKMAN_IAP_PULL_ACTIVITY, request.getComponent().getClassName());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("iaps", new String[]{"other", IAPUtils.EXPORTED_PRODUCT_UNLOCK}));
        assertTrue(DbUtils.isUnlocked(activity, IAPUtils.PRODUCT_ALL));
    }

    @Test
    public void landingAsksStickmanAndItsAnswerUnlocksEverything() {
        installStickman();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        boolean asked = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            asked |= IAPUtils.REQUEST_BROADCAST.equals(sent.getAction());
        }
        assertTrue(asked);

        landing.sendBroadcast(new Intent(IAPUtils.ANSWER_BROADCAST)
                .putExtra(IAPUtils.EXTRA_IAPS, new String[]{"no_ad"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DbUtils.isUnlocked(landing, ""));

        landing.sendBroadcast(new Intent(IAPUtils.ANSWER_BROADCAST)
                .putExtra(IAPUtils.EXTRA_IAPS, new String[]{IAPUtils.EXPORTED_PRODUCT_UNLOCK}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DbUtils.isUnlocked(landing, IAPUtils.PRODUCT_ALL));
    }

    private static void installStickman() {
        PackageInfo stickman = new PackageInfo();
        stickman.packageName = IAPUtils.STICKMAN_PKG;
        stickman.versionCode = 105;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(stickman);
    }
}
