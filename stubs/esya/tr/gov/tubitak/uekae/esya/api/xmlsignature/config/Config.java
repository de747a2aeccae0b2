/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.xmlsignature.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/**
 * Reads xmlsignature-config.xml:
 * {@code <xmlsignature-config><timestamp-server url="..." user-id="..." password="..."/></xmlsignature-config>}.
 */
public class Config {
    private final TSSettings tsSettings;

    public Config(String configFile) throws ESYAException {
        try {
            Element server = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(configFile)).getElementsByTagName("timestamp-server").item(0);
            if (server == null) {
                throw new ESYAException("XML imza ayarlarında zaman damgası sunucusu yok");
            }
            String userId = server.getAttribute("user-id");
            tsSettings = new TSSettings(server.getAttribute("url"),
                    userId.isEmpty() ? 0 : Integer.parseInt(userId), server.getAttribute("password"));
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            throw new ESYAException("XML imza ayarları okunamadı: " + e.getMessage(), e);
        }
    }

    public TSSettings getTSSettings() {
        return tsSettings;
    }
}
