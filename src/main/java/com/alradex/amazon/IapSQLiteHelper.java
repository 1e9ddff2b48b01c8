/*
 * Creates and opens the SQLite file "entitlements.db", which holds one entitlements table used by
 * the entitlement data source. The column-name constants are shared so queries elsewhere match
 * this schema.
 */
package com.alradex.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class IapSQLiteHelper extends SQLiteOpenHelper {

    static final String TABLE_ENTITLEMENTS = "entitlements";
    static final String COLUMN_USER_ID = "user_id";
    static final String COLUMN_RECEIPT_ID = "receipt_id";
    static final String COLUMN_SKU = "sku";
    static final String COLUMN_JSON_AT_PURCHASE = "json_at_purchase";
    static final String COLUMN_TIMESTAMP_AT_PURCHASE = "timestamp_at_purchase";
    static final String COLUMN_TIMESTAMP_AT_CANCEL = "timestamp_at_cancel";
    static final String COLUMN_IS_RECEIPT_VERIFIED = "is_receipt_verified";

    private static final String DATABASE_NAME = "entitlements.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * receipt_id is the primary key, so each receipt has at most one row. timestamp_at_cancel is
     * the only nullable column, and is_receipt_verified is stored as an integer.
     */
    private static final String TABLE_CREATE = "create table " + TABLE_ENTITLEMENTS +
            "(" +
            COLUMN_RECEIPT_ID + " text primary key not null, " +
            COLUMN_USER_ID + " text not null, " +
            COLUMN_SKU + " text not null, " +
            COLUMN_JSON_AT_PURCHASE + " text not null, " +
            COLUMN_TIMESTAMP_AT_PURCHASE + " integer not null, " +
            COLUMN_TIMESTAMP_AT_CANCEL + " integer, " +
            COLUMN_IS_RECEIPT_VERIFIED + " integer not null" + ");";

    IapSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * At DATABASE_VERSION 1 this hook does nothing, so the schema is left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
