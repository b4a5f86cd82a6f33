/*
 * Exercises the document signing service end to end with a test PKI built at startup: a CA, a
 * signer certificate in a PKCS#12 token, and a local timestamp authority that requires a login.
 * Each test builds its own service through service(), signs through sign() or the service
 * directly, and reads back the signature level actually reached by validating the output. The
 * token, key and TSA are static state shared by all tests, created once before them and released
 * once after them. Other cases cover input refusal, resolving timestamp authentication, level
 * collapsing and the App greeting.
 */
package com.beltefen.libs.dss.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltefen.libs.dss.signing.models.BasicSignatureLevel;
import com.beltefen.libs.dss.signing.models.TimestampDataLoaderAuthenticationConfigurer;
import com.beltefen.libs.dss.signing.models.TimestampDataLoaderLoginAuthenticationConfigurer;
import com.beltefen.libs.dss.signing.models.TimestampDataLoaderSSLAuthenticationConfigurer;
import com.beltefen.libs.dss.signing.services.AuxilliaryDocumentSigningService;
import com.beltefen.libs.dss.signing.services.AuxilliaryDocumentSigningServiceImpl;
import com.beltefen.libs.dss.signing.utils.TSPSourceUtils;

import eu.europa.esig.dss.alert.exception.AlertException;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureParameters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TimestampAuthority;
import testsupport.TestPki;

class DocumentSigningServiceTest {
    private static TestPki ca;
    private static TestPki signer;
    /**
     * The token also carries the CA certificate as chain; key is its first entry and is passed to
     * every signing call.
     */
    private static Pkcs12SignatureToken token;
    private static DSSPrivateKeyEntry key;
    private static TimestampAuthority tsa;

    @BeforeAll
    static void setUp() throws Exception {
        ca = TestPki.ca("CN=Test CA, C=RS");
        // Issued by the CA for 30 days with no CRL address, so no revocation data can be fetched
        // for it; this is why LT cannot be reached in the degrade test.
        signer = TestPki.issue("CN=Petar Petrovic, C=RS", ca, 30, false, null, true, true);
        token = signer.token(ca.certificate);
        key = token.getKeys().get(0);
        // Port 0 lets the TSA choose a free port, read back through getPort(); it accepts only the
        // tsuser/tspass login that tspSource() sends.
        tsa = new TimestampAuthority(0, "tsuser", "tspass").start();
    }

    @AfterAll
    static void tearDown() {
        tsa.stop();
        token.close();
    }

    /**
     * Builds a service with a default underlying service, the given timestamp source (possibly
     * null) and the LT-to-T degrade flag; init() runs last, after every setting is in place.
     */
    private static AuxilliaryDocumentSigningServiceImpl service(TSPSource tspSource, boolean degrade) {
        AuxilliaryDocumentSigningServiceImpl service = new AuxilliaryDocumentSigningServiceImpl();
        service.setCreateDefaultService(true);
        service.setTspSource(tspSource);
        service.setDegradeLTtoT(degrade);
        service.init();
        return service;
    }

    /**
     * Targets the TSA's /tsa path on its chosen port. The user name and password make the resolved
     * authentication a login configurer, both timeouts are 5000, and the extra "hash" header
     * carries the placeholder that the timestamp test shows being filled with the stamped digest.
     */
    private static TSPSource tspSource() throws Exception {
        String url = "http://127.0.0.1:" + tsa.getPort() + "/tsa";
        return TSPSourceUtils.fromParameters(url,
                TimestampDataLoaderAuthenticationConfigurer.getAutoresolvedConfigurer(url, "tsuser", "tspass", null, null, null),
                null, 5000, 5000, Map.of("hash", TSPSourceUtils.TIMESTAMP_HASH_PLACEHOLDER));
    }

    /**
     * Quick-signs with SHA-256 at the requested level, then validates the signed bytes and returns
     * the level actually reached, which the tests compare with the one asked for.
     */
    private static SignatureLevel sign(AuxilliaryDocumentSigningServiceImpl service, byte[] document, String name, SignatureLevel level) {
        RemoteDocument signed = service.quickSignDocument(new RemoteDocument(document, name), DigestAlgorithm.SHA256,
                null, level, null, null, null, token, key);
        return TestPki.validatedLevel(new InMemoryDocument(signed.getBytes()));
    }

    @Test
    void signsPdfAsPadesAndXmlAsXades() throws Exception {
        AuxilliaryDocumentSigningServiceImpl service = service(null, false);
        assertEquals(SignatureLevel.PAdES_BASELINE_B, sign(service, TestPki.samplePdf(), "doc.pdf", SignatureLevel.PAdES_BASELINE_B));
        byte[] xml = "<?xml version=\"1.0\"?><dokument><ime>Test</ime></dokument>".getBytes(StandardCharsets.UTF_8);
        assertEquals(SignatureLevel.XAdES_BASELINE_B, sign(service, xml, "doc.xml", SignatureLevel.XAdES_BASELINE_B));
        // B-level settings without a signing date: the date is added, the signer's place kept.
        RemoteSignatureParameters parameters = new RemoteSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.getBLevelParams().setSigningDate(null);
        parameters.getBLevelParams().setSignerLocationLocality("Beograd");
        // signDocument takes full parameters instead of a bare level; the output is read as UTF-8
        // text so the XAdES elements can be searched for as strings.
        String signed = new String(service.signDocument(new RemoteDocument(xml, "doc.xml"), parameters, null, token, key).getBytes(),
                StandardCharsets.UTF_8);
        assertTrue(signed.contains("Beograd</xades:City>"));
        assertTrue(signed.contains("<xades:SigningTime>"));
    }

    @Test
    void timestampsFromTsaWithLoginOnOwnPortAndDigestInHashHeader() throws Exception {
        // Level T needs a token from the TSA, so reaching it shows the login and the TSA's own
        // port were used.
        assertEquals(SignatureLevel.PAdES_BASELINE_T,
                sign(service(tspSource(), false), TestPki.samplePdf(), "doc.pdf", SignatureLevel.PAdES_BASELINE_T));
        // The TSA records the hash header and the imprint of the last request; equality means the
        // placeholder was replaced by the digest that was stamped.
        assertNotNull(tsa.lastHashHeader);
        assertEquals(tsa.lastImprint, tsa.lastHashHeader);
    }

    @Test
    void degradesLtWithoutRevocationDataToTOnlyWhenAsked() throws Exception {
        // With degrading on, LT is asked for but the signer's certificate names no CRL, so the
        // result falls back to T instead of failing.
        assertEquals(SignatureLevel.PAdES_BASELINE_T,
                sign(service(tspSource(), true), TestPki.samplePdf(), "doc.pdf", SignatureLevel.PAdES_BASELINE_LT));
        // The same request without degrading ends in an AlertException because the revocation data
        // is missing.
        AuxilliaryDocumentSigningServiceImpl strict = service(tspSource(), false);
        RemoteDocument document = new RemoteDocument(TestPki.samplePdf(), "doc.pdf");
        assertThrows(AlertException.class, () -> strict.quickSignDocument(document, DigestAlgorithm.SHA256, null,
                SignatureLevel.PAdES_BASELINE_LT, null, null, null, token, key));
    }

    @Test
    void refusesEmptyDocumentAndMissingInputs() {
        AuxilliaryDocumentSigningServiceImpl service = service(null, false);
        // An empty byte array is refused with the exact localized message the check throws.
        RuntimeException empty = assertThrows(RuntimeException.class, () -> AuxilliaryDocumentSigningService.checkInputData(
                new RemoteDocument(new byte[0], "empty.pdf"), new RemoteSignatureParameters(), token, key, service));
        assertEquals("Садржај документа за потпис је празан!", empty.getMessage());
        // A one-byte document is not empty, which leaves the null token to cause the
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> AuxilliaryDocumentSigningService.checkInputData(
                new RemoteDocument(new byte[1], "a.pdf"), new RemoteSignatureParameters(), null, key, service));
    }

    @Test
    void resolvesTimestampAuthenticationFromSettings() {
        // A user name and password select the login configurer even though the later arguments are
        // also set.
        assertInstanceOf(TimestampDataLoaderLoginAuthenticationConfigurer.class,
                TimestampDataLoaderAuthenticationConfigurer.getAutoresolvedConfigurer("http://x", "user", "p", null, "p", "PKCS12"));
        // A blank user name with no password falls through to the SSL configurer built from the
        // later arguments.
        assertInstanceOf(TimestampDataLoaderSSLAuthenticationConfigurer.class,
                TimestampDataLoaderAuthenticationConfigurer.getAutoresolvedConfigurer("http://x", " ", null, null, "p", "PKCS12"));
        // With nothing set, no configurer is returned.
        assertNull(TimestampDataLoaderAuthenticationConfigurer.getAutoresolvedConfigurer("http://x", null, null, null, null, null));
        // A blank URL is refused outright.
        assertThrows(IllegalArgumentException.class, () -> TSPSourceUtils.fromParameters(" ", null, null, 1, 1, Map.of()));
    }

    @Test
    void collapsesLevelsAndGreets() {
        // A format-specific level collapses to its format-independent baseline; a level outside
        // the ETSI baselines maps to null.
        assertEquals(BasicSignatureLevel.BASELINE_LT, BasicSignatureLevel.valueBySignatureLevel(SignatureLevel.XAdES_BASELINE_LT));
        assertNull(BasicSignatureLevel.valueBySignatureLevel(SignatureLevel.XML_NOT_ETSI));
        // System.out is swapped for a buffer to capture what App.main prints, and restored in
        // finally so later output goes to the console even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertEquals("Hello World!", out.toString().trim());
    }
}
