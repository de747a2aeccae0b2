/*
 * Builds the test keys, certificates and shared hub used by the client tests. root() lazily
 * creates one self-signed RSA CA. makeCard issues end-entity certificates from that CA and writes
 * each as a PIN-protected PKCS#12 file under SmartCards in the working directory, and trustRoot
 * writes the CA's DER bytes into a given folder. hub() lazily creates one SignHubStandIn over
 * HUB_DATA, so the first caller in a JVM starts it and every later caller gets the same instance.
 * root and rootKeys are set together, and makeCard reads both fields directly, so it calls root()
 * first.
 */
package com.seltarix.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import signhub.SignHubStandIn;

/**
 * Test cards in SmartCards/ of the working directory, issued by a test root that can be put in
 * RootCerts/, and one hub stand-in (with its timestamp server) shared by the tests of a run.
 */
public final class TestCards {
    public static final String PIN = "1234";
    /**
     * Resolved against the working directory once, when the class loads. Every test class that
     * writes hub requests or reads hub results uses this same folder.
     */
    public static final Path HUB_DATA = Paths.get("hub-data").toAbsolutePath();
    /**
     * Milliseconds in one day, as a long so that offsets such as 3650 * DAY are computed in long
     * arithmetic and don't overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Private key of the test root, which signs every card certificate. Only root() assigns it,
     * together with root.
     */
    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static SignHubStandIn hub;

    private TestCards() {
    }

    /**
     * The shared hub stand-in; its timestamp URL goes into every sign request of the tests.
     */
    public static synchronized SignHubStandIn hub() throws Exception {
        // Created once per JVM. The RootCerts and requests folders are made first, so tests can
        // drop certificates and request files into them before or after the hub starts.
        if (hub == null) {
            Files.createDirectories(HUB_DATA.resolve("RootCerts"));
            Files.createDirectories(HUB_DATA.resolve("requests"));
            hub = new SignHubStandIn(HUB_DATA);
            hub.start(0);
        }
        return hub;
    }

    /**
     * Goes through hub(), so a test can put this URL into a request file before it has started the
     * hub itself.
     */
    public static String timeStampUrl() throws Exception {
        return hub().timestampUrl();
    }

    /**
     * Self-signed CA: issuer and subject are the same name, the serial is 1, and it is valid from
     * one day ago to 3650 days ahead. The day of slack keeps it valid when clocks differ slightly.
     * The key uses the provider's default RSA size.
     */
    public static synchronized X509Certificate root() throws Exception {
        if (root == null) {
            rootKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Name name = new X500Name("CN=SeltaRix Test Root");
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY),
                    name, rootKeys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            root = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));
        }
        return root;
    }

    /**
     * Puts the test root into the folder as test-root.crt.
     */
    public static void trustRoot(Path folder) throws Exception {
        Files.createDirectories(folder);
        // Writes the DER encoding, not PEM. Files.write truncates an existing file, so calling
        // this twice on one folder leaves a single copy.
        Files.write(folder.resolve("test-root.crt"), root().getEncoded());
    }

    /**
     * Writes SmartCards/&lt;fileName&gt; holding one certificate with its key, PIN-protected, with
     * the certificate readable without the PIN.
     */
    public static X509Certificate makeCard(String fileName, String keyAlgorithm, boolean qualified, int keyUsage,
            long validFromDays, long validToDays) throws Exception {
        // Makes sure root and rootKeys are set before the builder below reads them.
        root();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm);
        // EC keys use the secp384r1 curve; any other algorithm keeps the generator's default
        // parameters.
        if (keyAlgorithm.equals("EC")) {
            generator.initialize(new ECGenParameterSpec("secp384r1"));
        }
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity offsets are days from now and
        // may be negative: -1 and 365 give a card valid since yesterday for a year, while -10 and
        // -1 give one already expired. The certificate is always signed with SHA256withRSA by the
        // root key, whatever the card's own key algorithm.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root.getSubjectX500Principal(),
                BigInteger.valueOf(now), new Date(now + validFromDays * DAY), new Date(now + validToDays * DAY),
                new javax.security.auth.x500.X500Principal("CN=Test Signer " + fileName + ", SERIALNUMBER=12345678901"),
                keys.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // Qualified cards get a non-critical QCStatements extension holding only the ETSI
        // QcCompliance statement; unqualified cards have no such extension.
        if (qualified) {
            builder.addExtension(Extension.qCStatements, false,
                    new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
        }
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));

        // A JVM-wide setting that applies to every PKCS12 store written afterwards in this run. It
        // leaves certificates unencrypted, so the card's certificate can be listed without the PIN
        // while the key stays protected.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store, which setKeyEntry needs first.
        store.load(null, null);
        // Alias "card". The PIN protects the key entry here and the whole file when it is stored
        // below.
        store.setKeyEntry("card", keys.getPrivate(), PIN.toCharArray(), new Certificate[]{certificate});
        // Uses user.dir as it is at call time, unlike HUB_DATA. An existing card file with the
        // same name is overwritten.
        File cards = new File(System.getProperty("user.dir"), "SmartCards");
        cards.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(cards, fileName))) {
            store.store(out, PIN.toCharArray());
        }
        return certificate;
    }

    /**
     * A one-year RSA card valid since yesterday, qualified, with digitalSignature and
     * nonRepudiation key usage.
     */
    public static X509Certificate makeQualifiedCard(String fileName) throws Exception {
        return makeCard(fileName, "RSA", true, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, -1, 365);
    }
}
