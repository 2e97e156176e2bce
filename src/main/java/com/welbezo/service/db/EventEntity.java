/*
 * Holds one stored event row as a mutable value: date, trigger id, event code, content id and
 * database row id. EventsDb.getAllEvents builds one per table row from the parsed date and the
 * row's _id.
 */
package com.welbezo.service.db;

import java.util.Date;

public class EventEntity {

    private Date mDate;

    private int mTriggerId;
    private int mEvent;
    private int mContentid;
    private long mDbid;

    public EventEntity(long id, Date date, int triggerId, int event, int contentId){
        this.mDate = date;
        this.mTriggerId = triggerId;
        this.mEvent = event;
        this.mContentid = contentId;
        this.mDbid = id;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public int getTriggerid() {
        return mTriggerId;
    }

    public void setTriggerid(int triggerId) {
        this.mTriggerId = triggerId;
    }

    public int getEvent() {
        return mEvent;
    }

    public void setEvent(int event) {
        this.mEvent = event;
    }

    public int getContentid() {
        return mContentid;
    }

    public void setContentid(int contentId) {
        this.mContentid = contentId;
    }

    public long getDbid() {
        return mDbid;
    }

    /**
     * Takes an int, so only ids within int range can be set here, while the constructor accepts
     * any long.
     */
    public void setDbid(int dbid) {
        this.mDbid = dbid;
    }

}
