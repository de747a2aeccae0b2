/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.common.crypto;

/**
 * Signature algorithm names, in their JCA form.
 */
public final class Algorithms {
    public static final String SIGNATURE_RSA_SHA256 = "SHA256withRSA";

    private Algorithms() {
    }
}
