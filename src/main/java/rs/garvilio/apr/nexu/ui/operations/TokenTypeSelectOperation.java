/*
 * Wizard step for choosing which certification authority's token to sign with and how to connect
 * to it. getGuiPane loads the pane and wires the type combo to fillConnections, so picking a type
 * refills the connection list. RunOperation shows the step, preselects a type from detectedCards
 * and blocks until Back or Continue, then builds an MSCAPI or PKCS#11 token from the chosen
 * connection. Connections come from the type descriptor, from the user's saved settings and, when
 * the flag allows, the Windows store; addConnection extends the saved settings. The PKCS#11
 * adapter receives askForPin as its PIN callback.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.TokenApi;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.apr.nexu.smartcard.DetectedCard;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.token.Pkcs11SignatureTokenAprAdapter;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

/**
 * Wizard step where the user picks the card's certification authority and how to reach its token,
 * then opens the token: it stores it under "signatureToken" and the type under
 * "selectedTokenType".
 */
public class TokenTypeSelectOperation extends WizardOperation<Void> {
	private static final Logger logger = LoggerFactory.getLogger(TokenTypeSelectOperation.class);

	private TokenTypeSelectPaneController guiController;
	/**
	 * Fixed at construction; the type combo receives these once, in getGuiPane.
	 */
	private List<TokenTypeDescriptor> tokenTypes;
	private AprUserSettings userSettings;
	/**
	 * When true, the Windows certificate store is offered as the last connection for every type.
	 */
	private boolean mscapiAvailable;

	public TokenTypeSelectOperation(List<TokenTypeDescriptor> tokenTypes, AprUserSettings userSettings, boolean mscapiAvailable) {
		super();
		this.tokenTypes = tokenTypes;
		this.userSettings = userSettings;
		this.mscapiAvailable = mscapiAvailable;
		setTitle(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.title"));
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		// Waits until the user presses Back or Continue.
		runFXandWait(() -> {
			// Clears the busy indicator the flow binds to this property, since the step now waits
			// on the user.
			getWorkingProperty().setValue(false);
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.status.select"));
			// Kept inside the FX block because it reads and sets combo values.
			preselectDetectedCardType();
		});
		// Going back returns before the removal below, so a token opened earlier stays in the
		// settings; only a forward pass replaces it.
		if (operationResult == OperationOutcome.PREVOUS) {
			return OperationOutcome.PREVOUS;
		}

		TokenTypeDescriptor tokenType = guiController.getTokenTypeCombo().getValue();
		// Either TokenApi.MSCAPI or a Pkcs11ConnectionInfo, the only kinds fillConnections and
		// addConnection put in the combo; Continue is disabled while it is null.
		Object connection = guiController.getConnectionCombo().getValue();

		// A token opened on an earlier pass through this step is closed first.
		SignatureTokenConnection oldToken = (SignatureTokenConnection) wizzardSettings.remove("signatureToken");
		// Removing before building means a Continue after Back closes the earlier token instead of
		// leaving it open beside the new one.
		if (oldToken != null) {
			oldToken.close();
		}

		SignatureTokenConnection token;
		if (connection == TokenApi.MSCAPI) {
			token = new MSCAPISignatureToken();
		} else {
			// Anything that is not the MSCAPI marker is cast to a PKCS#11 connection.
			Pkcs11ConnectionInfo pkcs11 = (Pkcs11ConnectionInfo) connection;
			logger.debug("Opening PKCS#11 token {} (slot {})", pkcs11.getLibrary(), pkcs11.getSlotIndex());
			// askForPin works from either thread, so the adapter may call it from the flow's
			// thread as well as the FX thread.
			token = new Pkcs11SignatureTokenAprAdapter(pkcs11.getLibrary(), this::askForPin, pkcs11.getSlotIndex());
		}
		// Both keys are overwritten on each forward pass through this step.
		wizzardSettings.put("signatureToken", token);
		wizzardSettings.put("selectedTokenType", tokenType);
		return OperationOutcome.NEXT;
	}

	/**
	 * The type whose known ATRs hold a detected card comes preselected, else the first.
	 */
	@SuppressWarnings("unchecked")
	private void preselectDetectedCardType() {
		// Null when no entry exists, in which case the first type is chosen.
		List<DetectedCard> detectedCards = (List<DetectedCard>) wizzardSettings.get("detectedCards");
		// A type already chosen, for example when the user comes back with Back, is kept rather
		// than overridden.
		if (guiController.getTokenTypeCombo().getValue() != null) {
			return;
		}
		// Types are tried in list order and the first with a matching card wins, so if two types
		// share an ATR the earlier one is picked.
		TokenTypeDescriptor selected = tokenTypes.isEmpty() ? null : tokenTypes.get(0);
		if (detectedCards != null) {
			for (TokenTypeDescriptor tokenType : tokenTypes) {
				if (detectedCards.stream().anyMatch(tokenType::isKnownCard)) {
					selected = tokenType;
					break;
				}
			}
		}
		// A non-null value here changes the combo from null and fires its listener, which runs
		// fillConnections for that type.
		guiController.getTokenTypeCombo().setValue(selected);
	}

	/**
	 * The CA's PKCS#11 connections for this system, the user's own, and the Windows store where
	 * it exists.
	 */
	private void fillConnections(TokenTypeDescriptor tokenType) {
		// Clearing first keeps types from mixing connections. The order built is descriptor
		// connections, then the user's, then MSCAPI, and the first becomes selected.
		List<Object> items = guiController.getConnectionCombo().getItems();
		items.clear();
		if (tokenType != null) {
			if (tokenType.getPkcs11TokenConnections() != null) {
				items.addAll(tokenType.getPkcs11TokenConnections());
			}
			List<Pkcs11ConnectionInfo> custom = userSettings.getCustomConnectionList(tokenType.getId());
			if (custom != null) {
				items.addAll(custom);
			}
		}
		if (mscapiAvailable) {
			items.add(TokenApi.MSCAPI);
		}
		// Null when nothing is offered, which keeps Continue disabled through the pane's binding.
		guiController.getConnectionCombo().setValue(items.isEmpty() ? null : items.get(0));
	}

	/**
	 * Adds the library the user gave to the selected type's connections and saves the user
	 * settings.
	 */
	private void addConnection() {
		TokenTypeDescriptor tokenType = guiController.getTokenTypeCombo().getValue();
		String alias = guiController.getAliasField().getText();
		String library = guiController.getLibraryField().getText();
		int slot;
		try {
			// A blank or non-numeric slot becomes -1 and fails the check below, as does any
			// negative number; " 2 " trims to slot 2.
			slot = Integer.parseInt(guiController.getSlotField().getText().trim());
		} catch (NumberFormatException e) {
			slot = -1;
		}
		if (tokenType == null || StringUtils.isBlank(alias) || StringUtils.isBlank(library) || slot < 0) {
			guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.newconnection"));
			return;
		}
		Pkcs11ConnectionInfo connection = new Pkcs11ConnectionInfo(alias.trim(), library.trim(), slot);
		userSettings.addTokenConnection(tokenType.getId(), connection);
		// Saving happens only when the settings report a change, and the dirty flag is cleared
		// only after a successful save, so a failed save leaves it set.
		if (userSettings.isDirty()) {
			try {
				userSettings.save();
				userSettings.setDirty(false);
			} catch (Exception e) {
				logger.error("Error saving user settings", e);
				guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.save") + e.getMessage());
			}
		}
		// The list is rebuilt from the descriptor and settings, then the new connection is
		// selected explicitly, because fillConnections would select the first item.
		fillConnections(tokenType);
		guiController.getConnectionCombo().setValue(connection);
	}

	/**
	 * Asks for the PIN in a dialog on the FX thread; null when the user cancels.
	 */
	private char[] askForPin() {
		// On the FX thread the dialog is shown directly, since waiting on a task queued with
		// runLater would block the very thread that has to run it.
		if (Platform.isFxApplicationThread()) {
			return showPinDialog();
		}
		FutureTask<char[]> dialogTask = new FutureTask<>(this::showPinDialog);
		Platform.runLater(dialogTask);
		try {
			// Blocks the calling thread until the dialog closes; an interruption or a failure in
			// the dialog becomes an unchecked exception.
			return dialogTask.get();
		} catch (Exception e) {
			throw new RuntimeException("Error asking for PIN", e);
		}
	}

	private char[] showPinDialog() {
		ResourceBundle bundle = GlobalRBundle.getBundle();
		PasswordField pinField = new PasswordField();
		Dialog<char[]> dialog = new Dialog<>();
		dialog.setTitle(bundle.getString("wizard.operation.tokentype.pin.title"));
		dialog.setHeaderText(bundle.getString("wizard.operation.tokentype.pin.header"));
		dialog.getDialogPane().setContent(pinField);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Cancel or closing the dialog yields null, which showAndWait turns into an empty result
		// and orElse back into null.
		dialog.setResultConverter(button -> button == ButtonType.OK ? pinField.getText().toCharArray() : null);
		// Queued so the focus request runs once showAndWait's nested event loop has opened the
		// dialog.
		Platform.runLater(pinField::requestFocus);
		return dialog.showAndWait().orElse(null);
	}

	@Override
	public Pane getGuiPane() {
		// Built once and cached, so items and handlers are wired only on the first call; the flow
		// calls this on the FX thread each time it enters the step.
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			try {
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/TokenTypeSelectPane.fxml")));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			guiController = loader.getController();
			guiController.getTokenTypeCombo().getItems().addAll(tokenTypes);
			guiController.getTokenTypeCombo().valueProperty().addListener((observable, oldType, newType) -> fillConnections(newType));
			guiController.getAddConnectionButton().setOnAction(event -> addConnection());
			// Both buttons end the wait in RunOperation; signalEnd ignores presses made while no
			// wait is open.
			guiController.getBackButton().setOnAction(event -> signalEnd(OperationOutcome.PREVOUS));
			guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
		}
		return guiPane;
	}
}
