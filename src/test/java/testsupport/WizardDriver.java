/*
 * Lets tests drive the JavaFX signing wizard from the test thread. Every look at or change to the
 * UI is wrapped in a task that fx runs on the FX thread and waits for. waitFor polls every 100 ms
 * until the wizard stage, found by its localized title, shows the expected step title and a usable
 * node with the given id. press, select and type each wait for their step before acting, so a
 * chain of calls moves forward only as the wizard reaches each step. Any wait fails with an
 * AssertionError or a timeout after 60 seconds.
 */
package testsupport;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import rs.garvilio.apr.nexu.GlobalRBundle;

/**
 * Drives the signing wizard's window as a user would: waits for a step, picks items, presses
 * buttons, types the PIN and closes the window.
 */
public final class WizardDriver {
    /**
     * This single timeout bounds each FX task and each polling loop.
     */
    private static final long TIMEOUT_MS = 60_000;

    private WizardDriver() {
    }

    public static void startFx() {
        try {
            // startup throws IllegalStateException once the toolkit is running, so calling this
            // again in the same JVM does no harm.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Without this, JavaFX would shut down when the wizard's last window closes, and later
        // tests in the same JVM could not open it again.
        Platform.setImplicitExit(false);
    }

    public static <V> V fx(Callable<V> action) throws Exception {
        FutureTask<V> task = new FutureTask<>(action);
        Platform.runLater(task);
        // The wait is up to 60 seconds. An exception thrown by the action comes back wrapped in an
        // ExecutionException. Calling fx from the FX thread itself would block that thread until
        // the timeout, because the queued task could not run first.
        return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private static Stage wizard() {
        // Windows are matched by the localized title, so the bundle in use must match the one the
        // wizard reads.
        String title = GlobalRBundle.getBundle().getString("wizard.signature.title");
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
                return (Stage) window;
            }
        }
        return null;
    }

    /** The node of the wizard's current step, once the step titled by the key shows it usable. */
    public static Node waitFor(String stepTitleKey, String id) throws Exception {
        String stepTitle = GlobalRBundle.getBundle().getString(stepTitleKey);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Node node = fx(() -> {
                Stage stage = wizard();
                // While the wizard is absent or on another step, the poll answers null and the
                // loop below tries again.
                if (stage == null || !stepTitle.equals(((Labeled) stage.getScene().lookup(".step-title")).getText())) {
                    return null;
                }
                Node found = stage.getScene().lookup("#" + id);
                // An empty ListView does not count as ready. This way select waits until the list
                // has been filled, for example with the token's certificates.
                boolean empty = found instanceof ListView && ((ListView<?>) found).getItems().isEmpty();
                return found != null && found.isVisible() && !found.isDisabled() && !empty ? found : null;
            });
            if (node != null) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Step '" + stepTitle + "' never offered #" + id);
    }

    public static void press(String stepTitleKey, String buttonId) throws Exception {
        // Both the wait and the fire happen on the FX thread, but as two separate tasks.
        ButtonBase button = (ButtonBase) waitFor(stepTitleKey, buttonId);
        fx(() -> {
            button.fire();
            return null;
        });
    }

    public static void select(String stepTitleKey, String listId, int index) throws Exception {
        Node node = waitFor(stepTitleKey, listId);
        fx(() -> {
            if (node instanceof ListView) {
                ((ListView<?>) node).getSelectionModel().select(index);
            } else {
                ((ComboBox<?>) node).getSelectionModel().select(index);
            }
            return null;
        });
    }

    public static void type(String stepTitleKey, String fieldId, String text) throws Exception {
        TextInputControl field = (TextInputControl) waitFor(stepTitleKey, fieldId);
        fx(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Whether the node of the current step is shown and enabled. */
    public static boolean usable(String id) throws Exception {
        return fx(() -> {
            // Unlike waitFor, this looks once without waiting, so it expects the wizard to be open
            // and the node to exist.
            Node node = wizard().getScene().lookup("#" + id);
            return node.isVisible() && !node.isDisabled();
        });
    }

    /** Types the PIN into the token's PIN dialog and presses OK. */
    public static void enterPin(String pin) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            boolean entered = fx(() -> {
                for (Window window : Window.getWindows()) {
                    // Any showing window whose root is a DialogPane holding a PasswordField counts
                    // as the PIN dialog. The PIN is set and OK is fired inside the same FX task.
                    if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot();
                        if (pane.getContent() instanceof PasswordField) {
                            ((PasswordField) pane.getContent()).setText(pin);
                            ((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
                            return true;
                        }
                    }
                }
                return false;
            });
            if (entered) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No PIN dialog");
    }

    /** The user's path from card detection to the signing step: no card, the token, PIN, first certificate. */
    public static void passCardTokenAndCertificate() throws Exception {
        // The calls run in the wizard's own order. Each waits for its step title, so the PIN is
        // typed only once its dialog appears, after the token type step.
        press("wizard.operation.carddetect.title", "continueButton");
        press("wizard.operation.tokentype.title", "continueButton");
        enterPin(SoftHsm.PIN);
        select("wizard.operation.keyload.title", "certificateListView", 0);
        press("wizard.operation.keyload.title", "continueButton");
    }

    /** Closes the wizard's window as its close button does, once the step titled by the key shows. */
    public static void closeWizard(String stepTitleKey, String shownId) throws Exception {
        waitFor(stepTitleKey, shownId);
        fx(() -> {
            Stage stage = wizard();
            // Stage.close does not fire WINDOW_CLOSE_REQUEST by itself, so the event is fired
            // first to let the wizard's close handlers run as they would for the close button.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
            return null;
        });
    }
}
