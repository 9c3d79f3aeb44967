/*
 * Landing screen that wires a settings button, a left drawer holding the saved-scenes fragment,
 * and a toast shown when a saved broadcast arrives. onCreate also starts thumbnail preloading,
 * launches the intro tutorial on first run, offers app rating and sets up the billing processor.
 * Once billing reports it is initialised, owned products that are not yet unlocked are unlocked
 * locally. Receivers and billing registered in onCreate are released in onDestroy, and the
 * analytics session is bounded by onStart and onStop.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.billing.BillingProcessor;
import com.lansatro.rigid.billing.IAPUtils;
import com.lansatro.rigid.billing.TransactionDetails;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.AppRater;
import com.lansatro.rigid.util.DbUtils;
import com.lansatro.rigid.util.UIUtils;
import com.lansatro.rigid.view.SimpleSideDrawer;

public class LandingActivity extends Activity {
    private static final String TAG = "lansatro.LandingActivity";
    private SavedChooserFragment mSavedFragment;
    private SimpleSideDrawer mNav;
    private ImageButton mSettings;
    private BillingProcessor mBillingProcessor;
    private boolean mBPIsReady = false;
    private ImageButton mOpenSaved;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIUtils.toast(LandingActivity.this, getString(R.string.saved_toast));
        }
    };
    private IAPUtils.IAPReceiver mIAPReceiver;

    public static final String ACTION_ON_SAVED = "lansatro.rigid.saved";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_screen);

        mNav = new SimpleSideDrawer(this);
        mNav.setLeftBehindContentView(R.layout.fragment_saved_chooser);

        mSettings = (ImageButton) findViewById(R.id.settings);
        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LandingActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

        mSavedFragment = new SavedChooserFragment();
        // After recreation the fragment manager may already hold the fragment, so it is added only
        // when none is found; the new mSavedFragment is then left unattached.
        Fragment f =  getFragmentManager().findFragmentById(R.id.land_saves_frag);
        if (f == null) {
            getFragmentManager().beginTransaction().add(R.id.land_saves_frag, mSavedFragment).commit();
        }

        mOpenSaved = (ImageButton) findViewById(R.id.open_saved);
        mOpenSaved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            mNav.toggleLeftDrawer();
                Analytics.event("ui", "open_saves_fragment", "");
        }});

        // Registered for the whole life of the activity and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(ACTION_ON_SAVED));

        ItemChooserFragment.preload();
        BackgroundChooserFragment.preload();

              /* start tutorial*/
        SharedPreferences pref = getSharedPreferences("util", Context.MODE_PRIVATE);
        // First launch is detected by the absence of the "firstLaunch" key; the same timestamp is
        // stored in both preferences files, and commit writes them before the code goes on.
        if (!pref.contains("firstLaunch")) {
            Intent i = new Intent(this, IntroTutorial.class);
            startActivity(i);
            long now = System.currentTimeMillis();
            pref.edit().putLong("firstLaunch", now).commit();

            SharedPreferences tutPref = getSharedPreferences("tutorial",
                    Context.MODE_PRIVATE);
            tutPref.edit().putLong("tutorial_intro", now).commit();
        }

        AppRater.offer(this);

		/* billing */
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mBillingProcessor = new BillingProcessor(this, base64EncodedPublicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.e(TAG, "billing error ");
            }

            @Override
            public void onBillingInitialized() {
                Log.d(TAG, "billing init");
                // Purchases are restored only after initialisation succeeds, from this callback.
                mBPIsReady = true;
                restorePurchases();
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

        // This receiver is created and registered only under this condition, which is why
        // onDestroy unregisters it only when it is non-null.
        if (IAPUtils.isStickmanInstalled()) {
            mIAPReceiver = new IAPUtils.IAPReceiver();
            registerReceiver(mIAPReceiver, new IntentFilter("ru.prinoto.stickman.iap.answer"));
            IAPUtils.sendRequest();
        }
    }

    private void restorePurchases() {
        final BillingProcessor bp = mBillingProcessor;
        if (bp == null) {
            return;
        }
        // Each owned product not yet unlocked gets its own toast and is then unlocked, so a second
        // call shows nothing for products already handled.
        for (final String sku : bp.listOwnedProducts()) {
            if (!DbUtils.isUnlocked(this, sku)) {
                String restored = getString(R.string.purchases_restored)
                        + " (Google Play: " + sku + ")";
                Toast.makeText(this, restored, Toast.LENGTH_LONG).show();
                DbUtils.unlock(this, sku);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }

        if (mIAPReceiver != null) {
            unregisterReceiver(mIAPReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session is started on start and ended on stop.
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        // The drawer is closed before the activity stops, so it is shut when the screen is shown
        // again.
        mNav.closeLeftSide();
        super.onStop();
        Analytics.endSession(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // clear state
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // shut.
        if (mNav.isLeftSideOpened()) {
            mNav.closeLeftSide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing processor does not handle, or any result when it is null, go to the
        // default handling.
        if (mBillingProcessor == null || !mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
