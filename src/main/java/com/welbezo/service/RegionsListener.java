/*
 * Receives enter and exit events for beacon regions and numeric tags.
 */
package com.welbezo.service;

import com.syvibex.Region;

public interface RegionsListener {

    void onEnterTag(int tag);

    void onExitTag(int tag);

    void onEnterRegion(Region region);

    void onExitRegion(Region region);

}
