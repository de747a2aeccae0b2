/*
 * Five severities for log entries; file output skips DEBUG and INFO.
 */
package com.seltarix.client.logger;

enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
