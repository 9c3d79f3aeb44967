/*
 * Sells the PRODUCT_NO_AD and PRODUCT_ALL items through Google Play billing, and restores
 * purchases made there or in the package STICKMAN_PKG. onCreate wires the three buttons and
 * creates the BillingProcessor. Its onBillingInitialized callback loads owned products and prices,
 * sets mReadyToPurchase and copies owned ids into DbUtils; the buy buttons start a purchase only
 * once that flag is set. Every unlock is stored with DbUtils.unlock, while mOwned drives the
 * button labels. The restore button launches the other package's restore activity, and
 * onActivityResult reads its answer, passing all other results to the billing processor.
 */
package com.lansatro.rigid.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lansatro.director.R;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.DbUtils;

import java.util.LinkedList;
import java.util.List;

public class PurchaseActivity extends Activity {

    private static final String TAG = "PurchaseActivity";

    /**
     * Marks the restore activity's result in onActivityResult; results with any other request code
     * go to the billing processor.
     */
    public static final int RESTORE_REQUEST = 42;

    public static final String LICENSE_KEY =
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private BillingProcessor mBillingProcessor;
    private Button mBuyAd;
    private Button mBuyAll;
    private Button mRestore;

    /**
     * Set only in onBillingInitialized. It is true only when the owned list and the listing of
     * each unowned product all loaded; while it is false the buy buttons show an error alert.
     */
    private boolean mReadyToPurchase = false;

    /**
     * Grey background given to a buy button whose product is already owned.
     */
    private int mInactiveColor = Color.parseColor("#aaaaaa");

    /**
     * Product ids owned on Google Play. populatePrices refills it and onProductPurchased adds to
     * it; displayState reads it to mark buttons as purchased.
     */
    private List<String> mOwned = new LinkedList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase);

        mBuyAd = (Button) findViewById(R.id.purch_ad);
        mBuyAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping before billing is ready, or after price loading failed, shows the
                // connection error instead of starting a purchase.
                if (mReadyToPurchase) {
                    buy(IAPUtils.PRODUCT_NO_AD);
                } else {
                    showErrorAlert();
                }
            }
        });

        // The description string holds HTML, so it is parsed into styled text before being set.
        Spanned txt = Html.fromHtml(getString(R.string.purchase_all_descr));
        TextView allText = (TextView)findViewById(R.id.purchase_all_undertext);
        allText.setText(txt);

        mBuyAll = (Button) findViewById(R.id.purchase_all);
        mBuyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReadyToPurchase) {
                    buy(IAPUtils.PRODUCT_ALL);
                } else {
                    showErrorAlert();
                }
            }
        });

        mRestore = (Button) findViewById(R.id.restore_stickman);
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring needs the other package installed at a supported version; otherwise a
                // dialog offers to open its store page.
                if (IAPUtils.isStickmanInstalled()) {
                    Intent intent = new Intent();
                    intent.setClassName(IAPUtils.STICKMAN_PKG,
                            IAPUtils.STICKMAN_IAP_PULL_ACTIVITY);
                    // The reply arrives in onActivityResult under RESTORE_REQUEST.
                    startActivityForResult(intent, RESTORE_REQUEST);
                } else {
                    Log.e(TAG, "NO STICKMAN");
                    AlertDialog.Builder dlg = new AlertDialog.Builder(PurchaseActivity.this);
                    dlg.setMessage(R.string.restore_from_stickman);
                    dlg.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installStickman(PurchaseActivity.this);
                            dialog.dismiss();
                        }
                    });
                    dlg.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.create().show();
                }
            }
        });

        mBillingProcessor =  new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Each purchased id is persisted first. Buying PRODUCT_ALL ends the screen with
                // RESULT_OK for the caller; any other product keeps the screen open and its button
                // is greyed through mOwned.
                DbUtils.unlock(PurchaseActivity.this, productId);
                if (IAPUtils.PRODUCT_ALL.equals(productId)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                mOwned.add(productId);
                displayState();
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // The analytics event pairs the billing error code with the Play services
                // availability code; nothing is shown to the user.
                int gpCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(PurchaseActivity.this);
                Analytics.event("monies", "error", errorCode + " gp code=" + gpCode);
                Log.e(TAG, "billing error " + errorCode);
            }

            @Override
            public void onBillingInitialized() {
                Log.e(TAG, "billing initialized");
                // populatePrices must run before restorePurchases, because it decides
                // mReadyToPurchase and restorePurchases does nothing while that flag is false.
                if (populatePrices()) {
                    mReadyToPurchase = true;
                } else {
                    showErrorAlert();
                    mReadyToPurchase = false;
                }
                restorePurchases();
                displayState();
            }

            // Copies into DbUtils each Google Play owned id that is not yet unlocked there, with
            // one toast per newly restored id. Ids already unlocked are skipped, so a later
            // initialisation with the same purchases stays silent.
            private void restorePurchases() {
                if (mReadyToPurchase) {
                    List<String> owned = mBillingProcessor.listOwnedProducts();

                    for (String prod : owned) {
                        if (!DbUtils.isUnlocked(PurchaseActivity.this, prod)) {
                            String purchasesRestored = getString(R.string.purchases_restored);
                            String msg = purchasesRestored + " (Google Play: " + prod + ")";
                            Toast.makeText(PurchaseActivity.this, msg, Toast.LENGTH_LONG).show();
                            DbUtils.unlock(PurchaseActivity.this, prod);
                        }
                    }
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Only announces the restore and logs the owned ids; the unlocking itself happens
                // in restorePurchases.
                String purchasesRestored = getString(R.string.purchases_restored);
                String msg = purchasesRestored + " (Google Play)";
                Toast.makeText(PurchaseActivity.this, msg, Toast.LENGTH_LONG).show();
                for (String sku : mBillingProcessor.listOwnedProducts()) {
                    Log.d(TAG, "Owned Managed Product: " + sku);
                }
            }
        });
    }

    /**
     * Only marks buttons for ids present in mOwned; a button already marked is never switched back
     * to its buy state here.
     */
    private void displayState() {
        if (mOwned.contains(IAPUtils.PRODUCT_NO_AD)) {
            mBuyAd.setText(R.string.purchased);
            mBuyAd.setBackgroundColor(mInactiveColor);
        }
        if (mOwned.contains(IAPUtils.PRODUCT_ALL)) {
            mBuyAll.setText(R.string.purchased);
            mBuyAll.setBackgroundColor(mInactiveColor);
        }
    }

    private void buy(String pid) {
        // Shows a toast instead of the alert when billing is not ready, and otherwise hands the id
        // to the billing processor's purchase flow.
        if (!mReadyToPurchase) {
            showToast("Billing not initialized.");
        } else {
            mBillingProcessor.purchase(pid);
        }
    }

    /**
     * Refreshes mOwned from Google Play, then labels each button either as purchased or with its
     * price. Returns false if the owned list cannot be loaded or the listing of an unowned product
     * is null. For example, if PRODUCT_NO_AD is unowned and its listing is null, it returns false
     * before the PRODUCT_ALL button is touched.
     */
    private boolean populatePrices() {
        boolean ok = false;
        if (!mBillingProcessor.loadOwnedPurchasesFromGoogle()) {
            Log.e(TAG, "cannot loadOwnedPurchasesFromGoogle");
        } else {
            // Cleared before refilling so that ids no longer reported as owned drop out.
            mOwned.clear();
            mOwned.addAll(mBillingProcessor.listOwnedProducts());

            for (String str : mOwned) {
                Log.e(TAG, "own " + str);
            }

            if (mOwned.contains(IAPUtils.PRODUCT_NO_AD)) {
                mBuyAd.setText(R.string.purchased);
                mBuyAd.setBackgroundColor(mInactiveColor);
            } else {
                SkuDetails edSku = mBillingProcessor.getPurchaseListingDetails(IAPUtils.PRODUCT_NO_AD);
                if (edSku == null) {
                    return ok;
                }

                mBuyAd.setText(getString(R.string.price) + ": " + edSku.priceText);
            }

            if (mOwned.contains(IAPUtils.PRODUCT_ALL)) {
                mBuyAll.setText(R.string.purchased);
                mBuyAll.setBackgroundColor(mInactiveColor);
            } else {
                SkuDetails edSku = mBillingProcessor.getPurchaseListingDetails(IAPUtils.PRODUCT_ALL);
                if (edSku == null) {
                    return ok;
                }

                mBuyAll.setText(getString(R.string.price) + ": " + edSku.priceText);
            }
            ok = true;
        }

        return ok;
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * The OK handler is empty; pressing an AlertDialog button closes the dialog by itself.
     */
    private void showErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.no_conn_gplay);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection when the screen is destroyed.
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to RESTORE_REQUEST is read here. A cancelled restore falls
        // through to the billing processor, and anything it does not handle goes to the
        // superclass.
        if (requestCode == RESTORE_REQUEST && resultCode == RESULT_OK) {
            if (data == null) {
                Log.e(TAG, "nothing to unlock, data==null");
            } else {
                // The literal key equals IAPUtils.EXTRA_IAPS. Only EXPORTED_PRODUCT_UNLOCK maps to
                // an unlock, and it unlocks PRODUCT_ALL.
                String[] skus = data.getStringArrayExtra("iaps");
                if (skus == null || skus.length == 0) {
                    Log.e(TAG, "nothing to unlock");
                } else {
                    for (String sku : skus) {
                        Log.d(TAG, "got: " + sku);
                        if (IAPUtils.EXPORTED_PRODUCT_UNLOCK.equals(sku)) {
                            // Unlike IAPReceiver, this does not check isUnlocked first, so each
                            // accepted reply unlocks and shows the toast again.
                            DbUtils.unlock(this, IAPUtils.PRODUCT_ALL);
                            String purchasesRestored = getString(R.string.purchases_restored);
                            String msg = purchasesRestored + " (Stickman)";
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            Log.e(TAG, "unlocked from stickman");
                        }
                    }
                }
            }
        } else if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the store page for STICKMAN_PKG through a market: URI, with the context taken from the
     * caller.
     */
    public static void installStickman(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("market://details?id=ru.prinoto.stickman"));
        context.startActivity(intent);
    }
}
