/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * An X.509 certificate.
 */
public class ECertificate {
    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new ESYAException("Sertifika çözümlenemedi: " + e.getMessage(), e);
        }
    }

    public String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

    public Calendar getNotBefore() {
        return toCalendar(certificate.getNotBefore());
    }

    public Calendar getNotAfter() {
        return toCalendar(certificate.getNotAfter());
    }

    /**
     * True when the QC statements extension declares the certificate qualified (QcCompliance).
     */
    public boolean isQualifiedCertificate() {
        byte[] extension = certificate.getExtensionValue(Extension.qCStatements.getId());
        if (extension == null) {
            return false;
        }
        ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (int i = 0; i < statements.size(); i++) {
            QCStatement statement = QCStatement.getInstance(statements.getObjectAt(i));
            if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(statement.getStatementId())) {
                return true;
            }
        }
        return false;
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public AlgorithmIdentifier getPublicKeyAlgorithm() {
        return SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getAlgorithm();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
