/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 *
 * ESXLong here is the signature timestamp and the certificate values up to a trusted root; the
 * stand-in adds no revocation data (no CRL or OCSP values or references).
 */
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/**
 * A CMS SignedData with one signer over the added content.
 */
public class BaseSignedData {
    private byte[] content;
    private boolean encapsulate = true;
    private CMSSignedData signedData;

    public void addContent(SignableByteArray content) {
        addContent(content, true);
    }

    /**
     * With encapsulate false the content is left out of the result (a detached signature).
     */
    public void addContent(SignableByteArray content, boolean encapsulate) {
        this.content = content.getContentData();
        this.encapsulate = encapsulate;
    }

    /**
     * Signs with content type, message digest, signing time and signing certificate v2 as signed
     * attributes. Optional attributes are not supported and must be null.
     */
    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer,
            List<?> optionalAttributes, Map<String, Object> parameters) throws ESYAException {
        if (content == null) {
            throw new ESYAException("İmzalanacak içerik eklenmedi");
        }
        X509Certificate x509 = certificate.asX509Certificate();
        List<X509Certificate> chain = null;
        if (type == ESignatureType.TYPE_ESXLong) {
            Object policy = parameters == null ? null : parameters.get(EParameters.P_CERT_VALIDATION_POLICY);
            if (!(policy instanceof ValidationPolicy)) {
                throw new ESYAException("ESXLong imza için doğrulama politikası gerekli");
            }
            chain = ((ValidationPolicy) policy).buildChain(x509);
        }
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
                            new AttributeTable(signingCertificateV2(x509))))
                    .build(new CardContentSigner(signer), x509));
            generator.addCertificates(new JcaCertStore(List.of(x509)));
            signedData = generator.generate(new CMSProcessableByteArray(content), encapsulate);
        } catch (Exception e) {
            throw new ESYAException("İmza oluşturulamadı: " + rootMessage(e), e);
        }
        if (chain != null) {
            addESXLongAttributes((TSSettings) parameters.get(EParameters.P_TSS_INFO), chain);
        }
    }

    public byte[] getEncoded() throws ESYAException {
        if (signedData == null) {
            throw new ESYAException("İmzacı eklenmedi");
        }
        try {
            return signedData.getEncoded();
        } catch (Exception e) {
            throw new ESYAException("İmza kodlanamadı: " + e.getMessage(), e);
        }
    }

    private void addESXLongAttributes(TSSettings tsSettings, List<X509Certificate> chain) throws ESYAException {
        SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
        ASN1Primitive token = TSClient.timestamp(tsSettings, signerInfo.getSignature())
                .toCMSSignedData().toASN1Structure().toASN1Primitive();
        try {
            ASN1EncodableVector certificateValues = new ASN1EncodableVector();
            for (X509Certificate certificate : chain) {
                certificateValues.add(Certificate.getInstance(certificate.getEncoded()));
            }
            ASN1EncodableVector unsigned = new ASN1EncodableVector();
            unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token)));
            unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues,
                    new DERSet(new DERSequence(certificateValues))));
            signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(unsigned));
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInfo));
        } catch (Exception e) {
            throw new ESYAException("ESXLong öznitelikleri eklenemedi: " + e.getMessage(), e);
        }
    }

    private static Attribute signingCertificateV2(X509Certificate certificate) throws ESYAException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(
                    new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
                    certificate.getSerialNumber());
            return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial))));
        } catch (Exception e) {
            throw new ESYAException("İmzacı sertifikası okunamadı: " + e.getMessage(), e);
        }
    }

    private static String rootMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    /**
     * Hands the bytes to be signed to the card signer.
     */
    private static final class CardContentSigner implements ContentSigner {
        private final BaseSigner signer;
        private final AlgorithmIdentifier algorithm;
        private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();

        CardContentSigner(BaseSigner signer) {
            this.signer = signer;
            this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithmName());
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithm;
        }

        @Override
        public OutputStream getOutputStream() {
            return toBeSigned;
        }

        @Override
        public byte[] getSignature() {
            try {
                return signer.sign(toBeSigned.toByteArray());
            } catch (ESYAException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
