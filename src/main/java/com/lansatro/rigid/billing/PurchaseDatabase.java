package com.lansatro.rigid.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of purchased product ids. Each row holds one product id in the column "_id".
 * Open one instance per use and close it when done.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Raising this runs onUpgrade on existing installs, and that keeps the table unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String PURCHASED_ITEMS_TABLE = "purchased";
    /** Product id; also the primary key, so each product is stored once. */
    private static final String PRODUCT_ID_COL = "_id";

    private final DatabaseHelper mHelper;
    private SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    /**
     * Returns a cursor over every purchased product id, in column "_id". The caller closes it.
     */
    public Cursor queryAllPurchasedItems() {
        // No ORDER BY, so the rows come in no set order.
        return getDb().query(PURCHASED_ITEMS_TABLE, new String[] { PRODUCT_ID_COL },
                null, null, null, null, null);
    }

    /**
     * Stores a product id; storing one that is already there replaces the row.
     */
    public void insertPurchase(String productId) {
        ContentValues values = new ContentValues();
        values.put(PRODUCT_ID_COL, productId);
        // With _id as the only column, a replace leaves the same single row. Inserting a product
        // twice neither throws nor duplicates it.
        getDb().insertWithOnConflict(PURCHASED_ITEMS_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes a product id; a missing id is ignored.
     */
    public void deletePurchase(String productId) {
        // The id is bound as an argument, so its text is never read as SQL.
        getDb().delete(PURCHASED_ITEMS_TABLE, PRODUCT_ID_COL + " = ?",
                new String[] { productId });
    }

    /**
     * Closes the database. Cursors from queryAllPurchasedItems should be closed first.
     */
    public void close() {
        mHelper.close();
        // Nulling mDb lets getDb reopen the database, so the instance can be used again after
        // close.
        mDb = null;
    }

    /**
     * Opens the database on first use; a writable database serves reads as well.
     */
    private SQLiteDatabase getDb() {
        // Also reopens when the handle was closed from elsewhere.
        if (mDb == null || !mDb.isOpen()) {
            // On first use on a device this creates the file and runs onCreate.
            mDb = mHelper.getWritableDatabase();
        }
        return mDb;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " ("
                    + PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists; purchases are kept rather than dropped on a future upgrade.
        }
    }
}
