/*
 * Carries one signing request: the document as Base64 file content or raw data, the signature and
 * request types, the PIN and terminal choice, plus timing, appearance, hash and validation
 * options. validate checks the fields against fixed rules and reports every violation at once.
 * isExpired measures the request's age against its own timeout, and getFileExtension and
 * getMimeType derive output details from the file name or signature type. createSanitizedCopy
 * clones the object through a Jackson JSON round trip, which is why the derived getters are kept
 * out of serialization.
 */
package com.seltarix.client.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.seltarix.client.enums.SignRequestType;
import com.seltarix.client.enums.SignTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sign operation parameters - Complete signing request data transfer object
 */
public class SignParameter {
    // Core signing fields
    private long id;
    /**
     * Must be exactly 6 characters for validate to pass; null and any other length are reported as
     * errors.
     */
    private String digitKey;
    private String fileBase64;
    private String fileName;
    private String data;
    private String profile;
    private TimeStampParameter timeStamp;
    private SignTypeEnum type;
    private SignRequestType requestType;
    private String pin;
    /**
     * Nullable, so "no terminal chosen" is distinct from index 0; validate rejects only negative
     * values.
     */
    private Integer terminalIndex;

    // Enhanced fields
    private Date requestTimestamp = new Date();
    /**
     * Each new instance gets a random id, but a JSON read overwrites it with the serialized value,
     * so copies keep the original id.
     */
    private String sessionId = UUID.randomUUID().toString();
    private String clientId;
    private SignPriority priority = SignPriority.Normal;
    /**
     * Milliseconds after requestTimestamp before isExpired reports true; validate requires a
     * positive value.
     */
    private int timeoutMs = 90000; // 90 seconds default
    private SignMetadata metadata;
    private SignatureAppearance appearance;
    private HashAlgorithmType hashAlgorithm = HashAlgorithmType.SHA256;
    private CertificateSelector certificateSelector;
    private ValidationSettings validationSettings;
    private String callbackUrl;
    /**
     * Starts empty; setCustomProperties replaces the map itself instead of merging into it.
     */
    private Map<String, Object> customProperties = new HashMap<>();

    /**
     * Validate sign parameters
     */
    public ValidationResult validate() {
        // Collects every failed rule instead of stopping at the first, so callers see all problems
        // together.
        List<String> errors = new ArrayList<>();

        if (digitKey == null || digitKey.length() != 6) {
            errors.add("DigitKey must be exactly 6 characters");
        }

        if (type == null || type == SignTypeEnum.None) {
            errors.add("SignType must be specified");
        }

        if (requestType == null || requestType == SignRequestType.None) {
            errors.add("RequestType must be specified");
        }

        // At least one content source is needed: fileBase64 "" with data null fails, while either
        // one being non-empty passes.
        if ((fileBase64 == null || fileBase64.isEmpty()) && (data == null || data.isEmpty())) {
            errors.add("Either FileBase64 or Data must be provided");
        }

        if (timeoutMs <= 0) {
            errors.add("TimeoutMs must be greater than 0");
        }

        if (terminalIndex != null && terminalIndex < 0) {
            errors.add("TerminalIndex must be non-negative");
        }

        ValidationResult result = new ValidationResult();
        result.setValid(errors.size() == 0);
        result.setErrors(errors);
        return result;
    }

    /**
     * Check if request has expired based on timeout
     */
    @JsonIgnore
    public boolean isExpired() {
        // Requires a non-null requestTimestamp. With the 90000 ms default, a request created
        // 100000 ms ago gives 100000 > 90000 and counts as expired, while one exactly 90000 ms old
        // does not.
        long elapsedMs = new Date().getTime() - requestTimestamp.getTime();
        return elapsedMs > timeoutMs;
    }

    /**
     * Get file extension from filename or sign type
     */
    @JsonIgnore
    public String getFileExtension() {
        if (fileName != null && !fileName.isEmpty()) {
            int lastDotIndex = fileName.lastIndexOf('.');
            // The bounds skip names whose only dot is first or last: "Report.PDF" gives ".pdf",
            // while ".config" and "file." fall through to the type-based default.
            if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
                return fileName.substring(lastDotIndex).toLowerCase();
            }
        }

        // Reached when the name has no usable extension; type must then be non-null, because
        // switching on a null enum throws NullPointerException. This getter is @JsonIgnore, so
        // serialization never calls it and a null type cannot break createSanitizedCopy.
        switch (type) {
            case Pades: return ".pdf";
            case Xades: return ".xml";
            case Cades: return ".p7s";
            case Hash: return ".hash";
            default: return ".dat";
        }
    }

    /**
     * Get MIME type based on sign type
     */
    @JsonIgnore
    public String getMimeType() {
        // Uses only type and never fileName, so a Pades request named "notes.txt" still reports
        // application/pdf; a null type throws NullPointerException.
        switch (type) {
            case Pades: return "application/pdf";
            case Xades: return "application/xml";
            case Cades: return "application/pkcs7-signature";
            case Hash: return "application/octet-stream";
            default: return "application/octet-stream";
        }
    }

    /**
     * Create a sanitized copy without sensitive data (like PIN)
     */
    public SignParameter createSanitizedCopy() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The write-then-read gives an independent object for the plain fields; values inside
            // customProperties come back as Jackson's generic types (maps, lists, strings,
            // numbers), not their original classes.
            String json = mapper.writeValueAsString(this);
            SignParameter copy = mapper.readValue(json, SignParameter.class);
            // Only the PIN and the file content are cleared after the round trip; every other
            // field, including data and digitKey, stays in the copy.
            copy.setPin(null);
            copy.setFileBase64(null);
            return copy;
        } catch (JsonProcessingException e) {
            // Jackson's checked failure is wrapped, so callers need no throws clause.
            throw new RuntimeException("Failed to create sanitized copy", e);
        }
    }

    /**
     * Add custom property
     */
    public void addCustomProperty(String key, Object value) {
        customProperties.put(key, value);
    }

    /**
     * Get custom property
     */
    public <T> T getCustomProperty(String key, T defaultValue) {
        Object value = customProperties.get(key);
        // A key mapped to null returns defaultValue, just like a missing key. The cast is
        // unchecked, so a stored value of the wrong type fails with ClassCastException where the
        // caller uses the result, not here.
        if (value != null) {
            return (T) value;
        }
        return defaultValue;
    }

    // Getters and setters
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getDigitKey() { return digitKey; }
    public void setDigitKey(String digitKey) { this.digitKey = digitKey; }

    public String getFileBase64() { return fileBase64; }
    public void setFileBase64(String fileBase64) { this.fileBase64 = fileBase64; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getProfile() { return profile; }
    public void setProfile(String profile) { this.profile = profile; }

    public TimeStampParameter getTimeStamp() { return timeStamp; }
    public void setTimeStamp(TimeStampParameter timeStamp) { this.timeStamp = timeStamp; }

    public SignTypeEnum getType() { return type; }
    public void setType(SignTypeEnum type) { this.type = type; }

    public SignRequestType getRequestType() { return requestType; }
    public void setRequestType(SignRequestType requestType) { this.requestType = requestType; }

    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }

    public Integer getTerminalIndex() { return terminalIndex; }
    public void setTerminalIndex(Integer terminalIndex) { this.terminalIndex = terminalIndex; }

    public Date getRequestTimestamp() { return requestTimestamp; }
    public void setRequestTimestamp(Date requestTimestamp) { this.requestTimestamp = requestTimestamp; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public SignPriority getPriority() { return priority; }
    public void setPriority(SignPriority priority) { this.priority = priority; }

    public int getTimeoutMs() { return timeoutMs; }
    public void setTimeoutMs(int timeoutMs) { this.timeoutMs = timeoutMs; }

    public SignMetadata getMetadata() { return metadata; }
    public void setMetadata(SignMetadata metadata) { this.metadata = metadata; }

    public SignatureAppearance getAppearance() { return appearance; }
    public void setSignatureAppearance(SignatureAppearance appearance) { this.appearance = appearance; }

    public HashAlgorithmType getHashAlgorithm() { return hashAlgorithm; }
    public void setHashAlgorithm(HashAlgorithmType hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }

    public CertificateSelector getCertificateSelector() { return certificateSelector; }
    public void setCertificateSelector(CertificateSelector certificateSelector) { this.certificateSelector = certificateSelector; }

    public ValidationSettings getValidationSettings() { return validationSettings; }
    public void setValidationSettings(ValidationSettings validationSettings) { this.validationSettings = validationSettings; }

    public String getCallbackUrl() { return callbackUrl; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }

    public Map<String, Object> getCustomProperties() { return customProperties; }
    public void setCustomProperties(Map<String, Object> customProperties) { this.customProperties = customProperties; }
}
