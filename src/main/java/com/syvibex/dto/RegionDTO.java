package com.syvibex.dto;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvibex.MonitorState;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;

/**
 * Data transfers object for passing regions data around internally. Should not be confused with the public {@link com.syvibex.Region} - which are called and accessed from anywhere in the application.<br />
 * This class is useful for adding region and all of it other properties such as id, packageName, and monitor state metadata (if this region is monitored of course).<br />
 */
public class RegionDTO {
    /**
     * 10000 millis is 10 seconds.
     */
    public static final long INSIDE_EXPIRATION_MILLIS = 10000;

    public String id;
    public String packageName;
    public Region region;
    public int mode;

    /**
     * Set only for MODE_MONITOR rows; null for ranged regions.
     */
    public MonitorState monitorState;

    public ContentValues toContentValues() {
        // Creates a content value for the provider.
        return IBeaconContract.Regions.toContentValues(packageName, mode, region);
    }


    public RegionDTO() {

    }

    public RegionDTO(Cursor cursor) {
        load(cursor);
    }

    /**
     * Fills this object from the cursor's current row. Columns are looked up by name, so the
     * projection must include every column read here, including is_inside and last_seen_time for
     * monitor rows.
     */
    public void load(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions._ID));
        packageName = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_PACKAGE_NAME));
        mode = cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MODE));
        String proximityUuid = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_PROXIMITY_UUID));
        String uniqueId = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_UNIQUE_ID));

        int majorIndex = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MAJOR);
        // SQL NULL stays null rather than becoming 0, so a region without a major keeps it unset.
        Integer major = cursor.isNull(majorIndex) ? null : cursor.getInt(majorIndex);

        int minorIndex = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MINOR);
        Integer minor = cursor.isNull(minorIndex) ? null : cursor.getInt(minorIndex);

        region = new Region(uniqueId, proximityUuid, major, minor);

        // monitorState is only assigned here; calling load again with a non-monitor row keeps any
        // earlier value.
        if (mode == IBeaconContract.Regions.MODE_MONITOR) {
            // Only 1 counts as inside; 0 or NULL, which getInt reads as 0, both mean outside.
            int inside = cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_IS_INSIDE));
            long lastSeenTime = cursor.getLong(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME));
            monitorState = new MonitorState(inside == 1, lastSeenTime);
        }

    }

    /**
     * monitorState is deliberately left out, so the same region compares equal whether it is
     * inside or outside.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegionDTO regionDTO = (RegionDTO) o;

        if (mode != regionDTO.mode) return false;
        if (id != null ? !id.equals(regionDTO.id) : regionDTO.id != null) return false;
        if (packageName != null ? !packageName.equals(regionDTO.packageName) : regionDTO.packageName != null)
            return false;
        if (region != null ? !region.equals(regionDTO.region) : regionDTO.region != null)
            return false;

        return true;
    }

    /**
     * Uses exactly the fields equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + mode;
        return result;
    }
}
