package testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import standin.PortalServer;

/**
 * What the signing tests share, made once a run: a test CA whose CRL the portal stand-in serves, a
 * qualified signer certificate of it on the softhsm2 token, and a truststore file trusting the CA.
 */
public final class SigningFixture {
    public static final String APP_VERSION = "1.0.0";
    private static SigningFixture instance;

    public final TestPki ca;
    public final PortalServer portal;
    public final Path folder;
    public final Path trustStore;

    private SigningFixture() throws Exception {
        folder = Files.createTempDirectory("apr-portal");
        portal = new PortalServer(0, folder, APP_VERSION, "http://127.0.0.1/preuzimanje").start();
        ca = TestPki.ca("CN=Test CA, O=Test Org, C=RS");
        Files.write(folder.resolve("ca.crl"), ca.crl());
        TestPki signer = TestPki.issue("CN=Petar Petrovic 1234, C=RS", ca, 30, false, url("/files/ca.crl"), true, true);
        SoftHsm.init(signer, ca.certificate);
        trustStore = folder.resolve("truststore.xml");
        Files.writeString(trustStore, "<truststore><version>7.0</version><trust-list><trust><id>MUP</id><certificate-list><certificate>"
                + Base64.getEncoder().encodeToString(ca.certificate.getEncoded())
                + "</certificate></certificate-list></trust></trust-list></truststore>");
        WizardDriver.startFx();
    }

    public static synchronized SigningFixture get() throws Exception {
        if (instance == null) {
            instance = new SigningFixture();
        }
        return instance;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + portal.getPort() + path;
    }
}
