/*
 * Checks, as a wizard step, whether the running application version is at least the latest version
 * published as JSON at the configured URL. RunOperation skips the check when no version is
 * configured or skipping is turned on. Otherwise it loops: it resets the pane on the FX thread,
 * fetches and parses the JSON on the calling thread, then either signals NEXT or shows a message,
 * a download link and the buttons. The loop repeats while operationResult is null; the Repeat
 * button signals null and Continue signals NEXT. getGuiPane creates guiController, so it must run
 * before RunOperation uses it.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lu.nowina.nexu.api.AppConfig;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.AppConfigProxyConfigAdapter;
import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

public class CheckVersionOperation extends WizardOperation<Void> {

    private static final Logger logger = LoggerFactory.getLogger(CheckVersionOperation.class);

    private CheckVersionPaneController guiController;
    private AppConfig appConfig;
    private CommonsDataLoader dataLoader;

    public CheckVersionOperation(AppConfigProxyConfigAdapter proxyConfig
            , AppConfig appConfig) {
        setTitle(GlobalRBundle.getBundle().getString("wizard.operation.checkversion.title"));
        this.appConfig = appConfig;
        dataLoader = new CommonsDataLoader();
        dataLoader.setProxyConfig(proxyConfig);
        // Five-second connect and socket timeouts stop a slow server from stalling the step for
        // long.
        dataLoader.setTimeoutConnection(5000);
        dataLoader.setTimeoutSocket(5000);

    }

    @Override
    public void initialOperation() {
    }

    private String getVersion(String urlToRead) throws Exception {
        // The response body is decoded as UTF-8 before it is parsed.
        byte[] reqData = dataLoader.get(urlToRead);
        return new String(reqData, StandardCharsets.UTF_8);
    }

    @Override
    public OperationOutcome RunOperation() throws Exception {
        if (appConfig.getAprApplicationVersion() == null || appConfig.getAprApplicationVersion().isEmpty()
                || appConfig.isCheckVersionSkip()) { // Ukoliko verzija  nije data, ne proveravamo
            logger.info("Verzija aplikacije nije postavljena, preskacem proveru.");
            return OperationOutcome.NEXT;
        } else {
            do {
                // The reset hides and disables both buttons, so neither can be pressed while the
                // request runs.
                runFXandWait(() -> {
                    getWorkingProperty().setValue(true);
                    guiController.setStatusText("");
                    guiController.setClearStatusStyle();
                    guiController.setDownloadURL("");
                    guiController.setDownloadHiperlinkVisible(false);
                    guiController.getContinueButton().setDisable(true);
                    guiController.getRepeatButton().setDisable(true);
                    guiController.getContinueButton().setVisible(false);
                    guiController.getRepeatButton().setVisible(false);
                    signalEnd(null);
                });

                String version = null;
                String downloadURL = null;
                boolean versionOk = true;
                boolean verError = false;
                String verErrorMsg = null;

                // Any failure here falls into the catch and shows the generic error message: a
                // network error, invalid JSON, a field that is not a string, or a version part
                // that is not numeric.
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject json = (JSONObject) parser.parse(getVersion(appConfig.getCheckVersionUrl()));
                    version = (String) json.get("version");
                    downloadURL = (String) json.get("downloadLink");
                    // A missing or empty version field is treated as an error, and versionOk stays
                    // true.
                    if (version == null || version.isEmpty()) {
                        logger.error("Greska prilikom dohvatanja oznake poslednje verzije - prazan odgovor.");
                        verError = true;
                        verErrorMsg = GlobalRBundle.getBundle().getString("wizard.operation.checkversion.exception");
                    } else {
                        // Example: installed "1.2" against published "1.10" compares 2 with 10,
                        // returns -1, and shows the update message with "1.10".
                        versionOk = compareVersions(appConfig.getAprApplicationVersion(), version) >= 0;
                        if (!versionOk) {
                            verError = true;
                            verErrorMsg = String
                                    .format(GlobalRBundle.getBundle().getString("wizard.operation.checkversion.update")
                                            , version);
                        }
                    }
                } catch (Exception vex) {
                    logger.error("Greska prilikom poziva ili parsiranja provere verzije: " + vex.getMessage(), vex);
                    verError = true;
                    verErrorMsg = GlobalRBundle.getBundle().getString("wizard.operation.checkversion.exception");
                }
                // Copies into effectively final locals, because the lambda cannot capture
                // variables that are reassigned above.
                boolean finalVerError = verError;
                boolean finalVersionOk = versionOk;
                String finalErrorMsg = verErrorMsg;
                String finalDownloadURL = downloadURL;
                runFXandWait(() -> {
                    getWorkingProperty().setValue(false);
                    if (finalVerError) {
                        guiController.setStatusText(finalErrorMsg);
                        guiController.getContinueButton().setVisible(true);
                        guiController.getRepeatButton().setVisible(true);
                        // The download link is shown only when the JSON supplied a downloadLink.
                        if (finalDownloadURL != null) {
                            guiController.setDownloadURL(finalDownloadURL);
                            guiController.setDownloadHiperlinkVisible(true);
                        }

                        guiController.getRepeatButton().setDisable(false);
                        // versionOk is still true only after a fetch or parse error, so Continue
                        // is enabled with a warning style; an outdated version leaves Continue
                        // disabled with an error style, so only Repeat can be used.
                        if (finalVersionOk) {
                            guiController.getContinueButton().setDisable(false);
                            guiController.setStatusStyleWarning();
                        } else {
                            guiController.setStatusStyleError();
                        }
                    } else {
                        // A successful check ends the step without showing any buttons.
                        signalEnd(OperationOutcome.NEXT);
                    }
                });
            } while (operationResult == null);

            // An exception stored as the outcome is rethrown to the caller.
            if (operationResult instanceof Exception) {
                throw (Exception) operationResult;
            } else {
                return OperationOutcome.NEXT;
            }
        }
    }

    /**
     * Poredi dve verzije po delovima odvojenim tačkom.
     *
     * @param version1 prva verzija
     * @param version2 druga verzija
     * @return negativan broj ako je prva manja, 0 ako su jednake, pozitivan broj ako je prva veća
     */
    private int compareVersions(String version1, String version2) {
        // Parts are split on a literal dot, and Integer.parseInt throws NumberFormatException for
        // parts such as "0-beta".
        String[] version1Splits = version1.split("\\.");
        String[] version2Splits = version2.split("\\.");
        int len1 = version1Splits.length;
        int len2 = version2Splits.length;
        int maxLen = len1 > len2 ? len1 : len2;
        int result = 0;
        for (int i = 0; i < maxLen; i++) {
            // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare as equal.
            Integer v1 = (i < len1 ? Integer.parseInt(version1Splits[i]) : 0);
            Integer v2 = (i < len2 ? Integer.parseInt(version2Splits[i]) : 0);
            int compare = v1.compareTo(v2);
            // The first unequal part decides the result; if every part is equal, the result stays
            // 0.
            if (compare == 0) {
                result = 0;
                continue;
            } else {
                result = compare;
                break;
            }
        }
        return result;
    }

    @Override
    public Pane getGuiPane() {
        // The pane and its controller are created once and then reused.
        if (guiPane == null) {
            FXMLLoader loader = new FXMLLoader();
            try {
                setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/CheckVersionPane.fxml")));
                guiController = loader.getController();
                // Continue signals NEXT, while Repeat signals null, which keeps the RunOperation
                // loop going.
                guiController.getContinueButton()
                        .setOnAction(event -> signalEnd(OperationOutcome.NEXT));
                guiController.getRepeatButton()
                        .setOnAction(event -> signalEnd(null));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return guiPane;
    }
}
