/*
 * Builds the test PKI in memory with Bouncy Castle: RSA keys, X.509 certificates that are
 * self-signed or issued by another TestPki, a CA's CRLs and OCSP revocation answers. It also wraps
 * a key and chain as a PKCS#12 file or a DSS signature token, and gives tests a one-page PDF to
 * sign. Through validatedLevel, tests use DSS to check a signed document and read back its
 * signature level. Each instance pairs a key pair with its certificate, and issue, crl and
 * ocspRevoked sign with an issuer's private key.
 */
package testsupport;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Keys, certificates and CRLs made for the tests.
 */
public final class TestPki {
    /**
     * The serial counter is shared by every certificate made in the JVM and is seeded with the
     * clock, so each certificate gets its own serial. CRL and OCSP entries name a certificate only
     * by that serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    public static final char[] PASSWORD = "test".toCharArray();

    public final KeyPair keyPair;
    public final X509Certificate certificate;

    private TestPki(KeyPair keyPair, X509Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    /** A self-signed CA. */
    public static TestPki ca(String dn) throws Exception {
        // A CA's key usage is always keyCertSign and cRLSign, so the nonRepudiation argument has
        // no effect here. The CA is valid for 365 days and carries no CRL distribution point.
        return issue(dn, null, 365, true, null, false, true);
    }

    /**
     * A certificate of this CA (or self-signed when issuer is null), valid for the given days
     * (negative: expired), with non-repudiation when asked and, when qualified, the QC compliance,
     * QSCD and e-signature type statements.
     */
    public static TestPki issue(String dn, TestPki issuer, int days, boolean ca, String crlUrl,
            boolean qualified, boolean nonRepudiation) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The arithmetic is done in long, so large day counts do not overflow. For days = 30, the
        // window runs from one day ago to 30 days ahead. For days = -5, it runs from 400 days ago
        // to 5 days ago, so the certificate is already expired.
        Date notBefore = new Date(now - (days < 0 ? 400L : 1L) * 86_400_000L);
        Date notAfter = new Date(now + days * 86_400_000L);
        X500Name subject = new X500Name(dn);
        // The issuer name is copied from the issuer certificate's subject, so name-based chain
        // building links the two. A self-signed certificate uses its own subject as issuer.
        X500Name issuerName = issuer == null ? subject : new JcaX509CertificateHolder(issuer.certificate).getSubject();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, subject, keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // Non-CA certificates always get digitalSignature, and nonRepudiation is added only when
        // asked.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | (nonRepudiation ? KeyUsage.nonRepudiation : 0)));
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(names), null, null) }));
        }
        // The three statements are wrapped in one DER sequence as the qCStatements extension. The
        // last one carries its OID inside a nested sequence.
        if (qualified) {
            ASN1EncodableVector statements = new ASN1EncodableVector();
            statements.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance));
            statements.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
            statements.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType,
                    new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.6.1"))));
            builder.addExtension(Extension.qCStatements, false, new DERSequence(statements));
        }
        // This key decides who signs the certificate: the issuer's private key, or the new key
        // itself when there is no issuer.
        PrivateKey signingKey = issuer == null ? keyPair.getPrivate() : issuer.keyPair.getPrivate();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
        return new TestPki(keyPair, certificate);
    }

    /** A CRL of this CA, DER, revoking the given certificates. */
    public byte[] crl(TestPki... revoked) throws Exception {
        Date now = new Date();
        // The CRL's issuer is this CA's subject, and it is signed with this CA's key. It is valid
        // from now for one day, and each listed certificate is revoked now with reason
        // keyCompromise.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(certificate).getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + 86_400_000L));
        for (TestPki entry : revoked) {
            builder.addCRLEntry(entry.certificate.getSerialNumber(), now, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(keyPair.getPrivate()))).getEncoded();
    }

    /** This CA's OCSP answer that the certificate is revoked. */
    public OCSPToken ocspRevoked(TestPki revoked) throws Exception {
        // The OCSP certificate ID hashes this CA's name and key with SHA-1. The revoked
        // certificate's serial then picks out the entry.
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(certificate.getPublicKey(), sha1);
        builder.addResponse(new CertificateID(sha1, new JcaX509CertificateHolder(certificate), revoked.certificate.getSerialNumber()),
                new RevokedStatus(new Date(), CRLReason.keyCompromise));
        // The response is signed with this CA's key and produced at the current time. It carries
        // no certificate chain (null).
        BasicOCSPResp response = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), null, new Date());
        // DSS gets the single response just built, the revoked certificate and this CA's
        // certificate as the issuer.
        return new OCSPToken(response, response.getResponses()[0], new CertificateToken(revoked.certificate), new CertificateToken(certificate));
    }

    /** A PKCS#12 file holding this key and its chain. */
    public byte[] pkcs12(X509Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty in-memory PKCS#12 keystore.
        keyStore.load(null, null);
        Certificate[] certificates = new Certificate[chain.length + 1];
        certificates[0] = certificate;
        System.arraycopy(chain, 0, certificates, 1, chain.length);
        // PASSWORD protects both the key entry and the stored file, and token opens it with that
        // same password.
        keyStore.setKeyEntry("signer", keyPair.getPrivate(), PASSWORD, certificates);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, PASSWORD);
        return out.toByteArray();
    }

    /** The level of the document's first signature, which DSS must find intact and valid. */
    public static SignatureLevel validatedLevel(DSSDocument signed) {
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(signed);
        validator.setCertificateVerifier(new CommonCertificateVerifier());
        Reports reports = validator.validateDocument();
        // Only the first signature is checked. A document with no signatures fails at get(0), and
        // a broken or invalid signature fails the test with an AssertionError.
        if (!reports.getDiagnosticData().getSignatures().get(0).isSignatureIntact()
                || !reports.getDiagnosticData().getSignatures().get(0).isSignatureValid()) {
            throw new AssertionError("Signature not valid");
        }
        // The result is the format the simple report gives for the first signature ID.
        return reports.getSimpleReport().getSignatureFormat(reports.getSimpleReport().getFirstSignatureId());
    }

    /** A one-page PDF. */
    public static byte[] samplePdf() throws Exception {
        // try-with-resources closes the PDFBox document after it has been saved to bytes.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Each call builds a new PKCS#12 from this key and the given chain, and opens it as a DSS
     * token with PASSWORD.
     */
    public Pkcs12SignatureToken token(X509Certificate... chain) throws Exception {
        return new Pkcs12SignatureToken(pkcs12(chain), new KeyStore.PasswordProtection(PASSWORD));
    }
}
