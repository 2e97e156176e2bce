/*
 * Defines the schema for stored beacon regions: the authority and URIs the provider matches, the
 * MIME types it reports, the column names, and two converters between a Region and a database row.
 * toContentValues builds the row the provider inserts, with a key that keeps each package's
 * regions apart, and from rebuilds a Region from a queried row.
 */
package com.syvibex.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syvibex.Region;

/**
 * Database schema.
 */
public class IBeaconContract {
    public static final String CONTENT_AUTHORITY = "com.syvibex.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_APPS_REGIONS = "regions";

    /**
     * These are the match codes the provider's UriMatcher returns: ID_REGION for one row addressed
     * by _ID, ID_REGIONS for the whole table.
     */
    public static final int ID_REGION = 1;

    public static final int ID_REGIONS = 11;

    public static abstract class Regions implements BaseColumns {
        /**
         * Stored in COLUMN_MODE. RegionDTO reads is_inside and last_seen_time back into monitor
         * state only for rows with MODE_MONITOR.
         */
        public static final int MODE_MONITOR = 1;
        public static final int MODE_RANGE = 2;

        public static final String TABLE_NAME = "regions";

        public static final String COLUMN_PACKAGE_NAME = "package_name";

        public static final String COLUMN_PROXIMITY_UUID = "proximity_uuid";
        public static final String COLUMN_UNIQUE_ID = "unique_id";
        public static final String COLUMN_MAJOR = "major";
        public static final String COLUMN_MINOR = "minor";

        public static final String COLUMN_MODE = "mode";

        public static final String COLUMN_IS_INSIDE = "is_inside";
        public static final String COLUMN_LAST_SEEN_TIME = "last_seen_time";

        // Content uri to access this table for all apps
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPS_REGIONS).build();

        /**
         * Resolves to "vnd.android.cursor.dir/vnd.com.syvibex.provider.regions".
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY
                        + "." + PATH_APPS_REGIONS;
        /**
         * The substring drops the path's last character, so the item type ends in ".region" where
         * the directory type ends in ".regions".
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CONTENT_AUTHORITY
                        + "." + PATH_APPS_REGIONS.substring(0, PATH_APPS_REGIONS.length() - 1);


        /**
         * The isNull checks keep a missing major or minor as null instead of a number, mirroring
         * the putNull calls in toContentValues.
         */
        public static Region from(Cursor cursor) {
            String proximityUuid = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_PROXIMITY_UUID));
            String uniqueId = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_UNIQUE_ID));

            int majorIndex = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MAJOR);
            Integer major = cursor.isNull(majorIndex) ? null : cursor.getInt(majorIndex);

            int minorIndex = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MINOR);
            Integer minor = cursor.isNull(minorIndex) ? null : cursor.getInt(minorIndex);

            Region region = new Region(uniqueId, proximityUuid, major, minor);
            return region;
        }

        /**
         * The _ID joins package name and unique id with a dot, so "com.example.app" and "door"
         * give "com.example.app.door". Because the provider inserts with replace-on-conflict, the
         * same id from the same package overwrites that row.
         */
        public static ContentValues toContentValues(String packageName, int mode, Region region) {
            ContentValues values = new ContentValues();

            // In case two packages has region with the same uniqueID.
            values.put(IBeaconContract.Regions._ID, packageName + "." + region.getUniqueId());

            values.put(Regions.COLUMN_PACKAGE_NAME, packageName);

            // Put the region details to the map
            values.put(Regions.COLUMN_PROXIMITY_UUID, region.getProximityUuid());
            values.put(Regions.COLUMN_UNIQUE_ID, region.getUniqueId());

            // An explicit NULL also clears the column on update, and from reads it back as a null
            // major. Minor follows the same rule.
            if (region.getMajor() == null)
                values.putNull(Regions.COLUMN_MAJOR);
            else
                values.put(Regions.COLUMN_MAJOR, region.getMajor());

            if (region.getMinor() == null)
                values.putNull(Regions.COLUMN_MINOR);
            else
                values.put(Regions.COLUMN_MINOR, region.getMinor());

            // The is_inside and last_seen_time columns are not set here, so an insert leaves them
            // NULL.
            values.put(Regions.COLUMN_MODE, mode);

            return values;
        }
    }
}
