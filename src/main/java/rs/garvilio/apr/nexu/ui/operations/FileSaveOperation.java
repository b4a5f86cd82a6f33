/*
 * Delivers the signed document that earlier wizard steps left in the shared settings, choosing the
 * route from the request's document destination. For a local file it asks on the FX thread for a
 * save location, confirms a cancellation, writes the document and reports the path. For an upload
 * it runs a FileUploadTask on its own thread, waits for it to finish and stores the server
 * response under "uploadResponse". Any other destination moves on without doing anything, and save
 * or upload failures surface as KDPException.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.model.DSSDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;
import rs.garvilio.apr.nexu.util.FileUploadTask;

public class FileSaveOperation extends WizardOperation<Void> {

	private static final Logger logger = LoggerFactory.getLogger(FileSaveOperation.class);
	
	/**
	 * Set when getGuiPane loads the FXML and null until then; RunOperation uses it inside every FX
	 * lambda.
	 */
	FileSavePaneController guiController;
	
	/**
	 * Supplies the folder the save dialog starts in, records the path the user saved to, and is
	 * passed to the upload task.
	 */
	private AppConfig appConfig;
	
	public FileSaveOperation(AppConfig appConfig) {
		
		super();
		
		this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.title"));
		this.appConfig = appConfig;
		
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		
		// Both entries must have been put in the settings by earlier steps; a missing request
		// fails at the destination check just below.
		AprSignatureRequest signatureRequest = (AprSignatureRequest)wizzardSettings.get("signatureRequest");
		DSSDocument signedDocument = (DSSDocument)wizzardSettings.get("signedDocument");
		
		if (signatureRequest.getDocumentDestination().equals(AprSignatureRequest.RESULT_AS_LOCAL_FILE)) {
			
			runFXandWait(() -> {
				
				guiController.showSaveFileBox();
				guiController.getContinueButton().setVisible(true);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.save"));
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.savedialog.title"));
				fileChooser.setInitialDirectory(getInitialDirectory());
				fileChooser.setInitialFileName(signedDocument.getName());
				
				
				fileChooser.getExtensionFilters().add(new ExtensionFilter("PDF File", "*.pdf"));
				fileChooser.getExtensionFilters().add(new ExtensionFilter("XML File", "*.xml"));
				fileChooser.getExtensionFilters().add(new ExtensionFilter("All Files", "*"));
				// A name such as contract.PDF gives pdf, so the dialog preselects a *.pdf filter;
				// a name with no usable extension selects a match-all filter instead.
				String origExtension = getExtension(signedDocument.getName());
				
				if(origExtension != null)
					fileChooser.setSelectedExtensionFilter(new ExtensionFilter("sel", "*." +origExtension));
				else 
					fileChooser.setSelectedExtensionFilter(new ExtensionFilter("svi", "*"));
				
				File destinationFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());
				
				// A null result means the dialog was dismissed. The user is then asked to confirm:
				// OK keeps null and gives up saving, while any other answer reopens the save
				// dialog, so the loop ends only with a chosen file or a confirmed cancel.
				while (destinationFile == null) {
					Alert alert = new Alert(AlertType.CONFIRMATION);
					alert.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.title"));
					alert.setHeaderText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.header"));
					alert.setContentText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.confirmationpopup.content"));

					Optional<ButtonType> result = alert.showAndWait();
					if (result.get() == ButtonType.OK){
						break;
					} else {
						// ... user chose CANCEL or closed the dialog
					}
					
					destinationFile = fileChooser.showSaveDialog(guiPane.getScene().getWindow());
				}
				
				// The show message only makes sense if the user eventually saved the signed document
				if (destinationFile != null) {
					guiController.enableOpenInBrowser(true);
					guiController.getSavedToPathLabel().setText(destinationFile.getAbsolutePath());
					appConfig.setLastFilePath(guiController.getSavedToPathLabel().getText());
				} else {
					guiController.enableOpenInBrowser(false);
					guiController.getSavedToPathLabel().setText("canceled");
				}
				
				// Hands the chosen File, or null for a cancelled save, back through
				// operationResult to the worker thread, which reads it right after this wait.
				signalEnd(destinationFile);
			});
			
			File destinationFile = (File)operationResult;
			
			if (destinationFile == null) {
				runFXandWait(() -> guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.canceledsave")));
			} else {
				// Streams the document into the chosen file; any failure, including one while
				// opening either stream, becomes a DOCUMENT_SAVE_EXCEPTION whose text is the
				// localized prefix followed by the original message.
				try (FileOutputStream fos = new FileOutputStream(destinationFile);
						InputStream documentStream = signedDocument.openStream()) {
					IOUtils.copy(documentStream, fos);
				} catch (Exception e) {
					throw new KDPException(AprOperationStatus.DOCUMENT_SAVE_EXCEPTION, GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.filesave") + e.getMessage(), e);
				}
				
				runFXandWait(() -> guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.saved")));
			}
			
			return OperationOutcome.NEXT;
			
		} else if (signatureRequest.getDocumentDestination().equals(AprSignatureRequest.RESULT_UPLOAD_FILE)) {
			
			runFXandWait(() -> {
				guiController.getUploadProgressBar().setVisible(true);
				guiController.getContinueButton().setVisible(false);
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.status.uploading"));
				// Nothing needs the user here, so the wait is ended at once.
				signalEnd(null);
			});
			
			FileUploadTask uploadTask = new FileUploadTask(signatureRequest.getDocumentDestinationURL(), signedDocument, appConfig);
			
			// The handlers are registered before the thread starts, so a quick finish cannot slip
			// past them; this wait ends only when one of them calls signalEnd, which happens once
			// the task has finished in any way.
			runFXandWait(() -> {
				
				uploadTask.setOnFailed(event -> {
					logger.error("Upload failed!");
					signalEnd(null);
				});
				
				uploadTask.setOnSucceeded(event -> {
					
					logger.info("Upload success.");
					
					signalEnd(null);
					
				});
				
				uploadTask.setOnCancelled(event -> {
					logger.info("Upload canceled");
					signalEnd(null);
				});
				
				new Thread(uploadTask).start();
				
			});
			
			runFXandWait(() -> {
				try {
					// The task has already finished, so get returns at once, or throws
					// ExecutionException with the upload failure as its cause, or
					// CancellationException if the task was cancelled.
					RestOperationResponse uploadResponse = uploadTask.get();
					
					if (uploadTask.getException() != null) {
						if (uploadTask.getException() instanceof KDPException) {
							signalEnd(uploadTask.getException());
						} else {
							throw uploadTask.getException();
						}
					}
					
					signalEnd(uploadResponse);
					
				} catch (Throwable throwable) {
					
					logger.error("Error while uploading signed document.", throwable);
					
					Throwable toThrow = throwable;
					
					// The cause is unwrapped from ExecutionException so the reported message names
					// the root failure of the upload, not the wrapper.
					if (throwable instanceof ExecutionException) {
						toThrow = throwable.getCause();
						if (toThrow instanceof KDPException) {
							signalEnd(toThrow);
						}
					}
					
					Exception newE = new KDPException(
							AprOperationStatus.DOCUMENT_UPLOAD_EXCEPTION,
							GlobalRBundle.getBundle().getString("wizard.operation.savefile.error.upload") + ExceptionUtils.getRootCauseMessage(toThrow), toThrow);
					
					signalEnd(newE);
					
				} finally {
					// Runs on every path, so the progress bar shows as complete whether the upload
					// worked or not.
					guiController.getUploadProgressBar().setProgress(1.0);
				}
				
			});
			
			// A failure ends the step by throwing that exception; a RestOperationResponse is
			// stored for later steps; any other result still advances.
			if (operationResult instanceof Exception) {
				throw (Exception) operationResult;
			} else if (operationResult instanceof RestOperationResponse) { // Success
				wizzardSettings.put("uploadResponse", operationResult);
				return WizardOperation.OperationOutcome.NEXT;
			} else {
				return WizardOperation.OperationOutcome.NEXT;
			}
			
		} else {
			
			return OperationOutcome.NEXT;
			
		}
				
	}

	@Override
	public Pane getGuiPane() {
		
		if (guiPane == null) {
			
			FXMLLoader loader = new FXMLLoader();
			
			try {
				
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/FileSavePane.fxml")));
				
				guiController = loader.getController();
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		
		return guiPane;
	}
	
	/**
	 * Returns the lowercased text after the last dot, or null: report.v2.XML gives xml, while
	 * null, an empty name, README and draft. all give null.
	 */
	private String getExtension(String filename) {
		if ((filename != null) && (StringUtils.isNotEmpty(filename))) {
			int index = filename.lastIndexOf('.');
			if(index == -1)
				return null;
			
			if(filename.length() == index+1)
				return null;
			
			return filename.substring(index + 1).toLowerCase();
		}else{
			return null;
		}
	}
	
	/**
	 * Picks the save dialog's start folder: the last picked path if it is a directory, its parent
	 * if it is an existing file, otherwise the user's home directory.
	 */
	private File getInitialDirectory(){
		String lastFilePath = appConfig.getLastPickedFilePath();
		
		
		File lastFile = new File(lastFilePath);
		
		if(lastFile.exists()){
			if(lastFile.isDirectory()){
				return lastFile;
			}else{
				return lastFile.getParentFile();
			}
		}
		
		return FileUtils.getUserDirectory();
	}

}
