package com.melsanor.util;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * The class provides utility functions that implement easy access to JNI methods.
 */
public class CSI_JNIWrapper {

    public static final int NONE = 0;

    private static final int STATUS_OK = 0;

    /**
     * Unused flag values for native calls.
     */
    private static final int FLAG_ONE = 1;
    private static final int FLAG_ZERO = 0;

    /** The <code>KEY_READ</code> constant is from Microsoft Registry. */
    public static final int KEY_READ = 0x20019;

    /**
     * Loads a native library. Calls <code>System.load</code> with the full path if a path is
     * specified, or <code>System.loadLibrary</code> if the path is null or empty.
     * <p>
     * @param path directory prefix of the library, may be null or empty.
     * @param dll name of the library.
     */
    public static void loadNativeLibrary(String path, String dll) {

        // An empty path counts as no path. The path is joined directly to the name, so it must end
        // with a separator.
        if (path != null && !path.equals("") ) {

            // Specific location to the local implementation of the DLL.
            System.load(path + dll);

        } else {

            // Default is to allow the system to locate the DLL normally.
            System.loadLibrary(dll);

        }

    }    

    /**
     * Converts a path on a mapped drive to its UNC form (native library UNC_conv).
     * <p>
     * @param path local path.
     * @return UNC path.
     */
    public static native String UNC_conv(String path);

    /**
     * Selects the specified printer.
     * <p>
     * @param configuration properties.
     * @return ID associated with the printer.
     */
    public static native int selectPrinter(Hashtable configuration);

    /**
     * Gets the name of the specified printer.
     * <p>
     * @param printer to query.
     * @return Printer name.
     */
    public static native String getPrinterName(int printer);

    /**
     * Gets the paper size of the specified printer.
     * <p>
     * @param printer to query.
     * @return Paper size.
     */
    public static native int getPaperSize(int printer);

    /**
     * Gets the printable area of the specified printer.
     * <p>
     * @param printer to query.
     * @return Printable area.
     */
    public static native Rectangle getPrintableArea(int printer);

    /**
     * Gets the orientation of the specified printer.
     * <p>
     * @param printer to query.
     * @return Orientation.
     */
    public static native int getOrientation(int printer);

    /**
     * Gets the physical page size of the printer.
     * <p>
     * @param printer to query.
     * @return Physical page size.
     */
    public static native Dimension getPhysicalPageSize(int printer);

    /**
     * Gets the printer page size of the printer. The physical page size of the printer
     * can differ from the batch page size specified by the user. The memory DC
     * for printing corresponds to the batch page size for the job whereas
     * the actual printer DC matches the absolute page size when the device context
     * for it is acquired via SelectPrinter.
     * <p>
     * @param printer to query.
     * @return Printer page size.
     */
    public static native Rectangle getPrinterPageSize(int printer);

    /**
     * Gets the printer resolution of the specified printer.
     * <p>
     * @param printer to query.
     * @return Vertical resolution
     */
    public static native int getPrinterResY(int printer);

    /**
     * Gets the printer resolution of the specified printer.
     * <p>
     * @param printer to query.
     * @return Horizontal resolution
     */
    public static native int getPrinterResX(int printer);

    /**
     * Sets the orientation of the printer.
     * <p>
     * @param printer to query.
     * @param value the orientation
     */
    public static native boolean setOrientation(int printer, int value);

    /**
     * Attempts to finish a print job.
     * <p>
     * @param printer to query.
     */
    public static native void unSelectPrinter(int printer);

    /**
     * Initializes a print job.
     * <p>
     * @param printer to query.
     * @param jobName name of the job.
     */
    public static native void beginPrintJob(int printer, String jobName);

    /**
     * Function to print an image. The printing function uses this to actually print.
     * <p>
     * @param printer to query.
     * @param source a byte array representing the image to be printed.
     * @param size the target rectangle.
     */
    public static native void print(int printer, byte[] source, Rectangle size);

    /**
     * Retrieves a suitable temporary file name.
     * <p>
     * @return Temporary file.
     */
    public static native String getTemporaryFile();

    /**
     * Prints to a printer device with the specified settings and size.
     * <p>
     * @param m_sPrinterDevice the printer that it will send results
     * @param sz the target rectangle
     * @param settings <code>Hashtable</code> to be used for the settings of the print out.
     */
    public static native void print(String m_sPrinterDevice, Rectangle sz, Hashtable settings);

    /**
     * Initializes GDI+. This function must be called before any call to {@link #render}.
     * @param tempDirName temporary directory name.
     * @return true if successful.
     * @see #render
     */
    public static native boolean initGdiPlus(String tempDirName);

    /**
     * Renders an image through the native renderer.
     * @param img specifies the image that is being rendered.
     * @param data image data.
     * @param useFile whether a file is used.
     * @return the rendered image data.
     * @see #initGdiPlus
     */
    public static native byte[] render(Object img, byte[] data, boolean useFile);

    /**
     * Opens the operator's mailer
     */
    public static native boolean openMapiMailer(String[] from, String[] arrayTo, String[] arrayCC, String aSubject, String aTextBody,
            String[] attachments);

    /**
     * Opens the key specified by the <code>sPath</code> with the specified access rights.
     * <p>
     * @param hkey a handle of a currently open key or any of the standard key constants.
     * @param sPath address of a string containing the path of a subkey.
     * @param samDesired bit pattern that specifies the desired access rights to the key to be
     *            opened.
     * @return an array holding the opened key handle at index 0 and the status at index 1, or null.
     */
    private native static int[] RegOpenKey(int hkey, String sPath, int samDesired);

    /**
     * Releases the specified registry <code>Key</code>.
     * <p>
     * @param phKey handle of the key to close.
     * @return the status of the call.
     */
    private native static int RegCloseKey(int phKey);

    /**
     * Gets the data for the specified value name associated with an open registry key.
     * After calling the {@link #RegOpenKey} function, you call <code>RegQueryValueEx</code> to
     * interrogate a value of a registry key.
     * @param hkey handle of an open registry key.
     * @param sSubValue address of a string containing the name of the registry value to query.
     * @return the data of the value, or <i>null</i>.
     */
    private native static String RegQueryValueEx(
        int hkey, String sSubValue);

    /**
     * Reads a string value from the registry.
     * <p>
     * @param iRoot key to read.
     * @param subKey subkey to read.
     * @param sName name of value to read.
     * @return value read from registry.
     */
    public static String readRegistryString(int iRoot, String subKey, String sName) {
        // The native result holds the key handle at index 0 and the status at index 1; null means
        // no key was opened.
        int[] arrKey = RegOpenKey(iRoot, subKey, KEY_READ);
        if (arrKey == null)
            return null;
        int iRes = arrKey[1];

        // A non-zero status returns null without closing the key, since no handle was opened.
        if (iRes != STATUS_OK) {
            return null;
        }

        int hKey = arrKey[0];
        String sDefValue = RegQueryValueEx(hKey, sName);

        // The key is closed whether or not the value query succeeded; the close status is ignored.
        RegCloseKey(hKey);
        return sDefValue;
    }

    public static native boolean isDesktopCompositionEnabled();
    public static native void enableDesktopComposition(boolean enable);

    /* Native functions for JNIScreenGraphics. */
    public native static void clipRect(long target, int left, int top, int right, int bottom);
    public native static void clipPolyPolygon(long g, int[] points_x, int[] points_y, int n, int grd_hnd);
    public native static void clipPath(long target, int[] speinfo, int len, byte [] spe, int grd_hnd);
    public native static void fillArc(long target, int l, int t, int r, int b, int stS, int stE, int edS, int edE, boolean tp);
    public native static void fillRect(long target, int left, int top, int right, int bottom);
    public native static void fillPolyPolygon(long g, int[] points_x, int[] points_y, int n, int grd_hnd);
    public native static void fillPath(long target, int[] speinfo, int len, byte [] spe, int grd_hnd);
    public native static void drawArc(long target,int l,int t,int r,int b, int stS, int stE, int edS, int edE);
    public native static void drawRect(long target, int left, int top, int right, int bottom);
    public native static void drawPolyPolyline(long g, int[] points_x, int[] points_y, int n);
    public native static void drawPath(long target, int[] speinfo, int len, byte [] spe);
    public native static void selectStylePen(long target, int style, int linewidth, int r, int g, int b);
    public native static void selectNullBrush(long target);
    public native static void selectSolidBrush(long target,int r,int g,int b);

    /**
     * Draws a device-independent bitmap (<code>DIB</code>) into a specified device context.
     */
    public native static void drawDIB(long target,
                                      int height,
                                      byte[] diBits,
                                      int diBitsOffset,
                                      int diBitsLength,
                                      byte[] diHeader,
                                      int diHeaderOffset,
                                      int diHeaderLength,
                                      int dstXRes,
                                      int dstYRes,
                                      int width,
                                      int height2,
                                      int srcX,
                                      int srcY);

    /**
     * Sets the paper size of the specified printer.
     * <p>
     * @param oPrinter the printer job.
     * @param paperWidth the paper width to set.
     * @param paperLength the paper length to set.
     */
    public native static void setPaperForPrinterJob(Object oPrinter,int paperWidth,int paperLength);

}
