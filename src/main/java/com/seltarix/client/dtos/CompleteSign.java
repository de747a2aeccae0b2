package com.seltarix.client.dtos;

import java.util.UUID;

/**
 * Signing result sent back to the hub. A new instance already holds a fresh random .p7s name,
 * which a Data request keeps.
 */
public class CompleteSign {
    private String digitKey;
    private long id;
    private String signedHash;
    /**
     * Defaults to a random .p7s name. XadesSignEngine replaces it with a fresh .xml name. The id
     * stays 0 until set.
     */
    private String signedFileName = UUID.randomUUID().toString() + ".p7s";

    public String getDigitKey() { return digitKey; }
    public void setDigitKey(String digitKey) { this.digitKey = digitKey; }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getSignedHash() { return signedHash; }
    public void setSignedHash(String signedHash) { this.signedHash = signedHash; }

    public String getSignedFileName() { return signedFileName; }
    public void setSignedFileName(String signedFileName) { this.signedFileName = signedFileName; }
}
