/*
 * Holds the smart card section of the settings as plain fields with accessors, serialized by
 * Jackson inside Settings. AppSettings.validateSettings resets the three numeric fields to these
 * defaults when they are not positive and turns a null preferred reader into an empty string. It
 * does not check the boolean flags, so any value loaded from the file is kept.
 */
package com.seltarix.client.helpers;

public class SmartCardSettings {

    /**
     * validateSettings treats zero or a negative value as unset and restores 90000.
     */
    private int defaultTimeout = 90000;
    private int retryAttempts = 3;
    private boolean autoSelectTerminal = true;
    private boolean enableCardDetection = true;
    private int cardDetectionInterval = 2000;
    /**
     * An empty string counts as valid; only null is replaced during validation.
     */
    private String preferredReader = "";
    private boolean enableMiddleware = true;

    /**
     * Repeats the field initializer values, so construction and initialization agree on every
     * default.
     */
    public SmartCardSettings() {
        this.defaultTimeout = 90000;
        this.retryAttempts = 3;
        this.autoSelectTerminal = true;
        this.enableCardDetection = true;
        this.cardDetectionInterval = 2000;
        this.preferredReader = "";
        this.enableMiddleware = true;
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public boolean isAutoSelectTerminal() {
        return autoSelectTerminal;
    }

    public void setAutoSelectTerminal(boolean autoSelectTerminal) {
        this.autoSelectTerminal = autoSelectTerminal;
    }

    public boolean isEnableCardDetection() {
        return enableCardDetection;
    }

    public void setEnableCardDetection(boolean enableCardDetection) {
        this.enableCardDetection = enableCardDetection;
    }

    public int getCardDetectionInterval() {
        return cardDetectionInterval;
    }

    /**
     * Not range-checked here; a zero or negative interval is reset to 2000 only on the next
     * validation.
     */
    public void setCardDetectionInterval(int cardDetectionInterval) {
        this.cardDetectionInterval = cardDetectionInterval;
    }

    public String getPreferredReader() {
        return preferredReader;
    }

    public void setPreferredReader(String preferredReader) {
        this.preferredReader = preferredReader;
    }

    public boolean isEnableMiddleware() {
        return enableMiddleware;
    }

    public void setEnableMiddleware(boolean enableMiddleware) {
        this.enableMiddleware = enableMiddleware;
    }
}
