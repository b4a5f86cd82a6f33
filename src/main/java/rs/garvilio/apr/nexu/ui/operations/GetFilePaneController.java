/*
 * JavaFX controller for the get-file pane: FXML injects the labels, buttons and two boxes,
 * initialize sets localized button texts and wires the browse button to a file chooser, and the
 * show methods switch between the file selection form and the download form. The chosen path lives
 * in selectedFileLabel, which the operation reads when Continue is pressed. initialFilePath only
 * seeds the chooser's starting folder when the label holds no existing path.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class GetFilePaneController implements Initializable {

	/**
	 * These fields are filled by FXMLLoader by field name and are null before loading.
	 */
	@FXML
	Label statusLabel;
	@FXML
	Label selectedFileLabel;
	@FXML
	Button continueButton;
	@FXML
	Button backButton;
	@FXML
	Button fileBrowseButton;
	@FXML
	VBox fileSelectBox;
	@FXML
	VBox fileDownloadBox;
	
	/**
	 * Fallback start location for the chooser, set by the operation from the config; it may name a
	 * file or a folder.
	 */
	private String initialFilePath;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fileBrowseButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.getfile.button.browse"));
		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
		backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));

		fileBrowseButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {

				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.browse.title"));
				
				boolean initialised = false;
				
				// A path already in the label wins: if the label shows an existing
				// "/home/u/a.pdf", the chooser opens in "/home/u".
				if(selectedFileLabel.getText() != null) {
					File preselected = new File(selectedFileLabel.getText());
					if(preselected != null && preselected.exists()) {
						fileChooser.setInitialDirectory(preselected.getParentFile());
						initialised = true;
						
					}
				}
				
				// The fallback uses a folder as is and a file by its parent folder; a path that
				// does not exist leaves the chooser's default start.
				if(!initialised && initialFilePath!=null) {
					File preselected = new File(initialFilePath);
					if(preselected != null && preselected.exists()) {
						if(preselected.isDirectory()) {
							fileChooser.setInitialDirectory(preselected);
						}else {
							fileChooser.setInitialDirectory(preselected.getParentFile());
						}
						
					}
				}
				
				// The dialog returns null on cancel. Continue then stays enabled only for a file
				// chosen before, whose path the label still shows.
				File documentFile = fileChooser.showOpenDialog(fileSelectBox.getScene().getWindow());
				if (documentFile != null) {
					// The absolute path is what the operation later opens as a FileDocument.
					selectedFileLabel.setText(documentFile.getAbsolutePath());
					continueButton.setDisable(false);
				}else {
					continueButton.setDisable(selectedFileLabel.getText().isEmpty());
				}
			}

		});
	}
	

	public Label getStatusLabel() {
		return statusLabel;
	}

	public Button getContinueButton() {
		return continueButton;
	}

	public Button getBackButton() {
		return backButton;
	}

	public Button getFileBrowseButton() {
		return fileBrowseButton;
	}


	public Label getSelectedFileLabel() {
		return selectedFileLabel;
	}

	public VBox getFileSelectBox() {
		return fileSelectBox;
	}

	public VBox getFileDownloadBox() {
		return fileDownloadBox;
	}	
	
	/**
	 * setManaged(false) removes the hidden download box from layout so it takes no space; Continue
	 * is shown but stays disabled until a file is chosen.
	 */
	public void showFileSelectForm() {
		fileSelectBox.setVisible(true);
		fileDownloadBox.setVisible(false);
		fileDownloadBox.setManaged(false);
		
		continueButton.setVisible(true);
		continueButton.setDisable(true);
	}
	
	/**
	 * Continue is hidden because the download result, not the user, moves the step forward.
	 */
	public void showFileDownloadForm() {
		fileSelectBox.setVisible(false);
		fileDownloadBox.setVisible(true);
		fileDownloadBox.setManaged(true);
		continueButton.setVisible(false);
	}
	
	public void setStatusText(String status) {
		// Removing the class clears any error look left by setErrorStatus; it does nothing when
		// the class is absent.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		// The check keeps the style class list from holding the same class twice on repeated
		// errors.
		if(!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public String getInitialFilePath() {
		return initialFilePath;
	}


	public void setInitialFilePath(String initialFilePath) {
		this.initialFilePath = initialFilePath;
	}	
	
}
