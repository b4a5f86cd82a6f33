/*
 * Shows a PDF page as an image in a dialog and lets the user drag a signature image over it to
 * choose where the signature goes. The caller sets the document, signature image and stage, then
 * calls setup, which loads the PDF with PDFBox, fills the page combo, renders the first page at
 * 120 DPI and adds the draggable signature. savePosition converts the display position back to
 * page points and stores a confirmed SignaturePositionResult, and cancel stores an unconfirmed
 * one. Both close the PDF and the stage and then run onSave, where the caller can read getResult.
 */
package rs.garvilio.apr.nexu.ui;

import eu.europa.esig.dss.model.DSSDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPreviewController implements Initializable {

    @FXML
    private Label fileNameLabel;
    @FXML private ComboBox<Integer> pageCombo;
    @FXML private Pane pagePane;

    private DSSDocument dssDocument;
    private Image signatureImage;
    private Stage stage;

    private PDDocument document;
    private PDFRenderer renderer;
    private ImageView pdfView;
    private ImageView signatureView;
    /**
     * The ratio of preview width to rendered page width; renderPage overwrites it for each page,
     * so a value set earlier through setDisplayScale is replaced once setup renders.
     */
    private double displayScale;
    /**
     * Pixel size of the page image at 120 DPI, which savePosition uses to map display pixels back
     * to rendered pixels.
     */
    private double renderedImageWidth = 0;
    private double renderedImageHeight = 0;
    private static final double SIGNATURE_MARGIN = 10.0;
    private static final double PREVIEW_WIDTH    = 600.0;



    /**
     * Stays null until savePosition or cancel runs.
     */
    private SignaturePositionResult result = null;
    private Runnable onSave;

    public void setDisplayScale(double displayScale) {
        this.displayScale = displayScale;
    }

    public void setOnSave(Runnable onSave) {
        this.onSave = onSave;
    }

    public void setDssDocument(DSSDocument dssDocument) {
        this.dssDocument = dssDocument;
    }

    public void setSignatureImage(Image signatureImage) {
        this.signatureImage = signatureImage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Closing the window goes through cancel so that a result is set and onSave runs; the
        // event is consumed because cancel closes the stage itself.
        stage.setOnCloseRequest(event -> {
            cancel();
            event.consume();
        });
    }

    public SignaturePositionResult getResult() {
        return result;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // pdfView is added here, before setup adds signatureView, so the signature is drawn on top
        // of the page.
        pdfView = new ImageView();
        pdfView.setPreserveRatio(true);
        pdfView.setFitWidth(PREVIEW_WIDTH);
        pagePane.getChildren().add(pdfView);
    }

    /**
     * Needs dssDocument, signatureImage and the stage set beforehand. If loading fails it throws
     * UncheckedIOException, so the caller does not show the dialog.
     */
    public void setup() {
        // Only the input stream is closed here; the loaded PDDocument stays open until cleanup.
        try (InputStream stream = dssDocument.openStream()) {
            document = PDDocument.load(stream);
            renderer = new PDFRenderer(document);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        fileNameLabel.setText("Fajl: " + (dssDocument.getName() != null ? dssDocument.getName() : "dokument.pdf"));

        for (int i = 1; i <= document.getNumberOfPages(); i++) {
            pageCombo.getItems().add(i);
        }
        pageCombo.getSelectionModel().selectFirst();
        // Must run before the signature image is sized below, because renderPage sets the
        // displayScale used there.
        renderPage(0);

        pageCombo.setOnAction(event -> {
            // Combo values are 1-based page numbers while the renderer takes 0-based indexes, and
            // each page change moves the signature back to the top-left margin.
            int pageIndex = pageCombo.getValue() - 1;
            renderPage(pageIndex);
            setInitialPosition();
        });

        signatureView = new ImageView(signatureImage);
        signatureView.setPreserveRatio(true);
        signatureView.setStyle("-fx-effect: dropshadow(gaussian, gray, 1, 1, 0, 0);");
        // The signature is scaled by the display scale times this factor, e.g. a 150 px wide image
        // at scale 0.5 gets a fit width of 150 * 0.5 * 1.6667 = 125.
        final float scaleDPI = 1.6666666f;
        signatureView.setFitWidth(signatureImage.getWidth() * displayScale * scaleDPI);
        signatureView.setFitHeight(signatureImage.getHeight() * displayScale * scaleDPI);

        signatureView.setCursor(Cursor.MOVE);

        pagePane.getChildren().add(signatureView);
        enableDrag(signatureView, pagePane);

        // inicijalna pozicija nakon layout-a
        Platform.runLater(() -> setInitialPosition());
    }

    private void setInitialPosition() {
        signatureView.setLayoutX(SIGNATURE_MARGIN);
        signatureView.setLayoutY(SIGNATURE_MARGIN);
    }

    private double getPDFPreviewWidth() {
        return pdfView.getBoundsInParent().getWidth();
    }
    private double getPDFPreviewHeight() {
        return pdfView.getBoundsInParent().getHeight();
    }
    private double getSignatureWidth() {
        // Local bounds of the ImageView include its drop shadow effect, so they are slightly
        // larger than the fitted image size.
        return signatureView.getBoundsInLocal().getWidth();
    }
    private double getSignatureHeight() {
        return signatureView.getBoundsInLocal().getHeight();
    }


    private void renderPage(int pageIndex) {
        try {
            BufferedImage bufferedImage = renderer.renderImageWithDPI(pageIndex, 120f);
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);

            pdfView.setImage(image);

            // dimenzije prikazane slike
            renderedImageWidth = image.getWidth();
            renderedImageHeight = image.getHeight();

            // skaliramo za okno monitora
            double scale = PREVIEW_WIDTH / renderedImageWidth;
            // Example: a 595 pt wide page at 120 DPI renders about 992 px wide, so the scale is
            // 600 / 992 ≈ 0.605.
            setDisplayScale(scale);

            // The pane gets the scaled page height and a fixed width, so the drag limits match the
            // shown page.
            double displayedHeight = renderedImageHeight * scale;
            pagePane.setMaxWidth(PREVIEW_WIDTH);
            pagePane.setPrefSize(PREVIEW_WIDTH, displayedHeight);
            pagePane.setMinWidth(PREVIEW_WIDTH);

        } catch (IOException e) {
            // A render failure is only printed, and the previously shown page image stays in
            // place.
            e.printStackTrace();
        }
    }

    private void enableDrag(ImageView node, Pane parent) {
        // A small mutable holder is used because both lambdas share the grab offset and lambdas
        // cannot assign captured locals.
        class Delta { double x, y; }
        Delta dragDelta = new Delta();

        node.setOnMousePressed(event -> {
            // The press position in the image's own coordinates is the grab offset, and it is
            // subtracted while dragging so the image does not jump under the cursor.
            dragDelta.x = event.getX();
            dragDelta.y = event.getY();
        });

        node.setOnMouseDragged(event -> {
            Point2D point = parent.sceneToLocal(event.getSceneX(), event.getSceneY());
            double newX = point.getX() - dragDelta.x;
            double newY = point.getY() - dragDelta.y;

            // ograniči da ne izađe iz okna preview-a
            newX = Math.max(0, Math.min(newX, getPDFPreviewWidth() - getSignatureWidth()));
            // If the signature is larger than the preview, the upper limit goes negative and
            // Math.max pins the position at 0.
            newY = Math.max(0, Math.min(newY, getPDFPreviewHeight() - getSignatureHeight()));

            node.setLayoutX(newX);
            node.setLayoutY(newY);
        });
    }

    @FXML
    private void savePosition() {
        int pageIndex = pageCombo.getValue() - 1;
        PDPage pdPage = document.getPage(pageIndex);
        float pageWidthPt = pdPage.getMediaBox().getWidth();
        float pageHeightPt = pdPage.getMediaBox().getHeight();

        double sigDisplayX = signatureView.getLayoutX();
        double sigDisplayY = signatureView.getLayoutY();
        double sigDisplayW = getSignatureWidth();
        double sigDisplayH = getSignatureHeight();

        // Display distances are turned into rendered pixels and then divided by this ratio; e.g. x
        // 60 on a 600 px preview of a 992 px render gives 60 * 992 / 600 = 99.2 px, and 99.2 /
        // 1.6667 ≈ 59.5 pt.
        final double renderedPxPerPt = 200.0 / 120.0;
        final double displayToRenderedX = renderedImageWidth / getPDFPreviewWidth();
        final double displayToRenderedY = renderedImageHeight / getPDFPreviewHeight();

        float originXPt = (float) (sigDisplayX * displayToRenderedX / renderedPxPerPt);
        // Like the layout Y it comes from, this is measured down from the top edge of the page.
        float originYPt = (float) (sigDisplayY * displayToRenderedY / renderedPxPerPt);
        float widthPt = (float) (sigDisplayW * displayToRenderedX / renderedPxPerPt);
        float heightPt = (float) (sigDisplayH * displayToRenderedY / renderedPxPerPt);

        // ograniči prema dimenzijama stranice
        originXPt = Math.max(0, Math.min(originXPt, pageWidthPt - widthPt));
        // Keeps the signature box inside the page media box, with the origin never going below 0.
        originYPt = Math.max(0, Math.min(originYPt, pageHeightPt - heightPt));

        // The page is stored 1-based, and widthPt and heightPt are used only for the clamping
        // above.
        result = new SignaturePositionResult(originXPt, originYPt, pageCombo.getValue(), true);
        cleanup();
        stage.close();
        if (onSave != null) {
            onSave.run();
        }
    }

    @FXML
    private void cancel() {
        // A cancelled result has page 0 and confirmed false.
        result = new SignaturePositionResult(0, 0, 0, false);
        cleanup();
        if (stage != null) {
            stage.close();
        }
        if (onSave != null) {
            onSave.run();
        }
    }

    private void cleanup() {
        // document is set to null only after a successful close, so a later call to cleanup does
        // nothing.
        if (document != null) {
            try {
                document.close();
                document = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the chosen position in PDF points, the 1-based page number, and whether the user
     * confirmed it.
     */
    public static class SignaturePositionResult {
        public final double x;
        public final double y;
        public final int page;
        public final boolean confirmed;

        public SignaturePositionResult(double x, double y, int page, boolean confirmed) {
            this.x = x;
            this.y = y;
            this.page = page;
            this.confirmed = confirmed;
        }
    }
}
