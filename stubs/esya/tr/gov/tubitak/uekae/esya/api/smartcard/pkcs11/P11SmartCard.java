/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 *
 * The card is a PKCS#12 file (see SmartOp) made with unencrypted certificates, so they are read
 * without the PIN; the PIN is the file's password and unlocks the private keys.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/**
 * A session with a card.
 */
public class P11SmartCard implements BaseSmartCard {
    // Key usage bits: digitalSignature, nonRepudiation; keyEncipherment, dataEncipherment, keyAgreement.
    private static final int[] SIGNATURE_USAGES = {0, 1};
    private static final int[] ENCRYPTION_USAGES = {2, 3, 4};

    private final CardType cardType;
    private File cardFile;
    private final List<X509Certificate> certificates = new ArrayList<>();
    private KeyStore unlocked;
    private char[] pin;

    public P11SmartCard(CardType cardType) {
        this.cardType = cardType;
    }

    @Override
    public void openSession(long slot) throws ESYAException {
        cardFile = SmartOp.cardFile(slot);
        if (cardFile == null) {
            throw new ESYAException("Slot " + slot + " üzerinde kart yok (" + cardType + ")");
        }
        KeyStore store = load(null);
        certificates.clear();
        try {
            for (String alias : Collections.list(store.aliases())) {
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        } catch (Exception e) {
            throw new ESYAException("Kart okunamadı: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the session: the card is let go and nothing read from it is kept.
     */
    @Override
    public void closeSession() {
        logout();
        cardFile = null;
        certificates.clear();
    }

    @Override
    public List<byte[]> getSignatureCertificates() throws ESYAException {
        return certificatesFor(SIGNATURE_USAGES);
    }

    @Override
    public List<byte[]> getEncryptionCertificates() throws ESYAException {
        return certificatesFor(ENCRYPTION_USAGES);
    }

    /**
     * A wrong PIN fails as a card would; nothing is unlocked then.
     */
    @Override
    public void login(String pin) throws ESYAException {
        if (cardFile == null) {
            throw new ESYAException("Oturum açılmadı");
        }
        char[] candidate = pin == null ? new char[0] : pin.toCharArray();
        unlocked = load(candidate);
        this.pin = candidate;
    }

    @Override
    public void logout() {
        unlocked = null;
        pin = null;
    }

    @Override
    public BaseSigner getSigner(X509Certificate certificate, String signingAlg) throws ESYAException {
        return getSigner(certificate, signingAlg, null);
    }

    @Override
    public BaseSigner getSigner(X509Certificate certificate, String signingAlg, AlgorithmParameterSpec params)
            throws ESYAException {
        if (unlocked == null) {
            throw new ESYAException("Karta giriş yapılmadı (PIN gerekli)");
        }
        PrivateKey key = privateKeyOf(certificate);
        return new BaseSigner() {
            @Override
            public byte[] sign(byte[] data) throws ESYAException {
                if (unlocked == null) {
                    throw new ESYAException("Karttan çıkış yapıldı");
                }
                try {
                    Signature signature = Signature.getInstance(signingAlg);
                    if (params != null) {
                        signature.setParameter(params);
                    }
                    signature.initSign(key);
                    signature.update(data);
                    return signature.sign();
                } catch (Exception e) {
                    throw new ESYAException("İmzalama başarısız: " + e.getMessage(), e);
                }
            }

            @Override
            public String getAlgorithmName() {
                return signingAlg;
            }
        };
    }

    private PrivateKey privateKeyOf(X509Certificate certificate) throws ESYAException {
        try {
            for (String alias : Collections.list(unlocked.aliases())) {
                if (unlocked.isKeyEntry(alias) && certificate.equals(unlocked.getCertificate(alias))) {
                    return (PrivateKey) unlocked.getKey(alias, pin);
                }
            }
        } catch (Exception e) {
            throw new ESYAException("Anahtar okunamadı: " + e.getMessage(), e);
        }
        throw new ESYAException("Kartta bu sertifikanın anahtarı yok: " + certificate.getSubjectX500Principal());
    }

    private List<byte[]> certificatesFor(int[] usages) throws ESYAException {
        List<byte[]> matching = new ArrayList<>();
        try {
            for (X509Certificate certificate : certificates) {
                boolean[] keyUsage = certificate.getKeyUsage();
                for (int usage : usages) {
                    if (keyUsage != null && keyUsage.length > usage && keyUsage[usage]) {
                        matching.add(certificate.getEncoded());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new ESYAException("Sertifika okunamadı: " + e.getMessage(), e);
        }
        return matching;
    }

    private KeyStore load(char[] password) throws ESYAException {
        try (InputStream in = new FileInputStream(cardFile)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            return store;
        } catch (Exception e) {
            throw new ESYAException(password == null ? "Kart okunamadı: " + e.getMessage() : "PIN hatalı", e);
        }
    }
}
