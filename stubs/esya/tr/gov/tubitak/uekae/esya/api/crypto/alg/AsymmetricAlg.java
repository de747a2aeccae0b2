/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

/**
 * Key families that a card may hold.
 */
public enum AsymmetricAlg {
    RSA,
    ECDSA
}
