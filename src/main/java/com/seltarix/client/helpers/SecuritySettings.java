/*
 * Holds the security section of the settings as plain fields with accessors, serialized by Jackson
 * as part of Settings. AppSettings.validateSettings resets non-positive numbers to the same values
 * this class starts with, and fills an empty audit log path with an audit.log file in the
 * application data folder.
 */
package com.seltarix.client.helpers;

public class SecuritySettings {

    private boolean encryptLocalStorage = false;
    private int sessionTimeout = 3600000;
    private int maxPinAttempts = 3;
    private boolean enableAuditLog = true;
    /**
     * Empty by default; the real path is only filled in when AppSettings.validateSettings runs.
     */
    private String auditLogPath = "";
    private boolean requireStrongPin = false;
    /**
     * validateSettings resets a non-positive minimum to 4 before checking the maximum against it.
     */
    private int minPinLength = 4;
    /**
     * A maximum that is non-positive or below the minimum is reset to the larger of 8 and the
     * minimum, so with a minimum of 10 it becomes 10.
     */
    private int maxPinLength = 8;
    private boolean enablePinComplexity = false;

    /**
     * Assigns the same values as the field initializers, so both paths to a new instance give
     * identical defaults.
     */
    public SecuritySettings() {
        this.encryptLocalStorage = false;
        this.sessionTimeout = 3600000;
        this.maxPinAttempts = 3;
        this.enableAuditLog = true;
        this.auditLogPath = "";
        this.requireStrongPin = false;
        this.minPinLength = 4;
        this.maxPinLength = 8;
        this.enablePinComplexity = false;
    }

    public boolean isEncryptLocalStorage() {
        return encryptLocalStorage;
    }

    public void setEncryptLocalStorage(boolean encryptLocalStorage) {
        this.encryptLocalStorage = encryptLocalStorage;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getMaxPinAttempts() {
        return maxPinAttempts;
    }

    public void setMaxPinAttempts(int maxPinAttempts) {
        this.maxPinAttempts = maxPinAttempts;
    }

    public boolean isEnableAuditLog() {
        return enableAuditLog;
    }

    public void setEnableAuditLog(boolean enableAuditLog) {
        this.enableAuditLog = enableAuditLog;
    }

    public String getAuditLogPath() {
        return auditLogPath;
    }

    public void setAuditLogPath(String auditLogPath) {
        this.auditLogPath = auditLogPath;
    }

    public boolean isRequireStrongPin() {
        return requireStrongPin;
    }

    public void setRequireStrongPin(boolean requireStrongPin) {
        this.requireStrongPin = requireStrongPin;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    /**
     * No range check here; a non-positive or inconsistent value is corrected only when
     * validateSettings next runs.
     */
    public void setMinPinLength(int minPinLength) {
        this.minPinLength = minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public void setMaxPinLength(int maxPinLength) {
        this.maxPinLength = maxPinLength;
    }

    public boolean isEnablePinComplexity() {
        return enablePinComplexity;
    }

    public void setEnablePinComplexity(boolean enablePinComplexity) {
        this.enablePinComplexity = enablePinComplexity;
    }
}
