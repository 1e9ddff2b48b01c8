/*
 * Stores purchase entitlements in a SQLite table opened through IapSQLiteHelper and maps its rows
 * to IapManager.EntitlementRecord. open must run before any query or update; each data method
 * checks the database field and, when it is null, logs and returns null, false or nothing. A row
 * whose cancel timestamp is above zero is treated as final: inserts skip its receipt ID, while
 * cancelEntitlement can still rewrite the timestamp. The verified flag is set on insert, switched
 * on by resolveVerification, and rows still unverified are walked per user by
 * forEachUnverifiedReceipt.
 */
package com.alradex.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Provides CRUD-style methods for accessing the entitlements table.
 */
class IapEntitlementsDataSource {

    /**
     * Same tag as IapListener, so both classes log under one filter.
     */
    private static final String TAG = "Telltale";

    private final IapSQLiteHelper dbHelper;
    /**
     * Null until open and again after close; every data method checks it before touching the
     * table.
     */
    private SQLiteDatabase database;
    /**
     * cursorToEntitlementRecord looks columns up by name, so the order here does not matter.
     */
    private final String[] allColumns = new String[] {
                IapSQLiteHelper.COLUMN_USER_ID,
                IapSQLiteHelper.COLUMN_RECEIPT_ID,
                IapSQLiteHelper.COLUMN_SKU,
                IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE,
                IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE,
                IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL,
                IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED
        };

    IapEntitlementsDataSource(Context context) {
        this.dbHelper = new IapSQLiteHelper(context);
    }

    void open() {
        // getWritableDatabase creates or upgrades the database on first use and throws if it
        // cannot be opened.
        this.database = this.dbHelper.getWritableDatabase();
        Log.v(TAG, "IapEntitlementsDataSource.open: \"" + this.database.getPath() + "\"");
    }

    void close() {
        // Closing the helper closes the database it handed out; nulling the field makes later
        // calls log and return instead of using a closed handle.
        this.dbHelper.close();
        this.database = null;
    }

    /**
     * Reads the row the cursor is on, so callers must have positioned it on a row first.
     */
    private IapManager.EntitlementRecord cursorToEntitlementRecord(Cursor cursor) {
        String userId = cursor.getString(cursor.getColumnIndex(IapSQLiteHelper.COLUMN_USER_ID));
        String receiptId = cursor.getString(cursor.getColumnIndex(IapSQLiteHelper.COLUMN_RECEIPT_ID));
        String sku = cursor.getString(cursor.getColumnIndex(IapSQLiteHelper.COLUMN_SKU));

        String jsonAtPurchase = cursor.getString(
                cursor.getColumnIndex(IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE));
        long timestampAtPurchase = cursor.getLong(
                cursor.getColumnIndex(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE));
        // Zero means not cancelled, which is what the "timestamp_at_cancel > 0" test in
        // insertOrUpdateEntitlementRecord relies on.
        long timestampAtCancel = cursor.getLong(
                cursor.getColumnIndex(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL));
        int isReceiptVerified = cursor.getInt(
                cursor.getColumnIndex(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED));

        // Any non-zero stored integer becomes true.
        return new IapManager.EntitlementRecord(
                userId, receiptId, sku, jsonAtPurchase, timestampAtPurchase, timestampAtCancel,
                (isReceiptVerified != 0));
    }

    /**
     * Returns the row with the largest purchase timestamp for this user and SKU, or null when none
     * matches or the database is closed.
     */
    final IapManager.EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
        Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: userId \"" + userId +
                "\"; sku \"" + sku + "\"");

        IapManager.EntitlementRecord result = null;

        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: database not open");
        }
        else {
            Cursor cursor = database.query(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    this.allColumns,
                    "user_id = ? and sku = ?",
                    new String[] { userId, sku },
                    null, null,
                    "timestamp_at_purchase desc ");

            // On an empty result moveToFirst fails and leaves the cursor past the end, so
            // isAfterLast is true.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) { // none found
                Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: no record found");
            }
            else { // some record found; take the latest
                Log.v(TAG, "IapEntitlementsDataSource.getLatestEntitlementRecordBySku: " + cursor.getCount() + " record(s) found");
                // Rows are sorted by purchase time descending, so the first row is the latest.
                result = this.cursorToEntitlementRecord(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Writes a full row unless some row with this receipt ID already has a positive cancel
     * timestamp. Example: receipt R cancelled at 1000 keeps that row even if a later insert for R
     * passes 0 as its cancel time.
     */
    void insertOrUpdateEntitlementRecord(String userId, String receiptId, String sku,
                                         String jsonAtPurchase, long timestampAtPurchase,
                                         long timestampAtCancel, boolean isReceiptVerified) {
        Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: receiptId \"" + receiptId +
                "\"; userId \"" + userId + "\"");

        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: database not open");
        }
        else {
            // A cancelled record is final and is not overwritten
            Cursor cursor = this.database.query(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    this.allColumns,
                    "receipt_id = ? and timestamp_at_cancel > 0",
                    new String[] { receiptId },
                    null, null, null);
            // Only the count is needed, so the cursor is closed at once.
            int count = cursor.getCount();
            cursor.close();

            if (count > 0) {
                Log.v(TAG, "IapEntitlementsDataSource.insertOrUpdateEntitlementRecord: record already in final state");
            }
            else {
                ContentValues values = new ContentValues();
                values.put(IapSQLiteHelper.COLUMN_USER_ID, userId);
                values.put(IapSQLiteHelper.COLUMN_RECEIPT_ID, receiptId);
                values.put(IapSQLiteHelper.COLUMN_SKU, sku);
                values.put(IapSQLiteHelper.COLUMN_JSON_AT_PURCHASE, jsonAtPurchase);
                values.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_PURCHASE, timestampAtPurchase);
                values.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL, timestampAtCancel);
                values.put(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED, isReceiptVerified);
                // If the row breaks a uniqueness constraint, SQLite deletes the clashing row and
                // inserts this one; with no clash a new row is simply added.
                this.database.insertWithOnConflict(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Returns one row for the receipt ID, or null; with no ordering, which of several matching
     * rows comes back is not fixed.
     */
    IapManager.EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
        Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: receiptId \"" + receiptId + "\"");

        IapManager.EntitlementRecord result = null;

        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: database not open");
        }
        else {
            Cursor cursor = database.query(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    this.allColumns,
                    "receipt_id= ?",
                    new String[] { receiptId },
                    null, null, null);

            cursor.moveToFirst();
            if (cursor.isAfterLast()) { // none found
                Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: no record found");
            }
            else { // at least one found
                result = this.cursorToEntitlementRecord(cursor);
                Log.v(TAG, "IapEntitlementsDataSource.getEntitlementRecordByReceiptId: record found");
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Attempts to find existing entitlement records matching a receipt ID, and sets their cancel
     * timestamps.
     */
    boolean cancelEntitlement(String receiptId, long timestampAtCancel) {
        Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: receiptId \"" + receiptId +
                "\", timestampAtCancel " + timestampAtCancel);

        boolean result = false;

        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: database not open");
        }
        else {
            ContentValues values = new ContentValues();
            values.put(IapSQLiteHelper.COLUMN_TIMESTAMP_AT_CANCEL, timestampAtCancel);
            // Updates every row with this receipt ID, whether or not it was already cancelled, so
            // a later cancel overwrites an earlier timestamp.
            int numUpdated = this.database.update(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    values, "receipt_id = ?", new String[] { receiptId });

            Log.v(TAG, "IapEntitlementsDataSource.cancelEntitlement: updated " + numUpdated);
            // False both when no row has this receipt ID and when the database is closed.
            result = numUpdated > 0;
        }

        return result;
    }

    /**
     * Marks every row with this receipt ID as verified; nothing changes if none exists.
     */
    void resolveVerification(String receiptId) {
        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.resolveVerification: database not open");
        }
        else {
            ContentValues values = new ContentValues();
            values.put(IapSQLiteHelper.COLUMN_IS_RECEIPT_VERIFIED, true);
            this.database.update(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    values, "receipt_id = ?", new String[] { receiptId });
        }
    }

    /**
     * Calls the callback synchronously once per unverified row of this user, newest purchase
     * first, while the cursor is still open.
     */
    void forEachUnverifiedReceipt(
            String userId, IapManager.EntitlementRecord.Callback callback) {
        if (this.database == null) { // should never happen
            Log.v(TAG, "IapEntitlementsDataSource.forEachUnverifiedReceipt: database not open");
        }
        else {
            Cursor cursor = database.query(IapSQLiteHelper.TABLE_ENTITLEMENTS,
                    this.allColumns,
                    "user_id = ? and is_receipt_verified = 0",
                    new String[] { userId },
                    null, null, "timestamp_at_purchase desc ");

            cursor.moveToFirst();
            // An empty result is already past the end here, so the callback is never called.
            while (!cursor.isAfterLast()) { // all the records found
                IapManager.EntitlementRecord record = this.cursorToEntitlementRecord(cursor);

                callback.processRecord(record);

                cursor.moveToNext();
            }
            cursor.close();
        }
    }
}
