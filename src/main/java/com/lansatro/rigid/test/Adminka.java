/*
 * Debug activity that lists products from the local purchase database, with each row showing
 * whether the product is owned and offering buttons that unlock or delete it. The adapter puts
 * three fixed product ids first, then adds the owned set from DbUtils.getPurchases. After every
 * button action it re-reads the database, so the checkboxes follow the stored state.
 */
package com.lansatro.rigid.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.billing.IAPUtils;
import com.lansatro.rigid.billing.PurchaseDatabase;
import com.lansatro.rigid.util.DbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Debug screen for the local purchase database: one row per product with its owned state, and
 * buttons to unlock it or remove it.
 */
public class Adminka extends Activity {
    private static final String TAG = "lansatro.Adminka";

    private ProductsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The header is added before setAdapter and passed as not selectable, so tapping it does
        // nothing.
        list.addHeaderView(getLayoutInflater().inflate(R.layout.adminka_header, list, false), null, false);
        mAdapter = new ProductsAdapter();
        list.setAdapter(mAdapter);
        setContentView(list);
    }

    private class ProductsAdapter extends BaseAdapter {
        private List<String> mProducts = new ArrayList<String>();
        /**
         * Replaced, not mutated, by each update; getView reads it to set every row's checkbox.
         */
        private HashSet<String> mOwned;

        ProductsAdapter() {
            update();
        }

        /**
         * The known products, then anything else the database holds.
         */
        void update() {
            mOwned = DbUtils.getPurchases(Adminka.this);
            mProducts.clear();
            mProducts.addAll(Arrays.asList(IAPUtils.PRODUCT_NO_AD, IAPUtils.PRODUCT_ALL,
                    IAPUtils.EXPORTED_PRODUCT_UNLOCK));
            for (String p : mOwned) {
                // Skips ids already listed, so an owned fixed product appears once. For example,
                // owned {PRODUCT_ALL, "x"} yields the three fixed ids and then "x".
                if (!mProducts.contains(p)) {
                    mProducts.add(p);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public String getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Products have no stable id, so the row position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Recycled rows keep their old listeners, so both buttons are bound again below on
                // every call, and each acts on the product now shown.
                view = getLayoutInflater().inflate(R.layout.adminka_elem, parent, false);
            }
            final String product = getItem(position);
            ((TextView) view.findViewById(R.id.adm_tw)).setText(product);
            CheckBox owned = (CheckBox) view.findViewById(R.id.adm_sel);
            // The checkbox only displays owned state; taps must not toggle it apart from the
            // database.
            owned.setClickable(false);
            owned.setChecked(mOwned.contains(product));
            view.findViewById(R.id.adm_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DbUtils.unlock(Adminka.this, product);
                    update();
                }
            });
            view.findViewById(R.id.adm_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseDatabase db = new PurchaseDatabase(Adminka.this);
                    db.deletePurchase(product);
                    // The database is closed before update re-reads purchases, so the list
                    // reflects the deletion.
                    db.close();
                    update();
                }
            });
            return view;
        }
    }
}
