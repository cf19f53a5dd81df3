/*
 * Checks how Java2DLabelPrinter turns a request into a print job: finding the printer by name,
 * choosing the requested pages, setting copies and job name, and reporting failures. The printer
 * gets a PrinterCatalog listing one proxy print service and a RecordingJob. The job renders each
 * page of the pageable it receives into an image and records the indexes that report PAGE_EXISTS.
 * print returns a stage, and join wraps any failure in CompletionException, whose cause the tests
 * inspect.
 */
package com.caldarel.barcodelabel.print.java2d;

import com.caldarel.barcodelabel.print.LabelPrintRequest;
import com.caldarel.barcodelabel.print.PrintResult;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import javax.print.PrintService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Java2DLabelPrinterTest {

    private static PrintService service(String name) {
        // The proxy answers only name, hash and identity equality; every other PrintService method
        // returns null.
        return (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(),
                new Class<?>[] {PrintService.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getName", "toString" -> name;
                    case "hashCode" -> name.hashCode();
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    private static Java2DLabelPrinter printer(RecordingJob job) {
        // The second supplier returns null; only Office Laser is listed.
        var catalog = new PrinterCatalog(() -> new PrintService[] {service("Office Laser")}, () -> null);
        // The job supplier hands out the prepared RecordingJob, so the test can read what the
        // printer set on it.
        return new Java2DLabelPrinter(catalog, 150, () -> job);
    }

    private static List<Map<String, ?>> records(int count) {
        return Collections.nCopies(count, Map.of("mark", "X"));
    }

    @Test
    void printsSelectedPagesWithCopies() {
        var job = new RecordingJob(false);
        // 4 slots a page, start at slot 2, 11 records: pages of 2, 4, 4 and 1 labels.
        var request = new LabelPrintRequest(SheetPageRendererTest.template(), records(11),
                "office laser", 3, 2, 2, 3);

        // The request names office laser in lower case and still reaches Office Laser, so the
        // lookup ignores case.
        PrintResult result = printer(job).print(request).toCompletableFuture().join();

        // Pages 2 and 3, counted from one, hold 4 + 4 labels; with 3 copies that makes 6 pages and
        // 24 labels.
        assertEquals(new PrintResult(6, 24), result);
        // The pageable holds only the two selected pages, so the job sees them as indexes 0 and 1.
        assertEquals(List.of(0, 1), job.printedPages);
        // Copies are set on the job rather than by repeating pages in the pageable.
        assertEquals(3, job.copies);
        assertEquals("sheet", job.jobName);
    }

    @Test
    void reportsUnknownPrinterAndCancelledJob() {
        var request = new LabelPrintRequest(SheetPageRendererTest.template(), records(1), "Nowhere", 1, 0);
        var failure = assertThrows(CompletionException.class,
                () -> printer(new RecordingJob(false)).print(request).toCompletableFuture().join());
        // No service is named Nowhere, so the stage fails with PrinterNotFoundException.
        assertInstanceOf(PrinterNotFoundException.class, failure.getCause());

        var cancelled = new LabelPrintRequest(SheetPageRendererTest.template(), records(1), "Office Laser", 1, 0);
        failure = assertThrows(CompletionException.class,
                () -> printer(new RecordingJob(true)).print(cancelled).toCompletableFuture().join());
        // The PrinterAbortException from the job is reported as PrintCancelledException.
        assertInstanceOf(PrintCancelledException.class, failure.getCause());
    }

    /** Runs the pageable into an image, page by page, as a print service would. */
    private static final class RecordingJob extends PrinterJob {
        /**
         * When true, print throws PrinterAbortException before any page is rendered.
         */
        private final boolean abort;
        /**
         * Set by the printer under test through setPageable and read by print.
         */
        private Pageable pageable;
        private int copies;
        private String jobName;
        private final List<Integer> printedPages = new ArrayList<>();

        RecordingJob(boolean abort) {
            this.abort = abort;
        }

        @Override
        public void setPrintService(PrintService service) {
        }

        @Override
        public void print() throws PrinterException {
            if (abort) {
                throw new PrinterAbortException();
            }
            // The page count and each page's format come from the pageable, as the printer under
            // test supplies them.
            for (int index = 0; index < pageable.getNumberOfPages(); index++) {
                var image = new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB);
                var graphics = image.createGraphics();
                // Each page gets a fresh image and graphics, disposed once the page is drawn.
                if (pageable.getPrintable(index).print(graphics, pageable.getPageFormat(index), index)
                        == Printable.PAGE_EXISTS) {
                    // Only pages the printable reports as existing are recorded.
                    printedPages.add(index);
                }
                graphics.dispose();
            }
        }

        /**
         * These setters keep what the printer passes so the assertions can read it back.
         */
        @Override public void setPageable(Pageable document) { pageable = document; }
        @Override public void setCopies(int copies) { this.copies = copies; }
        @Override public int getCopies() { return copies; }
        @Override public void setJobName(String jobName) { this.jobName = jobName; }
        @Override public String getJobName() { return jobName; }
        /**
         * Page formats pass through unchanged, the dialog reports success and the remaining
         * methods do nothing.
         */
        @Override public PageFormat validatePage(PageFormat page) { return page; }
        @Override public void setPrintable(Printable painter) { }
        @Override public void setPrintable(Printable painter, PageFormat format) { }
        @Override public boolean printDialog() { return true; }
        @Override public PageFormat pageDialog(PageFormat page) { return page; }
        @Override public PageFormat defaultPage(PageFormat page) { return page; }
        @Override public String getUserName() { return "test"; }
        @Override public void cancel() { }
        @Override public boolean isCancelled() { return false; }
    }
}
