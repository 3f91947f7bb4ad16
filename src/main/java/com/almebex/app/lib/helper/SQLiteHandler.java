/*
 * Keeps the logged-in customer in one SQLite table of id, name and email, in a database file named
 * by the caller. addUser replaces any stored row, getUserDetails reads it into a map keyed
 * customerId, customerName and customerEmail, and deleteUsers empties the table. Each method opens
 * the database and closes it before returning.
 */
package com.almebex.app.lib.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The local user table: the one logged-in customer's id, name and email, filled at registration
 * or login and cleared at logout.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops the table and its row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_USER = "user";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";

    public SQLiteHandler(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // customer_id is the primary key, so two rows cannot share an id.
        db.execSQL("CREATE TABLE " + TABLE_USER + "(" + KEY_CUSTOMER_ID + " TEXT PRIMARY KEY,"
                + KEY_NAME + " TEXT," + KEY_EMAIL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is carried over; the stored user is lost and must be added again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /**
     * Keeps one row: the user who logged in last.
     */
    public void addUser(String customerId, String name, String email) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting first keeps the table at most one row long.
        db.delete(TABLE_USER, null, null);
        ContentValues values = new ContentValues();
        values.put(KEY_CUSTOMER_ID, customerId);
        values.put(KEY_NAME, name);
        values.put(KEY_EMAIL, email);
        db.insert(TABLE_USER, null, values);
        db.close();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_USER, new String[]{KEY_CUSTOMER_ID, KEY_NAME, KEY_EMAIL},
                null, null, null, null, null);
        // An empty table gives an empty map, so callers' get calls return null.
        if (cursor.moveToFirst()) {
            // Indices follow the order of the projection above.
            user.put("customerId", cursor.getString(0));
            user.put("customerName", cursor.getString(1));
            user.put("customerEmail", cursor.getString(2));
        }
        cursor.close();
        db.close();
        return user;
    }

    public void deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Null where and arguments delete every row.
        db.delete(TABLE_USER, null, null);
        db.close();
    }
}
