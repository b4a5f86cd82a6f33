/*
 * Runs the wizard step that looks for inserted smartcards. Detection runs on the worker thread,
 * and each pane update goes through runFXandWait. When cards are found, they are stored under
 * "detectedCards" in the shared wizard settings and the step advances. When none are found, the
 * pane shows a warning with Continue and Try again buttons, and the button pressed decides whether
 * detection runs again or the wizard moves on.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.smartcard.DetectedCard;
import rs.garvilio.apr.nexu.smartcard.SmartcardDetector;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

public class DetectCardOperation extends WizardOperation<Void> {
	
	/**
	 * Set only when getGuiPane loads the FXML; RunOperation dereferences it, so the pane must be
	 * built before the operation runs.
	 */
	private DetectCardPaneController guiController;
	private SmartcardDetector detector = new SmartcardDetector();
	
	public DetectCardOperation() {
		
		super();
		
		this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.carddetect.title"));
		
	}

	@Override
	public void initialOperation() {}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		
		do {
		
			// Resets the pane to a clean working state before each detection attempt, including
			// each attempt that follows Try again.
			runFXandWait(()->{
				//We set the gui to working state
				getWorkingProperty().setValue(true);
				guiController.setStatusText("");
				guiController.setClearStatusStyle();
				guiController.getContinueButton().setVisible(false);
				guiController.getRepeatButton().setVisible(false);
				
				//Completes the pending wait
				signalEnd(null);
			});
			
			// Detection runs on the calling worker thread, between the two FX updates, so the UI
			// stays responsive while the card reader is queried.
			List<DetectedCard> detectedList = detector.detectCards();
			
			if (!detectedList.isEmpty()) {
				
				wizzardSettings.put("detectedCards", detectedList);
				
				return OperationOutcome.NEXT;
				
			} else {
				
				// This lambda does not call signalEnd, so the wait lasts until the user presses a
				// button: Try again signals null and keeps the loop going, while Continue signals
				// NEXT and ends it.
				runFXandWait(() -> {
					getWorkingProperty().setValue(false);
					guiController.setStatusText(
						GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.header") + "\n\n" +
						GlobalRBundle.getBundle().getString("wizard.operation.alert.detection.content")
					);
					guiController.setStatusStyleWarning();
					guiController.getContinueButton().setVisible(true);
					guiController.getRepeatButton().setVisible(true);
				});
					
			}
			
		} while (operationResult == null);
		
		// Reached only after Continue has set a non-null result; an Exception passed to signalEnd
		// would be rethrown here instead of advancing.
		if (operationResult instanceof Exception) {
			throw (Exception)operationResult;
		} else {
			return OperationOutcome.NEXT;
		}
		
	}

	@Override
	public Pane getGuiPane() {
		
		if (guiPane == null) {
			
			FXMLLoader loader = new FXMLLoader();
			
			try {
				
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/cardDetectPane.fxml")));
				
				guiController = loader.getController();
				// Continue advances even though no card was found; Try again signals null, which
				// the detection loop treats as a request to retry.
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
				guiController.getRepeatButton().setOnAction(event -> signalEnd(null));
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		
		return guiPane;
		
	}

}
