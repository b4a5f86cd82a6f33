/*
 * Drives SignatureControllerImpl's signing wizard directly, without the HTTP layer, against a
 * SoftHSM token listed in a CA database built inline and against the fixture's trust store. Each
 * signing run starts on a pool thread through start(), because the call blocks until the wizard
 * ends; WizardDriver clicks through the steps from the test thread, and the result is awaited
 * afterwards. A small Probe step checks how a wizard step's wait reacts to end signals. The other
 * tests cover cancelling by closing the window, manual placement on an unreadable PDF followed by
 * a step back, and a request with no document data.
 */
package rs.garvilio.apr.nexu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.EnvironmentInfo;

import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import standin.TimestampAuthority;
import testsupport.SigningFixture;
import testsupport.SoftHsm;
import testsupport.TestPki;
import testsupport.WizardDriver;

class SignatureWizardTest {
	/**
	 * One controller shared by every test, prepared once with data loaders, token connections and
	 * the validation context.
	 */
	private static SignatureControllerImpl controller;
	private static TimestampAuthority tsa;

	@BeforeAll
	static void setUp() throws Exception {
		SigningFixture fixture = SigningFixture.get();
		// LT, as shipped: the timestamp comes from the TSA stand-in, the revocation data from the
		// CRL the portal stand-in serves.
		tsa = new TimestampAuthority(0, null, null).start();
		AppConfig appConfig = new AppConfig();
		appConfig.setTimestampUrl("http://127.0.0.1:" + tsa.getPort() + "/tsa");
		controller = new SignatureControllerImpl(appConfig, new AprUserSettings());
		controller.setupDataLoaders();
		// The only token connection known is the SoftHSM library at slot 0, listed for Linux under
		// MUP.
		controller.initTokenConnections(JAXB.unmarshal(new StringReader("<ca-database><version>1.0</version><ca-list>"
				+ "<ca><id>MUP</id><alias>MUP</alias><platform-list><platform><family>LINUX</family><pkcs11-list>"
				+ "<pkcs11><alias>softhsm</alias><library>" + SoftHsm.LIBRARY + "</library><slotIndex>0</slotIndex></pkcs11>"
				+ "</pkcs11-list></platform></platform-list></ca></ca-list></ca-database>"), CertificateAuthorityTokenDB.class),
				EnvironmentInfo.buildFromSystemProperties());
		controller.initValidationContext(JAXB.unmarshal(fixture.trustStore.toFile(), ValidationDatastore.class));
	}

	@AfterAll
	static void tearDown() {
		tsa.stop();
	}

	/**
	 * The document is carried in the request and the signed result comes back in the response, so
	 * no portal is involved.
	 */
	private static AprSignatureRequest request(byte[] data, String name) {
		AprSignatureRequest request = new AprSignatureRequest();
		request.setDocumentOrigin(AprSignatureRequest.FILE_ORIGIN_IN_REQUEST);
		request.setDocumentData(data);
		request.setDocumentName(name);
		request.setDocumentDestination(AprSignatureRequest.RESULT_IN_RESPONSE);
		return request;
	}

	private static CompletableFuture<AprSignatureResponse> start(AprSignatureRequest request) {
		// Runs on a pool thread because the call blocks until the wizard ends. Checked exceptions
		// are wrapped in a RuntimeException, so a failed future's get() throws an
		// ExecutionException whose cause is that RuntimeException, whose cause in turn is the
		// original exception.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return controller.signDocumentWizard(request);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void signsPdfAtLtWithVisibleSignatureAtChosenPositionThenXml() throws Exception {
		CompletableFuture<AprSignatureResponse> pdfRun = start(request(TestPki.samplePdf(), "ugovor.pdf"));
		WizardDriver.passCardTokenAndCertificate();
		WizardDriver.select("wizard.operation.sign.title", "imagePositionCombo", 3);
		WizardDriver.press("wizard.operation.sign.title", "continueButton");
		DSSDocument signedPdf = pdfRun.get(120, TimeUnit.SECONDS).getSignedDocument();
		assertEquals("ugovor-potpisan.pdf", signedPdf.getName());
		// LT needs both the timestamp and the CRL, each reached through the data loaders set up
		// once for the controller.
		assertEquals(SignatureLevel.PAdES_BASELINE_LT, TestPki.validatedLevel(signedPdf));
		try (PDDocument pdf = PDDocument.load(signedPdf.openStream())) {
			// The first widget of the first signature field gives the placed rectangle, which is
			// checked with a tolerance of one point.
			PDRectangle field = pdf.getSignatureFields().get(0).getWidgets().get(0).getRectangle();
			// BOTTOM_LEFT with no offsets: the field sits in the page's lower left corner.
			assertEquals(0, field.getLowerLeftX(), 1);
			assertEquals(0, field.getLowerLeftY(), 1);
			assertEquals(50, field.getHeight(), 1);
		}

		byte[] xml = "<?xml version=\"1.0\"?><prijava><firma>Test</firma></prijava>".getBytes(StandardCharsets.UTF_8);
		CompletableFuture<AprSignatureResponse> xmlRun = start(request(xml, "prijava.xml"));
		// The XML run needs no press on the sign step; its result is awaited right after the
		// certificate is chosen.
		WizardDriver.passCardTokenAndCertificate();
		assertEquals(SignatureLevel.XAdES_BASELINE_LT, TestPki.validatedLevel(xmlRun.get(120, TimeUnit.SECONDS).getSignedDocument()));
	}

	/** A step that runs one wait and tells its result. */
	private static class Probe extends WizardOperation<Void> {
		/**
		 * runFXandWait runs the block and waits until a signal ends the wait; operationResult then
		 * holds the value of the signal that ended it.
		 */
		Object waitFor(Runnable block) {
			runFXandWait(block);
			return operationResult;
		}

		@Override
		public OperationOutcome RunOperation() {
			return null;
		}

		@Override
		public Pane getGuiPane() {
			return null;
		}
	}

	@Test
	void firstSignalOfAWaitDecidesAndSignalsOutsideAWaitEndNothing() {
		Probe probe = new Probe();
		// A signal sent while no wait is in progress is dropped and does not decide the next wait.
		probe.signalEnd("outside");
		// Two signals inside one wait: the first decides the result and the second is ignored.
		assertEquals("first", probe.waitFor(() -> {
			probe.signalEnd("first");
			probe.signalEnd("second");
		}));
		probe.signalEnd("outside");
		// A signal sent from another thread ends a wait that is still in progress.
		assertEquals("later", probe.waitFor(() -> new Thread(() -> probe.signalEnd("later")).start()));
	}

	@Test
	void closingTheWindowCancels() throws Exception {
		CompletableFuture<AprSignatureResponse> run = start(request(TestPki.samplePdf(), "a.pdf"));
		WizardDriver.closeWizard("wizard.operation.carddetect.title", "continueButton");
		// A cancelled wizard yields null instead of a response.
		assertNull(run.get(60, TimeUnit.SECONDS));
	}

	@Test
	void manualPlacementOnAnUnreadablePdfOpensNoPreviewAndBackLeavesNoCertificateDetails() throws Exception {
		// Plain text bytes named as a PDF; index 4 picks manual placement, whose preview cannot
		// open on a document that is not a PDF.
		CompletableFuture<AprSignatureResponse> run = start(request("nije pdf".getBytes(StandardCharsets.UTF_8), "los.pdf"));
		WizardDriver.passCardTokenAndCertificate();
		WizardDriver.select("wizard.operation.sign.title", "imagePositionCombo", 4);
		WizardDriver.press("wizard.operation.sign.title", "continueButton");
		String preview = GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.manual.pdfPreview.title");
		// The preview window is looked for by its localized title among all showing stages, on the
		// FX thread.
		assertFalse(WizardDriver.fx(() -> Window.getWindows().stream()
				.anyMatch(window -> window.isShowing() && window instanceof Stage && preview.equals(((Stage) window).getTitle()))));
		// Back to the certificate step: its list is read again (Continue goes off), with nothing selected.
		WizardDriver.press("wizard.operation.sign.title", "backButton");
		while (WizardDriver.usable("continueButton")) {
			Thread.sleep(50);
		}
		WizardDriver.waitFor("wizard.operation.keyload.title", "certificateListView");
		// Nothing is selected after the list is read again, so the details button stays disabled.
		assertFalse(WizardDriver.usable("detailsButton"));
		WizardDriver.closeWizard("wizard.operation.keyload.title", "certificateListView");
		assertNull(run.get(60, TimeUnit.SECONDS));
	}

	@Test
	void requestWithoutDocumentDataEndsInTheStepsException() throws Exception {
		// Null data gets past the card step and fails in a later step; that step's own message
		// comes out two causes deep because of start()'s wrapping.
		CompletableFuture<AprSignatureResponse> run = start(request(null, "a.pdf"));
		WizardDriver.press("wizard.operation.carddetect.title", "continueButton");
		Exception failure = assertThrows(Exception.class, () -> run.get(60, TimeUnit.SECONDS));
		assertEquals("Document data missing from request", failure.getCause().getCause().getMessage());
	}
}
