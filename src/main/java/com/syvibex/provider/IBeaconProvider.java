/*
 * Serves the regions table through Android's ContentResolver. The static UriMatcher maps the
 * collection URI and single-row URIs to codes. Each operation uses that code to choose its row
 * filter, runs on the database from the helper built in onCreate, and then notifies observers of
 * the URI. Inserting into the collection also schedules a background alarm when none is pending
 * and IBeaconService is not running. Single-row URIs carry the row's string _ID as their last path
 * segment.
 */
package com.syvibex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.syvibex.service.IBeaconService;
import com.syvibex.service.receivers.AlarmBroadcastReceiver;
import com.syvibex.utils.LogUtils;

public class IBeaconProvider extends ContentProvider {

    private IBeaconSQLiteHelper mHelper;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A URI with nothing after "regions" matches ID_REGIONS, and "regions/<one segment>"
        // matches ID_REGION. Anything else yields NO_MATCH, which every method below rejects with
        // IllegalArgumentException.
        sURIMatcher.addURI(IBeaconContract.CONTENT_AUTHORITY, IBeaconContract.PATH_APPS_REGIONS, IBeaconContract.ID_REGIONS);
        sURIMatcher.addURI(IBeaconContract.CONTENT_AUTHORITY, IBeaconContract.PATH_APPS_REGIONS + "/*", IBeaconContract.ID_REGION);
    }

    public IBeaconProvider() {
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; SQLiteOpenHelper creates or upgrades it on the first
        // getWritableDatabase call.
        mHelper = new IBeaconSQLiteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case IBeaconContract.ID_REGIONS:
                queryBuilder.setTables(IBeaconContract.Regions.TABLE_NAME);
                break;
            case IBeaconContract.ID_REGION:
                queryBuilder.setTables(IBeaconContract.Regions.TABLE_NAME);
                // adding the ID to the original query
                queryBuilder.appendWhere(IBeaconContract.Regions._ID + "=");
                // The segment is quoted and escaped, so regions/com.example.app.door adds
                // _id='com.example.app.door' to the WHERE clause, ANDed with any caller selection.
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The query uses no GROUP BY or HAVING. The returned cursor is then registered on the
        // requested URI so its observers hear of later notifyChange calls.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case IBeaconContract.ID_REGIONS:
                return IBeaconContract.Regions.CONTENT_TYPE;
            case IBeaconContract.ID_REGION:
                return IBeaconContract.Regions.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URI is accepted; inserting at a single-row URI throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mHelper.getWritableDatabase();

        Uri uriResult = null;
        switch (uriType) {
            // CONFLICT_REPLACE makes a row with an existing _ID replace the old one. SQLite
            // deletes the old row first, so its is_inside and last_seen_time are lost when the new
            // values omit them, as toContentValues does.
            case IBeaconContract.ID_REGIONS:
                // Insert the values.
                sqlDB.insertWithOnConflict(IBeaconContract.Regions.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The appended value is the row's _ID, the key that item URIs address.
                uriResult = IBeaconContract.Regions.CONTENT_URI.buildUpon().appendPath(values.getAsString(IBeaconContract.Regions._ID)).build();
                // Checking registry for alarm
                Context context = getContext();

                // An alarm is scheduled only when no alarm is pending and the service is not
                // running; otherwise the insert leaves scheduling alone.
                if (!AlarmBroadcastReceiver.isAlarmSet(context) && !IBeaconService.isServiceRunning()) {
                    LogUtils.LOG("A new region job has been provided. No new future background alarm is scheduled and the service isn't running.");
                    LogUtils.LOG("Scheduling an alarm since we have work to do.");
                    AlarmBroadcastReceiver.scheduleBackgroundAlarm(context);
                }

                // Notify about the change
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return uriResult;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mHelper.getWritableDatabase();

        int rowsDeleted = 0;
        switch (uriType) {
            case IBeaconContract.ID_REGIONS:
                rowsDeleted = sqlDB.delete(IBeaconContract.Regions.TABLE_NAME, selection, selectionArgs);
                break;
            case IBeaconContract.ID_REGION:
                // sqlEscapeString wraps the id in single quotes and doubles any inner quote, so
                // the id is embedded as a string literal in the WHERE clause.
                String id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(IBeaconContract.Regions.TABLE_NAME, IBeaconContract.Regions._ID + "=" + id, null);
                } else {
                    // The caller's selection is parenthesised so an OR inside it cannot reach rows
                    // outside this _ID. For example, "mode=1 OR mode=2" becomes _id='x' and
                    // (mode=1 OR mode=2).
                    rowsDeleted = sqlDB.delete(IBeaconContract.Regions.TABLE_NAME, IBeaconContract.Regions._ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update mirrors delete: the collection URI applies the caller's selection to the whole
        // table, and a single-row URI narrows it to that _ID.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mHelper.getWritableDatabase();

        int rowsUpdated = 0;
        switch (uriType) {
            case IBeaconContract.ID_REGIONS:
                rowsUpdated = sqlDB.update(IBeaconContract.Regions.TABLE_NAME, values, selection, selectionArgs);
                break;
            case IBeaconContract.ID_REGION:
                String id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(IBeaconContract.Regions.TABLE_NAME, values, IBeaconContract.Regions._ID + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update(IBeaconContract.Regions.TABLE_NAME, values, IBeaconContract.Regions._ID + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified whatever the count, including zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }


}
