/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * Licence loading. The stand-in has no licence authority behind it, so it accepts no licence.
 */
public final class LicenseUtil {
    private LicenseUtil() {
    }

    public static void setLicenseXml(InputStream licenseXml) throws ESYAException {
        throw new ESYAException("Lisans doğrulanamadı: bu kütüphane hiçbir lisansı kabul etmez");
    }
}
