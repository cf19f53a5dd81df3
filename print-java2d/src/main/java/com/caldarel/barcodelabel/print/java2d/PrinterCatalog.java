/*
 * Lists the installed print services for display and resolves a service by name; both query the
 * service supplier afresh on every call, so results follow printers being added or removed.
 */
package com.caldarel.barcodelabel.print.java2d;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class PrinterCatalog {
    private final Supplier<PrintService[]> services;
    private final Supplier<PrintService> defaultService;
    public PrinterCatalog(){ this(()->PrintServiceLookup.lookupPrintServices(null,null), PrintServiceLookup::lookupDefaultPrintService); }
    PrinterCatalog(Supplier<PrintService[]> services,Supplier<PrintService> defaultService){ this.services=Objects.requireNonNull(services,"services"); this.defaultService=Objects.requireNonNull(defaultService,"defaultService"); }
    public List<PrinterDescriptor> discover(){
        // defaultName stays null when there is no default service, so no descriptor is flagged;
        // this match is case-sensitive.
        PrintService defaultPrinter=defaultService.get(); String defaultName=defaultPrinter==null?null:defaultPrinter.getName();
        // distinct only drops entries equal in both name and flag, and sorting puts the default
        // first.
        return Arrays.stream(services.get()).map(service->new PrinterDescriptor(service.getName(), service.getName().equals(defaultName))).distinct().sorted().toList();
    }
    /**
     * Matching ignores case and takes the first hit in lookup order; a null name matches nothing
     * and throws.
     */
    PrintService findRequired(String name){ return Arrays.stream(services.get()).filter(service->service.getName().equalsIgnoreCase(name)).findFirst().orElseThrow(()->new IllegalArgumentException("Printer not found: "+name)); }
}
