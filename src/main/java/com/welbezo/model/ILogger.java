package com.welbezo.model;

/**
 * Receives the SDK's log entries, see LogManager.
 */
public interface ILogger {

    void log(String logEntry);
}
