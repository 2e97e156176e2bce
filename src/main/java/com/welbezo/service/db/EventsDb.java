package com.welbezo.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbezo.model.analytics.CouponMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * SQLite database that stores the coupon action events
 *
 */
public class EventsDb extends SQLiteOpenHelper{

//////////////////////////////DATABASE VERSION /////////////////////////////////////

    private static final int DATABASE_VERSION = 3;
    /**
     * onCreate runs only when this database file does not exist yet. For an existing file, raising
     * DATABASE_VERSION calls onUpgrade instead.
     */
    private static final String DATABASE_NAME = "WelbeZoDb";

//////////////////////////////TABLE NAMES/////////////////////////////////////

    private static final String TABLE_EVENTS = "Events";

//////////////////////////////COLUMN NAMES/////////////////////////////////////

    private static final String KEY_ID = "_id";
    private static final String KEY_DATE = "date";
    private static final String KEY_TRIGGER_ID = "triggerid";
    private static final String KEY_EVENT_ID = "event";
    private static final String KEY_CONTENT_ID = "contentid";
    /**
     * The three beacon columns are nullable and are filled only for events that carry a beacon.
     */
    private static final String KEY_BEACON_MAJOR = "major";
    private static final String KEY_BEACON_MINOR = "minor";
    private static final String KEY_BEACON_UUID = "uuid";

//////////////////////////////QUERIES////////////////////////////////

    private static final String CREATE_TABLE_EVENTS = "CREATE TABLE " +
            TABLE_EVENTS + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_DATE + " TEXT NOT NULL, " +
            KEY_TRIGGER_ID + " INTEGER NULL, " +
            KEY_EVENT_ID + " INTEGER NOT NULL, " +
            KEY_CONTENT_ID + " INTEGER NOT NULL, " +
            KEY_BEACON_MAJOR + " INTEGER NULL, " +
            KEY_BEACON_MINOR + " INTEGER NULL, " +
            KEY_BEACON_UUID + " TEXT NULL)";

//////////////////////////////OTHER////////////////////////////////

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

//////////////////////////////CONSTRUCTOR/////////////////////////////////////

    /**
     * The events db constructor
     * @param context The context used to open the database
     */
    public EventsDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

///////////////////////////////CREATION OPERATION///////////////////////

    /**
     * Method to create an event
     * @return the id of the created event
     */
    public long createEvent(CouponMetrics couponMetrics){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The date is stored as text in the "yyyy-MM-dd HH:mm:ss" pattern in the default time
        // zone. Milliseconds are dropped, so a read-back date is truncated to whole seconds.
        values.put(KEY_DATE, dateFormat.format(couponMetrics.getDate()));
        values.put(KEY_TRIGGER_ID, couponMetrics.getTriggerid());
        values.put(KEY_EVENT_ID, couponMetrics.getCouponActionId());
        values.put(KEY_CONTENT_ID, couponMetrics.getCouponId());

        // Beacon Info
        if (couponMetrics.getBeacon() != null){
            values.put(KEY_BEACON_MAJOR, couponMetrics.getBeacon().getMajor());
            values.put(KEY_BEACON_MINOR, couponMetrics.getBeacon().getMinor());
            values.put(KEY_BEACON_UUID, couponMetrics.getBeacon().getUuid());
        }

        // Insert the row
        long eventId = db.insert(TABLE_EVENTS, null, values);
        // The database is closed after each insert, so every call reopens it.
        db.close();
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return eventId;
    }

///////////////////////////////READ OPERATIONS///////////////////////

    /**
     * Method to get all events and reformate them as
     * couponmetrics objects
     * @return List of coupon metrics objects, or null if a date cannot be parsed
     */
    public ArrayList<CouponMetrics> getAllEventsAsCouponMetrics(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_EVENTS, null);

        // events element
        ArrayList<CouponMetrics> events = new ArrayList<>();

        // A single unparsable date makes the whole call return null; rows read before it are
        // discarded, not returned as a partial list.
        try {
            while (c.moveToNext()) {
                // Get all data from database
                long eventId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
                String eventDate = c.getString(c.getColumnIndexOrThrow(KEY_DATE));
                // The trigger id column is nullable, unlike the event and content id columns.
                int eventTriggerId = c.getInt(c.getColumnIndexOrThrow(KEY_TRIGGER_ID));
                int eventCouponActionId = c.getInt(c.getColumnIndexOrThrow(KEY_EVENT_ID));
                int eventCouponId = c.getInt(c.getColumnIndexOrThrow(KEY_CONTENT_ID));

                // Beacon Info
                int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
                int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
                String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));

                // create new coupon metrics with returned values
                CouponMetrics couponMetrics = new CouponMetrics(
                        eventCouponId,
                        eventCouponActionId,
                        beaconMajor,
                        beaconMinor,
                        beaconUUID);
                // Append the db properties
                couponMetrics.setDbid(eventId);
                // This must use the same pattern that createEvent wrote with, or every row fails
                // to parse.
                couponMetrics.setDate(dateFormat.parse(eventDate));
                couponMetrics.setTriggerid(eventTriggerId);
                // and add to events array
                events.add(couponMetrics);
                System.out.println("From db -> EventId = "+ eventId +" eventDate = "+ eventDate +" eventTriggerId = "+ eventTriggerId +" eventCouponActionId = "+ eventCouponActionId +" eventCouponId = "+ eventCouponId +" beaconMajor = "+ beaconMajor +" beaconMinor = "+ beaconMinor +" beaconUUID = "+ beaconUUID);
             }
        }catch (ParseException exception) {
            return null;
        }finally {
            c.close();
        }

        return events;
    }

    /**
     * Method to return all the events in the database
     * @return  List of EventEntity objects, or null if a date cannot be parsed
     */
    public ArrayList<EventEntity> getAllEvents(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_EVENTS, null);

        // events element
        ArrayList<EventEntity> events = new ArrayList<>();

        // A single unparsable date discards every row and returns null instead of a partial list.
        try {
            while (c.moveToNext()) {
                // Get all data from database
                long eventId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
                String eventDate = c.getString(c.getColumnIndexOrThrow(KEY_DATE));
                int eventTriggerId = c.getInt(c.getColumnIndexOrThrow(KEY_TRIGGER_ID));
                int eventCouponActionId = c.getInt(c.getColumnIndexOrThrow(KEY_EVENT_ID));
                int eventCouponId = c.getInt(c.getColumnIndexOrThrow(KEY_CONTENT_ID));

                // Beacon Info
                int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
                int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
                String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));

                // create new eventEntity with retrieved data
                EventEntity eventEntity  = new EventEntity(
                        eventId,
                        dateFormat.parse(eventDate),
                        eventTriggerId,
                        eventCouponActionId,
                        eventCouponId);
                events.add(eventEntity);
                System.out.println("From db -> EventId = " + eventId + " eventDate = " + eventDate + " eventTriggerId = " + eventTriggerId + " eventCouponActionId = " + eventCouponActionId + " eventCouponId = " + eventCouponId + " beaconMajor = " + beaconMajor + " beaconMinor = " + beaconMinor + " beaconUUID = " + beaconUUID);
            }
        }catch (ParseException exception) {
            return null;
        }finally {
            c.close();
        }

        return events;
    }

///////////////////////////////DELETE OPERATION///////////////////////

    /**
     * Method to delete an event
     * @param eventId   The id of the event saved on the database
     */
    public void deleteEvent(long eventId) {
        // Rows are matched by _id only. An id with no matching row deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        // delete event for id
        db.delete(TABLE_EVENTS, KEY_ID + "=?", new String[]{Long.toString(eventId)});
    }
}
