/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

/**
 * A session with the card in one slot.
 */
public interface BaseSmartCard {
    void openSession(long slot) throws ESYAException;

    void closeSession() throws ESYAException;

    /**
     * Encoded certificates whose key usage allows signing; readable without the PIN.
     */
    List<byte[]> getSignatureCertificates() throws ESYAException;

    /**
     * Encoded certificates whose key usage allows encryption; readable without the PIN.
     */
    List<byte[]> getEncryptionCertificates() throws ESYAException;

    void login(String pin) throws ESYAException;

    void logout() throws ESYAException;

    BaseSigner getSigner(X509Certificate certificate, String signingAlg) throws ESYAException;

    BaseSigner getSigner(X509Certificate certificate, String signingAlg, AlgorithmParameterSpec params)
            throws ESYAException;
}
