/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

/**
 * CAdES forms: BES is signed attributes only; ESXLong adds a signature timestamp and the
 * certificate chain (no revocation data in this stand-in).
 */
public enum ESignatureType {
    TYPE_BES,
    TYPE_ESXLong
}
