/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

/**
 * Kind of card in a terminal. The stand-in's only card is a PKCS#12 file in SmartCards/.
 */
public enum CardType {
    PKCS12_FILE
}
