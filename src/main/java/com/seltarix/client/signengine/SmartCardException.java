package com.seltarix.client.signengine;

/**
 * A smart card operation failed: no card, a failed login or an unusable key.
 */
public class SmartCardException extends RuntimeException {
    /**
     * Unchecked, so callers aren't forced to catch it. The sign engines' catch-all turns it into a
     * failed result.
     */
    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
