/*
 * Stand-in for the ESYA (MA3) API, which no package registry serves: just the members that this
 * client calls, written from those calls and doing the work through BouncyCastle and the JDK.
 */
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/**
 * Certificate validation policy: which folder holds the trusted root certificates.
 */
public class ValidationPolicy {
    private static final int MAX_CHAIN_LENGTH = 10;

    private final String trustedRootFolder;

    public ValidationPolicy(String trustedRootFolder) {
        this.trustedRootFolder = trustedRootFolder;
    }

    /**
     * The chain from the certificate up to a self-signed root, each issuer taken from the trusted
     * folder and checked against the signature it made.
     */
    public List<X509Certificate> buildChain(X509Certificate certificate) throws ESYAException {
        List<X509Certificate> trusted = readTrusted();
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        X509Certificate current = certificate;
        while (chain.size() <= MAX_CHAIN_LENGTH) {
            X509Certificate issuer = findIssuer(current, trusted);
            if (issuer == null) {
                throw new ESYAException("Güvenilir kök sertifika bulunamadı (" + trustedRootFolder + "): "
                        + current.getIssuerX500Principal().getName());
            }
            if (issuer.equals(current)) {
                return chain;
            }
            chain.add(issuer);
            current = issuer;
        }
        throw new ESYAException("Sertifika zinciri çok uzun: " + certificate.getSubjectX500Principal().getName());
    }

    private static X509Certificate findIssuer(X509Certificate certificate, List<X509Certificate> candidates) {
        for (X509Certificate candidate : candidates) {
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    certificate.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception e) {
                    // Same name, other key: keep looking.
                }
            }
        }
        return null;
    }

    private List<X509Certificate> readTrusted() throws ESYAException {
        List<X509Certificate> trusted = new ArrayList<>();
        File[] files = new File(trustedRootFolder).listFiles(File::isFile);
        if (files == null) {
            return trusted;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    for (Certificate certificate : factory.generateCertificates(in)) {
                        trusted.add((X509Certificate) certificate);
                    }
                } catch (Exception e) {
                    // Not a certificate file.
                }
            }
        } catch (Exception e) {
            throw new ESYAException("Kök sertifikalar okunamadı: " + e.getMessage(), e);
        }
        return trusted;
    }
}
