/*
 * Stand-in for the business registry portal's server, which the signing app talks to: it serves
 * documents to download and CRL files from a folder, keeps the signed documents uploaded to it in
 * that folder, and answers the version check. Not part of the program: tests and tries on this
 * machine use it. Listens on 127.0.0.1 only.
 *
 * Start: PortalServer PORT FOLDER VERSION DOWNLOAD_LINK
 *   GET  /files/NAME   the file NAME of the folder (application/pdf, application/xml, application/pkix-crl)
 *   POST /upload/NAME  keeps the request body as the file NAME of the folder, answers 200
 *   GET  /version      {"version": VERSION, "downloadLink": DOWNLOAD_LINK}
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalServer {
    private final HttpServer server;
    private final Path folder;
    private volatile String version;
    private final String downloadLink;

    public PortalServer(int port, Path folder, String version, String downloadLink) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.version = version;
        this.downloadLink = downloadLink;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::download);
        server.createContext("/upload/", this::upload);
        server.createContext("/version", exchange -> answer(exchange, 200, "application/json",
                "{\"version\": \"" + this.version + "\", \"downloadLink\": \"" + this.downloadLink + "\"}"));
    }

    /** The version the version check answers from now on. */
    public void setVersion(String version) {
        this.version = version;
    }

    public PortalServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file of the folder that the request's path names after its context, or null. */
    private Path file(HttpExchange exchange, String context) {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(context.length())).normalize();
        return file.startsWith(folder) && !file.equals(folder) ? file : null;
    }

    private void download(HttpExchange exchange) throws IOException {
        Path file = file(exchange, "/files/");
        if (file == null || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".xml") ? "application/xml"
                : name.endsWith(".crl") ? "application/pkix-crl" : "application/octet-stream";
        answer(exchange, 200, type, Files.readAllBytes(file));
    }

    private void upload(HttpExchange exchange) throws IOException {
        Path file = file(exchange, "/upload/");
        if (!"POST".equals(exchange.getRequestMethod()) || file == null) {
            answer(exchange, 400, "text/plain", "POST /upload/NAME");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Files.write(file, body);
        answer(exchange, 200, "text/plain", "Primljeno: " + file.getFileName() + " (" + body.length + " B)");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        answer(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                args[2], args[3]).start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + portal.getPort() + "/ serving " + args[1]);
    }
}
