/*
 * Drives a list of WizardOperation steps through one JavaFX window while the steps' logic runs on
 * the calling thread. runWizard opens the window via onFx and then takes the steps one at a time.
 * For each, it calls initialOperation, swaps in the step's title, pane and busy binding on the FX
 * thread, runs RunOperation and moves by the returned outcome. All steps share one synchronized
 * settings map, handed to each in addOperation. Closing the window sets cancelled and cancels the
 * current step's wait, and the window is closed however the run ends.
 */
package rs.garvilio.apr.nexu.ui.wizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.ui.wizard.WizardOperation.OperationOutcome;

/**
 * Runs its steps in order, on the calling thread (never the FX thread), in one window that shows
 * the current step's title, pane and busy indicator.
 */
public class WizardOperationFlow<T> {
	private static final Logger logger = LoggerFactory.getLogger(WizardOperationFlow.class);

	public enum WizardOutcome {
		SUCCESS, EXCEPTION, CANCEL
	}

	/**
	 * Synchronized because steps use it both on the flow's thread and in blocks run on the FX
	 * thread.
	 */
	private final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<>());
	private final List<WizardOperation<?>> operations = new ArrayList<>();
	private String title;

	private Stage stage;
	private BorderPane root;
	private Label stepTitle;
	private ProgressIndicator busyIndicator;
	/**
	 * Written by the close handler on the FX thread and read by the flow thread, hence volatile
	 * like current.
	 */
	private volatile boolean cancelled;
	private volatile WizardOperation<?> current;

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void addOperation(WizardOperation<?> operation) {
		// Each step gets the shared map as it is added, before runWizard starts.
		operation.setSettings(settings);
		operations.add(operation);
	}

	/**
	 * NEXT goes to the next step, PREVOUS to the one before. A step's exception is kept under
	 * "exception". Closing the window ends the run with CANCEL whatever the step does then.
	 */
	public WizardOutcome runWizard() throws Exception {
		onFx(() -> {
			showWindow();
			return null;
		});
		try {
			int index = 0;
			while (index < operations.size()) {
				WizardOperation<?> operation = operations.get(index);
				// Recorded before the cancellation check so that a close arriving from here on
				// cancels this step's wait.
				current = operation;
				if (cancelled) {
					return WizardOutcome.CANCEL;
				}
				// Runs on the flow's thread before the pane is shown, each time the step is
				// entered, including after Back.
				operation.initialOperation();
				onFx(() -> {
					stepTitle.setText(operation.getTitle());
					root.setCenter(operation.getGuiPane());
					// Rebinding replaces the previous step's binding, so the indicator follows
					// only the current step.
					busyIndicator.visibleProperty().bind(operation.getWorkingProperty());
					return null;
				});
				OperationOutcome outcome;
				try {
					outcome = operation.RunOperation();
				} catch (Exception e) {
					// Once the window was closed, any exception, such as the CancellationException
					// from an ended wait, counts as CANCEL rather than an error.
					if (cancelled) {
						return WizardOutcome.CANCEL;
					}
					logger.error("Wizard step '{}' failed", operation.getTitle(), e);
					settings.put("exception", e);
					return WizardOutcome.EXCEPTION;
				}
				if (cancelled) {
					return WizardOutcome.CANCEL;
				}
				if (outcome == OperationOutcome.NEXT) {
					index++;
				} else if (outcome == OperationOutcome.PREVOUS) {
					// Back on the first step stays there: index 0 minus 1 is clamped to 0.
					index = Math.max(0, index - 1);
				} else {
					// A null outcome ends the run as an error rather than repeating the same step.
					settings.put("exception", new IllegalStateException("Step '" + operation.getTitle() + "' ended without an outcome"));
					return WizardOutcome.EXCEPTION;
				}
			}
			return WizardOutcome.SUCCESS;
		} finally {
			// Queued with runLater because the stage belongs to the FX thread; the finally block
			// runs for every return inside the loop too.
			Platform.runLater(stage::close);
		}
	}

	private void showWindow() {
		stepTitle = new Label();
		stepTitle.getStyleClass().add("step-title");
		busyIndicator = new ProgressIndicator();
		busyIndicator.setPrefSize(24, 24);
		HBox header = new HBox(10, stepTitle, busyIndicator);
		header.setPadding(new Insets(10));
		root = new BorderPane();
		root.setTop(header);
		Scene scene = new Scene(root, 640, 480);
		scene.getStylesheets().add(getClass().getResource("/styles/wizard.css").toExternalForm());
		stage = new Stage();
		stage.setTitle(title);
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
		stage.setScene(scene);
		// Closing does not stop RunOperation directly; it ends the step's wait, and runWizard then
		// sees cancelled and returns CANCEL.
		stage.setOnCloseRequest(event -> {
			cancelled = true;
			WizardOperation<?> operation = current;
			if (operation != null) {
				operation.cancel();
			}
		});
		stage.show();
	}

	/**
	 * Blocks until the FX thread has run the action, so it must not be called from the FX thread.
	 * An Exception thrown by the action is rethrown as it is, and any other throwable stays
	 * wrapped in ExecutionException.
	 */
	private static <V> V onFx(Callable<V> action) throws Exception {
		FutureTask<V> task = new FutureTask<>(action);
		Platform.runLater(task);
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
