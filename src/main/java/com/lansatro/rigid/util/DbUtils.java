/*
 * Static helpers over the purchase database. Each method opens its own PurchaseDatabase, works
 * through the cursor of all purchased items reading the "_id" column as the item name, and closes
 * the cursor and database in finally, even when it returns early or throws.
 */
package com.lansatro.rigid.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lansatro.rigid.billing.PurchaseDatabase;

import java.util.HashSet;

public class DbUtils {
    public static boolean isUnlocked(Context ctx, String what) {
        // A null or empty name asks whether anything at all is bought. With no rows this still
        // returns false.
        boolean anything = TextUtils.isEmpty(what);
        final PurchaseDatabase db = new PurchaseDatabase(ctx);
        final Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                if (anything) return true;
                final String item = cursor.getString(cursor.getColumnIndexOrThrow(
                        "_id"));
                // A stored "all" item unlocks every name.
                if("all".equals(item) || what.equals(item)){
                    return true;
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return false;
    }

    public static HashSet<String> getPurchases(Context ctx) {
        HashSet<String> purshases = new HashSet<>();
        final PurchaseDatabase db = new PurchaseDatabase(ctx);
        final Cursor cursor = db.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                final String item = cursor.getString(cursor.getColumnIndexOrThrow(
                        "_id"));
                // A set, so duplicate rows collapse into one entry.
                purshases.add(item);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return purshases;
    }

    /**
     * Inserts the name as given; the database is closed only after the insert returns.
     */
    public static void unlock(Context ctx, String what) {
        final PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        mPurchaseDatabase.insertPurchase(what);
        mPurchaseDatabase.close();
    }

    public static void deleteAll(Context ctx) {
        final PurchaseDatabase mPurchaseDatabase = new PurchaseDatabase(ctx);
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        try {
            while (cursor.moveToNext()) {
                final String item = cursor.getString(cursor.getColumnIndexOrThrow(
                        "_id"));
                // Removes each purchase by the name read from the same row.
                mPurchaseDatabase.deletePurchase(item);
            }
        } finally {
            cursor.close();
            mPurchaseDatabase.close();
        }
    }
}
