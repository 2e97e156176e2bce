/*
 * Passes log entries to one static, process-wide ILogger, dropping them silently while none is
 * set.
 */
package com.welbezo.service;

import com.welbezo.model.ILogger;

/**
 * LogManager to handle logs
 */
public class LogManager {

    private static ILogger mLogger;

    public static void log(String logEntry) {
        if (mLogger != null) {
            mLogger.log(logEntry);
        }
    }

    public static void setLogger(ILogger logger) {
        mLogger = logger;
    }
}
