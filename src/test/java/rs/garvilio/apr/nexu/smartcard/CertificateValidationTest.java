/*
 * Runs CommonCertificateValidator against certificates issued on the fly by a test CA that is the
 * only trusted anchor, with CRLs served from a temporary folder by a local portal server.
 * validate() wraps a certificate's first key in a ValidatedKeyEntry, validates it and returns it;
 * assertInvalid() compares the verdict with the bundle's texts. A CRL file must be written with
 * serveCrl() before a certificate that names it is validated. Further tests extract display names
 * and the issuer from certificates, and look for smart cards when no reader is present.
 */
package rs.garvilio.apr.nexu.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.CertificateInfo;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.smartcard.validation.CommonCertificateValidator;
import rs.garvilio.apr.nexu.util.CertificateUtils;
import rs.garvilio.apr.nexu.util.UrlFixDataLoader;
import standin.PortalServer;
import testsupport.TestPki;

class CertificateValidationTest {
	/**
	 * Expected texts come from the program's own bundle, so the checks follow whatever language it
	 * supplies.
	 */
	private static final ResourceBundle TEXTS = GlobalRBundle.getBundle();
	private static PortalServer crlServer;
	private static Path crlFolder;
	private static TestPki ca;
	/**
	 * CRLs are fetched online through the program's own data loader.
	 */
	private static CRLSource crlSource = new OnlineCRLSource(new UrlFixDataLoader());
	private static List<ValidationContextModel> contexts;

	@BeforeAll
	static void setUp() throws Exception {
		ca = TestPki.ca("CN=Test CA, O=Test Org, C=RS");
		crlFolder = Files.createTempDirectory("crl");
		// Port 0 picks a free port; the server serves crlFolder's files under /files/.
		crlServer = new PortalServer(0, crlFolder, "1.0.0", "").start();
		// One context whose only trusted certificate is the test CA, so certificates from any
		// other CA count as untrusted.
		contexts = List.of(new ValidationContextModel(List.of(), List.of(new CertificateToken(ca.certificate)), Map.of()));
	}

	@AfterAll
	static void tearDown() {
		crlServer.stop();
	}

	private static void serveCrl(String name, byte[] crl) throws Exception {
		Files.write(crlFolder.resolve(name), crl);
	}

	private static ValidatedKeyEntry validate(TestPki certificate, CRLSource source) throws Exception {
		ValidatedKeyEntry entry = new ValidatedKeyEntry(certificate.token().getKeys().get(0));
		// The validator gets no OCSP source here, only the given CRL source, which may be null.
		new CommonCertificateValidator(contexts, null, source).validateKey(entry);
		return entry;
	}

	private static void assertInvalid(String resultKey, String reasonKey, ValidatedKeyEntry entry) {
		assertFalse(entry.isValid());
		assertEquals(TEXTS.getString(resultKey), entry.getInvalidResult());
		// The reason only has to start with the expected text, since detail can follow it; on
		// failure the actual reason is shown.
		assertTrue(entry.getInvalidReason().startsWith(TEXTS.getString(reasonKey)), entry.getInvalidReason());
	}

	private static TestPki issue(String dn, int days, String crl, boolean qualified, boolean nonRepudiation) throws Exception {
		// A CRL file name becomes a URL on the CRL server; null leaves the certificate with no CRL
		// address.
		return TestPki.issue(dn, ca, days, false, crl == null ? null : "http://127.0.0.1:" + crlServer.getPort() + "/files/" + crl, qualified, nonRepudiation);
	}

	@Test
	void validatesQualifiedCertificateOfTrustedCaWithCrl() throws Exception {
		// The CA's CRL with nothing revoked on it.
		serveCrl("ok.crl", ca.crl());
		ValidatedKeyEntry entry = validate(issue("CN=Petar Petrovic 1234, C=RS", 30, "ok.crl", true, true), crlSource);
		assertTrue(entry.isValid(), entry.getInvalidReason());
		assertTrue(entry.isSignFlag());
		assertEquals(ca.certificate, entry.getIssuerToken().getCertificate());
	}

	@Test
	void givesEachInvalidResultWithItsTexts() throws Exception {
		// A null issuer makes the certificate self-signed.
		assertInvalid("certificate.validation.result.selfsigned", "certificate.validation.selfsigned.reason",
				validate(TestPki.issue("CN=Self, C=RS", null, 30, false, null, true, true), crlSource));
		// A validity of minus one day gives a certificate already outside its time range.
		assertInvalid("certificate.validation.result.invalid", "certificate.validation.timerange.reason",
				validate(issue("CN=Old, C=RS", -1, null, true, true), crlSource));
		TestPki otherCa = TestPki.ca("CN=Other CA, C=RS");
		assertInvalid("certificate.validation.result.untrusted", "certificate.validation.untrusted.reason",
				validate(TestPki.issue("CN=Stranger, C=RS", otherCa, 30, false, null, true, true), crlSource));
		// Qualified but without non-repudiation: refused on key usage.
		assertInvalid("certificate.validation.result.notqualified", "certificate.validation.keyusage.reason",
				validate(issue("CN=NoNr, C=RS", 30, null, true, false), crlSource));
		// Non-repudiation but no qualified statement: refused on the QC statement.
		assertInvalid("certificate.validation.result.notqualified", "certificate.validation.qcstatement.reason",
				validate(issue("CN=NoQc, C=RS", 30, null, false, true), crlSource));
		TestPki revoked = issue("CN=Revoked, C=RS", 30, "revoked.crl", true, true);
		// The CRL that lists this certificate can only be written after issuing, because it needs
		// the certificate itself.
		serveCrl("revoked.crl", ca.crl(revoked));
		assertInvalid("certificate.validation.result.revoked", "certificate.validation.revocation.reason.crlrevoked",
				validate(revoked, crlSource));
		// OCSP answers revoked while the CRL still lists the certificate as good.
		TestPki revokedByOcsp = issue("CN=OcspRevoked, C=RS", 30, "ok.crl", true, true);
		OCSPToken revokedAnswer = ca.ocspRevoked(revokedByOcsp);
		ValidatedKeyEntry ocspEntry = new ValidatedKeyEntry(revokedByOcsp.token().getKeys().get(0));
		// The OCSP source is a lambda that answers revoked for any certificate; its answer decides
		// even though the CRL reports the certificate as good.
		new CommonCertificateValidator(contexts, (certificate, issuer) -> revokedAnswer, crlSource).validateKey(ocspEntry);
		assertInvalid("certificate.validation.result.revoked", "certificate.validation.revocation.reason.ocsprevoked", ocspEntry);
		// With neither an OCSP nor a CRL source the status cannot be learned, and the reason ends
		// with the no-source text.
		ValidatedKeyEntry noSource = validate(issue("CN=NoSource, C=RS", 30, "ok.crl", true, true), null);
		assertInvalid("certificate.validation.result.revocationunknown", "certificate.validation.revocation.reason.error", noSource);
		assertTrue(noSource.getInvalidReason().endsWith(TEXTS.getString("certificate.validation.revocation.error.norevocationsource")));
	}

	@Test
	void extractsNamesAndIssuer() throws Exception {
		TestPki person = issue("CN=Petar Petrovic 1234567, GIVENNAME=Petar, SURNAME=Petrovic, C=RS", 30, null, true, true);
		CertificateInfo info = CertificateUtils.ExtractCertificateInfo(new CertificateToken(person.certificate));
		// A trailing number is dropped from the CN: a CN of two words followed by digits comes
		// back as just the two words.
		assertEquals("Petar Petrovic", info.getCN());
		assertEquals("Petar", info.getGivenName());
		assertEquals("Petrovic", info.getSurname());
		// The issuer shown is the issuing CA's organisation; for a CA without an O the CN is used
		// instead.
		assertEquals("Test Org", info.getIssuer());
		TestPki noOrg = TestPki.issue("CN=Ana, C=RS", TestPki.ca("CN=Bare CA, C=RS"), 30, false, null, true, true);
		assertEquals("Bare CA", CertificateUtils.ExtractCertificateInfo(new CertificateToken(noOrg.certificate)).getIssuer());
	}

	@Test
	void findsNoCardWithoutReader() {
		// Expects an empty list on a machine with no card reader attached.
		assertTrue(new SmartcardDetector().detectCards().isEmpty());
	}
}
