/*
 * Holds one document's identity, bytes and signing metadata, with a status drawn from
 * DocumentStatus. setContent keeps size in step with the bytes and setSigned(true) forces SIGNED
 * status; every other field changes only through its own setter. Identity is fileCode alone:
 * equals and hashCode ignore name, content and signing data.
 */
package com.seltarix.client.models;

import java.util.Date;

/**
 * Document Model Sınıfı
 * Döküman bilgilerini ve durumunu yönetir
 */
public class Document {

    private String fileCode;
    private String fileName;
    private String format;
    /**
     * Stored as given, not copied, so the caller's array and this object see the same changes.
     */
    private byte[] content;
    /**
     * Set from content.length by setContent, but setSize can make it differ from the bytes held.
     */
    private long size;
    private Date downloadDate;
    private Date signatureDate;
    private boolean signed = false;
    private String contentHash;
    private String signatureHash;
    private String signatureAlgorithm;
    private String certificateThumbprint;
    private String signedBy;
    /**
     * New documents start as DOWNLOADED, not DOWNLOADING.
     */
    private DocumentStatus status = DocumentStatus.DOWNLOADED;

    // Döküman durumları
    public enum DocumentStatus {
        /**
         * toString returns these Turkish labels, so lists showing a status display them instead of
         * the constant names.
         */
        DOWNLOADING("İndiriliyor"),
        DOWNLOADED("İndirildi"),
        SIGNING("İmzalanıyor"),
        SIGNED("İmzalandı"),
        FAILED("Başarısız"),
        EXPIRED("Süresi Dolmuş");

        private final String displayName;

        DocumentStatus(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    // Boş constructor
    public Document() {
    }

    // Parametreli constructor
    public Document(String fileCode, String fileName, String format) {
        this();
        this.fileCode = fileCode;
        this.fileName = fileName;
        this.format = format;
    }

    // Getters ve Setters
    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
        // A null content leaves the previous size in place.
        if (content != null) {
            this.size = content.length;
        }
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
        // Unsigning leaves status as it was, so a document can report signed false with status
        // SIGNED.
        if (signed) {
            this.status = DocumentStatus.SIGNED;
        }
    }

    public String getContentHash() {
        return contentHash;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    public String getSignatureHash() {
        return signatureHash;
    }

    public void setSignatureHash(String signatureHash) {
        this.signatureHash = signatureHash;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getCertificateThumbprint() {
        return certificateThumbprint;
    }

    public void setCertificateThumbprint(String certificateThumbprint) {
        this.certificateThumbprint = certificateThumbprint;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentStatus status) {
        this.status = status;
    }

    /**
     * Döküman boyutunu B, KB veya MB olarak biçimlendirip döndürür
     */
    public String getFormattedSize() {
        // Example: 512 gives "512 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB". String.format
        // uses the default locale, so the decimal separator can be a comma.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else {
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    /**
     * Döküman görüntüleme adını döndürür
     */
    public String getDisplayName() {
        // With both fileName and fileCode null the result is "Document_null".
        return fileName != null ? fileName : "Document_" + fileCode;
    }

    /**
     * Dökümanın geçerli olup olmadığını kontrol eder
     */
    public boolean isValid() {
        // Whitespace-only code or name fails, as does empty content; format, size and status are
        // not checked.
        return fileCode != null && !fileCode.trim().isEmpty()
                && fileName != null && !fileName.trim().isEmpty()
                && content != null && content.length > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (downloadDate != null) {
            // %tF prints the date as yyyy-MM-dd and %<tR the hour and minute, with %< reusing the
            // same date argument.
            sb.append(String.format("%tF %<tR", downloadDate)).append(" - ");
        }
        sb.append(fileCode);
        if (signed) {
            sb.append(" [İMZALANDI]");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain Document.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Document document = (Document) obj;
        // Two documents with null codes are equal.
        return fileCode != null ? fileCode.equals(document.fileCode) : document.fileCode == null;
    }

    @Override
    public int hashCode() {
        // Agrees with equals; fileCode should stay unchanged while the object is in a hash-based
        // set or used as a map key.
        return fileCode != null ? fileCode.hashCode() : 0;
    }
}
