package com.caldarel.barcodelabel.fx.batch;

import com.caldarel.barcodelabel.batch.BatchValidationIssue;
import com.caldarel.barcodelabel.batch.ColumnMapping;
import com.caldarel.barcodelabel.data.TemplateFieldResolver;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.render.RenderException;
import com.caldarel.barcodelabel.render.RenderRequest;
import com.caldarel.barcodelabel.render.java2d.BarcodeRasterizer;
import com.caldarel.barcodelabel.render.java2d.BufferedImageLabelRenderer;
import com.caldarel.barcodelabel.render.java2d.CompositeBarcodeRasterizer;
import com.caldarel.barcodelabel.workflow.csv.CsvDataset;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 * Live sample of the label for the row that produced a validation
 * message, so a bad value (such as a broken barcode) can be seen on screen.
 */
final class IssuePreview extends VBox {

    private final Label caption = new Label();
    private final ImageView image = new ImageView();
    private final BatchTexts texts;
    private Task<BufferedImage> pending;

    IssuePreview(BatchTexts texts) {
        this.texts = texts;
        setSpacing(4);
        image.setPreserveRatio(true);
        image.setFitHeight(160);
        image.fitWidthProperty().bind(widthProperty());
        // Never mirror the rendered label, regardless of the panel language.
        image.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        getChildren().setAll(caption, image);
        // A hidden preview takes no layout space.
        managedProperty().bind(visibleProperty());
        clear();
    }

    void clear() {
        // Cancelling and nulling pending makes any older task fail the pending == task check in
        // its handlers.
        if (pending != null) {
            pending.cancel();
        }
        pending = null;
        image.setImage(null);
        setVisible(false);
    }

    void show(BatchValidationIssue issue, CsvDataset data, ColumnMapping mapping,
              LabelTemplate template) {
        clear();
        // A mapping mistake is not about a row, so there is nothing to preview.
        if (issue.kind().configuration()) {
            return;
        }
        int line = issue.sourceRow();
        // Map the CSV row number to a dataset index; without preserved
        // source rows, data rows start at line 2.
        int index = data.sourceRows().isEmpty()
                ? line - 2
                : data.sourceRows().indexOf(line);
        if (index < 0 || index >= data.rows().size()) {
            return;
        }
        Map<String, String> row = mapping.resolveRow(data.rows().get(index));
        caption.setText(texts.get("batch.issuePreview", line));
        setVisible(true);
        Task<BufferedImage> task = new Task<>() {
            @Override
            protected BufferedImage call() throws RenderException {
                // Barcode encoding failures degrade to a visible marker
                // instead of failing the preview.
                BufferedImageLabelRenderer renderer = new BufferedImageLabelRenderer(
                        new PreviewBarcodes(), new TemplateFieldResolver());
                DimensionsMm size = template.page().labelSize();
                // At most 150 dpi and about 1024 px along the longer side.
                double dpi = Math.min(150, 1024 * UnitConversions.MILLIMETRES_PER_INCH
                        / Math.max(size.width(), size.height()));
                return renderer.render(new RenderRequest(template, row, dpi));
            }
        };
        pending = task;
        task.setOnSucceeded(e -> {
            // Results of a superseded or cleared render are dropped, so only the latest issue's
            // image is shown. Task runs these handlers on the FX thread.
            if (pending == task) {
                image.setImage(SwingFXUtils.toFXImage(task.getValue(), null));
            }
        });
        task.setOnFailed(e -> {
            if (pending == task) {
                caption.setText(texts.get("batch.issuePreviewFailed", line));
            }
        });
        // Rendering runs off the FX thread. Only row, template and dpi are captured, all fixed
        // before start.
        Thread.ofVirtual().name("batch-issue-preview").start(task);
    }

    /**
     * Delegates to the standard composite barcode rasterizer and replaces
     * empty data, encoding failures and oversized symbols with a visible
     * failure marker.
     */
    static final class PreviewBarcodes implements BarcodeRasterizer {
        private final BarcodeRasterizer encoder = CompositeBarcodeRasterizer.standard();

        @Override
        public Set<Symbology> supportedSymbologies() {
            return encoder.supportedSymbologies();
        }

        @Override
        public BufferedImage rasterize(BarcodeElement element, int width, int height,
                                       double dpi) {
            try {
                // Blank barcode data skips encoding and goes straight to the marker.
                if (!element.dataTemplate().isBlank()) {
                    BufferedImage symbol = encoder.rasterize(element, width, height, dpi);
                    // Accept the symbol only if it fits the requested box.
                    if (symbol.getWidth() <= width && symbol.getHeight() <= height) {
                        return symbol;
                    }
                }
            } catch (RenderException | RuntimeException ignored) {
                // Fall through to the marker below.
            }
            // BufferedImage rejects a zero or negative size, so width and height must be positive
            // here.
            BufferedImage marker = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = marker.createGraphics();
            try {
                g.setColor(Color.RED);
                // Subtracting 1 keeps the outline inside the image, because drawRect covers width
                // + 1 pixels.
                g.drawRect(0, 0, width - 1, height - 1);
                g.drawLine(0, 0, width - 1, height - 1);
                g.drawLine(0, height - 1, width - 1, 0);
            } finally {
                g.dispose();
            }
            return marker;
        }
    }
}
