/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;

/**
 * Signature algorithms; toString gives the JCA name that a card signer takes.
 */
public enum SignatureAlg {
    RSA_SHA256("SHA256withRSA", AsymmetricAlg.RSA),
    ECDSA_SHA256("SHA256withECDSA", AsymmetricAlg.ECDSA),
    ECDSA_SHA384("SHA384withECDSA", AsymmetricAlg.ECDSA),
    ECDSA_SHA512("SHA512withECDSA", AsymmetricAlg.ECDSA);

    private final String jcaName;
    private final AsymmetricAlg asymmetricAlg;

    SignatureAlg(String jcaName, AsymmetricAlg asymmetricAlg) {
        this.jcaName = jcaName;
        this.asymmetricAlg = asymmetricAlg;
    }

    public AsymmetricAlg getAsymmetricAlg() {
        return asymmetricAlg;
    }

    /**
     * Maps a key or signature algorithm identifier to a signature algorithm: an RSA key to RSA
     * with SHA-256, an EC key to ECDSA with SHA-256. The second value holds no parameters here.
     */
    public static Pair<SignatureAlg, AlgorithmParameterSpec> fromAlgorithmIdentifier(AlgorithmIdentifier identifier)
            throws ESYAException {
        ASN1ObjectIdentifier oid = identifier.getAlgorithm();
        SignatureAlg alg;
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption) || oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            alg = RSA_SHA256;
        } else if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey) || oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
            alg = ECDSA_SHA256;
        } else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA384)) {
            alg = ECDSA_SHA384;
        } else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA512)) {
            alg = ECDSA_SHA512;
        } else {
            throw new ESYAException("Desteklenmeyen algoritma: " + oid);
        }
        return new Pair<>(alg, null);
    }

    @Override
    public String toString() {
        return jcaName;
    }
}
