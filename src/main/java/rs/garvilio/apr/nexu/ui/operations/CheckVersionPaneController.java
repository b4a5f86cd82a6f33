/*
 * Drives the version-check pane. At load it sets the localized texts, disables both buttons and
 * hides the download label and link. It then exposes setters that CheckVersionOperation calls for
 * the status text, status style, link and buttons. Clicking the link opens the URL kept in the
 * link's user data in the system browser when the desktop supports browsing.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;

public class CheckVersionPaneController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(CheckVersionPaneController.class);

    @FXML
    Label statusLabel;
    @FXML
    Label downloadLabel;
    @FXML
    Button continueButton;
    @FXML
    Button repeatButton;
    @FXML
    Hyperlink downloadLink;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        statusLabel.setText("");
        downloadLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.checkversion.downloadlabel"));
        continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));
        repeatButton.setText(GlobalRBundle.getBundle().getString("button.label.repeat"));
        continueButton.setDisable(true);
        repeatButton.setDisable(true);
        downloadLabel.setVisible(false);
        downloadLink.setVisible(false);
        downloadLink.setOnAction(event -> {
            // The instanceof check also rules out null, and the URL comes from the user data that
            // setDownloadURL sets.
            if (event.getTarget() != null && event.getTarget() instanceof Hyperlink) {
                String url = (String) ((Hyperlink) event.getTarget()).getUserData();
                // When browsing is not supported, the click does nothing.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                    } catch (Exception e1) {
                        // SLF4J fills the placeholder with url and logs the trailing exception
                        // with its stack trace; a malformed or null URL ends up here.
                        logger.error("Greska kod akcije hiperlinka ({}), za preuzimanje aplikacije: "
                                + e1.getMessage(), url, e1);
                    }
                }
            }
        });
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    public void setStatusStyleWarning() {
        // The warning and error classes never stay on the label together, and the contains check
        // stops the style class list from getting duplicates.
        statusLabel.getStyleClass().removeAll("status-error");
        if (!statusLabel.getStyleClass().contains("status-warning")) {
            statusLabel.getStyleClass().addAll("status-warning");
        }
    }

    public void setStatusStyleError() {
        statusLabel.getStyleClass().removeAll("status-warning");
        if (!statusLabel.getStyleClass().contains("status-error")) {
            statusLabel.getStyleClass().addAll("status-error");
        }
    }

    public void setClearStatusStyle() {
        statusLabel.getStyleClass().removeAll("status-error", "status-warning");
    }

    public void setDownloadURL(String downloadURL) {
        downloadLink.setText(downloadURL);
        // Text and user data are set to the same value, so the link opens the URL it shows.
        downloadLink.setUserData(downloadURL);
    }

    public void setDownloadHiperlinkVisible(boolean visible) {
        // The label and the link are shown or hidden together.
        downloadLink.setVisible(visible);
        downloadLabel.setVisible(visible);
    }

    public Button getRepeatButton() {
        return repeatButton;
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
