/*
 * Controls the token-type pane. It sets the localized texts, keeps Continue disabled until a
 * connection is selected, shows connections through a converter and lets the user browse for a
 * PKCS#11 library. TokenTypeSelectOperation owns the behaviour: it reaches the controls through
 * the getters and the status label through setStatusText and setErrorStatus.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.TokenApi;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;

/**
 * Controller for TokenTypeSelectPane.fxml: the card's certification authority, the connection to
 * its token, and a form for a PKCS#11 library of the user's own.
 */
public class TokenTypeSelectPaneController implements Initializable {
	@FXML
	Label statusLabel;
	@FXML
	Label tokenTypeLabel;
	@FXML
	ComboBox<TokenTypeDescriptor> tokenTypeCombo;
	@FXML
	Label connectionLabel;
	/**
	 * Holds both Pkcs11ConnectionInfo items and the TokenApi.MSCAPI marker, hence the Object type.
	 */
	@FXML
	ComboBox<Object> connectionCombo;
	@FXML
	Label newConnectionLabel;
	@FXML
	TextField aliasField;
	@FXML
	TextField libraryField;
	@FXML
	Button libraryBrowseButton;
	@FXML
	TextField slotField;
	@FXML
	Button addConnectionButton;
	@FXML
	Button backButton;
	@FXML
	Button continueButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ResourceBundle bundle = GlobalRBundle.getBundle();
		statusLabel.setText("");
		tokenTypeLabel.setText(bundle.getString("wizard.operation.tokentype.label.type"));
		connectionLabel.setText(bundle.getString("wizard.operation.tokentype.label.connection"));
		newConnectionLabel.setText(bundle.getString("wizard.operation.tokentype.label.newconnection"));
		aliasField.setPromptText(bundle.getString("wizard.operation.tokentype.prompt.alias"));
		libraryField.setPromptText(bundle.getString("wizard.operation.tokentype.prompt.library"));
		slotField.setPromptText(bundle.getString("wizard.operation.tokentype.prompt.slot"));
		// Defaults the slot to 0, the first index, which addConnection accepts as a valid slot.
		slotField.setText("0");
		libraryBrowseButton.setText(bundle.getString("wizard.operation.getfile.button.browse"));
		addConnectionButton.setText(bundle.getString("wizard.operation.tokentype.button.add"));
		backButton.setText(bundle.getString("button.label.back"));
		continueButton.setText(bundle.getString("button.label.continue"));
		// Bound rather than set, so Continue enables whenever a connection becomes selected and
		// disables again when the value goes null, as when the list is cleared.
		continueButton.disableProperty().bind(connectionCombo.valueProperty().isNull());
		connectionCombo.setConverter(new StringConverter<Object>() {
			@Override
			public String toString(Object connection) {
				// MSCAPI shows a localized label, PKCS#11 entries show their alias through
				// toString, and null shows as empty text.
				return connection == TokenApi.MSCAPI ? bundle.getString("wizard.operation.tokentype.mscapi")
						: connection == null ? "" : connection.toString();
			}

			@Override
			public Object fromString(String text) {
				// Text is never turned back into a connection; items are only picked from the
				// list.
				return null;
			}
		});
		libraryBrowseButton.setOnAction(event -> {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(bundle.getString("wizard.operation.tokentype.prompt.library"));
			// The field's window is passed as owner so the chooser is tied to this pane's stage;
			// cancelling returns null and leaves the field unchanged.
			File library = fileChooser.showOpenDialog(libraryField.getScene().getWindow());
			if (library != null) {
				libraryField.setText(library.getAbsolutePath());
			}
		});
	}

	public void setStatusText(String status) {
		// setErrorStatus adds the error class at most once, so this single removal restores the
		// normal look.
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public ComboBox<TokenTypeDescriptor> getTokenTypeCombo() {
		return tokenTypeCombo;
	}

	public ComboBox<Object> getConnectionCombo() {
		return connectionCombo;
	}

	public TextField getAliasField() {
		return aliasField;
	}

	public TextField getLibraryField() {
		return libraryField;
	}

	public TextField getSlotField() {
		return slotField;
	}

	public Button getAddConnectionButton() {
		return addConnectionButton;
	}

	public Button getBackButton() {
		return backButton;
	}

	public Button getContinueButton() {
		return continueButton;
	}
}
