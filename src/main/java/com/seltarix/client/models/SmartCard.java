/*
 * Models a smart card seen in a reader: identity fields, connection and PIN state, and the
 * certificates it carries. PIN state is a failure counter compared with a limit;
 * setPinVerified(true) clears it, and isPinBlocked and getRemainingPinTries read it. Certificates
 * live in a private list copied on get and set, with addCertificate skipping duplicates by
 * thumbprint, and lookups by key usage return the first match in list order. Cards compare by
 * serial number when either has one, otherwise by terminal name.
 */
package com.seltarix.client.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * SmartCard Model Sınıfı
 * Akıllı kart bilgilerini ve durumunu yönetir
 */
public class SmartCard {

    private String terminalName;
    private String atr; // Answer to Reset
    private String serialNumber;
    private String manufacturer;
    private String model;
    private boolean connected = false;
    private boolean pinVerified = false;
    /**
     * Failed tries so far; within this class only setPinRetryCount raises it and
     * setPinVerified(true) resets it to zero.
     */
    private int pinRetryCount = 0;
    private int maxPinRetryCount = 3;
    /**
     * Kept in insertion order, which decides what the key-usage lookups return.
     */
    private List<Certificate> certificates = new ArrayList<>();
    private CardType cardType = CardType.UNKNOWN;
    private Date lastAccessDate;

    // Akıllı kart türleri
    public enum CardType {
        UNKNOWN("Bilinmeyen"),
        AKIS("AKIS"),
        E_TUGRA("e-Tuğra"),
        TURKSAT("Türksat"),
        KAMUSM("KAMUSM"),
        OTHER("Diğer");

        private final String displayName;

        CardType(String displayName) {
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
    public SmartCard() {
    }

    // Parametreli constructor
    public SmartCard(String terminalName) {
        this();
        this.terminalName = terminalName;
    }

    // Getters ve Setters
    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getAtr() {
        return atr;
    }

    public void setAtr(String atr) {
        this.atr = atr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Only connecting stamps the access time; disconnecting keeps the last one.
        if (connected) {
            this.lastAccessDate = new Date();
        }
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
        // setPinVerified(false) leaves the counter untouched.
        if (pinVerified) {
            this.pinRetryCount = 0; // Reset başarılı PIN'de
        }
    }

    public int getPinRetryCount() {
        return pinRetryCount;
    }

    public void setPinRetryCount(int pinRetryCount) {
        this.pinRetryCount = pinRetryCount;
    }

    public int getMaxPinRetryCount() {
        return maxPinRetryCount;
    }

    public void setMaxPinRetryCount(int maxPinRetryCount) {
        this.maxPinRetryCount = maxPinRetryCount;
    }

    public List<Certificate> getCertificates() {
        // Changes to the returned list don't reach the card; use addCertificate and
        // removeCertificate instead.
        return new ArrayList<>(certificates); // Defensive copy
    }

    public void setCertificates(List<Certificate> certificates) {
        // Copies without removing duplicates, unlike addCertificate; a null list throws
        // NullPointerException.
        this.certificates = new ArrayList<>(certificates); // Defensive copy
    }

    public void addCertificate(Certificate certificate) {
        // contains uses Certificate.equals, so a second certificate with the same thumbprint, or a
        // second one with a null thumbprint, is skipped.
        if (certificate != null && !certificates.contains(certificate)) {
            this.certificates.add(certificate);
        }
    }

    public void removeCertificate(Certificate certificate) {
        // Removes the first entry with an equal thumbprint.
        this.certificates.remove(certificate);
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    /**
     * PIN deneme hakkı bitti mi kontrol eder
     */
    public boolean isPinBlocked() {
        // Example with limit 3: counts 0 to 2 are not blocked, 3 or more are.
        return pinRetryCount >= maxPinRetryCount;
    }

    /**
     * Kalan PIN deneme hakkını döndürür
     */
    public int getRemainingPinTries() {
        // Clamped at zero: limit 3 and count 5 give 0, not -2.
        return Math.max(0, maxPinRetryCount - pinRetryCount);
    }

    /**
     * İmza sertifikasını döndürür
     */
    public Certificate getSigningCertificate() {
        // First certificate in list order whose key usage includes DIGITAL_SIGNATURE, whatever its
        // validity or expiry; null when none. getKeyUsage builds a copy for each certificate
        // checked.
        return certificates.stream()
                .filter(cert -> cert.getKeyUsage().contains(KeyUsage.DIGITAL_SIGNATURE))
                .findFirst()
                .orElse(null);
    }

    /**
     * Şifreleme sertifikasını döndürür
     */
    public Certificate getEncryptionCertificate() {
        // Same search for KEY_ENCIPHERMENT, so a certificate carrying both usages can be returned
        // by both methods.
        return certificates.stream()
                .filter(cert -> cert.getKeyUsage().contains(KeyUsage.KEY_ENCIPHERMENT))
                .findFirst()
                .orElse(null);
    }

    /**
     * Geçerli sertifika var mı kontrol eder
     */
    public boolean hasValidCertificate() {
        // False for a card with no certificates.
        return certificates.stream().anyMatch(Certificate::isValid);
    }

    /**
     * Akıllı kart görüntüleme adını döndürür
     */
    public String getDisplayName() {
        // Both manufacturer and model are needed; with only one set, the terminal name is used.
        if (manufacturer != null && model != null) {
            return manufacturer + " " + model;
        } else if (terminalName != null) {
            return terminalName;
        } else {
            return "Unknown Smart Card";
        }
    }

    @Override
    public String toString() {
        return getDisplayName() + (connected ? " [Bağlı]" : " [Bağlantı Kesildi]");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SmartCard smartCard = (SmartCard) obj;

        // When either card has a serial, the serials decide and terminal names are not compared.
        if (serialNumber != null || smartCard.serialNumber != null) {
            return Objects.equals(serialNumber, smartCard.serialNumber);
        }

        return terminalName != null ? terminalName.equals(smartCard.terminalName) : smartCard.terminalName == null;
    }

    @Override
    public int hashCode() {
        // Equal cards either share a serial or both lack one and share a terminal name.
        return serialNumber != null ? serialNumber.hashCode()
                : (terminalName != null ? terminalName.hashCode() : 0);
    }

    /**
     * Sertifika Sınıfı
     */
    public static class Certificate {

        private String thumbprint;
        private String subject;
        private String issuer;
        private Date validFrom;
        private Date validTo;
        private String algorithm;
        /**
         * addKeyUsage keeps it free of nulls and duplicates; setKeyUsage copies the given list as
         * it is.
         */
        private List<KeyUsage> keyUsage = new ArrayList<>();
        /**
         * An override on top of the dates: false makes isValid false whatever the dates say, true
         * leaves the dates to decide.
         */
        private boolean valid = true;

        public String getThumbprint() {
            return thumbprint;
        }

        public void setThumbprint(String thumbprint) {
            this.thumbprint = thumbprint;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String issuer) {
            this.issuer = issuer;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public List<KeyUsage> getKeyUsage() {
            return new ArrayList<>(keyUsage);
        }

        public void setKeyUsage(List<KeyUsage> keyUsage) {
            this.keyUsage = new ArrayList<>(keyUsage);
        }

        public void addKeyUsage(KeyUsage usage) {
            if (usage != null && !keyUsage.contains(usage)) {
                this.keyUsage.add(usage);
            }
        }

        public boolean isValid() {
            if (!valid) {
                return false;
            }

            Date now = new Date();
            // Bounds are inclusive, so at exactly validFrom or validTo the certificate counts as
            // valid; a null date leaves that side open.
            return (validFrom == null || !now.before(validFrom))
                    && (validTo == null || !now.after(validTo));
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isExpired() {
            // Ignores the valid flag, so a certificate switched off with setValid(false) is still
            // reported unexpired while its end date lies ahead.
            return validTo != null && new Date().after(validTo);
        }

        public boolean isNotYetValid() {
            return validFrom != null && new Date().before(validFrom);
        }

        @Override
        public String toString() {
            // Uses subject when set, otherwise "Certificate " plus the thumbprint, which may print
            // as "null".
            return subject != null ? subject : "Certificate " + thumbprint;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Certificate that = (Certificate) obj;
            // Identity is the thumbprint alone; two certificates without thumbprints are equal.
            return thumbprint != null ? thumbprint.equals(that.thumbprint) : that.thumbprint == null;
        }

        @Override
        public int hashCode() {
            return thumbprint != null ? thumbprint.hashCode() : 0;
        }
    }

    /**
     * Anahtar Kullanım Türleri
     */
    public enum KeyUsage {
        /**
         * toString returns these Turkish labels, so key usages display by label rather than
         * constant name.
         */
        DIGITAL_SIGNATURE("Dijital İmza"),
        NON_REPUDIATION("İnkar Edilemezlik"),
        KEY_ENCIPHERMENT("Anahtar Şifreleme"),
        DATA_ENCIPHERMENT("Veri Şifreleme"),
        KEY_AGREEMENT("Anahtar Anlaşması"),
        KEY_CERT_SIGN("Sertifika İmzalama"),
        CRL_SIGN("CRL İmzalama");

        private final String displayName;

        KeyUsage(String displayName) {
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
}
