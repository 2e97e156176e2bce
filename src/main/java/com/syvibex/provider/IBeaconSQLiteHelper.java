/*
 * Creates and versions the SQLite database behind the provider, building the single regions table
 * from IBeaconContract column names. A version change drops and recreates the table instead of
 * migrating its rows.
 */
package com.syvibex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IBeaconSQLiteHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    /**
     * Changing this name opens a different file, which leaves stored regions behind in the old
     * one.
     */
    public static final String DATABASE_NAME = "welbezo.db";

    // Column type fragments used to build:
    // "CREATE TABLE <TABLE_NAME>  ( <COLUMN_NAME><TYPE>, ... ,<COLUMN_NAME><TYPE>)"
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";

    private static final String TYPE_PRIMARY_KEY = " PRIMARY KEY ";
    private static final String TYPE_PRIMARY_KEY_INTEGER = " INTEGER PRIMARY KEY ";
    private static final String TYPE_PRIMARY_KEY_INTEGER_AUTOINCREMENT = " INTEGER PRIMARY KEY autoincrement";
    /**
     * The _ID column uses this text key because ids are package-qualified strings such as
     * "com.example.app.door", not row numbers.
     */
    private static final String TYPE_PRIMARY_KEY_TEXT = " TEXT PRIMARY KEY ";

    private static final String COMMA_SEP = ", ";

    private static final String CREATE_TABLE = "CREATE TABLE ";

    /**
     * Produces "CREATE TABLE regions (_id TEXT PRIMARY KEY , package_name TEXT, ...)" with mode
     * last. No column has a default, so unset columns hold NULL.
     */
    private static final String SQL_CREATE_REGIONS =
            CREATE_TABLE + IBeaconContract.Regions.TABLE_NAME + " ("
                    + IBeaconContract.Regions._ID + TYPE_PRIMARY_KEY_TEXT + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_PACKAGE_NAME + TYPE_TEXT + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_UNIQUE_ID + TYPE_TEXT + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_PROXIMITY_UUID + TYPE_TEXT + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_MAJOR + TYPE_INTEGER + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_MINOR + TYPE_INTEGER + COMMA_SEP

                    + IBeaconContract.Regions.COLUMN_IS_INSIDE + TYPE_INTEGER + COMMA_SEP
                    + IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME + TYPE_INTEGER + COMMA_SEP

                    + IBeaconContract.Regions.COLUMN_MODE + TYPE_INTEGER
                    + ")";


    private static final String SQL_DELETE_REGIONS =
            "DROP TABLE IF EXISTS " + IBeaconContract.Regions.TABLE_NAME;

    public IBeaconSQLiteHelper(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
        // onUpgrade when this one is higher.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file is first created, not on later opens.
        db.execSQL(SQL_CREATE_REGIONS);
    }

    /**
     * Upgrading discards every stored region, so regions registered before a version bump are gone
     * until they are inserted again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL(SQL_DELETE_REGIONS);

        // Create tables again
        onCreate(db);
    }
}
