/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * Reads certval-policy.xml: {@code <certval-policy><trusted-roots folder="..."/></certval-policy>}.
 */
public final class PolicyReader {
    private PolicyReader() {
    }

    public static ValidationPolicy readValidationPolicy(InputStream policyXml) throws ESYAException {
        try (InputStream in = policyXml) {
            Element roots = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("trusted-roots").item(0);
            if (roots == null || roots.getAttribute("folder").isEmpty()) {
                throw new ESYAException("Doğrulama politikasında güvenilir kök klasörü yok");
            }
            return new ValidationPolicy(roots.getAttribute("folder"));
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            throw new ESYAException("Doğrulama politikası okunamadı: " + e.getMessage(), e);
        }
    }
}
