package rs.garvilio.apr.nexu.ui.wizard;

import java.util.Map;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;

/**
 * One step of a wizard. RunOperation runs on the flow's thread; the pane lives on the FX thread.
 * The two meet in runFXandWait and signalEnd: a wait ends at the first signalEnd made while it is
 * open, and that signal's value is the operationResult.
 */
public abstract class WizardOperation<T> {

	public enum OperationOutcome {
		NEXT, PREVOUS
	}

	/** Settings shared by all steps of the flow. */
	protected Map<String, Object> wizzardSettings;
	protected Object operationResult;
	protected Pane guiPane;

	private String title;
	private final BooleanProperty working = new SimpleBooleanProperty(false);

	private final Object lock = new Object();
	private boolean waitOpen;
	private boolean signalled;
	private boolean cancelled;
	private RuntimeException blockFailure;

	/**
	 * Runs before RunOperation each time the flow enters this step; does nothing unless
	 * overridden.
	 */
	public void initialOperation() {
	}

	public abstract OperationOutcome RunOperation() throws Exception;

	/**
	 * The step's pane, loaded on the FX thread.
	 */
	public abstract Pane getGuiPane();

	/**
	 * Runs the block on the FX thread, then waits until signalEnd is called, by the block itself
	 * or later by a button. A block that throws ends the wait with its exception. Throws
	 * CancellationException when the wizard window is closed.
	 */
	protected void runFXandWait(Runnable block) {
		synchronized (lock) {
			if (cancelled) {
				throw new CancellationException("Wizard closed");
			}
			waitOpen = true;
			signalled = false;
			blockFailure = null;
		}
		Platform.runLater(() -> {
			try {
				block.run();
			} catch (RuntimeException e) {
				synchronized (lock) {
					blockFailure = e;
					lock.notifyAll();
				}
			}
		});
		synchronized (lock) {
			try {
				while (!signalled && !cancelled && blockFailure == null) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				cancelled = true;
			} finally {
				waitOpen = false;
			}
			if (blockFailure != null) {
				throw blockFailure;
			}
			if (!signalled) {
				throw new CancellationException("Wizard closed");
			}
		}
	}

	/**
	 * Ends the open wait with this result. Later signals of the same wait, and signals made when no
	 * wait is open, are ignored.
	 */
	public void signalEnd(Object result) {
		synchronized (lock) {
			if (waitOpen && !signalled) {
				operationResult = result;
				signalled = true;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Ends the open wait, and any later one, with a CancellationException.
	 */
	void cancel() {
		synchronized (lock) {
			cancelled = true;
			lock.notifyAll();
		}
	}

	void setSettings(Map<String, Object> settings) {
		this.wizzardSettings = settings;
	}

	public BooleanProperty getWorkingProperty() {
		return working;
	}

	public void setGuiPane(Pane guiPane) {
		this.guiPane = guiPane;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
