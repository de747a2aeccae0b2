/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.security.interfaces.ECPublicKey;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;

/**
 * Elliptic curve helpers.
 */
public final class ECUtil {
    private ECUtil() {
    }

    /**
     * The ECDSA digest that matches the curve: SHA-256 up to 256-bit curves, SHA-384 up to 384,
     * SHA-512 above.
     */
    public static SignatureAlg getConvenientECSignatureAlgForECCertificate(ECertificate certificate) {
        ECPublicKey key = (ECPublicKey) certificate.asX509Certificate().getPublicKey();
        int fieldSize = key.getParams().getCurve().getField().getFieldSize();
        if (fieldSize <= 256) {
            return SignatureAlg.ECDSA_SHA256;
        }
        return fieldSize <= 384 ? SignatureAlg.ECDSA_SHA384 : SignatureAlg.ECDSA_SHA512;
    }
}
