package rs.garvilio.apr.nexu.ui.operations;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition.SimpleImagePosition;
import rs.garvilio.apr.nexu.util.PDFSignatureImageParametersBuilder;

/**
 * Controller for SignDocumentPane.fxml. It holds the status line, navigation buttons and
 * visible-signature options.
 */
public class SignDocumentPaneController implements Initializable {

	@FXML
	Label statusLabel;
	@FXML
	Button continueButton;
	@FXML
	Button backButton;
	
	@FXML
	VBox imageParametersBox;
	@FXML
	CheckBox signatureEnabledCheckbox;
	@FXML
	Label imagePositionLabel;
	@FXML
	ComboBox<PDFImageSimplePosition> imagePositionCombo;
	@FXML
	Label imageTextLabel;
	@FXML
	ComboBox<String> imageTextCombo;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
		backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));
		signatureEnabledCheckbox.setText(GlobalRBundle.getBundle().getString("wizard.operation.sign.image.checkbox"));
		imagePositionLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.label"));
		imageTextLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.sign.image.text.label"));
		//init combobox
		imagePositionCombo.getItems().addAll(
				new PDFImageSimplePosition(SimpleImagePosition.TOP_RIGHT, GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.topRight")),
				new PDFImageSimplePosition(SimpleImagePosition.TOP_LEFT, GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.topLeft")),
				new PDFImageSimplePosition(SimpleImagePosition.BOTTOM_RIGHT, GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.bottomRight")),
				new PDFImageSimplePosition(SimpleImagePosition.BOTTOM_LEFT, GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.bottomLeft")),
				new PDFImageSimplePosition(SimpleImagePosition.MANUAL, GlobalRBundle.getBundle().getString("wizard.operation.sign.image.pos.manual"))
				);
		// The item order is fixed: setSelectedPosition selects by index 0 to 4 and must match it.
		// Preselecting the first item keeps getSelectedImagePosition non-null for callers that
		// dereference it.
		imagePositionCombo.getSelectionModel().selectFirst();
		//init text options
		imageTextCombo.getItems().addAll(PDFSignatureImageParametersBuilder.PDFSignatureImageHeadingList);
		// The list index, not the text, is passed on as the heading language index.
		imageTextCombo.getSelectionModel().selectFirst();
	}
	
	/**
	 * checks if image check box (signature image control is enabled) 
	 * @return true when image check box is enabled
	 */
	public boolean isImageEnabled()
	{
		// This returns the checked state, which stays readable even when the checkbox is disabled
		// as mandatory.
		return signatureEnabledCheckbox.isSelected();
	}
	
	/**
	 * set image checkbox check to its value
	 * @param isEnabled
	 */
	public void setImageEnabled(boolean isEnabled)
	{
		signatureEnabledCheckbox.setSelected(isEnabled);
	}
	
	/**
	 * set enabled/disable for image checkbox
	 * @param isDisabled
	 */
	public void setImageCheckboxDisabled(boolean isDisabled)
	{
		signatureEnabledCheckbox.setDisable(isDisabled);
	}
	
	/**
	 * Get selected position on image from UI
	 * @return
	 */
	public PDFImageSimplePosition getSelectedImagePosition()
	{
		return this.imagePositionCombo.getValue();
	}
	
	/**
	 * Get selected text for image from UI
	 * @return
	 */
	public String getSelectedImageText()
	{
		return this.imageTextCombo.getValue();
	}
	
	/**
	 * Get selected index in UI for heading
	 * @return
	 */
	public int getSelectedImageTextIndex()
	{
		// This returns -1 when nothing is selected.
		return this.imageTextCombo.getSelectionModel().getSelectedIndex();
	}
	
	/**
	 * Disable image parameters
	 * @param disabled
	 */
	public void SetDisableImageBox(boolean disabled)
	{
		this.imageParametersBox.setDisable(disabled);
	}
	
	/**
	 * Set image parameters box to visible
	 * @param isVisible
	 */
	public void SetImageBoxVisible(boolean isVisible)
	{
		this.imageParametersBox.setVisible(isVisible);
	}
	
	/**
	 * Get continue button
	 * @return
	 */
	public Button getContinueButton()
	{
		return this.continueButton;
	}
	
	/**
	 * Get back button
	 * @return
	 */
	public Button getBackButton()
	{
		return this.backButton;
	}
	
	/**
	 * Set status text
	 * @param status
	 */
	public void setStatusText(String status)
	{
		// remove error status
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}
	
	/**
	 * Set error status text
	 * @param status
	 */
	public void setErrorStatus(String status)
	{
		// add error status
		if (!statusLabel.getStyleClass().contains("status-error"))
			statusLabel.getStyleClass().add("status-error");
		statusLabel.setText(status);
	}
	
	/**
	 * Set position for image	
	 * @param position
	 */
	public void setSelectedPosition(String position)
	{
		// Matching ignores case. A null or unknown position leaves the current selection
		// unchanged.
		if ("TOP_RIGHT".equalsIgnoreCase(position)) {
			imagePositionCombo.getSelectionModel().selectFirst();
		} else if ("TOP_LEFT".equalsIgnoreCase(position)) {
			imagePositionCombo.getSelectionModel().select(1);
		} else if ("BOTTOM_RIGHT".equalsIgnoreCase(position)) {
			imagePositionCombo.getSelectionModel().select(2);
		} else if ("BOTTOM_LEFT".equalsIgnoreCase(position)) {
			imagePositionCombo.getSelectionModel().select(3);
		} else if ("MANUAL".equalsIgnoreCase(position)) {
			imagePositionCombo.getSelectionModel().select(4);
		}
	}
	
	/**
	 * Set image position combo to disabled/enabled
	 * @param isDisabled
	 */
	public void setImagePositionComboDisabled(boolean isDisabled)
	{
		imagePositionCombo.setDisable(isDisabled);
	}
	
}
