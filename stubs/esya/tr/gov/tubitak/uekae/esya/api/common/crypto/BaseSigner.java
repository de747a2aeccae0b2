/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * Signs with a key that stays on the card.
 */
public interface BaseSigner {
    /**
     * Digests and signs the data, giving the signature as the JCA algorithm gives it.
     */
    byte[] sign(byte[] data) throws ESYAException;

    /**
     * JCA name of the signature algorithm, such as SHA256withRSA.
     */
    String getAlgorithmName();
}
