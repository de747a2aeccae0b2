/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

/**
 * Keys of the parameter map given to BaseSignedData.addSigner.
 */
public final class EParameters {
    /** Boolean; the stand-in validates nothing before signing. */
    public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "P_VALIDATE_CERTIFICATE_BEFORE_SIGNING";
    /** TSSettings of the timestamp server. */
    public static final String P_TSS_INFO = "P_TSS_INFO";
    /** ValidationPolicy naming the trusted roots. */
    public static final String P_CERT_VALIDATION_POLICY = "P_CERT_VALIDATION_POLICY";

    private EParameters() {
    }
}
