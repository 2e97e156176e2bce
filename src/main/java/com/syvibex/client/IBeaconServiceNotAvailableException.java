/*
 * A checked exception that only carries the message passed in.
 */
package com.syvibex.client;

public class IBeaconServiceNotAvailableException extends Exception {

    public IBeaconServiceNotAvailableException(String message) {
        super(message);
    }
}
