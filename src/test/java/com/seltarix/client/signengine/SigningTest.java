/*
 * Runs the CAdES, XAdES and PAdES engines end to end and checks their output with BouncyCastle,
 * the JDK XML signature API and PDFBox. Each test builds a SignParameter with request() and signs
 * through sign(). It then reads the result back through signedBytes() or the PDF output file.
 * Every test needs the cards and the trusted root that cards() creates once. Tests share the
 * RootCerts folder, the output files in the working directory and the LogManager singleton.
 */
package com.seltarix.client.signengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltarix.client.TestCards;
import com.seltarix.client.dtos.CompleteSign;
import com.seltarix.client.dtos.FunctionResultWithData;
import com.seltarix.client.dtos.SignParameter;
import com.seltarix.client.dtos.TimeStampParameter;
import com.seltarix.client.enums.SignRequestType;
import com.seltarix.client.enums.SignTypeEnum;
import com.seltarix.client.logger.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The three engines sign through SmartCardManager with cards made here, as the Dashboard calls
 * them.
 */
class SigningTest {
    /**
     * esxLongWithoutTrustedRootFails deletes test-root.crt from this folder and restores it with
     * TestCards.trustRoot in its finally block.
     */
    private static final Path ROOT_CERTS = Paths.get("RootCerts").toAbsolutePath();

    /**
     * JUnit runs this once before any test and requires it to be static under the default
     * per-method lifecycle; sign-ec.p12 gives the EC and XAdES tests a second key type.
     */
    @BeforeAll
    static void cards() throws Exception {
        TestCards.makeQualifiedCard("sign-rsa.p12");
        TestCards.makeCard("sign-ec.p12", "EC", true, KeyUsage.nonRepudiation, -1, 365);
        TestCards.trustRoot(ROOT_CERTS);
    }

    /**
     * Opens the card by its position in getTerminals(), so the name must match an entry exactly;
     * List.indexOf gives -1 for an unknown name, and that goes on unchanged. Each call builds a
     * new manager, so no login carries over.
     */
    static SmartCardManager managerFor(String card) {
        SmartCardManager manager = new SmartCardManager();
        manager.initSmartCardManager(manager.getTerminals().indexOf(card));
        return manager;
    }

    /**
     * Fixed id 42 and digit key "123456", the key that signedBytes expects back; tests that need a
     * failing timestamp server overwrite the URL after this returns.
     */
    static SignParameter request(SignTypeEnum type, SignRequestType requestType, byte[] content) throws Exception {
        SignParameter parameter = new SignParameter();
        parameter.setId(42);
        parameter.setDigitKey("123456");
        parameter.setType(type);
        parameter.setRequestType(requestType);
        // Data requests carry the content as a UTF-8 string, so callers pass text; File requests
        // carry standard base64 with the name belge.pdf for PAdES and belge.xml otherwise.
        if (requestType == SignRequestType.Data) {
            parameter.setData(new String(content, StandardCharsets.UTF_8));
        } else {
            parameter.setFileName("belge" + (type == SignTypeEnum.Pades ? ".pdf" : ".xml"));
            parameter.setFileBase64(Base64.getEncoder().encodeToString(content));
        }
        TimeStampParameter timeStamp = new TimeStampParameter();
        timeStamp.setUrl(TestCards.timeStampUrl());
        timeStamp.setUserId(1);
        timeStamp.setPassword("test");
        parameter.setTimeStamp(timeStamp);
        return parameter;
    }

    /**
     * The manager is created inside and not returned, so aFailedCadesSignatureLogsOutOfTheCard
     * builds its own to inspect it afterwards.
     */
    static FunctionResultWithData<CompleteSign> sign(SignParameter parameter, String pin, String card) {
        return SignEngineHelper.getSignEngine(parameter.getType()).sign(parameter, pin, managerFor(card));
    }

    /**
     * Success is asserted first, so a failure reports the engine's message. The saved file under
     * Signed must equal getSignedHash decoded as URL-safe base64, so that field carries the whole
     * signed file rather than a digest.
     */
    static byte[] signedBytes(FunctionResultWithData<CompleteSign> result) throws Exception {
        assertTrue(result.getSuccess(), result.getMessage());
        byte[] saved = Files.readAllBytes(Paths.get("Signed", result.getData().getSignedFileName()));
        assertArrayEquals(saved, Base64.getUrlDecoder().decode(result.getData().getSignedHash()));
        assertEquals("123456", result.getData().getDigitKey());
        return saved;
    }

    /**
     * Takes the first signer and the first embedded certificate matching its signer id; an output
     * lacking either fails with NoSuchElementException from next().
     */
    static SignerInformation verifyCms(CMSSignedData cms) throws Exception {
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        return signer;
    }

    @Test
    void cadesSignsDataAndFileAsESXLong() throws Exception {
        for (SignRequestType requestType : List.of(SignRequestType.Data, SignRequestType.File)) {
            byte[] content = ("Merhaba " + requestType).getBytes(StandardCharsets.US_ASCII);
            FunctionResultWithData<CompleteSign> result = sign(request(SignTypeEnum.Cades, requestType, content),
                    TestCards.PIN, "sign-rsa.p12");
            assertTrue(result.getData().getSignedFileName().endsWith(".p7s"));
            CMSSignedData cms = new CMSSignedData(signedBytes(result));
            // The encapsulated content must equal the input bytes, so the signature is attached.
            assertArrayEquals(content, (byte[]) cms.getSignedContent().getContent());

            SignerInformation signer = verifyCms(cms);
            // The signature timestamp token lies in the unsigned attributes; its message imprint
            // must be the SHA-256 of the signer's signature value, so the timestamp covers the
            // signature itself.
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
                    token.getTimeStampInfo().getMessageImprintDigest());
            // The certificate values attribute must hold exactly two certificates; a longer or
            // shorter chain fails here.
            assertEquals(2, ((org.bouncycastle.asn1.ASN1Sequence) signer.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_ets_certValues).getAttrValues().getObjectAt(0)).size());
        }
    }

    @Test
    void cadesSignsWithAnEllipticCurveCard() throws Exception {
        FunctionResultWithData<CompleteSign> result = sign(request(SignTypeEnum.Cades, SignRequestType.Data,
                "EC".getBytes(StandardCharsets.US_ASCII)), TestCards.PIN, "sign-ec.p12");
        SignerInformation signer = verifyCms(new CMSSignedData(signedBytes(result)));
        // 1.2.840.10045.4.3.3 is ECDSA with SHA-384, so the EC card must not be signed with an RSA
        // algorithm.
        assertEquals("1.2.840.10045.4.3.3", signer.getEncryptionAlgOID());
    }

    @Test
    void xadesSignsDataAndFileAsEnvelopedSignature() throws Exception {
        for (String card : List.of("sign-rsa.p12", "sign-ec.p12")) {
            for (SignRequestType requestType : List.of(SignRequestType.Data, SignRequestType.File)) {
                byte[] xml = "<belge><konu>Deneme</konu></belge>".getBytes(StandardCharsets.UTF_8);
                FunctionResultWithData<CompleteSign> result = sign(request(SignTypeEnum.Xades, requestType, xml),
                        TestCards.PIN, card);
                assertTrue(result.getData().getSignedFileName().endsWith(".xml"));

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Without namespace awareness, getLocalName returns null and the
                // getElementsByTagNameNS lookups below find nothing.
                dbf.setNamespaceAware(true);
                Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signedBytes(result)));
                assertEquals("belge", document.getDocumentElement().getLocalName());
                Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
                Element properties = (Element) document.getElementsByTagNameNS(
                        tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignature.XADES_NS, "SignedProperties").item(0);
                // Uses the public key of the first certificate in the first X509Data of KeyInfo;
                // any other first KeyInfo entry ends in a ClassCastException.
                DOMValidateContext context = new DOMValidateContext(
                        new javax.xml.crypto.KeySelector() {
                            @Override
                            public javax.xml.crypto.KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo,
                                    Purpose purpose, javax.xml.crypto.AlgorithmMethod method,
                                    javax.xml.crypto.XMLCryptoContext context) {
                                var data = (javax.xml.crypto.dsig.keyinfo.X509Data) keyInfo.getContent().get(0);
                                var key = ((X509Certificate) data.getContent().get(0)).getPublicKey();
                                return () -> key;
                            }
                        }, signature);
                // The DOM validator resolves a same-document reference only through attributes
                // registered as IDs, so without this the reference to SignedProperties cannot be
                // dereferenced and validation fails.
                context.setIdAttributeNS(properties, null, "Id");
                XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                assertTrue(xmlSignature.validate(context));
                assertEquals(2, xmlSignature.getSignedInfo().getReferences().size());

                // The first EncapsulatedTimeStamp holds a base64 CMS timestamp token whose imprint
                // must be the SHA-256 of the SignatureValue bytes.
                NodeList stamps = document.getElementsByTagNameNS(
                        tr.gov.tubitak.uekae.esya.api.xmlsignature.XMLSignature.XADES_NS, "EncapsulatedTimeStamp");
                TimeStampToken token = new TimeStampToken(new CMSSignedData(
                        Base64.getDecoder().decode(stamps.item(0).getTextContent())));
                assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(xmlSignature.getSignatureValue().getValue()),
                        token.getTimeStampInfo().getMessageImprintDigest());
            }
        }
        // Each request's timestamp parameters fill the config; the file keeps its placeholders.
        TimeStampParameter other = new TimeStampParameter();
        other.setUrl("http://localhost:1/timestamp");
        other.setPassword("p");
        assertEquals(other.getUrl(), SignEngineHelper.getXadesConfig(other).getTSSettings().getHostUrl());
        assertTrue(Files.readString(Paths.get("xmlsignature-config.xml")).contains("url=\"@TimeStampUrl\""));
    }

    @Test
    void padesSignsPdfFileOverItsByteRange() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        FunctionResultWithData<CompleteSign> result = sign(request(SignTypeEnum.Pades, SignRequestType.File,
                pdf.toByteArray()), TestCards.PIN, "sign-rsa.p12");
        assertTrue(result.getSuccess(), result.getMessage());
        // Unlike the other engines, the PAdES result is read with the basic base64 decoder and
        // compared with signedDocument.pdf, so signedBytes is not used.
        byte[] signedPdf = Base64.getDecoder().decode(result.getData().getSignedHash());
        assertArrayEquals(signedPdf, Files.readAllBytes(Paths.get("signedDocument.pdf")));

        try (PDDocument document = Loader.loadPDF(signedPdf)) {
            PDSignature signature = document.getLastSignatureDictionary();
            assertEquals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName(), signature.getSubFilter());
            // The signature is detached: getSignedContent returns the bytes covered by the
            // ByteRange, and getContents returns the CMS, which verifyCms checks over that range.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signedPdf)),
                    signature.getContents(signedPdf));
            verifyCms(cms);
        }
    }

    @Test
    void wrongPinFailsAndNothingIsSigned() throws Exception {
        for (SignTypeEnum type : List.of(SignTypeEnum.Cades, SignTypeEnum.Xades)) {
            // LogManager is a shared singleton; clearing it keeps entries from earlier signings
            // out of the login count below.
            LogManager.getInstance().clearLogs();
            FunctionResultWithData<CompleteSign> result = sign(request(type, SignRequestType.Data,
                    "<a/>".getBytes(StandardCharsets.US_ASCII)), "9999", "sign-rsa.p12");
            assertFalse(result.getSuccess());
            assertTrue(result.getMessage().contains("PIN"), result.getMessage());
            assertEquals(null, result.getData().getSignedHash());
            // The card refused the PIN once; it is not offered again.
            assertEquals(1, LogManager.getInstance().getLogs().stream()
                    .filter(entry -> entry.getMessage().startsWith("Login attempt")).count());
        }
    }

    @Test
    void aFailedCadesSignatureLogsOutOfTheCard() throws Exception {
        // Only the timestamp URL changes, to port 1 on localhost, so the expected failure comes
        // from the timestamp step, after the card has been used.
        SignParameter parameter = request(SignTypeEnum.Cades, SignRequestType.Data, "x".getBytes(StandardCharsets.US_ASCII));
        parameter.getTimeStamp().setUrl("http://localhost:1/timestamp");
        // Made here rather than through sign(), so that isLoggedIn can be read after the engine
        // returns; a failed signing must leave the card logged out.
        SmartCardManager manager = managerFor("sign-rsa.p12");
        assertFalse(new CadesSignEngine().sign(parameter, TestCards.PIN, manager).getSuccess());
        assertFalse(manager.isLoggedIn());
    }

    @Test
    void esxLongWithoutTrustedRootFails() throws Exception {
        // Files.delete throws if the file is missing, so this relies on cards() having written
        // test-root.crt.
        Files.delete(ROOT_CERTS.resolve("test-root.crt"));
        try {
            FunctionResultWithData<CompleteSign> result = sign(request(SignTypeEnum.Cades, SignRequestType.Data,
                    "x".getBytes(StandardCharsets.US_ASCII)), TestCards.PIN, "sign-rsa.p12");
            assertFalse(result.getSuccess());
            assertTrue(result.getMessage().contains("kök sertifika"), result.getMessage());
        } finally {
            // Restores the root even when an assertion fails, since JUnit fixes no test order and
            // later tests need it.
            TestCards.trustRoot(ROOT_CERTS);
        }
    }

    @Test
    void pdfRequestWithoutPdfFileIsRefused() throws Exception {
        // Both an upper-case extension and one byte of non-PDF content are set; the test fixes
        // only the exact refusal message, not which check produces it.
        SignParameter parameter = request(SignTypeEnum.Pades, SignRequestType.File, new byte[]{1});
        parameter.setFileName("belge.PDF");
        FunctionResultWithData<CompleteSign> result = sign(parameter, TestCards.PIN, "sign-rsa.p12");
        assertFalse(result.getSuccess());
        assertEquals("Pades imza için pdf doküman içeriği bulunamadı", result.getMessage());
    }

    @Test
    void selectCertificateFollowsQualificationAndValidity() throws Exception {
        TestCards.makeCard("select-plain.p12", "RSA", false, KeyUsage.digitalSignature, -1, 365);
        TestCards.makeCard("select-expired.p12", "RSA", true, KeyUsage.nonRepudiation, -30, -1);
        TestCards.makeCard("select-encrypt.p12", "RSA", true, KeyUsage.keyEncipherment, -1, 365);

        assertTrue(managerFor("sign-rsa.p12").getSignatureCertificate(true).isQualifiedCertificate());
        assertFalse(managerFor("select-plain.p12").getSignatureCertificate(false).isQualifiedCertificate());
        // Asking a card for the kind it lacks throws a RuntimeException naming the missing kind;
        // the select-expired card also gets the qualified message.
        assertFailsWith("Kartta niteliksiz sertifika bulunmuyor", () -> managerFor("sign-rsa.p12").getSignatureCertificate(false));
        assertFailsWith("Kartta nitelikli sertifika bulunmuyor", () -> managerFor("select-plain.p12").getSignatureCertificate(true));
        assertFailsWith("Kartta nitelikli sertifika bulunmuyor", () -> managerFor("select-expired.p12").getSignatureCertificate(true));
        // The card made with keyEncipherment yields no signature certificate at all, yet
        // getEncryptionCertificate(true, false) finds a qualified one on it.
        assertFailsWith("Kartta sertifika bulunmuyor", () -> managerFor("select-encrypt.p12").getSignatureCertificate(true));
        assertFailsWith("Hem nitelikli hem niteliksiz olamaz", () -> managerFor("sign-rsa.p12").getSignatureCertificate(true, true));
        assertTrue(managerFor("select-encrypt.p12").getEncryptionCertificate(true, false).isQualifiedCertificate());
    }

    /**
     * assertThrows accepts RuntimeException and its subclasses; a checked exception fails the
     * test, and a null message ends in a NullPointerException on contains.
     */
    private static void assertFailsWith(String message, org.junit.jupiter.api.function.Executable call) {
        RuntimeException failure = assertThrows(RuntimeException.class, call);
        assertTrue(failure.getMessage().contains(message), failure.getMessage());
    }
}
