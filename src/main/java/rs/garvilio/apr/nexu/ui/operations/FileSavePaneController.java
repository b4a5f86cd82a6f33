/*
 * Controls the pane that reports where a signed document was saved or how its upload is going.
 * initialize sets the texts and hides the save box, progress bar, continue button and open link.
 * The caller then reveals them through showSaveFileBox, enableOpenInBrowser and the exposed
 * controls. The status label switches between normal and error look by adding or removing the
 * status-error style class.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;

/**
 * Controller for FileSavePane.fxml: where the signed document went, or the upload's progress.
 */
public class FileSavePaneController implements Initializable {
	private static final Logger logger = LoggerFactory.getLogger(FileSavePaneController.class);

	@FXML
	Label statusLabel;
	@FXML
	VBox saveFileBox;
	@FXML
	Label savedToPathLabel;
	@FXML
	Hyperlink openInBrowserLink;
	@FXML
	ProgressBar uploadProgressBar;
	@FXML
	Button continueButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		statusLabel.setText("");
		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
		openInBrowserLink.setText(GlobalRBundle.getBundle().getString("wizard.operation.savefile.openfile"));
		saveFileBox.setVisible(false);
		uploadProgressBar.setVisible(false);
		continueButton.setVisible(false);
		enableOpenInBrowser(false);
		// Opening may take a while, so it runs off the FX thread; a failure is only logged.
		openInBrowserLink.setOnAction(event -> {
			// The path is read from the label at click time, so savedToPathLabel must hold the
			// saved file's path before the link is enabled.
			File savedFile = new File(savedToPathLabel.getText());
			new Thread(() -> {
				try {
					Desktop.getDesktop().open(savedFile);
				} catch (Exception e) {
					logger.error("Greska kod otvaranja fajla {}", savedFile, e);
				}
			}).start();
		});
	}

	public void showSaveFileBox() {
		saveFileBox.setVisible(true);
	}

	public Button getContinueButton() {
		return continueButton;
	}

	public void setStatusText(String status) {
		// setErrorStatus adds the class at most once, so one removal is enough to drop the error
		// look.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		// Checked first so repeated errors do not stack duplicate style classes.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public void enableOpenInBrowser(boolean enabled) {
		// Stays hidden where java.awt.Desktop is unsupported, because the link's handler calls
		// Desktop.open.
		openInBrowserLink.setVisible(enabled && Desktop.isDesktopSupported());
	}

	public Label getSavedToPathLabel() {
		return savedToPathLabel;
	}

	public ProgressBar getUploadProgressBar() {
		return uploadProgressBar;
	}
}
