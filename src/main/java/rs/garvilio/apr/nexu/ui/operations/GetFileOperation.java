/*
 * Obtains the document to sign for one wizard step and stores it under the "dssDocument" key of
 * the shared wizard settings, choosing the route by the request's document origin. A local file is
 * picked by the user in the pane, a remote file is fetched by a FileDownloadTask on its own
 * thread, and data carried in the request is wrapped in memory. GUI work runs in blocks handed to
 * runFXandWait, after which the method reads operationResult, the value passed to signalEnd by the
 * pane's Back and Continue handlers or by the download code. guiController is set only in
 * getGuiPane, so the pane must be built before RunOperation runs.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.FileDownloadTask;

public class GetFileOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(GetFileOperation.class);

	/**
	 * Null until getGuiPane loads the FXML for the first time.
	 */
	private GetFilePaneController guiController;
	private AppConfig appConfig;
	
	public GetFileOperation(AppConfig appConfig) {
		super();
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.title"));
		this.appConfig = appConfig;
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		// The request must already be stored under "signatureRequest"; a missing entry or a null
		// origin fails with a NullPointerException at the equals checks below.
		AprSignatureRequest signatureRequest = (AprSignatureRequest) wizzardSettings.get("signatureRequest");
		String originType = signatureRequest.getDocumentOrigin();
		
		if (originType.equals(AprSignatureRequest.FILE_ORIGIN_LOCAL_FILE)) {
			runFXandWait(() -> {
				guiController.showFileSelectForm();
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.browse"));
			});
			
			// operationResult now holds PREVOUS or NEXT from the Back or Continue handler wired in
			// getGuiPane.
			if(operationResult == OperationOutcome.PREVOUS) {
				return OperationOutcome.PREVOUS;
			}else if(operationResult == OperationOutcome.NEXT) {
				// The controller writes the chooser's absolute path into this label, and Continue
				// is enabled only once a file has been chosen, so the text is a real path here.
				String filePath = guiController.getSelectedFileLabel().getText();
				FileDocument dssDocument = new FileDocument(filePath);
				
				wizzardSettings.put("dssDocument", dssDocument);
				
				// Stored in the config; getGuiPane seeds the chooser's start folder from
				// appConfig.getLastPickedFilePath.
				appConfig.setLastFilePath(filePath);
				
				return OperationOutcome.NEXT;
			}else {
				//this shouldn't happen
				assert(false): "Unexpected get cert operation outcome: "+operationResult;
			}
		}else if(originType.equals(AprSignatureRequest.FILE_ORIGIN_REMOTE_FILE)) {
			runFXandWait(() -> {
				guiController.showFileDownloadForm();
				this.signalEnd(null);
			});
			//check if we already downloaded the file
			Object oldDocument = wizzardSettings.get("dssDocument");
			
			// Downloading only when no document is stored lets a return to this step reuse an
			// earlier download.
			if(oldDocument == null) {
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloading"));
					// Back stays disabled for the whole download and is enabled again in the
					// finally block below.
					guiController.getBackButton().setDisable(true);
					this.signalEnd(null);
				});
								
				//start download of remote file
				FileDownloadTask downloadTask = new FileDownloadTask(signatureRequest.getDocumentOriginURL(), appConfig);
				
				runFXandWait(() -> {
					downloadTask.setOnFailed((event) -> {
						logger.error("Download failed!");
						this.signalEnd(null);
					});
					downloadTask.setOnSucceeded((event) ->{
						logger.info("Download success.");
						this.signalEnd(null);
					});
					downloadTask.setOnCancelled((event) -> {
						logger.info("Download canceled");
						this.signalEnd(null);
					});
					
					//do the download
					new Thread(downloadTask).start();
				});
				
				//get downloaded file (task will throw an exception if one occurred during file download)
				runFXandWait(() -> {
					DSSDocument downloadedDocument = null;
					try {
						// A failure inside the task surfaces here as an ExecutionException whose
						// cause is the task's own exception.
						downloadedDocument = downloadTask.get();
						
						if(downloadTask.getException() != null) {
							if(! (downloadTask.getException() instanceof KDPException)) {
								throw downloadTask.getException();
							}else {
								this.signalEnd(downloadTask.getException());
							}
						}
						
						this.signalEnd(downloadedDocument);
						
					} catch (Throwable e) {
						logger.error("Error while downloading document for signature.", e);
						
						Throwable toThrow = e;
						
						if(e instanceof ExecutionException) {
							toThrow = e.getCause();
							
							if(toThrow instanceof KDPException) {
								this.signalEnd(toThrow);
							}
						}
						
						// Every caught failure ends as a KDPException with status
						// DOCUMENT_DOWNLOAD_EXCEPTION; its message is the localized prefix plus
						// the root cause message, so an IOException("timeout") cause appends
						// "IOException: timeout".
						Exception newE = new KDPException(AprOperationStatus.DOCUMENT_DOWNLOAD_EXCEPTION, 
								GlobalRBundle.getBundle().getString("wizard.operation.getfile.error.download")+
								ExceptionUtils.getRootCauseMessage(toThrow),
								toThrow);
						
						this.signalEnd(newE);
						
					} finally {
						guiController.getBackButton().setDisable(false);
					}
				});
				
				//result will either be an exception or the downloaded document
				if(operationResult instanceof Exception) {
					// Rethrown so the wizard code that calls RunOperation handles the error.
					throw (Exception) operationResult;
				}else if(operationResult instanceof DSSDocument){
					// Stored so later steps, and a later visit to this step, use the same
					// document.
					wizzardSettings.put("dssDocument", operationResult);
					return OperationOutcome.NEXT;
				}else {
					throw new RuntimeException("Error executing document download, unknown operation result: "+ operationResult);
				}				
			}else {
				//file is already downloaded
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.downloaded"));
					// showFileDownloadForm hid Continue, so it is shown and enabled again for a
					// document that is already downloaded.
					guiController.getContinueButton().setVisible(true);
					guiController.getContinueButton().setDisable(false);
				});
			}
		}else if(originType.equals(AprSignatureRequest.FILE_ORIGIN_IN_REQUEST)) {
			Object oldDocument = wizzardSettings.get("dssDocument");
			
			if(oldDocument == null){
				// Both the bytes and the name are required to build the in-memory document; either
				// one missing stops the step.
				if(signatureRequest.getDocumentData() == null) {
					throw new RuntimeException("Document data missing from request");
				}
				
				if(signatureRequest.getDocumentName() == null) {
					throw new RuntimeException("Document name missing from request");
				}
				
				DSSDocument dssDocument = new InMemoryDocument(signatureRequest.getDocumentData(), signatureRequest.getDocumentName());

				wizzardSettings.put("dssDocument", dssDocument);
				
				return OperationOutcome.NEXT;
			}else {
				runFXandWait(() -> {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.status.dataready"));
				});
			}			
		}
		else {
			assert(false): "Unrecognized type of document origin: "+originType;
		}
		
		// Branches that reach this point without returning yield operationResult when it is an
		// OperationOutcome, and null for any other value.
		if(operationResult instanceof OperationOutcome) {
			return (OperationOutcome) operationResult;
		}else {
			return null;
		}
		
		
	}


	@Override
	public Pane getGuiPane() {
		// Loaded once; later calls reuse the same pane and controller.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/GetFilePane.fxml")));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The controller exists only after load, which is why guiController stays null until
			// this method has run.
			guiController = loader.getController();	
			
			// Both forms start hidden until RunOperation picks the one that fits the document
			// origin.
			guiController.getFileDownloadBox().setVisible(false);
			guiController.getFileSelectBox().setVisible(false);
			
			guiController.setStatusText("");
			
			guiController.setInitialFilePath(appConfig.getLastPickedFilePath());
			
			// These two handlers are the source of the PREVOUS and NEXT outcomes that RunOperation
			// reads after its blocks.
			guiController.getBackButton().setOnAction((e) -> this.signalEnd(OperationOutcome.PREVOUS));
			guiController.getContinueButton().setOnAction((e) -> this.signalEnd(OperationOutcome.NEXT));

		}

		return guiPane;
	}

}
