/*
 * Runs the whole local signing program as its main method starts it, against the shared signing
 * fixture, and calls it over HTTP as a web page would while WizardDriver presses the wizard's
 * buttons from the test thread. Each signing call is posted asynchronously, the wizard is then
 * driven, and only after that is the answer awaited and parsed as JSON. The tests are ordered
 * because they share one running program, one user-settings file and the fixture portal, whose
 * reported version one test changes and then restores.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.InMemoryDocument;

import jakarta.xml.bind.JAXB;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Hyperlink;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.model.FileUserSettings;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;
import rs.garvilio.apr.nexu.util.WebTestTask;
import testsupport.SigningFixture;
import testsupport.SoftHsm;
import testsupport.TestPki;
import testsupport.WizardDriver;

/**
 * The program as its main starts it, called as the portal's page calls it, the wizard's buttons
 * pressed as a user would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalSigningServiceTest {
	/**
	 * One client serves every call; post() always targets the first program started, whose URL is
	 * kept in service.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static SigningFixture fixture;
	/**
	 * The settings file every started program writes to; the first test reads back the connection
	 * the wizard saved there.
	 */
	private static Path userSettings;
	private static String service;

	@BeforeAll
	static void startProgram() throws Exception {
		fixture = SigningFixture.get();
		userSettings = fixture.folder.resolve("user-settings.xml");
		// Signs at level B and checks the version against the fixture portal, which normally
		// reports the same application version that is configured here, so the check passes.
		service = startMain("trustStorePath=" + fixture.trustStore + "\nsignLevel=B\ncheckVersionSkip=false\ncheckVersionUrl="
				+ fixture.url("/version") + "\naprApplicationVersion=" + SigningFixture.APP_VERSION);
	}

	/** Starts the program with this configuration on a free port; gives the service's URL. */
	private static String startMain(String config) throws Exception {
		// Port 0 makes the system hand out a free port; the socket is closed at once so the
		// program can bind that port itself.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path file = Files.createTempFile(fixture.folder, "apr-nexu", ".properties");
		// The port and the settings path are appended after the given configuration, so each
		// program listens on its own port but all of them share one settings file.
		Files.writeString(file, config + "\nlocalPort=" + port + "\nuserSettingsPath=" + userSettings + "\n");
		AprNexuApplication.main(new String[] { file.toString() });
		return "http://127.0.0.1:" + port;
	}

	/**
	 * Sent asynchronously because the program answers only once the wizard ends, and the test
	 * drives the wizard in the meantime.
	 */
	private static CompletableFuture<HttpResponse<String>> post(String json) {
		return HTTP.sendAsync(HttpRequest.newBuilder(URI.create(service + "/sign")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static JSONObject answer(CompletableFuture<HttpResponse<String>> call) throws Exception {
		// Waits at most 120 seconds for the response, then parses its body as a single JSON
		// object.
		return (JSONObject) new JSONParser().parse(call.get(120, TimeUnit.SECONDS).body());
	}

	private static String request(String origin, String destination) throws Exception {
		// The document travels inside the request as Base64. The origin and destination URLs point
		// at the fixture portal, the error redirect is handed back on failure, and a visible
		// signature at TOP_LEFT shifted by 10 is requested. Callers switch the origin to remote by
		// replacing the quoted "request" text.
		return "{\"documentOrigin\": \"request\", \"documentName\": \"ugovor.pdf\", \"documentData\": \""
				+ Base64.getEncoder().encodeToString(TestPki.samplePdf()) + "\", \"documentOriginURL\": \"" + fixture.url(origin)
				+ "\", \"documentDestination\": \"" + destination + "\", \"documentDestinationURL\": \""
				+ fixture.url("/upload/potpisan.pdf") + "\", \"errorRedirectURL\": \"https://portal/greska\","
				+ " \"visibleSignatureParameters\": {\"position\": \"TOP_LEFT\", \"xOffset\": 10}}";
	}

	private static SignatureLevel padesLevel(byte[] signed) {
		return TestPki.validatedLevel(new InMemoryDocument(signed));
	}

	@Test
	@Order(1)
	void signsPdfIntoEncodedResponseWithALibraryTheUserAdds() throws Exception {
		// The document is inside the request, so nothing is downloaded; the origin URL points at a
		// path the portal lacks.
		CompletableFuture<HttpResponse<String>> call = post(request("/files/none", "encodedResponse"));
		WizardDriver.press("wizard.operation.carddetect.title", "continueButton");
		// The shipped CA database knows no library: the user adds the token's own.
		WizardDriver.type("wizard.operation.tokentype.title", "aliasField", "moj token");
		WizardDriver.type("wizard.operation.tokentype.title", "libraryField", SoftHsm.LIBRARY);
		WizardDriver.type("wizard.operation.tokentype.title", "slotField", "0");
		WizardDriver.press("wizard.operation.tokentype.title", "addConnectionButton");
		WizardDriver.press("wizard.operation.tokentype.title", "continueButton");
		WizardDriver.enterPin(SoftHsm.PIN);
		WizardDriver.select("wizard.operation.keyload.title", "certificateListView", 0);
		WizardDriver.press("wizard.operation.keyload.title", "continueButton");
		WizardDriver.press("wizard.operation.sign.title", "continueButton");

		JSONObject answer = answer(call);
		assertEquals("OK", answer.get("status"));
		// The signed name is the request's name with -potpisan inserted before the extension:
		// ugovor.pdf becomes ugovor-potpisan.pdf.
		assertEquals("ugovor-potpisan.pdf", answer.get("documentName"));
		assertEquals(SignatureLevel.PAdES_BASELINE_B, padesLevel(Base64.getDecoder().decode((String) answer.get("document"))));
		// The connection added in the wizard is stored in the user-settings file under the POSTA
		// authority.
		assertEquals("moj token", FileUserSettings.load(userSettings)
				.getCustomConnectionList(SerbianCertificationAuthority.POSTA).get(0).getAlias());
	}

	@Test
	@Order(2)
	void downloadsFromPortalAndUploadsTheSignedDocumentBack() throws Exception {
		// The portal serves the fixture folder under /files/, so the document to download is
		// written there first.
		Files.write(fixture.folder.resolve("prijava.pdf"), TestPki.samplePdf());
		CompletableFuture<HttpResponse<String>> call = post(request("/files/prijava.pdf", "remote").replace("\"request\"", "\"remote\""));
		WizardDriver.passCardTokenAndCertificate();
		WizardDriver.press("wizard.operation.sign.title", "continueButton");

		JSONObject answer = answer(call);
		assertEquals("OK", answer.get("status"));
		JSONObject upload = (JSONObject) answer.get("uploadResponse");
		// The JSON parser reads integers as Long, hence 200L.
		assertEquals(200L, upload.get("code"));
		assertTrue(((String) upload.get("body")).startsWith("Primljeno: potpisan.pdf"));
		// The upload to /upload/potpisan.pdf is stored in the fixture folder under that name,
		// where its signature level is checked.
		assertEquals(SignatureLevel.PAdES_BASELINE_B, padesLevel(Files.readAllBytes(fixture.folder.resolve("potpisan.pdf"))));
	}

	@Test
	@Order(3)
	void documentThePortalLacksEndsInDownloadFail() throws Exception {
		// nema.pdf is never written to the folder, so the download that follows the card step
		// fails.
		CompletableFuture<HttpResponse<String>> call = post(request("/files/nema.pdf", "response").replace("\"request\"", "\"remote\""));
		WizardDriver.press("wizard.operation.carddetect.title", "continueButton");

		JSONObject answer = answer(call);
		assertEquals(AprOperationStatus.DOCUMENT_DOWNLOAD_FAIL.getCode(), answer.get("code"));
		assertEquals(AprOperationStatus.DOCUMENT_DOWNLOAD_FAIL.getLabel(), answer.get("label"));
		// The error redirect URL from the request is returned with the failure code.
		assertEquals("https://portal/greska", answer.get("errorRedirectURL"));
	}

	@Test
	@Order(4)
	void newerVersionStopsAtRepeatWithDownloadLinkAndClosingCancels() throws Exception {
		// The portal now reports a newer version than the program's, so the version step stops the
		// wizard.
		fixture.portal.setVersion("2.0.0");
		CompletableFuture<HttpResponse<String>> call = post(request("/files/none", "response"));
		try {
			Hyperlink link = (Hyperlink) WizardDriver.waitFor("wizard.operation.checkversion.title", "downloadLink");
			assertEquals("http://127.0.0.1/preuzimanje", link.getText());
			assertTrue(WizardDriver.usable("repeatButton"));
			assertFalse(WizardDriver.usable("continueButton"));
		} finally {
			// Restored in finally so the repeated check passes and later tests see a matching
			// version even if an assertion above fails.
			fixture.portal.setVersion(SigningFixture.APP_VERSION);
		}
		WizardDriver.press("wizard.operation.checkversion.title", "repeatButton");
		// Closing the wizard at the card step cancels the whole request.
		WizardDriver.closeWizard("wizard.operation.carddetect.title", "continueButton");
		assertEquals("CANCELLED", answer(call).get("status"));
	}

	@Test
	@Order(5)
	void answersShippedVersionsAndRefusesRequestsOfAnotherShape() throws Exception {
		// A second program started with no configuration falls back to its bundled resources; its
		// /version answer must report the versions of the bundled CA database and trust store.
		String shipped = startMain("");
		HttpResponse<String> versions = HTTP.send(HttpRequest.newBuilder(URI.create(shipped + "/version")).build(),
				HttpResponse.BodyHandlers.ofString());
		JSONObject answer = (JSONObject) new JSONParser().parse(versions.body());
		try (InputStream db = getClass().getResourceAsStream("/config/ca-database.xml");
				InputStream store = getClass().getResourceAsStream("/config/truststore.xml")) {
			assertEquals(JAXB.unmarshal(db, CertificateAuthorityTokenDB.class).getVersion(), answer.get("caDatabaseVersion"));
			assertEquals(JAXB.unmarshal(store, ValidationDatastore.class).getVersion(), answer.get("trustStoreVersion"));
		}
		// The version answer allows calls from any origin.
		assertEquals("*", versions.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		// Both posts go to the first program; a field of the wrong type and a misspelled field
		// name are each refused with 400.
		assertEquals(400, post("{\"documentData\": 5}").get().statusCode());
		assertEquals(400, post("{\"documentNaem\": \"a.pdf\"}").get().statusCode());
	}

	@Test
	void webTestTaskReportsThePortalsAnswer() throws Exception {
		// Runs the task on this thread against the portal's /version and reads its result
		// afterwards.
		WebTestTask task = new WebTestTask(fixture.url("/version"), new AppConfig());
		task.run();
		RestOperationResponse response = task.get();
		assertEquals(200, response.getResponseCode());
		assertEquals("OK", response.getResponseStatusReason());
		assertEquals("application/json; charset=UTF-8", response.getResponseContentType());
		assertTrue(response.getResponseBody().contains("\"downloadLink\""));
		// Map.copyOf gives a plain, case-sensitive map, so the key must match the exact casing the
		// response headers use.
		assertEquals(List.of("application/json; charset=UTF-8"), Map.copyOf(response.getResponseHeaders()).get("Content-type"));
		// An answer without a body.
		HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noContent.createContext("/", exchange -> {
			// A length of -1 sends the 204 with no response body at all.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		noContent.start();
		try {
			WebTestTask empty = new WebTestTask("http://127.0.0.1:" + noContent.getAddress().getPort() + "/", new AppConfig());
			empty.run();
			// The task still reports the status code when there is no body to read.
			assertEquals(204, empty.get().getResponseCode());
		} finally {
			// Stopped in finally so the port is freed even if the assertion fails.
			noContent.stop(0);
		}
	}
}
