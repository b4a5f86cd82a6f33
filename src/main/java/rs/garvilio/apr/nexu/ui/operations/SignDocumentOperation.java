/*
 * Runs the signing step of a wizard: it takes the document loaded earlier from the shared
 * wizardSettings map, accepts only XML or PDF, lets the user choose visible-signature options for
 * PDFs, then signs with the token and key stored in the same map and puts the result back under
 * "signedDocument". RunOperation does the work off the FX thread and pushes each GUI change
 * through runFXandWait. It then checks operationResult, which the Back and Continue handlers from
 * getGuiPane set through signalEnd. For a manual image position, the Continue handler opens a
 * preview dialog and stores the chosen position, builder and date in wizardSettings, and
 * RunOperation reads them back when signing. getGuiPane must run before RunOperation, because it
 * is what assigns guiController.
 */
package rs.garvilio.apr.nexu.ui.operations;

import com.beltefen.libs.dss.signing.services.AuxilliaryDocumentSigningService;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.ws.converter.RemoteDocumentConverter;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureImageParameters;

import java.io.IOException;
import java.util.Date;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureParameters;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition.SimpleImagePosition;
import rs.garvilio.apr.nexu.ui.PdfPreviewController;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.PDFSignatureImageParametersBuilder;

/**
 * Wizard step with no result value; its output is the "signedDocument" entry it writes into
 * wizardSettings.
 */
public class SignDocumentOperation extends WizardOperation<Void> 
{
	private static final Logger logger = LoggerFactory.getLogger(SignDocumentOperation.class);
	
	// GUI
	private SignDocumentPaneController guiController;
	//auto continue the operation
	private boolean autocomplete;	
	//signing service
	AuxilliaryDocumentSigningService docSigningService;
	

	/**
	 * Supplies the default visible-signature flags and the configured signature level; it is
	 * dereferenced without a null check in RunOperation.
	 */
	private AppConfig appConfig;
	
	/**
	 * Fails fast on a missing signing service, but appConfig is stored without a check.
	 */
	public SignDocumentOperation(AuxilliaryDocumentSigningService docSigningService, boolean doAutocomplete, AppConfig appConfig)
	{
		if (docSigningService == null)
		{
			throw new RuntimeException("Error, docSigningService service is null");
		}
		
		this.docSigningService = docSigningService;		
		//set auto continue
		this.autocomplete = doAutocomplete;
		
		this.appConfig = appConfig;
		
		//set Title
		this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.sign.title"));
	}	
	
	/**
	 * Checks the document, waits for the user's choice, then builds the parameters and signs; it
	 * returns PREVOUS when the user goes back and NEXT after a successful signature.
	 */
	@Override
	public OperationOutcome RunOperation() throws Exception 
	{
		/// --- GET options & stuff from wizzard Settings
		// get loaded dss document
		DSSDocument dssDocument = (DSSDocument)wizzardSettings.get("dssDocument");

		// verify if null
		if (dssDocument == null)
		{
			// show missing document error
			runFXandWait(()->{
				// Continue is disabled here, so only Back can end this state; any outcome other
				// than PREVOUS is treated as an illegal transition.
				guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.sign.error.nodocument"));
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(true);
			});
			
			// user canceled
			if (this.operationResult == OperationOutcome.PREVOUS)
				return OperationOutcome.PREVOUS;
			
			// otherwise something is wrong!
			throw new RuntimeException("Error, bad transition from gui no document error");
		}		
		
		// only XML and PDF documents can be signed
		MimeType mime = dssDocument.getMimeType();
		// Only these two types pass; anything else shows its MIME string in the error status and
		// can only go back.
		if (mime != MimeTypeEnum.XML && mime != MimeTypeEnum.PDF)
		{
			// bad mime type
			runFXandWait(()->{
				guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.sign.error.badmimetype") + mime.getMimeTypeString());
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(true);
			});

			// user canceled
			if (this.operationResult == OperationOutcome.PREVOUS)
				return OperationOutcome.PREVOUS;
			
			// otherwise something is wrong!
			throw new RuntimeException("Error, bad transition from gui bad mimetype error");
		}
		
		// --- RUN GUI
		if (mime == MimeTypeEnum.PDF)
		{			
			// PDF path: both buttons are enabled and the image options are shown, so the user can
			// pick visible-signature settings before continuing.
			runFXandWait(()->{
				//set status
				getWorkingProperty().setValue(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.sign.status.pdf"));
				guiController.getBackButton().setDisable(false);
				guiController.getContinueButton().setDisable(false);
				// set some "Image type" options for image signature
				guiController.SetImageBoxVisible(true);
				guiController.SetDisableImageBox(false);

				// Check signature request for instructions
				AprSignatureRequest sigRequest = (AprSignatureRequest)wizzardSettings.get("signatureRequest");
				// The request's own mandatory flag, when non-null, replaces the configured
				// default; each nested object is null-checked because any level may be absent.
				boolean visibleMandatory = appConfig.isVisibleSignatureDefaultMandatory();
				if (sigRequest != null)
				{
					if (sigRequest.getVisibleSignatureParameters() != null)
					{
						if (sigRequest.getVisibleSignatureParameters().getMandatory() != null)
						{
							visibleMandatory = sigRequest.getVisibleSignatureParameters().getMandatory();
						}
					}
				}
				// A mandatory signature is always checked and its checkbox locked; e.g. config
				// enabled=true with request mandatory=false gives a checked box the user may
				// clear.
				boolean visibleEnabled = visibleMandatory || this.appConfig.isVisibleSignatureDefaultEnabled();
				guiController.setImageEnabled(visibleEnabled);
				guiController.setImageCheckboxDisabled(visibleMandatory);
				
				// set position if set
				if (sigRequest != null)
				{
					if (sigRequest.getVisibleSignatureParameters() != null)
					{
						// A strict position selects and locks the combo, while a default position
						// only preselects it; setSelectedPosition matches names case-insensitively
						// and ignores unknown strings, leaving the current selection.
						if (sigRequest.getVisibleSignatureParameters().getPosition() != null)
						{
							// set strict
							guiController.setSelectedPosition(sigRequest.getVisibleSignatureParameters().getPosition());
							guiController.setImagePositionComboDisabled(true);
						}
						else if (sigRequest.getVisibleSignatureParameters().getDefaultPosition() != null)
						{
							// set default position
							guiController.setSelectedPosition(sigRequest.getVisibleSignatureParameters().getDefaultPosition());
							guiController.setImagePositionComboDisabled(false);
						}						
					}
				}
			});
			
			// get click status
			// user canceled
			if (this.operationResult == OperationOutcome.PREVOUS)
				return OperationOutcome.PREVOUS;
			
			// otherwise something is wrong!
			if (this.operationResult != OperationOutcome.NEXT)
				throw new RuntimeException("Error, bad transition from gui sign PDF document");
			
			//continue button
			runFXandWait(()->{
				// After Continue, the controls are locked so the image settings cannot change
				// while RunOperation reads them below.
				getWorkingProperty().setValue(true);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.sign.status.signing"));
				guiController.getBackButton().setDisable(true);
				guiController.getContinueButton().setDisable(true);	
				// set some "Image type" options for image signature
				guiController.SetDisableImageBox(true);
				
				// send signal
				signalEnd(null);
			});				
		} else 
		{
			// XML path has no user choices: it goes straight to the signing state and hides the
			// image box.
			runFXandWait(()->{
				getWorkingProperty().setValue(true);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.sign.status.signing"));
				guiController.getBackButton().setDisable(true);
				guiController.getContinueButton().setDisable(true);	
				// prevent image box from showing
				guiController.SetImageBoxVisible(false);
				// send signal
				signalEnd(null);
			});
		}
		
		try 
		{				
			// --- get setting parameters
			DSSPrivateKeyEntry selectedKey = (DSSPrivateKeyEntry)wizzardSettings.get("selectedKey");
			SignatureTokenConnection token = (SignatureTokenConnection)wizzardSettings.get("signatureToken");
			DigestAlgorithm signatureAlgo = (DigestAlgorithm) wizzardSettings.get("defaultSignatureAlgo");
			// SHA-256 is the fallback when no default algorithm was stored; a request value below
			// may still override it.
			if (signatureAlgo == null)
				signatureAlgo = DigestAlgorithm.SHA256;
			
			// check if token is null
			if (token == null)
			{
				// Thrown inside the try, so it reaches the caller as a KDPException like every
				// other signing failure.
				throw new RuntimeException("Signature token connection cannot be found.");
			}
			
			//--- document to sign
			RemoteDocument docToSign = new RemoteDocument(DSSUtils.toByteArray(dssDocument), dssDocument.getName());
			
			// -- SIGNATURE PARAMETERS --
			
			logger.debug("Signing - building signature parameters");
			
			// The base level is the LT baseline for the document's format; the next line swaps the
			// "-LT" part of its text form for "-" plus the configured level, e.g. a configured "T"
			// turns "...-BASELINE-LT" into "...-BASELINE-T".
			SignatureLevel signatureLevel = (mime == MimeTypeEnum.XML) ? 
					SignatureLevel.XAdES_BASELINE_LT : SignatureLevel.PAdES_BASELINE_LT;			
			signatureLevel = SignatureLevel.valueByName(signatureLevel.toString().replace("-LT", "-"+this.appConfig.getSignLevel()));
			
			// Set Date
			Date signingDate = new Date();
			
			// Enveloped packaging is the default unless the request names another.
			SignaturePackaging signaturePackaging = SignaturePackaging.ENVELOPED;
			
			// Check if wizzard signature parameters exists
			AprSignatureRequest sigRequest = (AprSignatureRequest)wizzardSettings.get("signatureRequest");
			// parameters check
			AprSignatureParameters signatureParameters = (sigRequest == null ? null : sigRequest.getSignatureParameters());
			// Request parameters override level, packaging and digest one by one; a null or empty
			// string keeps the value computed above.
			if (signatureParameters != null)
			{
				// signature leverl
				String levelStr = signatureParameters.getLevel();
				if (levelStr != null && !levelStr.isEmpty()) {
					// This replaces the level entirely, including the configured sign level
					// applied above.
					signatureLevel = SignatureLevel.valueByName(levelStr);
				}
				
				// signature package
				String packageStr = signatureParameters.getPackaging();
				if (packageStr != null && !packageStr.isEmpty()) {
					// valueOf needs the exact enum name; an unknown name throws and is reported as
					// a signing error.
					signaturePackaging = SignaturePackaging.valueOf(packageStr);
				}
				
				// digest algorithm
				String digalgStr = signatureParameters.getDigestAlgo();
				if (digalgStr != null && !digalgStr.isEmpty()) {					
					signatureAlgo = DigestAlgorithm.forName(digalgStr);
				}				
			}
						
			// build image parameters for PDF/PKCS7
			RemoteSignatureImageParameters imageParameters = null;
			// Image parameters exist only when the checkbox is selected; otherwise null is passed
			// and no visible signature is requested.
			if (mime == MimeTypeEnum.PDF || mime == MimeTypeEnum.PKCS7)
				if (guiController.isImageEnabled())
				{
					// -- SIGNATURE IMAGE PARAMETERS --
					try 
					{
						// Manual Image	
						if (guiController.getSelectedImagePosition().getImagePosition() == SimpleImagePosition.MANUAL)
						{
							// Manual branch relies on the three entries the preview dialog's save
							// handler stored; they exist only if the user confirmed a position.
							logger.debug("Building manual pdf signature image parameters");
							PdfPreviewController.SignaturePositionResult result = 
									(PdfPreviewController.SignaturePositionResult) wizzardSettings.get("manualSignaturePositionResult");
							PDFSignatureImageParametersBuilder paramBuilder = (PDFSignatureImageParametersBuilder) wizzardSettings.get("manualParamBuilder");
							// The signature takes the date the placed image shows
							signingDate = (Date) wizzardSettings.get("manualSigningDate");
							//build from working values and positions
							imageParameters = paramBuilder.build();
							// Origin and page chosen in the dialog override whatever placement the
							// builder produced.
							imageParameters.getFieldParameters().setOriginX((float)result.x);
							imageParameters.getFieldParameters().setOriginY((float)result.y);
							imageParameters.getFieldParameters().setPage(result.page);
						} else // All others builds
						{
							logger.debug("Building pdf signature image parameters");
							// Fixed positions get a fresh builder, and the image text uses the
							// same signingDate that is passed to the signing call.
							PDFSignatureImageParametersBuilder paramBuilder = new PDFSignatureImageParametersBuilder();

							//build from working values
							imageParameters = paramBuilder
									.setDocument(dssDocument)
									.setImagePosition(guiController.getSelectedImagePosition().getImagePosition())
									.setToken(selectedKey.getCertificate())
									.setAppConfig(appConfig)
									.setVisibleParams(sigRequest != null ? sigRequest.getVisibleSignatureParameters() : null)
									.setTextLangIndex(guiController.getSelectedImageTextIndex())
									.setSigningDate(signingDate)
									.build();
						}
					} catch (Exception sEx)
					{
						// Wrapped with context, then caught by the outer handler and rethrown as a
						// KDPException.
						throw new RuntimeException("Error building pdf signature image: " + sEx.getMessage(), sEx);
					}
				}					

			// --- SIGN DOCUMENT ---		
			RemoteDocument signedRemoteDocument = this.docSigningService.quickSignDocument(docToSign, signatureAlgo, signingDate, 
					signatureLevel, signaturePackaging,
					null, // timestamp digest algorithm
					imageParameters, token, selectedKey);
			// -- fix the name
			if (signedRemoteDocument != null)
				fixDocumentName(signedRemoteDocument, docToSign.getName());

			// Reached only after quickSignDocument returned; a null result is not renamed and goes
			// to the converter as is.
			logger.debug("Signing - Document signed.");
			
			// wizzard settings - put file to usable DSS format
			wizzardSettings.put("signedDocument", RemoteDocumentConverter.toDSSDocument(signedRemoteDocument));	
			
		} catch (Exception e) {
			logger.error("Error while signign document.", e);
			// Every failure in the block, including a missing token or bad parameters, becomes one
			// DOCUMENT_SIGN_EXCEPTION whose text is the localized prefix plus the cause's message.
			throw new KDPException(AprOperationStatus.DOCUMENT_SIGN_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.sign.error.signing")+e.getMessage(), e);
		}
		
		return OperationOutcome.NEXT;
	}

	
	
	/**
	 * For remote document
	 * @param signedDocument
	 * @param originalName
	 */
	private void fixDocumentName(RemoteDocument signedDocument, String originalName)
	{
		// Inserts the suffix before the last extension, e.g. "ugovor.pdf" gives
		// "ugovor-potpisan.pdf" and "a.tar.gz" gives "a.tar-potpisan.gz".
		StringBuffer finalName = new StringBuffer();
		String extension = "";
		if (StringUtils.isNotEmpty(originalName))
		{
			int dotPosition = originalName.lastIndexOf('.');
			// A dot at index 0 does not count as an extension, so ".config" becomes
			// ".config-potpisan"; a null or empty name falls back to "dokument-potpisan".
			if (dotPosition > 0)
			{
				// has extension, separate
				finalName.append(originalName.substring(0, dotPosition));
				if (originalName.length() > dotPosition)
					extension = originalName.substring(dotPosition);
			} else
			{
				// no extension, take original name
				finalName.append(originalName);
			}
		} else
		{
			// no original document properties found
			finalName.append("dokument");
		}
		
		finalName.append("-potpisan"); // "signed" suffix
		finalName.append(extension);
		
		// set name to signed document
		signedDocument.setName(finalName.toString());
	}
	
	/**
	 * For DSS document
	 * @param signedDocument
	 * @param originalName
	 */
	private void fixDSSDocumentName(DSSDocument signedDocument, String originalName)
	{
		// Applies the same naming rule as fixDocumentName, but to a DSSDocument.
		StringBuffer finalName = new StringBuffer();
		String extension = "";
		if (StringUtils.isNotEmpty(originalName))
		{
			int dotPosition = originalName.lastIndexOf('.');
			if (dotPosition > 0)
			{
				// has extension, separate
				finalName.append(originalName.substring(0, dotPosition));
				if (originalName.length() > dotPosition)
					extension = originalName.substring(dotPosition);
			} else
			{
				// no extension, take original name
				finalName.append(originalName);
			}
		} else
		{
			// no original document properties found
			finalName.append("dokument");
		}
		
		finalName.append("-potpisan"); // "signed" suffix
		finalName.append(extension);
		
		// set name to signed document
		signedDocument.setName(finalName.toString());
	}	

	/**
	 * Loads the pane once and reuses it; the handlers attached here are the only code in this file
	 * that sets the outcome RunOperation waits for.
	 */
	@Override
	public Pane getGuiPane() 
	{
		//if GUI is not set-up
		if (this.guiPane == null)
		{
			// prepare FX loader from /fxml
			FXMLLoader loader = new FXMLLoader();
		    try 
		    {
		        // guiController is taken from this loader, so RunOperation depends on this call
		        // having happened first.
		        this.setGuiPane(  loader.load(this.getClass().getResourceAsStream("/fxml/apr/SignDocumentPane.fxml"))  );
		        guiController = loader.getController();		        
		        // Back always ends the current wait with PREVOUS, in the PDF, XML and error states
		        // alike.
		        guiController.getBackButton().setOnAction(event -> {
					signalEnd(OperationOutcome.PREVOUS);
				});
		        
		        
		        guiController.getContinueButton().setOnAction(event -> {
					DSSDocument dssDocument = (DSSDocument)wizzardSettings.get("dssDocument");
					// Fixed positions continue at once; MANUAL continues only after a position is
					// confirmed in the preview dialog.
					if (guiController.getSelectedImagePosition().getImagePosition() != SimpleImagePosition.MANUAL)
					{
						// for other than MANUAL, proceed with next operation
						signalEnd(OperationOutcome.NEXT);
					} else
					{
						try 
						{
							DSSPrivateKeyEntry selectedKey = (DSSPrivateKeyEntry)wizzardSettings.get("selectedKey");
							AprSignatureRequest sigRequest = (AprSignatureRequest)wizzardSettings.get("signatureRequest");
							// This date is drawn into the preview image and stored with the
							// position, so the signature later uses the same date the user saw.
							Date signingDate = new Date();

							//build from working values
							PDFSignatureImageParametersBuilder paramBuilder = new PDFSignatureImageParametersBuilder();
							paramBuilder
								.setDocument(dssDocument)
								.setImagePosition(guiController.getSelectedImagePosition().getImagePosition())
								.setToken(selectedKey.getCertificate())
								.setAppConfig(appConfig)
								.setVisibleParams(sigRequest != null ? sigRequest.getVisibleSignatureParameters() : null)
								.setTextLangIndex(guiController.getSelectedImageTextIndex())
								.setSigningDate(signingDate);
							
							// Renders the image that the dialog shows for placement, using the
							// same builder settings that will later produce the real parameters.
							Image signaturePreviewImage = paramBuilder.getSignaturePreviewImage();
							
							//prepare dialog
							FXMLLoader previewLoader = new FXMLLoader(getClass().getResource("/fxml/apr/PdfPreviewWindow.fxml"));
							
							Parent root = previewLoader.load();
							PdfPreviewController controller = previewLoader.getController();
							// Fixed preview window size in pixels.
							Scene scene = new Scene(root, 620, 870);
							scene.getStylesheets().add(getClass().getResource("/styles/wizard.css").toString());
							
							Stage previewStage = new Stage();
							previewStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));							
							// Application-modal, so the wizard cannot be used until the preview
							// closes.
							previewStage.initModality(Modality.APPLICATION_MODAL);
							previewStage.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.manual.pdfPreview.title"));							
							previewStage.setScene(scene);
							
							//prepare controller
							controller.setDssDocument(dssDocument);
							controller.setSignatureImage(signaturePreviewImage);
							controller.setStage(previewStage); 
							
							// Only a confirmed result is stored and followed by NEXT; closing the
							// dialog without saving leaves the step waiting on this pane.
							controller.setOnSave(()->{
								PdfPreviewController.SignaturePositionResult result = controller.getResult();
								if (result != null && result.confirmed) 
								{
									// handle saved
									wizzardSettings.put("manualSignaturePositionResult", result);
									// The builder is stored so RunOperation builds the image from
									// the same configured instance that produced the preview.
									wizzardSettings.put("manualParamBuilder", paramBuilder);
									wizzardSettings.put("manualSigningDate", signingDate);
									previewStage.close();	
									// finally - add next signal to the end
									signalEnd(OperationOutcome.NEXT);
								}
							});
							
							controller.setup();
							previewStage.show();

						}catch(Exception e) {
							// Failures are only logged; the step stays open and the user can press
							// Continue again.
							logger.error("Error opening signature position dialog", e);
						}
					}
					
				});
	            
		    } catch (IOException e) {
		        // A missing or broken pane layout cannot be recovered here, so it is rethrown
		        // unchecked.
		        throw new RuntimeException(e);
		    }
		}
		
		return guiPane;
	}
	

}
