/*
 * Makes the signing tests' smart card out of a softhsm2 token. init points the softhsm2 config
 * named by SOFTHSM2_CONF at a fresh tokens folder beside it, creates one token with softhsm2-util,
 * and writes the signer's key and certificate chain to it through the SunPKCS11 provider. A static
 * flag makes every later call in the same JVM return at once, so the token's contents come from
 * the first call only.
 */
package testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;

/**
 * Debian's softhsm2 as the smart card: a token, in the folder SOFTHSM2_CONF names, holding a key
 * and its certificate chain.
 */
public final class SoftHsm {
    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "1234";
    private static boolean initialised;

    private SoftHsm() {
    }

    /** Makes a new token at slot list index 0 holding the signer's key and chain (once a run). */
    public static synchronized void init(TestPki signer, X509Certificate... chain) throws Exception {
        if (initialised) {
            return;
        }
        Path config = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Path tokens = config.resolveSibling("tokens");
        // The whole tokens folder is emptied first, so no token from an earlier run is left beside
        // the one created below.
        FileUtils.deleteDirectory(tokens.toFile());
        Files.createDirectories(tokens);
        Files.writeString(config, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n", StandardCharsets.UTF_8);
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "apr", "--pin", PIN,
                "--so-pin", "123456").redirectErrorStream(true).redirectOutput(new File(tokens.toFile(), "init.log")).start();
        // A non-zero exit fails the setup, and the tool's merged output, kept in init.log, goes
        // into the message.
        if (init.waitFor() != 0) {
            throw new IllegalStateException("softhsm2-util failed: " + Files.readString(tokens.resolve("init.log")));
        }
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=import\nlibrary=" + LIBRARY + "\nslotListIndex=0");
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, PIN.toCharArray());
        X509Certificate[] certificates = new X509Certificate[chain.length + 1];
        certificates[0] = signer.certificate;
        System.arraycopy(chain, 0, certificates, 1, chain.length);
        // The PKCS#11 keystore was already logged in with the PIN at load, so the entry's password
        // is null. The signer's certificate leads the chain, followed by the given certificates in
        // order.
        keyStore.setKeyEntry("signer", signer.keyPair.getPrivate(), null, certificates);
        ((AuthProvider) provider).logout();
        initialised = true;
    }
}
