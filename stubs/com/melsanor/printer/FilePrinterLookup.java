package com.melsanor.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for a printer, which these machines lack: a javax.print print service lookup
 * (registered in META-INF/services/javax.print.PrintServiceLookup) that offers one printer, the
 * JDK's own PostScript stream print service, writing the print jobs of a run to the file
 * jvue-print.ps in the temporary folder (java.io.tmpdir). The file is started anew at the first
 * job of a run.
 */
public class FilePrinterLookup extends PrintServiceLookup {

    /** The file the printer writes. */
    private static final File FILE = new File(System.getProperty("java.io.tmpdir"), "jvue-print.ps");

    private PrintService printer;

    private synchronized PrintService getPrinter() {
        if (printer == null) {
            StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                    DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
            if (factories.length > 0) {
                printer = factories[0].getPrintService(new JobFile());
            }
        }
        return printer;
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        PrintService service = getPrinter();
        if (service == null || (flavor != null && !service.isDocFlavorSupported(flavor))) {
            return new PrintService[0];
        }
        return new PrintService[] { service };
    }

    public PrintService[] getPrintServices() {
        return getPrintServices(null, null);
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return getPrinter();
    }

    /** The printer's output: the file, opened at the first byte written. */
    private static final class JobFile extends OutputStream {
        private OutputStream out;

        private OutputStream file() throws IOException {
            if (out == null) {
                out = new FileOutputStream(FILE);
            }
            return out;
        }

        public void write(int b) throws IOException {
            file().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            file().write(b, off, len);
        }

        public void flush() throws IOException {
            if (out != null) {
                out.flush();
            }
        }
    }
}
