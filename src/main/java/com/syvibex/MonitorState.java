package com.syvibex;

import com.syvibex.dto.RegionDTO;

/**
 * Whether a monitored region is inside, and when one of its beacons was last seen.
 */
public class MonitorState {

    private boolean inside;
    private long lastSeenTime;

    public MonitorState(boolean inside, long lastSeenTime) {
        this.inside = inside;
        this.lastSeenTime = lastSeenTime;
    }

    public boolean isInside() {
        return inside;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * Records now as last seen.
     *
     * @return true when the region was outside before
     */
    public boolean markInside() {
        lastSeenTime = System.currentTimeMillis();
        if (!inside) {
            inside = true;
            return true;
        }
        return false;
    }

    /**
     * @return true once, marking the region outside, when it was inside and has not been seen for
     * RegionDTO.INSIDE_EXPIRATION_MILLIS
     */
    public boolean isNewlyOutside() {
        if (inside && System.currentTimeMillis() - lastSeenTime > RegionDTO.INSIDE_EXPIRATION_MILLIS) {
            inside = false;
            return true;
        }
        return false;
    }
}
