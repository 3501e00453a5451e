package com.melsanor.vueframe;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.core.MarkupInfo;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.HighResPrint;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Encapsulates a high resolution print job.
 */
public class HighResPrintJob extends VuePrinter
{
	/**
	 * Native print state; printerData is zero while no printer is selected.
	 */
	private PrintInfo printInfo;
	/**
	 * Copy of the properties from the last successful selection, reused by printDocument.
	 */
	private PrintProperties lastProperties;

	/**
	 * Constructor that sets the frame.
	 *
	 * @param f the frame
	 */
	public HighResPrintJob(final VueFrame f)
	{
		super(f);
		this.printInfo = new PrintInfo();
		this.lastProperties = null;
	}

	/**
	 * Constructs a <code>HighResPrintJob</code> for a VueBean.
	 *
	 * @param f the frame
	 * @param bean   the vuebean to print
	 */
	public HighResPrintJob(final VueFrame f, final VueBean bean)
	{
		super(f, bean);
		this.printInfo = new PrintInfo();
		this.lastProperties = null;
	}

	/**
	 * Configures the printer.
	 *
	 * @param props the print properties
	 * @throws InstantiationException the printer could not be configured
	 */
	protected void configurePrinter(final PrintProperties props)
			throws InstantiationException
	{
		// The native library, GDI+ and watermark settings are set up only on the first open
		// printer.
		if (!this.isPrinterOpen())
		{
			if (!HighResPrint.init(new ServerFileLoader(this, "highres.dll.gz")))
			{
				throw new InstantiationException("Failed to init high resolution printing");
			}
			if (this.getProfile().getBoolean("Options", "USEGDIPLUS", true))
			{
				HighResPrint.initGdiPlus(null);
			}
			this.printInfo.watermarkIsOnTop = this.getProfile().getBoolean("Options",
					"WATERMARKONTOP", true);
			final int alpha = this.getProfile().getInteger("Options", "WATERMARKALPHA",
					128);
			// Alpha values outside 0 to 255 are ignored, leaving the default in PrintInfo.
			if (alpha >= 0 && alpha <= 255)
			{
				this.printInfo.watermarkAlpha = alpha;
			}
			this.printInfo.fileName = HighResPrint.getTemporaryFile();
			this.selectPrinter(props, true);
		}
		else
		{
			// Orientation 1 maps to native code 2, anything else to 1.
			final int orientation = (this.getEffectiveOrientation(props.getOptions()) == 1) ? 2
					: 1;
			this.supportsMultiTile(orientation);
		}
	}

	private boolean isPrinterOpen()
	{
		return this.printInfo.printerData != 0;
	}

	/**
	 * Displays the print dialog.
	 *
	 * @param props properties
	 * @throws InstantiationException the dialog could not be configured
	 */
	protected void showNativeDialog(final PrintProperties props)
			throws InstantiationException
	{
		this.selectPrinter(props, false);
	}

	/**
	 * Selects the printer.
	 *
	 * @param props the print properties
	 * @param noDialog true to select the printer without showing a dialog
	 * @throws InstantiationException the printer could not be configured
	 */
	protected void selectPrinter(final PrintProperties props,
			final boolean noDialog) throws InstantiationException
	{
		final String printerName = props.getOptions().getPrinter();
		// Frees the open printer only when a named printer is requested that differs from the open
		// one's name.
		if (!printerName.equals("") && this.printInfo.printerData != 0
				&& !printerName.equals(HighResPrint.getPrinterName(this.printInfo.printerData)))
		{
			this.freePrinter();
		}
		final Hashtable opts = new Hashtable(5);
		opts.put("noPrintDialog", new Boolean(noDialog));
		opts.put("defaultPrinter", printerName);
		final int paperSize = props.getOptions().getPaperSize();
		opts.put("paperSize", new Integer(paperSize));
		// Sizes go to the native side in tenths of a millimetre: 612 points gives 612 / 72 * 254 =
		// 2159.
		final int numPointsPerInch = 72;
		final int num0_1MMsPerInch = 254;
		final PAN_CtlDimensions paperDim = props.getOptions().getPaperDimensions();
		final int paperLength = (int) (paperDim.getHeight() / numPointsPerInch * num0_1MMsPerInch);
		final int paperWidth = (int) (paperDim.getWidth() / numPointsPerInch * num0_1MMsPerInch);
		opts.put("paperLength", new Integer(paperLength));
		opts.put("paperWidth", new Integer(paperWidth));

		final int orientation = (this.getEffectiveOrientation(props.getOptions()) == 1) ? 2
				: 1;
		opts.put("orientation", new Integer(orientation));
		// The current handle is passed in so the native side can reuse it; a zero return means
		// canceled or no printer.
		opts.put("printerData", new Integer(this.printInfo.printerData));
		this.printInfo.printerData = HighResPrint.selectPrinter(opts);
		if (this.printInfo.printerData == 0)
		{
			throw new InstantiationException("User canceled or no printer installed");
		}
		// The native call writes the user's choices back into opts, so these reads see the dialog
		// results.
		final String chosenPrinterName = (String) opts.get("defaultPrinter");
		if (chosenPrinterName != null)
		{
			// Choices are saved to the profile only when the dialog was shown.
			if (!noDialog)
			{
				this.getProfile().addString("PrintOptions", "PrinterName", chosenPrinterName);
			}
			props.getOptions().setPrinter(chosenPrinterName);
		}
		final Integer chosenPaperSize = (Integer) opts.get("paperSize");
		if (!noDialog)
		{
			if (chosenPaperSize != null)
			{
				this.getProfile().addInteger("PrintOptions", "Paper size", chosenPaperSize);
			}
		}
		// Unboxing throws if the native side removed the length or width entries.
		int chosenPaperLength = (Integer) opts.get("paperLength");
		int chosenPaperWidth = (Integer) opts.get("paperWidth");
		
		// Integer division back to points truncates: 2159 * 72 / 254 = 611.
		final PAN_CtlDimensions chosenPaperDim = new PAN_CtlDimensions(
				chosenPaperWidth * numPointsPerInch / num0_1MMsPerInch, chosenPaperLength
						* numPointsPerInch / num0_1MMsPerInch);
		if (!noDialog)
		{
			this.getProfile().addDouble("PrintOptions", "Paper Length", chosenPaperDim.getHeight());
			this.getProfile().addDouble("PrintOptions", "Paper Width", chosenPaperDim.getWidth());
		}
		String chosenPaperName = (String) opts.get("paperName");
		if (!noDialog)
		{
			this.getProfile().addString("PrintOptions", "Paper Name",
					chosenPaperName != null ? chosenPaperName : "");
		}
		// With no dialog and an unchanged size and printer, the current paper name is kept when
		// none came back.
		if (chosenPaperName == null && noDialog && paperSize == chosenPaperSize
				&& chosenPrinterName.equals(printerName))
		{
			chosenPaperName = props.getOptions().getPaperSizeString();
		}
		props.getOptions().setPaper(chosenPaperSize, chosenPaperDim, chosenPaperName);
		final Integer chosenOrientation = (Integer) opts.get("orientation");
		// Only applied when the stored orientation is not 2; native code 1 becomes 0, others 1.
		if (chosenOrientation != null && props.getOptions().getOrientation() != 2)
		{
			final int chosenOrient = (chosenOrientation == 1) ? 0 : 1;
			if (!noDialog)
			{
				this.getProfile().addInteger("PrintOptions", "Orientation", chosenOrient);
			}
			props.getOptions().setOrientation(chosenOrient);
		}
		this.lastProperties = new PrintProperties(props);
		// Resolution is read after selection because it depends on the chosen printer.
		this.printInfo.printerResY = HighResPrint.getPrinterResY(this.printInfo.printerData);
		this.printInfo.printerResX = HighResPrint.getPrinterResX(this.printInfo.printerData);
	}

	/**
	 * Collects the markups and overlays and starts the high resolution print job.
	 */
	protected void printAll()
	{
		// Hard line breaks are on only while markups upload; finally clears them even if uploading
		// throws.
		if (this.getBaseBean().isMarkupModeEnabled() && this.getBaseBean().isMarkupVisible())
		{
			final MarkupBean markupBean = this.getBaseBean().getMarkupBean();
			markupBean.setProperty("HARD_LINE_BREAKS", Boolean.TRUE);
			try
			{
				this.printInfo.properties = this.getBaseBean().uploadMarkups();
			}
			finally
			{
				markupBean.setProperty("HARD_LINE_BREAKS", null);
			}
		}
		else
		{
			this.printInfo.properties = null;
		}
		final Overlay[] overlays = this.getBaseBean().getOverlays();
		// With no overlays, printInfo's overlays are cleared.
		if (overlays != null && overlays.length > 0)
		{
			final int cnt = overlays.length;
			this.printInfo.overlays = new OverlayInfo[cnt];
			for (int i = 0; i < cnt; ++i)
			{
				this.printInfo.overlays[i] = overlays[i].getOverlayInfo();
			}
		}
		else
		{
			this.printInfo.overlays = null;
		}
		// The native job must begin before the range is rendered.
		HighResPrint.beginPrintJob(this.printInfo.printerData);
		super.printRange(true);
	}

	/**
	 * Returns the resolution for high resolution printing.
	 *
	 * @return the printer's vertical resolution
	 */
	protected int getResolution()
	{
		// Only the vertical resolution is reported.
		return this.printInfo.printerResY;
	}

	/**
	 * Returns the high resolution printing page size.
	 *
	 * @return the page size
	 */
	protected Rectangle getPrintableArea()
	{
		return HighResPrint.getPrinterPageSize(this.printInfo.printerData);
	}

	/**
	 * Converts a <code>Rectangle</code> to a <code>Rect</code> of margins.
	 *
	 * @param pageBounds the rectangle to convert
	 * @return the resulting rectangle
	 */
	protected Rect toRect(final Rectangle pageBounds)
	{
		final Rect r = new Rect();
		final Dimension pageSize = HighResPrint.getPhysicalPageSize(this.printInfo.printerData);
		r.left = pageBounds.x;
		r.top = pageBounds.y;
		// Right and bottom margins are the physical size minus the printable area's far edge.
		r.right = pageSize.width - pageBounds.x - pageBounds.width;
		r.bottom = pageSize.height - pageBounds.y - pageBounds.height;
		final Rectangle bounds = pageBounds;
		// The caller's rectangle is changed in place to origin zero before it is copied into
		// printInfo.
		bounds.x = 0;
		bounds.y = 0;
		this.printInfo.printerPageSize = new Rectangle(pageBounds);
		return r;
	}

	/**
	 * Does not create a <code>Graphics</code> object for high resolution printing.
	 *
	 * @return null
	 */
	protected CGraphics2D createGraphics()
	{
		// Rendering goes through native printing, so no Java graphics context is made.
		return null;
	}

	/**
	 * Deallocates any resources reserved for the printer.
	 */
	public void freePrinter()
	{
		// Afterwards isPrinterOpen is false, so the next configure opens the printer again.
		HighResPrint.unSelectPrinter(this.printInfo.printerData);
		this.printInfo.printerData = 0;
	}

	/**
	 * Stores the header texts and font in the print info.
	 *
	 * @param g2 graphics context, unused
	 * @param hdr the headers
	 * @param xlation unused
	 * @param pageBounds unused
	 */
	protected void drawHeaders(final CGraphics2D g2, final PrintHeaders hdr,
			final Rectangle xlation, final Rectangle pageBounds)
	{
		final CFont font = hdr.getFont();
		final String topLeftTxt = hdr.getTopLeftText();
		// Slot numbers 1 to 6 go top left to bottom right; the watermark uses 0.
		this.printInfo.headersTopLeftText = this.formatHeaderText(topLeftTxt, 1);
		final String topCenterTxt = hdr.getTopCenterText();
		this.printInfo.headersTopCenterText = this.formatHeaderText(topCenterTxt, 2);
		final String topRightTxt = hdr.getTopRightText();
		this.printInfo.headersTopRightText = this.formatHeaderText(topRightTxt, 3);
		final String bottomLeftTxt = hdr.getBottomLeftText();
		this.printInfo.headersBottomLeftText = this.formatHeaderText(bottomLeftTxt, 4);
		final String bottomCenterTxt = hdr.getBottomCenterText();
		this.printInfo.headersBottomCenterText = this.formatHeaderText(bottomCenterTxt,
				5);
		final String bottomRightTxt = hdr.getBottomRightText();
		this.printInfo.headersBottomRightText = this.formatHeaderText(bottomRightTxt, 6);
		this.printInfo.headersAlignedToMargins = hdr.isAlignedToMargins();
		this.printInfo.headersFontName = font.getName();
		this.printInfo.headersFontSize = font.getSize();
		this.printInfo.headersFontIsItalic = font.isItalic();
		this.printInfo.headersFontIsBold = font.isBold();
	}

	/**
	 * Stores the watermark text and font in the print info.
	 *
	 * @param g2 <code>Graphics</code> context
	 * @param wm the watermark
	 * @param xlation translation rectangle
	 */
	protected void drawWatermark(final CGraphics2D g2, final PrintWatermark wm,
			final Rectangle xlation)
	{
		CFont font = wm.getFont();
		String watermarkTxt = wm.getText();
		// Evaluation copies replace the watermark text and force size 70 in the same font and
		// style.
		if (this.isEvaluationCopy())
		{
			watermarkTxt = Resources.loadFrameString("ERROR_EVALUATIONCOPY");
			font = Graphics2DFactory.createFont(font.getName(), font.getStyle(), 70);
		}
		this.printInfo.watermarkText = this.formatHeaderText(watermarkTxt, 0);
		this.printInfo.watermarkOrientation = wm.getOrientation();
		this.printInfo.watermarkFontName = font.getName();
		this.printInfo.watermarkFontSize = font.getSize();
		this.printInfo.watermarkFontIsItalic = font.isItalic();
		this.printInfo.watermarkFontIsBold = font.isBold();
	}

	/**
	 * Sets up render options for high resolution printing.
	 *
	 * @param options render options
	 * @return render options
	 */
	protected RenderOptions setupRenderOptions(final RenderOptions options)
	{
		options.setPrinting(true);
		// Markup rotation and flip are recorded only for 2D pages with visible markup on.
		if (!this.getCloneBean().is3dPage() && this.getBaseBean().isMarkupModeEnabled()
				&& this.getBaseBean().isMarkupVisible())
		{
			final MarkupBean markupBean = this.getCloneBean().getMarkupBean();
			if (markupBean != null)
			{
				final MarkupInfo info = new MarkupInfo();
				info.setRotate(markupBean.getRotationAngle());
				info.setFlip(markupBean.getFlip());
				this.printInfo.markupInfo = info;
			}
		}
		options.setPrintInfo(this.printInfo);
		// Native rendering polls this to stop when the job is aborted.
		options.setCancelable(new PrintCancelable(this));
		return options;
	}

	/**
	 * Sets the printer orientation.
	 *
	 * @param orientation the orientation
	 * @return true if set
	 */
	protected boolean supportsMultiTile(final int orientation)
	{
		return HighResPrint.setOrientation(this.printInfo.printerData, orientation);
	}

	/**
	 * Not implemented at this level of printing.
	 *
	 * @param g2 unused
	 * @param options unused
	 */
	protected void drawMarkup(final CGraphics2D g2, final RenderOptions options)
	{
		// left blank intentionally
	}

	/**
	 * Not implemented.
	 *
	 * @return false
	 */
	protected boolean isWatermarkOnTop()
	{
		return false;
	}

	/**
	 * Prints the specified document.
	 *
	 * @param props the print properties
	 * @return the print properties
	 */
	public PrintProperties printDocument(final PrintProperties props)
	{
		// When not open, configure errors are swallowed and props come back unchanged.
		if (!this.isPrinterOpen())
		{
			try
			{
				this.configurePrinter(props);
			}
			catch (InstantiationException e)
			{
				// do nothing, printing aborted
			}
		}
		else
		{
			final String printerName = HighResPrint.getPrinterName(this.printInfo.printerData);
			props.getOptions().setPrinter(printerName);
			final PrintProperties tempProps = this.lastProperties;
			// Paper from the last selection is preferred; otherwise the printer's paper index is
			// read.
			if (tempProps != null)
			{
				props.getOptions().setPaper(tempProps.getOptions().getPaperSize(),
						tempProps.getOptions().getPaperDimensions(),
						tempProps.getOptions().getPaperSizeString());
			}
			else
			{
				final int paperSizeIndex = HighResPrint.getPaperSize(this.printInfo.printerData);
				props.getOptions().setPaperSize(paperSizeIndex);
			}
		}
		return props;
	}
}
