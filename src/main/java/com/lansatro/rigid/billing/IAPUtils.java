/*
 * Holds the action names, component names and product ids that link this app's purchases with the
 * package STICKMAN_PKG, plus helpers to ask that package for its purchases. sendRequest broadcasts
 * REQUEST_BROADCAST to that package's receiver class. The nested IAPReceiver handles the reply by
 * scanning the EXTRA_IAPS string array for EXPORTED_PRODUCT_UNLOCK and recording PRODUCT_ALL
 * through DbUtils. isStickmanInstalled gates the activity-based restore path in PurchaseActivity.
 */
package com.lansatro.rigid.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.util.DbUtils;

public class IAPUtils {

    private static final String TAG = "rigid.IAPUtils";
    public static final String REQUEST_BROADCAST = "ru.prinoto.stickman.iap.request";
    public static final String ANSWER_BROADCAST = "ru.prinoto.stickman.iap.answer";
    public static final String EXTRA_IAPS = "iaps";

    public static final String STICKMAN_IAP_PULL_FILTER= "ru.prinoto.stickman.utils.IAPReceiver";
    public static final String STICKMAN_IAP_PULL_ACTIVITY = "ru.prinoto.stickman.utils.RestoreIAPActivity";
    public static final String STICKMAN_PKG = "ru.prinoto.stickman";

    public static final String PRODUCT_NO_AD = "no_ad";
    public static final String PRODUCT_ALL = "everything";
    /** Product id reported by Stickman that unlocks everything here */
    public static final String EXPORTED_PRODUCT_UNLOCK = "combo_rigid";

    public static void sendRequest() {
        Intent intent = new Intent(REQUEST_BROADCAST);
        intent.setClassName("ru.prinoto.stickman", "ru.prinoto.stickman.utils.IAPReceiver");
        RigidApp.sInstance.sendBroadcast(intent);
    }

    public static boolean isStickmanInstalled() {
        PackageManager pm = RigidApp.sInstance.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(STICKMAN_PKG, PackageManager.GET_META_DATA);
            // Returns true only when the package is present with a version code of at least 105. A
            // missing package is caught as NameNotFoundException and yields false, so callers get
            // no exception.
            return pInfo.versionCode >= 105;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class IAPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "Received purchases from Stickman: " + intent.hasExtra(IAPUtils.EXTRA_IAPS));
            if (intent.hasExtra(IAPUtils.EXTRA_IAPS)) {
                final String[] skus = intent.getStringArrayExtra(IAPUtils.EXTRA_IAPS);
                for (String sku : skus) {
                    // Only this one exported id maps to anything here: it unlocks PRODUCT_ALL, and
                    // every other id in the array is ignored.
                    if (IAPUtils.EXPORTED_PRODUCT_UNLOCK.equals(sku)) {
                        Log.e(TAG, "sku: " + sku);
                        // Checking first means a repeated reply does not unlock again or show the
                        // restored toast a second time.
                        if (!DbUtils.isUnlocked(context, IAPUtils.PRODUCT_ALL)) {
                            DbUtils.unlock(context, IAPUtils.PRODUCT_ALL);
                            Toast.makeText(context, R.string.purchases_restored, Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        }
    }

}
