package com.welbezo.service;

/**
 * Init failed and no beacon UUIDs are cached.
 */
public class InitException extends Exception {

    public InitException() {
        super("Init failed: no beacon UUIDs received and none cached.");
    }
}
