/*
 * Controller for the card-detection pane: it fills the status label and button texts from the
 * global resource bundle when the FXML loads, and lets the operation set the status text, toggle a
 * warning style and reach both buttons to wire their actions.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class DetectCardPaneController implements Initializable {
	
	@FXML Label statusLabel;
	@FXML Button continueButton;
	@FXML Button repeatButton;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		statusLabel.setText("");
		continueButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.alert.continue"));
		repeatButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.alert.tryagain"));
				
	}
	
	public void setStatusText(String text) {
		statusLabel.setText(text);
	}
	
	public void setStatusStyleWarning() {
		// The check stops the style class from being added again on repeated failed detections;
		// removeAll in setClearStatusStyle would remove every copy in any case.
		if (!statusLabel.getStyleClass().contains("status-warning")) {
			statusLabel.getStyleClass().addAll("status-warning");
		}
	}
	
	public void setClearStatusStyle() {
		statusLabel.getStyleClass().removeAll("status-warning");
	}

	
	public Button getRepeatButton() {
		return repeatButton;
	}

	
	public Button getContinueButton() {
		return continueButton;
	}

}
