/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through the JDK's XML signature API
 * and BouncyCastle.
 *
 * The signature timestamp is taken over the SignatureValue bytes, not over their canonical XML.
 */
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.xmlsignature.config.Config;

/**
 * Enveloped XAdES signatures: signing time and signing certificate as signed properties, and a
 * signature timestamp from the Config's server as an unsigned property.
 */
public class XMLSignature {
    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DS_NS = javax.xml.crypto.dsig.XMLSignature.XMLNS;
    private static final String PROVIDER_PROPERTY = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    private final Config config;

    public XMLSignature(Config config) {
        this.config = config;
    }

    /**
     * The document with the signature added as the last child of its root element.
     */
    public byte[] signEnveloped(byte[] xmlDocument, ECertificate certificate, BaseSigner signer) throws ESYAException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlDocument));
            X509Certificate x509 = certificate.asX509Certificate();

            String signatureId = "Signature-" + UUID.randomUUID();
            Element qualifyingProperties = xades(document, "QualifyingProperties");
            qualifyingProperties.setAttribute("Target", "#" + signatureId);
            Element signedProperties = xades(document, "SignedProperties");
            signedProperties.setAttribute("Id", signatureId + "-SignedProperties");
            Element signatureProperties = xades(document, "SignedSignatureProperties");
            signatureProperties.appendChild(text(xades(document, "SigningTime"),
                    Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
            signatureProperties.appendChild(signingCertificate(document, x509));
            signedProperties.appendChild(signatureProperties);
            qualifyingProperties.appendChild(signedProperties);

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
            Transform c14n = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
            Reference documentReference = factory.newReference("", sha256,
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), c14n), null, null);
            Reference propertiesReference = factory.newReference("#" + signatureId + "-SignedProperties", sha256,
                    List.of(c14n), "http://uri.etsi.org/01903#SignedProperties", null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(signatureMethod(signer.getAlgorithmName()), null),
                    List.of(documentReference, propertiesReference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            javax.xml.crypto.dsig.XMLSignature signature = factory.newXMLSignature(signedInfo,
                    keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(x509)))),
                    List.of(factory.newXMLObject(List.of(new DOMStructure(qualifyingProperties)), null, null, null)),
                    signatureId, null);

            DOMSignContext context = new DOMSignContext(CardKey.of(x509.getPublicKey()), document.getDocumentElement());
            context.setDefaultNamespacePrefix("ds");
            context.setIdAttributeNS(signedProperties, null, "Id");
            context.setProperty(PROVIDER_PROPERTY, new CardProvider(signer));
            signature.sign(context);

            byte[] timestamp = TSClient.timestamp(config.getTSSettings(), signature.getSignatureValue().getValue())
                    .getEncoded();
            Element unsigned = xades(document, "UnsignedSignatureProperties");
            Element signatureTimeStamp = xades(document, "SignatureTimeStamp");
            signatureTimeStamp.appendChild(text(xades(document, "EncapsulatedTimeStamp"),
                    Base64.getEncoder().encodeToString(timestamp)));
            unsigned.appendChild(signatureTimeStamp);
            qualifyingProperties.appendChild(xades(document, "UnsignedProperties")).appendChild(unsigned);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new ESYAException("XML imza oluşturulamadı: " + cause.getMessage(), e);
        }
    }

    private static String signatureMethod(String jcaName) throws ESYAException {
        switch (jcaName) {
            case "SHA256withRSA": return SignatureMethod.RSA_SHA256;
            case "SHA256withECDSA": return SignatureMethod.ECDSA_SHA256;
            case "SHA384withECDSA": return SignatureMethod.ECDSA_SHA384;
            case "SHA512withECDSA": return SignatureMethod.ECDSA_SHA512;
            default: throw new ESYAException("XML imzada desteklenmeyen algoritma: " + jcaName);
        }
    }

    private static Element signingCertificate(Document document, X509Certificate certificate) throws Exception {
        Element digestMethod = document.createElementNS(DS_NS, "ds:DigestMethod");
        digestMethod.setAttribute("Algorithm", DigestMethod.SHA256);
        Element certDigest = xades(document, "CertDigest");
        certDigest.appendChild(digestMethod);
        certDigest.appendChild(text(document.createElementNS(DS_NS, "ds:DigestValue"), Base64.getEncoder()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))));
        Element issuerSerial = xades(document, "IssuerSerial");
        issuerSerial.appendChild(text(document.createElementNS(DS_NS, "ds:X509IssuerName"),
                certificate.getIssuerX500Principal().getName()));
        issuerSerial.appendChild(text(document.createElementNS(DS_NS, "ds:X509SerialNumber"),
                certificate.getSerialNumber().toString()));
        Element cert = xades(document, "Cert");
        cert.appendChild(certDigest);
        cert.appendChild(issuerSerial);
        Element signingCertificate = xades(document, "SigningCertificate");
        signingCertificate.appendChild(cert);
        return signingCertificate;
    }

    private static Element xades(Document document, String name) {
        return document.createElementNS(XADES_NS, "xades:" + name);
    }

    private static Element text(Element element, String text) {
        element.setTextContent(text);
        return element;
    }

    /**
     * Stands for the card's private key, which never leaves the card.
     */
    private static class CardKey implements PrivateKey {
        private final PublicKey publicKey;

        CardKey(PublicKey publicKey) {
            this.publicKey = publicKey;
        }

        static PrivateKey of(PublicKey publicKey) {
            return publicKey instanceof ECPublicKey ? new ECCardKey((ECPublicKey) publicKey) : new CardKey(publicKey);
        }

        @Override
        public String getAlgorithm() {
            return publicKey.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /**
     * An EC card key carries the curve, so that the XML signature can size the ECDSA value.
     */
    private static class ECCardKey extends CardKey implements ECPrivateKey {
        private final ECParameterSpec params;

        ECCardKey(ECPublicKey publicKey) {
            super(publicKey);
            this.params = publicKey.getParams();
        }

        @Override
        public BigInteger getS() {
            throw new UnsupportedOperationException("The key stays on the card");
        }

        @Override
        public ECParameterSpec getParams() {
            return params;
        }
    }

    /**
     * Provides the signature algorithm of the card signer, so the XML signature is made on the card.
     */
    private static class CardProvider extends Provider {
        CardProvider(BaseSigner signer) {
            super("CardSigner", "1.0", "Signs with a card signer");
            putService(new Service(this, "Signature", signer.getAlgorithmName(), CardSignature.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new CardSignature(signer);
                }
            });
        }
    }

    private static class CardSignature extends SignatureSpi {
        private final BaseSigner signer;
        private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();

        CardSignature(BaseSigner signer) {
            this.signer = signer;
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) {
            toBeSigned.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            toBeSigned.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            toBeSigned.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws java.security.SignatureException {
            try {
                return signer.sign(toBeSigned.toByteArray());
            } catch (ESYAException e) {
                throw new java.security.SignatureException(e.getMessage(), e);
            }
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
