package com.seltarix.client.dtos;

/**
 * A root certificate file sent by the hub: its name under RootCerts and its content in Base64.
 */
public class RootCertificate {
    private String fileName;
    /**
     * The file content as Base64 text. fileName holds only the name used under RootCerts.
     */
    private String fileBase64;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileBase64() { return fileBase64; }
    public void setFileBase64(String fileBase64) { this.fileBase64 = fileBase64; }
}
