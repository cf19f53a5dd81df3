/*
 * Prints a label request on a Java print service from a background virtual thread, one job at a
 * time. printBlocking picks the printer through PrinterCatalog, plans pages with SheetPrintable,
 * narrows them to the requested range with RangedPrintable and hands them to a PrinterJob as a
 * Book. currentJob lets cancelCurrent abort the running job from another thread.
 */
package com.caldarel.barcodelabel.print.java2d;

import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.PageOrientation;
import com.caldarel.barcodelabel.model.unit.UnitConversions;
import com.caldarel.barcodelabel.print.LabelPrintRequest;
import com.caldarel.barcodelabel.print.LabelPrinter;
import com.caldarel.barcodelabel.print.PrintResult;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class Java2DLabelPrinter implements LabelPrinter {
    private final PrinterCatalog printerCatalog;
    private final double renderDpi; private final Supplier<PrinterJob> jobs;
    /**
     * currentJob is volatile because cancelCurrent reads it from other threads; activePrint is
     * only touched inside the synchronized print method.
     */
    private volatile PrinterJob currentJob; private CompletableFuture<PrintResult> activePrint;
    public Java2DLabelPrinter() { this(new PrinterCatalog(), 300); }
    public Java2DLabelPrinter(PrinterCatalog printerCatalog, double renderDpi) { this(printerCatalog, renderDpi, PrinterJob::getPrinterJob); }
    Java2DLabelPrinter(PrinterCatalog printerCatalog, double renderDpi, Supplier<PrinterJob> jobs) {
        this.jobs = Objects.requireNonNull(jobs,"jobs"); this.printerCatalog=Objects.requireNonNull(printerCatalog,"printerCatalog");
        // NaN fails both range comparisons, so the isFinite test is what rejects it.
        if(!Double.isFinite(renderDpi)||renderDpi<150||renderDpi>1200) throw new IllegalArgumentException("renderDpi must be between 150 and 1200");
        this.renderDpi=renderDpi;
    }
    public synchronized CompletionStage<PrintResult> print(LabelPrintRequest request){
        Objects.requireNonNull(request,"request");
        // A call while a job runs gets an already-failed stage, not a thrown exception.
        if(activePrint!=null&&!activePrint.isDone()) return CompletableFuture.failedFuture(new IllegalStateException("A print job is already in progress"));
        activePrint=CompletableFuture.supplyAsync(()->printBlocking(request), Thread.ofVirtual().name("barcode-label-print")::start);
        // The minimal stage keeps callers from completing activePrint, so the busy check stays
        // accurate.
        return activePrint.minimalCompletionStage();
    }
    /**
     * Reads the field once so a job clearing it concurrently cannot cause a null dereference; if
     * the cancelled job.print then throws PrinterAbortException, it is reported as
     * PrintCancelledException.
     */
    public void cancelCurrent(){ PrinterJob job=currentJob; if(job!=null) job.cancel(); }
    private PrintResult printBlocking(LabelPrintRequest request){
        PrinterJob job=jobs.get(); currentJob=job;
        // Java2DPrintException subclasses are rethrown unchanged to keep their type; any other
        // failure, including the range checks below, is wrapped in a plain Java2DPrintException,
        // and currentJob is cleared in every case.
        try {
            try { job.setPrintService(printerCatalog.findRequired(request.printerName())); }
            catch(IllegalArgumentException exception){ throw new PrinterNotFoundException(exception.getMessage(),exception); }
            SheetPrintable printable=new SheetPrintable(request, renderDpi); int totalPages=printable.pageCount();
            // An empty plan succeeds with zero counts without submitting a job, but the printer
            // must still exist.
            if(totalPages==0) return new PrintResult(0,0);
            // Non-positive bounds mean open ends and lastPage is clamped: with 5 planned pages,
            // firstPage 2 and lastPage 9 give pages 2 to 5, offset 1 and selectedCount 4.
            int first=request.firstPage()>0?request.firstPage():1, last=request.lastPage()>0?Math.min(request.lastPage(),totalPages):totalPages;
            if(first>totalPages) throw new IllegalArgumentException("firstPage "+first+" exceeds the planned page count "+totalPages);
            if(first>last) throw new IllegalArgumentException("firstPage must not exceed lastPage");
            int selectedCount=last-first+1;
            RangedPrintable ranged=new RangedPrintable(printable, first-1, selectedCount);
            // validatePage may adjust the requested paper to what the printer supports; the Book
            // holds selectedCount pages that RangedPrintable maps back to plan pages.
            PageFormat format=job.validatePage(createPageFormat(request)); Book book=new Book(); book.append(ranged,format,selectedCount);
            job.setPageable(book); job.setCopies(request.copies()); job.setJobName(request.template().name());
            // PrinterAbortException is caught before PrinterException because it is a subtype;
            // pagesCompleted reports how far rendering got.
            try { job.print(); }
            catch(PrinterAbortException exception){ throw new PrintCancelledException("Print job was cancelled after "+ranged.pagesCompleted()+" of "+selectedCount+" page(s)",exception); }
            catch(PrinterException exception){ throw new PrintJobFailedException("Print job failed after "+ranged.pagesCompleted()+" of "+selectedCount+" page(s): "+exception.getMessage(),exception,ranged.pagesCompleted(),selectedCount); }
            // Labels are counted over the zero-based indices of the first and last selected pages,
            // and both totals are multiplied by copies.
            int selectedLabels=printable.placementCount(first-1,last-1); return new PrintResult(selectedCount*request.copies(), selectedLabels*request.copies());
        } catch(Java2DPrintException exception){ throw exception; }
        catch(Exception exception){ throw new Java2DPrintException("Printing failed: "+exception.getMessage(), exception); }
        finally{ currentJob=null; }
    }
    // Exposes a window of the delegate's pages starting at offset and tracks how many were rendered.
    private static final class RangedPrintable implements Printable { private final Printable delegate; private final int offset,count; private final AtomicInteger pagesCompleted=new AtomicInteger(); RangedPrintable(Printable delegate,int offset,int count){this.delegate=delegate;this.offset=offset;this.count=count;} @Override public int print(Graphics graphics,PageFormat format,int pageIndex) throws PrinterException { if(pageIndex<0||pageIndex>=count) return Printable.NO_SUCH_PAGE; int result=delegate.print(graphics,format,offset+pageIndex); if(result==Printable.PAGE_EXISTS) pagesCompleted.set(pageIndex+1); return result; } int pagesCompleted(){ return pagesCompleted.get(); } }
    private static PageFormat createPageFormat(LabelPrintRequest request){
        PageDefinition page=request.template().page(); double width=UnitConversions.mmToPoints(page.pageSize().width()); double height=UnitConversions.mmToPoints(page.pageSize().height());
        Paper paper=new Paper(); paper.setSize(width,height); paper.setImageableArea(0,0,width,height);
        PageFormat format=new PageFormat(); format.setPaper(paper); format.setOrientation(page.orientation()==PageOrientation.LANDSCAPE?PageFormat.LANDSCAPE:PageFormat.PORTRAIT); return format;
    }
}
