/*
 * Works the regions content provider through a ContentResolver: insert, item query, update and
 * delete by item Uri, MIME types, and rejection of unknown paths. Inserting a monitored region
 * also sets the background alarm, and rows are read back with RegionDTO.
 */
package com.syvibex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.syvibex.Region;
import com.syvibex.dto.RegionDTO;
import com.syvibex.service.receivers.AlarmBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBeaconProviderTest {

    private static final Uri REGIONS = IBeaconContract.Regions.CONTENT_URI;

    @Test
    public void regionsAreInsertedQueriedUpdatedAndDeletedByUri() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Region region = new Region("front", "8ae4b6a1-2c3d-4e5f-8a9b-0c1d2e3f4a5b", 4, null);

        Uri item = resolver.insert(REGIONS, IBeaconContract.Regions.toContentValues("com.app", IBeaconContract.Regions.MODE_MONITOR, region));
        // The item id joins the package and the region's unique id with a dot, so package com.app
        // and id front give com.app.front.
        assertEquals(Uri.withAppendedPath(REGIONS, "com.app.front"), item);
        // Storing a monitored region sets the background alarm at once.
        assertTrue(AlarmBroadcastReceiver.isAlarmSet(app));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The same package and unique id replace the row.
        resolver.insert(REGIONS, IBeaconContract.Regions.toContentValues("com.app", IBeaconContract.Regions.MODE_MONITOR, region));
        // A second row, ranged and under another id, gives the selections below something else
        // they could match.
        resolver.insert(REGIONS, IBeaconContract.Regions.toContentValues("com.app", IBeaconContract.Regions.MODE_RANGE, new Region("back", null, null, null)));

        Cursor cursor = resolver.query(item, null, null, null, null);
        // Only the one row with that id comes back, so the repeated insert above did not add a
        // row.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        RegionDTO dto = new RegionDTO(cursor);
        assertEquals(region, dto.region);
        // A newly stored row starts outside.
        assertEquals(false, dto.monitorState.isInside());

        ContentValues inside = new ContentValues();
        inside.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 1);
        // A selection is ANDed whole with the item's id.
        String eitherMode = IBeaconContract.Regions.COLUMN_MODE + " = ? OR " + IBeaconContract.Regions.COLUMN_MODE + " = ?";
        // With two rows stored, a count of 1 shows that the OR selection stayed inside the id
        // condition and did not reach the other row.
        assertEquals(1, resolver.update(item, inside, eitherMode, new String[]{"1", "2"}));
        cursor = resolver.query(item, null, null, null, null);
        cursor.moveToFirst();
        assertTrue(new RegionDTO(cursor).monitorState.isInside());

        assertEquals(IBeaconContract.Regions.CONTENT_TYPE, resolver.getType(REGIONS));
        assertEquals(IBeaconContract.Regions.CONTENT_ITEM_TYPE, resolver.getType(item));

        // Deleting by item leaves just the ranged row, counted over the whole collection.
        assertEquals(1, resolver.delete(item, eitherMode, new String[]{"1", "2"}));
        assertEquals(1, resolver.query(REGIONS, null, null, null, null).getCount());
        try {
            // A path the provider does not route must throw IllegalArgumentException rather than
            // return an empty cursor.
            resolver.query(Uri.parse("content://" + IBeaconContract.CONTENT_AUTHORITY + "/apps"), null, null, null, null);
            fail("unknown uri accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
