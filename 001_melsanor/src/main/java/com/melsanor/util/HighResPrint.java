/*
 * Wraps a native printing library behind static calls: init and initGdiPlus configure the shared
 * static LibraryLoader settings, load a native library and cache success in a static flag, and the
 * other methods pass their arguments straight to CSI_JNIWrapper. LibraryLoader's settings are
 * static and each init method ends by setting its data loader back to null, so the two init
 * methods should not run at once on different threads.
 */
package com.melsanor.util;

import com.melsanor.core.PrintInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

public class HighResPrint
{
public static final int ORIENTATION_PORTRAIT = 1;

public static final int ORIENTATION_LANDSCAPE = 2;

private static boolean libraryLoaded = false;

private static boolean gdiPlusLoaded = false;

/**
 * Returns at once after a successful load; a failed load leaves the flag false, so the next call
 * tries again.
 */
public static boolean init(DataLoader a_dataLoader)
{
	if (libraryLoaded)
		return true;

	LibraryLoader.setName("highres");
	LibraryLoader.setExtension(".dll");
	LibraryLoader.setDataLoader(a_dataLoader);

	libraryLoaded = LibraryLoader.init();

	// Clears the data loader so later LibraryLoader users do not start with this one.
	LibraryLoader.setDataLoader(null);

	return libraryLoaded;
}

public static boolean initGdiPlus(DataLoader a_dataLoader)
{
	// Cached, so the library is initialized only once.
	if (gdiPlusLoaded)
		return true;

	// 1st, try to init the existing gdiplus library. If that fails, extract the
	// library from a stream.
	if (CSI_JNIWrapper.initGdiPlus(null))
		return gdiPlusLoaded = true;

	// With no data loader there is nothing to extract, and this failure is not cached, so a later
	// call with a loader can still succeed.
	if (a_dataLoader == null)
		return false;

	boolean result = false;

	LibraryLoader.setExtension(".dll");
	LibraryLoader.setName("gdiplus");
	LibraryLoader.setDataLoader(a_dataLoader);

	try
	{
		String libPath = null;

		// An empty temp directory path or a null extract result skips the native init, leaving
		// result false.
		if (LibraryLoader.setupTempDir().length() != 0 && (libPath = LibraryLoader.extract()) != null)
			result = CSI_JNIWrapper.initGdiPlus(libPath);
	}
	finally
	{
		LibraryLoader.setDataLoader(null);
	}

	return gdiPlusLoaded = result;
}

public static int selectPrinter()
{
	return selectPrinter(false);
}

public static int selectPrinter(boolean a_selectFileToPrint)
{
	// Builds a one-entry property table whose SelectFileToPrint flag carries the boolean argument.
	Hashtable props = new Hashtable();
	props.put("SelectFileToPrint", Boolean.valueOf(a_selectFileToPrint));
	return CSI_JNIWrapper.selectPrinter(props);
}

public static int selectPrinter(Hashtable a_props)
{
	return CSI_JNIWrapper.selectPrinter(a_props);
}

public static String getPrinterName(int a_hdc)
{
	return CSI_JNIWrapper.getPrinterName(a_hdc);
}

public static int getPaperSize(int a_hdc)
{
	return CSI_JNIWrapper.getPaperSize(a_hdc);
}

public static int getOrientation(int a_hdc)
{
	return CSI_JNIWrapper.getOrientation(a_hdc);
}


public static Dimension getPhysicalPageSize(int a_hdc)
{
	return CSI_JNIWrapper.getPhysicalPageSize(a_hdc);
}

public static Rectangle getPrinterPageSize(int a_hdc)
{
	return CSI_JNIWrapper.getPrinterPageSize(a_hdc);
}

public static int getPrinterResY(int a_hdc)
{
	return CSI_JNIWrapper.getPrinterResY(a_hdc);
}

public static int getPrinterResX(int a_hdc)
{
	return CSI_JNIWrapper.getPrinterResX(a_hdc);
}

public static boolean setOrientation(int a_hdc, int a_orientation)
{
	return CSI_JNIWrapper.setOrientation(a_hdc, a_orientation);
}

public static void unSelectPrinter(int a_hdc)
{
	CSI_JNIWrapper.unSelectPrinter(a_hdc);
}

public static void print(int a_hdc, byte[] a_imageInfo, Rectangle a_destination)
{
	CSI_JNIWrapper.print(a_hdc, a_imageInfo, a_destination);
}

public static String getTemporaryFile()
{
	return CSI_JNIWrapper.getTemporaryFile();
}

public static void beginPrintJob(int a_hdc)
{
	CSI_JNIWrapper.beginPrintJob(a_hdc, "");
}

/*
 * Prints the given file into the destination rectangle.
 */
public static void print(String a_fileName, Rectangle a_destination, PrintInfo a_printInfo)
{
	// A null a_printInfo throws NullPointerException here, before any native call.
	CSI_JNIWrapper.print(a_fileName, a_destination, a_printInfo.toHashtable());
}
}
