/*
 * Backs a wizard pane that lists key entries with their validation state, lets the user pick one,
 * and shows whether it may be used. Outside code fills and refreshes the list through
 * addCertificate, reAdd and resetCertificateList, and drives the status label and buttons through
 * the setters. initialize wires a custom cell renderer, a selection listener that gates the
 * continue button on the selected entry's validity, and two buttons that open popups. One popup
 * explains an invalid result. The other builds a certificate details dialog from the selected
 * entry's certificate and can save that certificate as PEM.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.enumerations.QCType;
import eu.europa.esig.dss.enumerations.QCTypeEnum;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.extension.QcStatements;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.QcStatementUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.util.CertificateUtils;

public class GetCertificatePaneController implements Initializable {

	@FXML
	Label statusLabel;

	@FXML
	Button continueButton;

	@FXML
	Button backButton;

	@FXML
	VBox certificateListContainer;

	@FXML
	ListView<ValidatedKeyEntry> certificateListView;

	@FXML
	Label validLabel;

	@FXML
	Label validResultLabel;

	@FXML
	Pane validationBox;

	@FXML
	Button invalidDetailsButton;

	@FXML
	Button detailsButton;

	/**
	 * Icons are loaded once in initialize and shared by every list cell, so cells only swap
	 * references instead of reloading images.
	 */
	private Image validImage;

	private Image invalidImage;

	private Image loadingImage;

	private Image eSignImage;

	private Image eSealImage;

	/**
	 * Single backing list for certificateListView; all add, replace and clear operations go
	 * through it so the view stays in sync.
	 */
	private ObservableList<ValidatedKeyEntry> keyList;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
		backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));

		invalidDetailsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.details"));
		validLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.validity"));
		detailsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.certificateDetails"));

		validResultLabel.setText("");
		validationBox.setVisible(false);
		detailsButton.setVisible(false);

		// Paths start with "/", so they resolve from the classpath root rather than relative to
		// this class.
		validImage = new Image("/images/valid.png");
		invalidImage = new Image("/images/invalid.png");
		loadingImage = new Image("/images/loading.gif");
		eSignImage = new Image("/images/signIcon.png");
		eSealImage = new Image("/images/sealIcon.png");

		// Initialize list
		keyList = FXCollections.observableArrayList();
		certificateListView.setItems(keyList);

		// Create custom list cell
		certificateListView.setCellFactory(new Callback<ListView<ValidatedKeyEntry>, ListCell<ValidatedKeyEntry>>() {
			@Override
			public ListCell<ValidatedKeyEntry> call(ListView<ValidatedKeyEntry> list) {
				// ListView recycles cells, so each cell builds its HBox graphic once and
				// updateItem only swaps the images and text on it.
				return new ListCell<ValidatedKeyEntry>() {
					// ImageView for displaying validity status
					private final ImageView statusImage = new ImageView();
					// ImageView for displaying e-seal/sign image
					private final ImageView iconImage = new ImageView();
					private final HBox hBox = new HBox(statusImage, iconImage);

					// Set spacing between images
					{
						hBox.setSpacing(5);
						setGraphic(hBox);
						setPrefHeight(35);
						setStyle("-fx-font-size: 14px;");
					}

					@Override
					protected void updateItem(ValidatedKeyEntry t, boolean empty) {
						super.updateItem(t, empty);
						// A recycled cell can move from holding an entry to holding nothing, so
						// the empty branch below must clear both images or stale icons would
						// remain.
						if (!empty && t != null) {
							if (t != null) {
								setText(t.toString());
								// Set certificate validity image
								if (t.isValid() == null) {
									statusImage.setImage(loadingImage);
								} else if (t.isValid()) {
									statusImage.setImage(validImage);
								} else {
									statusImage.setImage(invalidImage);
								}

								// Set e-seal/sign image
								if (t.isSealFlag()) {
									iconImage.setImage(eSealImage);
								} else if (t.isSignFlag()) {
									iconImage.setImage(eSignImage);
								} else {
									iconImage.setImage(null);
								}
							} else {
								setText("null");
								setGraphic(null);
							}
						} else {
							setText(null);
							statusImage.setImage(null);
							iconImage.setImage(null);
						}
					}
				};
			}

		});

		// Add selection listener
		certificateListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ValidatedKeyEntry>() {

			@Override
			public void changed(ObservableValue<? extends ValidatedKeyEntry> observable, ValidatedKeyEntry oldValue, ValidatedKeyEntry newValue) {
				// Continue is enabled only when the selected entry has finished validation and is
				// valid; pending and invalid entries both keep it disabled.
				if (newValue != null) {
					// do changes for selected item
					validationBox.setVisible(true);
					detailsButton.setVisible(true);

					if (newValue.isValid() == null) { // not validated yet, disable continue button
						continueButton.setDisable(true);
						validResultLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.checking"));
						validResultLabel.setStyle("");
						invalidDetailsButton.setVisible(false);
					} else if (newValue.isValid()) { // valid
						continueButton.setDisable(false);
						validResultLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.valid"));
						validResultLabel.setStyle("-fx-text-fill: #177117;");
						invalidDetailsButton.setVisible(false);
					} else { // invalid
						continueButton.setDisable(true);
						// For invalid entries the label shows the entry's own short result text,
						// and the details button reveals the condition and reason in a popup.
						validResultLabel.setText(newValue.getInvalidResult());
						validResultLabel.setStyle("-fx-text-fill: #FF0000;");
						invalidDetailsButton.setVisible(true);
					}
				} else {
					// do changes for null item (disable)
					continueButton.setDisable(true);
					validResultLabel.setText("");
					invalidDetailsButton.setVisible(false);
					validationBox.setVisible(false);
					detailsButton.setVisible(false);
				}
			}

		});

		// Set action invalid button
		invalidDetailsButton.setOnAction(clicked -> {
			ValidatedKeyEntry selectedKey = certificateListView.getSelectionModel().getSelectedItem();

			Alert popup = new Alert(AlertType.ERROR);
			// The alert is owned by the pane's window so it stays on top of it and is modal to it.
			popup.initOwner(statusLabel.getScene().getWindow());
			popup.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.popup.title"));
			if (selectedKey == null) {
				popup.setHeaderText("selected key null");
			} else if (!selectedKey.isValid()) {
				popup.setHeaderText(selectedKey.getInvalidCondition());
				popup.setContentText(selectedKey.getInvalidReason());
			} else {
				popup.setHeaderText("Error key is valid");
			}
			popup.showAndWait();
		});

		// Set certificate details action
		detailsButton.setOnAction(clicked -> {
			ValidatedKeyEntry selectedKey = certificateListView.getSelectionModel().getSelectedItem();
			CertificateToken certificate = selectedKey.getPrivateKey().getCertificate();

			Dialog<Void> detailsDialog = new Dialog<>();
			detailsDialog.initOwner(detailsButton.getScene().getWindow());
			detailsDialog.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.certificateDetails"));
			detailsDialog.setResizable(true);
			detailsDialog.setWidth(200);

			detailsDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

			TextArea subjectName = new TextArea();
			// The subject DN is split into one component per line by turning each ", " separator
			// into a newline.
			String cnString = certificate.getSubject().getPrincipal().toString().replace(", ", "\n");
			subjectName.setText(cnString);
			subjectName.setEditable(false);
			subjectName.setFocusTraversable(false);
			// Counts newlines by comparing lengths with and without them; for example,
			// "CN=A\nO=B\nC=RS" has length 14 and 12 without newlines, giving 2, so the area gets
			// 3 rows.
			int count = (cnString.length() - cnString.replace("\n", "").length());
			subjectName.setPrefRowCount(count + 1);

			TextArea issuerName = new TextArea();
			// When there is no issuer principal, the issuer area stays empty with its default row
			// count.
			if (certificate.getIssuerX500Principal() != null) {
				String issCn = certificate.getIssuerX500Principal().toString().replace(", ", "\n");
				issuerName.setText(issCn);
				count = (issCn.length() - issCn.replace("\n", "").length());
				issuerName.setPrefRowCount(count + 1);
			}
			issuerName.setEditable(false);
			issuerName.setFocusTraversable(false);

			Label foreignerLabel = new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.foreigner"));
			TextArea foreignerArea = new TextArea();
			// A null result means the certificate lacks the first extension, and it hides the
			// foreigner row further down.
			String podaciStranca = extractPodaciStranca(certificate);
			foreignerArea.setText(podaciStranca);
			foreignerArea.setPrefRowCount(3);

			Label validityRange = new Label();
			Label certUsage = new Label();
			Label keyUsage = new Label();
			Label qualified = new Label();
			Label selfs = new Label();
			keyUsage.setWrapText(true);

			SimpleDateFormat format = new SimpleDateFormat("dd MMMMMM yyyy.");

			validityRange.setText(format.format(certificate.getNotBefore()) + "   " + GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.vto") + "   " + format.format(certificate.getNotAfter()));
			certUsage.setText(createCertUsageString(certificate));
			keyUsage.setText(createKeyUsageString(certificate));
			List<String> qcsList = CertificateUtils.getOids(certificate);
			// Both statement OIDs must be present to show "yes"; a certificate carrying only one
			// of them shows "no".
			if (qcsList.contains("0.4.0.1862.1.1") && qcsList.contains("0.4.0.1862.1.4")) {
				qualified.setText(GlobalRBundle.getBundle().getString("button.yes.label").toUpperCase());
			} else {
				qualified.setText(GlobalRBundle.getBundle().getString("button.no.label").toUpperCase());
			}
			if (certificate.isSelfSigned()) {
				selfs.setText(GlobalRBundle.getBundle().getString("button.yes.label").toUpperCase());
			} else {
				selfs.setText(GlobalRBundle.getBundle().getString("button.no.label").toUpperCase());
			}

			Button saveCertificateButton = new Button(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.savecert"));
			saveCertificateButton.setOnAction((ActionEvent action) -> {
				try {
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.savefile.savedialog.title"));
					// A null directory from getInitialDirectory leaves the chooser at its own
					// default location.
					fileChooser.setInitialDirectory(getInitialDirectory());
					fileChooser.setInitialFileName("sertifikat.cer");
					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Sertifikati", "*.cer"));
					fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("Sertifikati", "*.cer"));

					// showSaveDialog returns null when the user cancels, in which case nothing is
					// written.
					File destinationFile = fileChooser.showSaveDialog(detailsDialog.getOwner());

					if (destinationFile != null) {
						// The certificate is written as PEM text using the platform default
						// charset, even though the file is named with a .cer extension.
						String pemCert = DSSUtils.convertToPEM(certificate);
						FileUtils.writeStringToFile(destinationFile, pemCert, Charset.defaultCharset());
					}
				} catch (Exception ex) {
					Alert popup = new Alert(AlertType.ERROR);
					popup.initOwner(detailsDialog.getOwner());
					popup.setTitle("Greska!");
					popup.setHeaderText("Greska kod snimanja sertifikata.");
					popup.setContentText(ex.getMessage());
					popup.showAndWait();
				}
			});

			GridPane gridPane = new GridPane();
			gridPane.setVgap(5);
			gridPane.setHgap(5);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.subject")), 0, 0);
			gridPane.add(subjectName, 1, 0);
			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.issuer")), 0, 1);
			gridPane.add(issuerName, 1, 1);
			// Row 2 is reserved for foreigner data; when that data is absent the row stays empty
			// and later rows keep fixed indices 3 to 8.
			if (podaciStranca != null) {
				gridPane.add(foreignerLabel, 0, 2);
				gridPane.add(foreignerArea, 1, 2);
			}
			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.vfrom")), 0, 3);
			gridPane.add(validityRange, 1, 3);
			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.certusage")), 0, 4);
			gridPane.add(certUsage, 1, 4);
			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.usage")), 0, 5);
			gridPane.add(keyUsage, 1, 5);
			gridPane.add(new Label("QC & QSCD: "), 0, 6);
			gridPane.add(qualified, 1, 6);
			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.ssig")), 0, 7);
			gridPane.add(selfs, 1, 7);
			gridPane.add(saveCertificateButton, 1, 8);

			detailsDialog.getDialogPane().setContent(gridPane);

			detailsDialog.showAndWait();
		});
	}

	/**
	 * Prefers a Desktop folder under the user's home, falls back to the home directory itself, and
	 * returns null if neither exists.
	 */
	private File getInitialDirectory() {
		// try desktop
		File desktop = new File(FileUtils.getUserDirectoryPath() + "/Desktop");
		if (desktop.exists()) {
			return desktop;
		}

		// try user's home
		File userHome = FileUtils.getUserDirectory();
		if (userHome.exists()) {
			return userHome;
		}

		return null;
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

	public void setStatusText(String status) {
		// Removes both error classes that setErrorStatus adds, so a normal status after an error
		// reverts to the default look.
		statusLabel.getStyleClass().removeAll("status-error", "status-label-wide");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		// The contains check stops repeated error calls from stacking duplicate style classes.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().addAll("status-error", "status-label-wide"); // setAll would overwrite the existing style classes
		}
		statusLabel.setText(status);
	}

	public void setContinueEnabled(boolean isEnabled) {
		continueButton.setDisable(!isEnabled);
	}

	public void setBackEnabled(boolean isEnabled) {
		backButton.setDisable(!isEnabled);
	}

	public void setCertificatePaneVisible(boolean isVisible) {
		certificateListContainer.setVisible(isVisible);
	}

	/**
	 * Only clears the list and hides the validation box; selection-driven state such as the
	 * details button is reset by the listener when the selection becomes null.
	 */
	public void resetCertificateList() {
		keyList.clear();
		validResultLabel.setText("");
		validationBox.setVisible(false);
	}

	public void reAdd(ValidatedKeyEntry key) {
		// The entry is located with indexOf, so whether an update is found depends on the entry's
		// equals implementation.
		int index = keyList.indexOf(key);

		if (index >= 0) {
			// Removing and reinserting at the same index makes the ListView re-run updateItem for
			// that row, which picks up a changed validity or flag icon.
			keyList.remove(index);
			keyList.add(index, key); // replace the entry at the same position
		} else {
			// reset the items to force the ListView to refresh
			certificateListView.setItems(null);
			certificateListView.setItems(keyList);
		}
	}

	public void addCertificate(ValidatedKeyEntry newKey) {
		keyList.add(newKey);
	}

	public ValidatedKeyEntry getSelectedKey() {
		return certificateListView.getSelectionModel().getSelectedItem();
	}

	public void disableCertificateList(boolean disable) {
		certificateListView.setDisable(disable);
	}

	/**
	 * Boolean.TRUE.equals treats a still-pending entry, whose isValid is null, as not valid
	 * without unboxing it.
	 */
	public boolean hasValidInList() {
		for (ValidatedKeyEntry key : keyList) {
			if (Boolean.TRUE.equals(key.isValid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "/" when the certificate has no QC statements. Otherwise it checks QC types in fixed
	 * priority (e-sign, then e-seal, then web), so a certificate declaring several types reports
	 * only the first match, and one declaring none of them also gets "/".
	 */
	private String createCertUsageString(CertificateToken token) {
		final QcStatements statements = QcStatementUtils.getQcStatements(token);
		if (statements == null) {
			return "/";
		}
		List<QCType> qcStats = statements.getQcTypes();
		if (qcStats.contains(QCTypeEnum.QCT_ESIGN)) {
			return GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.certusage.esign");
		}
		if (qcStats.contains(QCTypeEnum.QCT_ESEAL)) {
			return GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.certusage.estamp");
		}
		if (qcStats.contains(QCTypeEnum.QCT_WEB)) {
			return GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.certusage.web");
		}
		return "/";
	}

	/**
	 * keyUsage[0] digitalSignature (0). keyUsage[1] contentCommitment
	 * (nonRepudiation) (1). keyUsage[2] keyEncipherment (2). keyUsage[3]
	 * dataEncipherment (3). keyUsage[4] keyAgreement (4). keyUsage[5] keyCertSign
	 * (5). keyUsage[6] cRLSign (6). keyUsage[7] encipherOnly (7). keyUsage[8]
	 * decipherOnly (8).
	 *
	 * @param token certificate to inspect
	 * @return string key usage
	 */
	private String createKeyUsageString(CertificateToken token) {
		// X509Certificate.getKeyUsage returns null when the key usage extension is absent, which
		// yields an empty string here.
		boolean[] keyUsages = token.getCertificate().getKeyUsage();

		if (keyUsages == null) {
			return "";
		}

		// Each set bit appends its name followed by a newline; for example, bits 0 and 1 set give
		// "Digital Signature\nNon Repudiation\n", and the wrapping label shows one usage per line.
		StringBuilder builder = new StringBuilder();
		if (keyUsages[0]) {
			builder.append("Digital Signature\n");
		}
		if (keyUsages[1]) {
			builder.append("Non Repudiation\n");
		}
		if (keyUsages[2]) {
			builder.append("Key Encipherment\n");
		}
		if (keyUsages[3]) {
			builder.append("Data Encipherment\n");
		}
		if (keyUsages[4]) {
			builder.append("Key Agreement\n");
		}
		if (keyUsages[5]) {
			builder.append("Key Certificate Sign\n");
		}
		if (keyUsages[6]) {
			builder.append("CRL Sign\n");
		}
		if (keyUsages[7]) {
			builder.append("Encipher Only\n");
		}
		if (keyUsages[8]) {
			builder.append("Decipher Only\n");
		}

		return builder.toString();
	}

	private String extractPodaciStranca(CertificateToken token) {
		// Broj 1.3.6.1.0.1
		// Država 1.3.6.1.0.2
		// Rok važenja 1.3.6.1.0.3
		try {
			// Only the first extension decides whether foreigner data exists; the other two may be
			// missing and are then shown as "/".
			byte[] derBrojPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.1");
			if (derBrojPasosa == null) {
				return null;
			}
			byte[] derIzdavalacPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.2");
			byte[] derRokVazenjaPasosa = token.getCertificate().getExtensionValue("1.3.6.1.0.3");
			StringBuilder builder = new StringBuilder();
			builder.append(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.passnum")).append(fromDERtoString(derBrojPasosa)).append('\n');
			builder.append(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.passcountry")).append(fromDERtoString(derIzdavalacPasosa)).append('\n');
			builder.append(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.passvalid")).append(fromDERtoString(derRokVazenjaPasosa));
			return builder.toString();
		} catch (Exception ex) {
			// An error produces a non-null string, so the foreigner row is still shown, with the
			// error message in place of the data.
			return "Greska: " + ex.getMessage();
		}
	}

	/**
	 * getExtensionValue returns the value wrapped in a DER OCTET STRING; parseExtensionValue
	 * unwraps it and parses the inner ASN.1 object, whose toString is used as display text.
	 */
	private String fromDERtoString(byte[] derString) throws IOException {
		if (derString == null) {
			return "/";
		}
		ASN1Primitive primitive = JcaX509ExtensionUtils.parseExtensionValue(derString);
		return primitive.toString();
	}
}
