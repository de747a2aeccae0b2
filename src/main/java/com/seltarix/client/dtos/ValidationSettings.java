/*
 * Holds the pre-signing file checks a SignParameter can carry: four switches that all default to
 * on, a size ceiling, and lists of allowed and blocked extensions that start empty. It only stores
 * these values; nothing here applies them.
 */
package com.seltarix.client.dtos;

import java.util.ArrayList;
import java.util.List;

class ValidationSettings {
    private boolean validateBeforeSigning = true;
    private boolean checkFileIntegrity = true;
    private boolean validateFileFormat = true;
    private boolean checkFileSize = true;
    /**
     * Computed in int as 10 * 1024 * 1024 = 10,485,760 bytes, then widened to long; the setter
     * accepts limits beyond the int range.
     */
    private long maxFileSizeBytes = 10 * 1024 * 1024; // 10MB default
    private List<String> allowedFileExtensions = new ArrayList<>();
    private List<String> blockedFileExtensions = new ArrayList<>();

    public boolean isValidateBeforeSigning() { return validateBeforeSigning; }
    public void setValidateBeforeSigning(boolean validateBeforeSigning) { this.validateBeforeSigning = validateBeforeSigning; }

    public boolean isCheckFileIntegrity() { return checkFileIntegrity; }
    public void setCheckFileIntegrity(boolean checkFileIntegrity) { this.checkFileIntegrity = checkFileIntegrity; }

    public boolean isValidateFileFormat() { return validateFileFormat; }
    public void setValidateFileFormat(boolean validateFileFormat) { this.validateFileFormat = validateFileFormat; }

    public boolean isCheckFileSize() { return checkFileSize; }
    public void setCheckFileSize(boolean checkFileSize) { this.checkFileSize = checkFileSize; }

    public long getMaxFileSizeBytes() { return maxFileSizeBytes; }
    public void setMaxFileSizeBytes(long maxFileSizeBytes) { this.maxFileSizeBytes = maxFileSizeBytes; }

    /**
     * Returns the live list, so adding to it changes these settings; the setter stores the
     * caller's list reference as given.
     */
    public List<String> getAllowedFileExtensions() { return allowedFileExtensions; }
    public void setAllowedFileExtensions(List<String> allowedFileExtensions) { this.allowedFileExtensions = allowedFileExtensions; }

    public List<String> getBlockedFileExtensions() { return blockedFileExtensions; }
    public void setBlockedFileExtensions(List<String> blockedFileExtensions) { this.blockedFileExtensions = blockedFileExtensions; }
}
