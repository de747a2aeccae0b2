/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.cmssignature;

/**
 * Content to sign, held in memory.
 */
public class SignableByteArray {
    private final byte[] content;

    public SignableByteArray(byte[] content) {
        this.content = content;
    }

    public byte[] getContentData() {
        return content;
    }
}
