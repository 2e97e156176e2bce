/*
 * A checked exception that only carries the message passed in.
 */
package com.syvibex.client;

public class BleNotAvailableException extends Exception {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
