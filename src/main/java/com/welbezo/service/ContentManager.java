/*
 * Holds the current triggers and coupons in memory, checks the triggers against beacon readings
 * and tag events, and delivers a coupon when a trigger's condition is met. The beacon callbacks
 * and the tag methods walk every trigger and keep those whose entity and type match. The per-type
 * checks then compare the trigger's beacon identity, proximity change or dwell time before calling
 * displayCoupon. displayCoupon drops expired coupons, marks the matching coupon delivered, reports
 * a delivery event and hands the coupon to SyviBex. Coupon events are posted to the web service as
 * JSON; failed posts are stored in the events database and resent as one batch by
 * checkForCouponMetrics, which deletes them only after the server confirms.
 */
package com.welbezo.service;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.analytics.AnalyticsManager;
import com.welbezo.model.Tag;
import com.welbezo.model.analytics.CouponMetrics;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.web.Coupon;
import com.welbezo.model.web.Trigger;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.db.EventEntity;
import com.welbezo.service.db.EventsDb;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ContentManager {

	private SyviBex mSyviBex;
	private AnalyticsManager mAnalyticsManager;
	private WelbeZoWebService mWelbeZoWebService;
	private Gson gson = new Gson();
	private EventsDb mEventsDb;

	/**
	 * Triggers keyed by their id, so a trigger that arrives again with the same id replaces the
	 * stored one.
	 */
	private HashMap<Integer, Trigger> mTriggersHash = new HashMap<Integer, Trigger>();
	/**
	 * Coupons keyed by couponId; entries leave the map only through deleteCoupon and the expiry
	 * pruning in checkCouponsValidity.
	 */
	private HashMap<Long, Coupon> mCouponsHash = new HashMap<Long, Coupon>();
	
	//Entity reference
	private final int ENTITY_BEACON = 1;
	/**
	 * Compared with trigger.getTriggerEntity(): beacon triggers are matched against one specific
	 * beacon, and tag triggers against a tag id where 0 means any tag.
	 */
	private final int ENTITY_TAG = 0;

	//Trigger references
	private final int TYPE_ENTRY = 0;
	/**
	 * Trigger type codes compared with trigger.getTriggerType(). Codes 0 to 5 are checked on
	 * proximity changes and codes 6 to 9 on each detection; tags use 0 and 1 through the tag
	 * methods and 6 on detection.
	 */
	private final int TYPE_EXIT = 1;
	private final int TYPE_FAR_NEAR = 2;
	private final int TYPE_DWELL_TIME = 6;
	private final int TYPE_DWELL_TIME_FAR = 7;
	private final int TYPE_DWELL_TIME_NEAR = 8;
	private final int TYPE_DWELL_TIME_IMMEDIATE = 9;
	private final int TYPE_NEAR_IMMEDIATE = 3;
	private final int TYPE_IMMEDIATE_NEAR = 4;
	private final int TYPE_NEAR_FAR = 5;
	/**
	 * Proximity codes as compared with the IBeaconInfo current and last proximity: 0 unknown, 1
	 * immediate, 2 near, 3 far. A larger value is farther, and the checks below treat any value
	 * above 0 as a known distance.
	 */
	private final int PROXIMITY_FAR = 3;
	private final int PROXIMITY_NEAR = 2;
	private final int PROXIMITY_IMMEDIATE = 1;
	private final int PROXIMITY_UNKNOWN = 0;

	public ContentManager(SyviBex syviBex, AnalyticsManager analyticsManager,
						  WelbeZoWebService welbeZoWebService) {
		mSyviBex = syviBex;
		mAnalyticsManager = analyticsManager;
		mWelbeZoWebService = welbeZoWebService;
		// The events database is opened from SyviBex's application context, so syviBex must not be
		// null.
		mEventsDb = new EventsDb(syviBex.getApplicationContext());
	}

	/*
	 * Coupons
	 */

	public void deleteCoupon(long couponId) {
		Coupon coupon;
		// Unknown ids are ignored. The coupon is removed under its own couponId, which is the key
		// addCoupons stored it under.
		if(mCouponsHash.containsKey(couponId)) {
			coupon = mCouponsHash.get(couponId);
			mCouponsHash.remove(coupon.couponId);
		}
	}

	/*
	 * Triggers
	 */

	//Add the triggers to the hashmap if new or replace the old values.
	public void addTriggers(ArrayList<Trigger> triggers) {
		// Triggers are never removed here, so a trigger missing from the list stays active.
		for(Trigger trigger : triggers) {
			mTriggersHash.put(trigger.getId(), trigger);
		}
	}

	/*
	 * Add the coupons to the hashmap if new, replace the stored coupon if it expired,
	 * otherwise update the stored coupon's content.
	 */
	public void addCoupons(ArrayList<Coupon> coupons) {
		Coupon oldCoupon;
		Date now;
		for(Coupon newCoupon : coupons) {
			// For an id that is already stored, the outcome depends on the stored coupon's expiry.
			// If it has expired, the new object replaces it, delivered flag included. Otherwise
			// only the display fields below are copied, so the stored object keeps its own
			// delivered state and expiry.
			if(mCouponsHash.containsKey(newCoupon.couponId)) {
				oldCoupon = mCouponsHash.get(newCoupon.couponId);
					now = new Date();
					// For example, a stored coupon that expired yesterday compares below now,
					// giving a negative result, so it is replaced.
					if(oldCoupon.getExpiresAsDate().compareTo(now) < 0) {
						mCouponsHash.put(newCoupon.couponId, newCoupon);
					} else {
						oldCoupon.name = newCoupon.name;
						oldCoupon.type = newCoupon.type;
						oldCoupon.typeText = newCoupon.typeText;
						oldCoupon.image = newCoupon.image;
						oldCoupon.imageThumb = newCoupon.imageThumb;
						oldCoupon.description = newCoupon.description;
						oldCoupon.message = newCoupon.message;
						oldCoupon.couponURL = newCoupon.couponURL;
					}
			} else {
				mCouponsHash.put(newCoupon.couponId, newCoupon);
			}
		}
	}

	/*
	 * Beacon detection trigger
	 */

	//Executed when a beacon is detected.
	public void onBeaconDetected(IBeacon beacon, IBeaconInfo beaconInfo) {
		Trigger trigger;
		// Every stored trigger is visited in the map's unspecified order. displayCoupon changes
		// only mCouponsHash, so this iterator over mTriggersHash stays valid.
		Iterator<Map.Entry<Integer, Trigger>> iterator = mTriggersHash.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<Integer, Trigger> triggerEntry = iterator.next();
			trigger = triggerEntry.getValue();

			if(trigger.getTriggerEntity() == ENTITY_BEACON) {
				if(trigger.getTriggerType() == TYPE_DWELL_TIME_FAR) {
					farDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_DWELL_TIME_NEAR) {
					nearDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_DWELL_TIME_IMMEDIATE) {
					immediateDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_DWELL_TIME) {
					totalDwellTimeTriggerForBeacon(trigger, beacon, beaconInfo);
				}
			} else if(trigger.getTriggerEntity() == ENTITY_TAG) {
				// Tag dwell triggers do not compare the detected beacon with the tag;
				// totalDwellTimeTriggerForTag checks dwell totals from the analytics manager
				// instead.
				if(trigger.getTriggerType() == TYPE_DWELL_TIME) {
					totalDwellTimeTriggerForTag(trigger, beacon, beaconInfo);
				}
			}
		}
	}

	//Executed when the beacon proximity changed.
	public void onBeaconChangedProximity(IBeacon beacon, IBeaconInfo beaconInfo) {
		//Check each trigger to see if run the action.
		Trigger trigger;
		Iterator<Map.Entry<Integer, Trigger>> iterator = mTriggersHash.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<Integer, Trigger> triggerEntry = iterator.next();
			trigger = triggerEntry.getValue();
			// Only beacon triggers react to proximity changes; tag entry and exit come in through
			// entryTriggerForTag and exitTriggerForTag.
			if(trigger.getTriggerEntity() == ENTITY_BEACON) {
				if(trigger.getTriggerType() == TYPE_ENTRY) {
					entryTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_EXIT) {
					exitTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_FAR_NEAR) {
					farNearTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_NEAR_IMMEDIATE) {
					nearImmediateTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_IMMEDIATE_NEAR) {
					immediateNearTriggerForBeacon(trigger, beacon, beaconInfo);
				} else if(trigger.getTriggerType() == TYPE_NEAR_FAR) {
					nearFarTriggerForBeacon(trigger, beacon, beaconInfo);
				}
			}
		}
	}


	//Coupon conditions
	public void entryTriggerForTag(int tag) {
		Trigger trigger;
		Iterator<Map.Entry<Integer, Trigger>> iterator = mTriggersHash.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<Integer, Trigger> triggerEntry = iterator.next();
			trigger = triggerEntry.getValue();
			if(trigger.getTriggerEntity() == ENTITY_TAG) {
				// A trigger tag id of 0 matches every tag. For tag 5, entry triggers with tag id 5
				// and those with tag id 0 both fire.
				if((trigger.getTagId() == tag || trigger.getTagId() == 0) && trigger.getTriggerType() == TYPE_ENTRY) {
					displayCoupon(trigger);
				}
			}
		}
	}

	public void exitTriggerForTag(int tag) {
		Trigger trigger;
		Iterator<Map.Entry<Integer, Trigger>> iterator = mTriggersHash.entrySet().iterator(); 
		while (iterator.hasNext()) {
			Map.Entry<Integer, Trigger> triggerEntry = iterator.next();
			trigger = triggerEntry.getValue();
			if(trigger.getTriggerEntity() == ENTITY_TAG) {
				if((trigger.getTagId() == tag || trigger.getTagId() == 0) && trigger.getTriggerType() == TYPE_EXIT) {
					displayCoupon(trigger);
				}
			}
		}
	}

	public void totalDwellTimeTriggerForTag(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		int totalDwellTimePerTag;
		// With tag id 0, the first tag in the SyviBex list whose total reaches the trigger value
		// delivers the coupon and the method returns. An empty tag list delivers nothing.
		if(trigger.getTagId() == 0) {
			//All tags
			ArrayList<Tag> tags = mSyviBex.getTagsList();
			for(Tag tag : tags) {
				totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(tag.id);
				if(totalDwellTimePerTag  >= trigger.getTriggerValue()) {
					displayCoupon(trigger);
					return;
				}
			}
		} else {
			//Specific tag
			totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(trigger.getTagId());
			if(totalDwellTimePerTag  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);
			}
		}
	}

	public void entryTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		// Each beacon check first requires the trigger's UUID to equal the region's unique id, and
		// its major and minor to equal the detected beacon's.
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId()) 
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Fires when the last reading was NOT_IN_RANGE, or was unknown and is now higher, or
			// when the current proximity is any known value. With last near (2) and current far
			// (3), the last clause holds, and displayCoupon still sends the coupon only once.
			if(beaconInfo.getLastProximity() == IBeaconInfo.NOT_IN_RANGE || 
				(beaconInfo.getLastProximity() == PROXIMITY_UNKNOWN && 
					beaconInfo.getCurrentProximity() > beaconInfo.getLastProximity()) ||
						beaconInfo.getCurrentProximity() > PROXIMITY_UNKNOWN ) {
				displayCoupon(trigger);
			}
		}
	}

	public void exitTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Exit means the beacon went from a known distance to unknown, for example from last
			// far (3) to current 0.
			if((beaconInfo.getCurrentProximity() == PROXIMITY_UNKNOWN && 
				beaconInfo.getLastProximity() > PROXIMITY_UNKNOWN)) {
				displayCoupon(trigger);
			}
		}
	}

	public void farNearTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Only the exact step from far (3) to near (2) fires; a jump from far straight to
			// immediate (1) does not.
			if(beaconInfo.getCurrentProximity() == PROXIMITY_NEAR && 
				beaconInfo.getLastProximity() == PROXIMITY_FAR) {
				displayCoupon(trigger);
			}
		}
	}

	public void nearImmediateTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Fires only on near (2) to immediate (1).
			if(beaconInfo.getCurrentProximity() == PROXIMITY_IMMEDIATE && 
				beaconInfo.getLastProximity() == PROXIMITY_NEAR) {
				displayCoupon(trigger);
			}
		}
	}

	public void immediateNearTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Fires only on immediate (1) to near (2), the reverse of the check above.
			if(beaconInfo.getCurrentProximity() == PROXIMITY_NEAR && 
				beaconInfo.getLastProximity() == PROXIMITY_IMMEDIATE) {
				displayCoupon(trigger);
			}
		}
	}

	public void nearFarTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Fires only on near (2) to far (3); unknown to far does not count.
			if(beaconInfo.getCurrentProximity() == PROXIMITY_FAR && 
				beaconInfo.getLastProximity() == PROXIMITY_NEAR) {
				displayCoupon(trigger);
			}
		}
	}

	public void totalDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId()) 
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// The threshold uses >=, so a total equal to the trigger value fires. This runs on
			// every detection, so it keeps matching while the total stays high, and isDelivered in
			// displayCoupon keeps the coupon from being sent twice.
			int totalDwellTime = mAnalyticsManager.computeTotalDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			if(totalDwellTime  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);
			}
		}
	}

	public void farDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			// Same pattern as the total dwell check, using only the time spent at far proximity.
			int farDwellTime = mAnalyticsManager.computeFarDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			if(farDwellTime  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);
			}
		}
	}

	public void nearDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			int nearDwellTime = mAnalyticsManager.computeNearDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			if(nearDwellTime  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);
			}
		}
	}

	public void immediateDwellTimeTriggerForBeacon(Trigger trigger, IBeacon beacon, IBeaconInfo beaconInfo) {
		if (trigger.getBeacon().getUuid().equals(beaconInfo.getRegion().getUniqueId())
				&& trigger.getBeacon().getMajor() == beacon.getMajor()
				&& trigger.getBeacon().getMinor() == beacon.getMinor()) {
			int immediateDwellTime = mAnalyticsManager.computeImmediateDwellTimeForBeacon(beacon, beaconInfo.getRegion());
			if(immediateDwellTime  >= trigger.getTriggerValue()) {
				displayCoupon(trigger);
			}
		}
	}

	private void checkCouponsValidity() {
		Coupon coupon;
		Date couponExpireDate;
		Date now = new Date();

		Iterator<Map.Entry<Long, Coupon>> iter = mCouponsHash.entrySet().iterator(); 
		while (iter.hasNext()) {
			Map.Entry<Long, Coupon> couponEntry = iter.next();
			coupon = couponEntry.getValue();

			couponExpireDate = null;
	
			try {
				// The expiry must parse as, for example, 2030-01-01T10:00:00+0000, because Z takes
				// an RFC 822 offset. A date that fails to parse leaves couponExpireDate null, and
				// that coupon is kept.
				couponExpireDate = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(coupon.expires);
			} catch (Exception exception) {
				System.out.println(exception.getMessage());
			}
	
			// Removal goes through the iterator, so the map can be changed while it is being
			// walked without a ConcurrentModificationException.
			if(couponExpireDate != null && now.compareTo(couponExpireDate) > 0) {
				//Coupon is no more valid so delete it.
				iter.remove();
			}
		}
	}

	private void displayCoupon(Trigger trigger) {
		// Expired coupons are pruned before the lookup, so an expired coupon is not delivered. A
		// trigger whose coupon is missing or already delivered does nothing.
		checkCouponsValidity();
		Coupon coupon = mCouponsHash.get(trigger.getCouponId());
		if(coupon != null && !coupon.isDelivered()) {
			ArrayList<Coupon> coupons = new ArrayList<Coupon>();
			coupons.add(coupon);
			// Because the coupon is marked before reporting, later triggers pointing at the same
			// coupon find it delivered and stop.
			coupon.setDelivered(true);
			// Delivery is reported with no beacon, so processCouponEvent records the trigger id
			// instead of beacon details.
			processCouponEvent(trigger.getCouponId(), WelbeZoApplication.COUPON_EVENT_TYPE_DELIVERED, trigger.getId(), null, null);
			mSyviBex.sendCouponResult(coupons);
		}
	}

	public void processCouponEvent(long couponId, String couponEvent, int triggerId, IBeacon beacon, IBeaconInfo beaconInfo) {
		String couponEventName = "sent";
		// Any event string other than opened, tapped or delivered is also reported as sent.
		if(couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_OPENED)) {
			couponEventName = "opened";
		} else if(couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_TAPPED)) {
			couponEventName = "tapped";
		} else if(couponEvent.equals(WelbeZoApplication.COUPON_EVENT_TYPE_DELIVERED)) {
			couponEventName = "sent";
		} 

		CouponMetrics couponMetrics;

		// beaconInfo is dereferenced here, so it must be non-null whenever beacon is.
		if(beacon != null) {
			couponMetrics = new CouponMetrics(couponId, couponEventName, beacon.getMajor(), beacon.getMinor(), beaconInfo.getRegion().getUniqueId());
			System.out.println("CE ContentManager process, event "+ couponEventName + " | for beacon " + beacon.getMajor() + "/" + beacon.getMinor() + " from region "+beaconInfo.getRegion().getUniqueId());
		} else {
			couponMetrics = new CouponMetrics(couponId, couponEventName);
			if(couponEventName.equals("sent")) {
				// The trigger id is attached only to sent events that are reported without a
				// beacon.
				couponMetrics.setTriggerid(triggerId);
			}
			System.out.println("CE ContentManager process, event "+ couponEventName);
		}

		sendCouponMetrics(couponMetrics);
	}

	//Send coupon metrics to the server.
	private void sendCouponMetrics(final CouponMetrics couponMetrics) {
        //Used to save into db if needed.
        final HashMap<String, CouponMetrics> couponMetricsWrapper = new HashMap<String, CouponMetrics>();
        // The posted body is a JSON object with one key, couponMetrics, that holds the metrics.
        // The same wrapper is reused for the retry and for saving to the database.
        couponMetricsWrapper.put("couponMetrics", couponMetrics);

        System.out.println("CE sendCouponMetrics data = "+ gson.toJson(couponMetrics));
		//Create the listener
		final Response.Listener<CouponMetricsResponse> couponMetricsListener = 
			new Response.Listener<CouponMetricsResponse>() {
				public void onResponse(CouponMetricsResponse response) {
					// On success only a log line is written; nothing is kept locally.
					if(response.couponMetrics.result) {
						Coupon couponSent = mCouponsHash.get(couponMetrics.getCouponId());
						if(couponSent != null) {
							LogManager.log("CE SUCCESS, Coupon metrics successfully sent for coupon " + couponSent.name);
						}
					}
				}
			};

		mWelbeZoWebService.postCouponMetrics(gson.toJson(couponMetricsWrapper), couponMetricsListener, new Response.ErrorListener () {
			private boolean mRetried = false;
			public void onErrorResponse(VolleyError error) {

				// On the first 401 the same JSON is posted again with the last argument set to
				// true, and this handler is reused for errors. Every other failure, including no
				// network response and a second 401, stores the metrics in the events database so
				// checkForCouponMetrics can resend them later.
				if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
					mRetried = true;
					// HTTP Status Code: 401 Unauthorized
					System.out.println("CE FAILED Coupon metrics unauthorized");
					mWelbeZoWebService.postCouponMetrics(gson.toJson(couponMetricsWrapper), couponMetricsListener, this, true);
				} else {
					Coupon couponFailed = mCouponsHash.get(couponMetrics.getCouponId());
					System.out.println("CE FAILED Coupon metrics. Start saving in DB for coupon " + (couponFailed != null ? couponFailed.name : String.valueOf(couponMetrics.getCouponId())));
					long eventId = mEventsDb.createEvent(couponMetricsWrapper.get("couponMetrics"));
					System.out.println("CE Event saved in db with id "+eventId);
				}
                // SyviBex is told of every error, including the 401 that starts the retry.
                mSyviBex.onErrorResponse(error);
			}
		}, false);
	}

    //Check if there are events to be sent to the server.
    public void checkForCouponMetrics() {
        // All stored events are sent in one batch under the key eventLog; a null or empty list
        // sends nothing.
        ArrayList<EventEntity> events = mEventsDb.getAllEvents();
        final String EVENTS_LOG_ENTRY = "eventLog";
        final HashMap<String, ArrayList<EventEntity>> eventsLog = new HashMap<String, ArrayList<EventEntity>>();
        eventsLog.put(EVENTS_LOG_ENTRY, events);

        if(events != null && events.size() > 0) {
            System.out.println("CE sendCouponMetrics log data = "+ gson.toJson(eventsLog));
            //Create the listener
            final Response.Listener<EventLogResponse> eventsLogListener = new Response.Listener<EventLogResponse>() {
                public void onResponse(EventLogResponse response) {
                    if(response.eventLog.result) {
                        LogManager.log("CE SUCCESS, Coupon metrics log successfully sent");
                        // Only the events in this batch are deleted, by their database ids, so
                        // events saved after the batch was read stay for the next call.
                        for(EventEntity eventEntity : eventsLog.get(EVENTS_LOG_ENTRY)) {
                            mEventsDb.deleteEvent(eventEntity.getDbid());
                        }
                        LogManager.log("CE Events deleted");
                    }
                }
            };

            mWelbeZoWebService.postEventsLog(gson.toJson(eventsLog), eventsLogListener, new Response.ErrorListener () {
                private boolean mRetried = false;
                public void onErrorResponse(VolleyError error) {
                    // Errors other than a first 401 are only passed to SyviBex. The events stay in
                    // the database and are sent again on the next call.
                    if(error.networkResponse != null) {
                        if(!mRetried && error.networkResponse.statusCode == 401) {
                            mRetried = true;
                            // HTTP Status Code: 401 Unauthorized
                            System.out.println("CE FAILED Coupon metrics log unauthorized");
                            // The retry reuses this handler, and mRetried stops a second 401 from
                            // retrying again.
                            mWelbeZoWebService.postEventsLog(gson.toJson(eventsLog), eventsLogListener, this, true);
                        }
                    }
                    mSyviBex.onErrorResponse(error);
                }
            }, false);
        }
    }
}
