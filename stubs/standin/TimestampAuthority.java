/*
 * Stand-in for the online timestamp authority (RFC 3161 over HTTP POST) that the signing library
 * asks for timestamps. It is not part of the program: tests and tries on this machine use it.
 * Listens on 127.0.0.1 only; it makes its own TSA key and certificate.
 *
 * Start: TimestampAuthority PORT [USERNAME PASSWORD]
 * With a username and password it refuses requests without that basic authentication.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimestampAuthority {
    private final HttpServer server;
    private final TimeStampResponseGenerator generator;
    private final String expectedAuthorization;
    private final AtomicLong serial = new AtomicLong(1);
    /** The `hash` header and the message imprint (Base64) of the last request answered. */
    public volatile String lastHashHeader;
    public volatile String lastImprint;

    public TimestampAuthority(int port, String username, String password) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair();
        X500Name name = new X500Name("CN=Test TSA, O=Stand-in, C=RS");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3600_000L), new Date(now + 365L * 24 * 3600_000L), name, keyPair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // The certificate is self-signed and is the only one sent with each token. A public
        // timestamp authority's certificate is instead issued under a CA that validators can
        // trust.
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);

        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
        generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        expectedAuthorization = username == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public TimestampAuthority start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            if (expectedAuthorization != null
                    && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
            synchronized (this) {
                lastHashHeader = exchange.getRequestHeaders().getFirst("hash");
                lastImprint = Base64.getEncoder().encodeToString(request.getMessageImprintDigest());
                // Serials restart at 1 with each instance, whereas a real authority keeps serials
                // unique across all the tokens it issues.
                answer = generator.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date()).getEncoded();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
        } catch (Exception e) {
            // A body that cannot be parsed as a request gets HTTP 400 with the exception text. RFC
            // 3161 instead answers with a TimeStampResp carrying a rejection status.
            status = 400;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        TimestampAuthority tsa = new TimestampAuthority(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        tsa.start();
        System.out.println("Timestamp authority stand-in on http://127.0.0.1:" + tsa.getPort() + "/");
    }
}
