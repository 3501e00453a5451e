/*
 * Prints a document view through the platform PrinterJob, acting as both the Printable and the
 * Pageable of the job. configurePrinter must run first: it builds the job, the page format and the
 * printer choice and resets the paging counters. printAll or printCompareAll then starts the job,
 * which calls print for page indexes 0, 1, 2 and so on until it gets NO_SUCH_PAGE. Each job index
 * is one tile of a document page, so preparePage maps indexes onto a current page and tile and
 * skips empty pages, while renderPageContent draws content, markup, headers and watermark.
 * paintTile reuses the same path to draw a single tile onto any graphics.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterName;

public class VuePrintable extends VuePrinter implements java.awt.print.Printable,
		Pageable {

	/**
	 * Created by the first configurePrinter call and kept across runs until freePrinter drops it.
	 */
	private PrinterJob  printerJob = null;
	/**
	 * Page format built by configurePrinter and returned for every page index; it is null before
	 * the first configuration.
	 */
	private PageFormat  pageFormat = null;
	/**
	 * Job page index seen last. The job may ask for one index more than once, and only a new index
	 * advances the tile or page.
	 */
	private int         lastPrintedPage = 0;
	/**
	 * Document page being printed, counted from the from-page option. Once it passes the to-page
	 * option, printing ends.
	 */
	private int         currentPage = 1;
	/**
	 * Makes the next preparePage call set the clone bean's page again and recount tiles, even when
	 * the page number is unchanged.
	 */
	private boolean     needsRefresh = true;
	/**
	 * Tile of the current page being printed, counted from 0.
	 */
	private int         sheetIndex = 0;
	/**
	 * Number of tiles the current page is printed on; -1 until it is counted for the page.
	 */
	private int         pagesPerSheet = -1;
	/**
	 * Copy of the print properties used while one tile prints. It is cleared when a run or tile
	 * starts, so preparePage copies the current properties again.
	 */
	private PrintProperties cachedProperties = null;

    /**
     * Longest job name handed to the printer job; longer names are cut to this many characters.
     */
    private static final int MAX_JOB_NAME_LENGTH = 128;

/**
* Constructor.
*/

	public VuePrintable(VueFrame vueframe) {
		super(vueframe);
	}

/**
* Constructor.
*/	
	
	public VuePrintable(VueFrame vueframe, VueBean vuebean) {
		super(vueframe, vuebean);
	}

/**
* Initializes the printer settings.
*/

	protected void configurePrinter(PrintProperties printproperties) {
		if (printerJob == null) {
			printerJob = PrinterJob.getPrinterJob();
		}

        // The prefix is 7 characters long, so a 200-character document name gives a 207-character
        // job name, which is cut to its first 128.
        String jobName = "JVue - " + getDocumentName ();
        if (jobName.length () > MAX_JOB_NAME_LENGTH) {
            jobName = jobName.substring (0, MAX_JOB_NAME_LENGTH);
        }
		printerJob.setJobName(jobName);
		PageFormat pageformat;
		// If defaultPage throws, a directly built PageFormat supplies the library's default paper
		// instead.
		try {
		    pageformat = printerJob.defaultPage();
		} catch (RuntimeException e)
		{
		    Messages.debugMsg("Failed to get default page format, instantiating PageFormat object directly", e);
		    pageformat = new PageFormat();
		}
		
		Paper paper =  pageformat.getPaper();
		PrintOptions printoptions = printproperties.getOptions() ;
		// Paper units are 1/72 inch, so this leaves an 18-point (quarter-inch) margin on every
		// side; on 612 by 792 letter paper the imageable area is 576 by 756 at (18, 18).
		paper.setImageableArea(18, 18, pageformat.getWidth()-36, pageformat.getHeight()-36 );

		PAN_CtlDimensions paperdimensions = getPrintProperties().getOptions().getPaperDimensions();
		// A paper size set in the print options replaces the default size and keeps the same
		// 18-point margins.
		if( paperdimensions != null )
		{
		    paper.setSize (paperdimensions.getWidth(), paperdimensions.getHeight());
			paper.setImageableArea (18,18,
				paperdimensions.getWidth() - 36,
				paperdimensions.getHeight() - 36);
		}
		pageformat.setPaper(paper);

		// PageFormat uses 0 for landscape and 1 for portrait, so an effective orientation of 1
		// selects landscape and any other value selects portrait.
		if (getEffectiveOrientation (printoptions) == 1) {
			pageformat.setOrientation(0);
		} else {
			pageformat.setOrientation(1);
		}

		pageFormat = pageformat;

		// Once registered, this object is asked by the job for the page format and printable of
		// each page when print runs.
		printerJob.setPageable(this);
		// Retrieve the printer attribute from the printer options and compare it with printerJob's printer name. 
		String printerName = getPrintProperties().getOptions().getPrinter();
		// An empty printer option is filled with the job's current printer. A different name makes
		// selectPrinter look for it among the print services.
		if ( printerName.equals ("") )
		{
		    getPrintProperties().getOptions().setPrinter(getPrinterName(printerJob));
		}
		else if ( !printerName.equals(getPrinterName(printerJob)) )
		{
		    //the printer name is different, need to selectPrinter
		    selectPrinter(printerJob, printerName);
		}

		// These resets make a new run start at tile 0 with the tile count unknown; printAll and
		// printCompareAll then set the starting page.
		needsRefresh = true;
		lastPrintedPage = 0;
		currentPage = 1;
		sheetIndex = 0;
		pagesPerSheet = -1;
	}

/**
* Brings up the system print dialog.
* @throws InstantiationException if the user cancels the dialog
*/
	
	public void showNativeDialog(PrintProperties printproperties)
			throws InstantiationException {
		// printerJob must already exist from configurePrinter. A false result throws; otherwise
		// the printer chosen in the dialog is written back to the options.
		if (printerJob.printDialog() == false) {
			throw new InstantiationException(
					"User canceled or no printer installed");
		} else {
			printproperties.getOptions().setPrinter(getPrinterName(printerJob));
		}
	}

/**
* Starts the print job.
*/	

	protected void printAll() {
		// Document pages start at the from-page option, while the job's indexes still start at 0
		// and preparePage maps them onto pages.
		currentPage = getPrintProperties().getOptions().getFromPage();

		// make sure we don't use stale cached properties
		cachedProperties = null;
		try {
			long l = System.currentTimeMillis();
			// Blocks until the job has requested every page. The elapsed time is logged in
			// milliseconds, and a printer failure is logged rather than thrown.
			printerJob.print();
			Messages.debugMsg("Print time: " + (System.currentTimeMillis() - l));
		} catch (PrinterException ex) {
			Messages.error("Failed to print document", ex);
		}
	}

	protected void printCompareAll() {
		// Compare printing walks the sides starting with side 1, using the clone bean's page after
		// each side is selected; preparePage moves to the next side once a side's tiles are done.
		selectSide(1);
		PrintOptions printoptions = getPrintProperties().getOptions();
		currentPage = getCloneBean().getPage();

		// make sure we don't use stale cached properties
		cachedProperties = null;
		try {
			long l = System.currentTimeMillis();
			printerJob.print();
			Messages.debugMsg("Print time: " + (System.currentTimeMillis() - l));
		} catch (PrinterException ex) {
			Messages.error("Failed to print compare views", ex);
		}
	}

	/**
	 * Draws tile sheet of page onto g without the printer job; in compare mode page chooses a side
	 * instead. The page format is scaled to fit size at origin ori, so 200 pixels over a 612-point
	 * page width scales by about 0.327.
	 */
	protected void paintTile(Graphics g, Dimension size, PAN_CtlPoint ori,
			int page, int sheet) {
		Rectangle printArea = new Rectangle();
		Rectangle drawingArea = new Rectangle();
		
		// A side number out of range leaves the current side selected; in compare mode the page
		// always comes from the clone bean.
		if (isCompareMode() == true ) {
		    if ( page > 0 && page <= getSideCount() )
			    selectSide(page);
			currentPage = getCloneBean().getPage();
		}
		else
			currentPage = page;
		sheetIndex = sheet;

		// make sure we don't use stale cached properties
		cachedProperties = null;
		// Together with the cleared cache, this makes preparePage reload the properties, set the
		// clone bean's page again and recount tiles for this tile.
		needsRefresh = true;
		PAN_CtlPoint scale = new PAN_CtlPoint (size.width /  pageFormat.getWidth(), size.height / pageFormat.getHeight());
		((Graphics2D)g).translate (ori.x, ori.y);
		((Graphics2D)g).scale (scale.x, scale.y);

		// Index 0 with instantaneous set means empty pages are not skipped and no page-printed
		// notice is sent.
		if( preparePage (0, pageFormat, printArea, drawingArea, true) == Printable.NO_SUCH_PAGE)
		    return;
		RenderOptions renderoptions = createRenderOptions(drawingArea);
		AffineTransform affinetransform = ((Graphics2D)g).getTransform();
		// The pen scaling undoes the graphics' whole scale, so rendering runs at device
		// resolution; at scale 0.327 the pen scaling is about 3.06.
		renderPageContent(g, renderoptions, printArea, drawingArea, 
		new PAN_CtlPoint(1 / affinetransform.getScaleX(), 1 / affinetransform.getScaleY()));
	}

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {

        Messages.debugMsg("Printing page: " + pageIndex );
		// The inherited abort flag stops the job with an exception before any page work is done.
		if (aborted == true)
			throw new PrinterException ("Printing aborted");

		Rectangle printArea = new Rectangle();
		Rectangle drawingArea = new Rectangle();

		// NO_SUCH_PAGE here ends the job: either the pages ran past the to-page option, or in
		// compare mode every side is done.
		if (preparePage(pageIndex, pageFormat, printArea, drawingArea, false) == Printable.NO_SUCH_PAGE)
			return Printable.NO_SUCH_PAGE;

		RenderOptions renderoptions = createRenderOptions(drawingArea);
		
		// A pen scaling of 0.5 doubles the destination coordinates and halves the transform, so
		// shapes land in the same place while the renderer works in half page units.
		renderPageContent(g, renderoptions, printArea, drawingArea,
				new PAN_CtlPoint(0.5, 0.5) );
        
        // The page is reported as existing even when rendering failed, because renderPageContent
        // logs its exceptions and does not rethrow them.
        return Printable.PAGE_EXISTS;
    }

	private void renderPageContent(Graphics g, RenderOptions renderoptions,
			Rectangle printArea, Rectangle drawingArea, PAN_CtlPoint penScaling )
	{
	    //
		// Renders the current page of the clone bean, its markup, the
		// headers and the watermark onto the print graphics.
		//
        PrintProperties printproperties = getPrintProperties();
        PrintOptions printoptions = printproperties.getOptions();
        Graphics2D g2D = (Graphics2D) g;
        AffineTransform affinetransform = g2D.getTransform();
        // A scaled copy is installed so that the original transform can be put back before headers
        // and watermark are drawn.
        AffineTransform affinetransform1 = new AffineTransform (affinetransform);
        Shape shape = g.getClip();
        affinetransform1.scale (penScaling.x, penScaling.y);
        g2D.setTransform (affinetransform1);

        PAN_CtlRange panctlrange1 = renderoptions.getSource();
        Rectangle rectangle1 = renderoptions.getDestination().toRectangle();

        // Dividing by the pen scaling keeps the destination in place under the scaled transform;
        // at 0.5, a destination at x 100 with width 400 becomes x 200 with width 800.
        rectangle1.x = (int)Math.round (rectangle1.x / penScaling.x);
        rectangle1.y = (int)Math.round (rectangle1.y / penScaling.y);
        rectangle1.width = (int)Math.round (rectangle1.width / penScaling.x);
        rectangle1.height = (int)Math.round (rectangle1.height / penScaling.y);

        renderoptions.setDestination (rectangle1);

        try {
            //
            //	Before the render options are sent to the clone bean's
            //	renderer, look ahead geometry processing is turned off
            //	and the view state is set. The renderer then paints the
            //	current page onto the graphics context.
            //
            getCloneBean().setLookAheadEnabled (false);
            // The clip covers the destination plus one unit on each side, so drawing that lies
            // exactly on the border stays inside it.
            g.setClip (rectangle1.x - 1, rectangle1.y - 1,
                       rectangle1.width + 2, rectangle1.height + 2);

            renderoptions.setViewState (getCloneBean().getViewer().getViewState());
            getCloneBean().renderOntoGraphics (g, renderoptions);

            //
            //  If the markup mode is enabled and markup is visible, then
            //	we paint the markup on top of the page content with its
            //	own clip area and transform.
            //
            if (getCloneBean().isMarkupModeEnabled () &&
                getCloneBean().isMarkupVisible ()) {
                // Markup is clipped to the drawing area, which is converted into the scaled space
                // the same way as the destination.
                g.setClip ((int)Math.rint (
                               (double)drawingArea.x / penScaling.x),
                           (int)Math.rint (
                               (double)drawingArea.y / penScaling.y),
                           (int)Math.rint (
                               (double)drawingArea.width / penScaling.x),
                           (int)Math.rint (
                               (double)drawingArea.height / penScaling.y));

                Transform2D transform2d1 = null;
                //
                //	For a 3-D page a projection is used as the page
                //	transform. Otherwise the transform is created from
                //	the renderOptions; for file type 5 the page is set
                //	to 1 first.
                //
                if (getCloneBean().is3dPage ()) {
                    TransformPair transformpair = createProjection (
                                                      rectangle1, panctlrange1);
                    getCloneBean().getMarkupBean().setPageTransform (
                        transformpair);

					// For area option 1 or 2, the source range is shifted by an offset built from
					// the controller's view-extents centre together with either the bean's
					// view-extents centre (1) or the selected area's centre (2).
					if(printoptions.getArea() == 1)
					{
                        panctlrange1.offset(getBaseBean().getController().getViewExtents().center()
                                .offset(getBaseBean().getViewExtents().center()));
                        renderoptions.setSource(panctlrange1);
                    }
					else if ( printoptions.getArea() == 2 )
					{
                        panctlrange1.offset(getBaseBean().getController().getViewExtents().center()
                                .offset(printoptions.getSelectedArea().center()));
                        renderoptions.setSource(panctlrange1);
					}
                } else {
                    if (getBaseBean().getFileType() == 5) {
                        renderoptions.setPage (1);
                    }
                    transform2d1 = ViewportTransform.computeTransform (
                                       renderoptions);
                }

                // The markup bean gets the same source range and scaled destination as the page
                // content, so the markup lines up with it.
                getCloneBean().getMarkupBean(). setViewExtents (
                    panctlrange1);
                getCloneBean().getMarkupBean(). setDeviceExtents (
                    rectangle1);

                //
                //	We now have everything we need to paint the markup.
                //	We want a white background, so we set it on the
                //	clone bean and on the markup graphics source.
                //
                getCloneBean().setBackground (Color.white);
                getCloneBean().getMarkupBean().getGraphicsSource().
                    setBackground (Color.white);
                // The markup's line width factor is saved and set to the inverse of the mean pen
                // scaling (2 for 0.5 and 0.5). It is restored after painting so the view keeps its
                // own factor.
                double factor = getLineWidthFactor (
                                    getCloneBean().getMarkupBean());
                double lineWidthFactor = 1 / ((penScaling.x + penScaling.y) * 0.5);
                setLineWidthFactor(getCloneBean().getMarkupBean(), lineWidthFactor );
                getCloneBean().getMarkupBean().paint (g,
                    transform2d1, renderoptions.getPage ());
                setLineWidthFactor(getCloneBean().getMarkupBean(), factor );
            }

            // Putting back the saved transform and clip lets headers and watermark be drawn in the
            // caller's own page units.
            g2D.setTransform (affinetransform);
            g.setClip (shape);
            g.setColor (Color.black);
            CGraphics2D cgraphics2d = Graphics2DFactory.createGraphics2D (g);
            drawHeaders (cgraphics2d, printproperties.getHeaders (), printArea, drawingArea);
            drawWatermark (cgraphics2d, printproperties.getWatermark (),
                           printArea);
        } catch (Exception ex) {
        	// A failure while drawing a page is only logged, so the job goes on to the remaining
        	// pages.
        	Messages.debugMsg ("Unexpected exception while printing page "+renderoptions.getPage(), ex);
        }
	}

	private Transform2D toTransform2D(AffineTransform affinetransform) {
		return new Transform2D(affinetransform.getScaleX(), affinetransform.getShearX(), 
		affinetransform.getShearY(), affinetransform.getScaleY(), affinetransform.getTranslateX(), affinetransform.getTranslateY());
	}

	/**
	 * Moves the print state to the page and tile for pageIndex and sets the clone bean to that
	 * page. It returns NO_SUCH_PAGE past the to-page option, past the last compare side, or when
	 * the bean rejects the page. When areas are given it fills them and counts the tiles for the
	 * page.
	 */
	private int preparePage (int pageIndex, PageFormat format, Rectangle printArea, Rectangle drawingArea,
		boolean instantaneous)
	{
		PrintProperties printproperties;
		// The copy is made lazily and reused for the whole tile, so changes that applyScaling or
		// the tile cap make to its options stay in the copy.
		if (cachedProperties == null) {
			cachedProperties = new PrintProperties(getPrintProperties());
		}
		printproperties = cachedProperties;
		PrintOptions printoptions = printproperties.getOptions();

        // A new job index means the next tile. With 4 tiles, indexes 0 to 3 print tiles 0 to 3 of
        // one page, and index 4 moves to the next page or side at tile 0.
        if ( lastPrintedPage != pageIndex )
		{
		    boolean notify = true;
			needsRefresh = true;
			
			lastPrintedPage = pageIndex;
			sheetIndex++;
			if (sheetIndex >= pagesPerSheet) {
				if (isCompareMode() == true) {
					int side = getSelectedSide() + 1;
					selectSide (side);
					currentPage = getCloneBean().getPage() ;
					// Past the last side no progress is reported, and the compare check after this
					// block ends printing.
					if (side > getSideCount())
					    notify = false;
				} else
					currentPage++;
				sheetIndex = 0;

				// Refresh the cached print properties.
				// Force using the new cach object, otherwise
				//we might modify something from the previous printing job.
				cachedProperties = new PrintProperties(getPrintProperties());
				printproperties = cachedProperties;
				printoptions = printproperties.getOptions();
			}
			// Progress counts job indexes from 1 and is only reported while the current page is
			// still within range.
			if (notify && currentPage <= printoptions.getToPage())
				updateAbortProgress(pageIndex+ 1);
		}

		if ( isCompareMode() == true )
		{
		    int sideCount = getSideCount();
		    if (getSelectedSide() > sideCount)
		        return Printable.NO_SUCH_PAGE;
		}

		boolean flag;
		// The page is set again only when a new index arrived, a caller forced a refresh, or the
		// clone bean shows another page; repeated calls for one index skip the loop.
		flag = needsRefresh == true || getCloneBean().getPage() != currentPage;
		needsRefresh = false;

		// Each pass tries currentPage. When really printing, a page that is empty and has no
		// markup bean is passed over for the next one, until a page is kept or the to-page limit
		// is exceeded.
		while (flag == true) {
            if( getCloneBean().is3dPage() )
                restore3DState2 ();

			if (currentPage > printoptions.getToPage())
			{
			    return Printable.NO_SUCH_PAGE;
			}

			try {
				// change page of vuebean
				if( getCloneBean().getPage() != currentPage )
				    getCloneBean().setPage (currentPage);
				// change markup bean's page as well
				if (getBaseBean().getFileType () != 5)
				{
				    if (getCloneBean().getMarkupBean () != null &&
				        getCloneBean().getMarkupBean().getPage () != currentPage)
    				    getCloneBean().getMarkupBean().setPage (currentPage);
                }

				if (getCloneBean().is3dPage() ) {
		            try {
		                apply3DOptions (printoptions);
		            } catch (Exception ex) {
		                Messages.msg("Error while setting 3d options !!!", ex);
		            }
		        } else if( getCloneBean().isEcadPage())
                {
		            try {
		                copyHighlights( pageIndex);
		            } catch (Exception ex) {
		                Messages.msg("Error while setting 2D options.", ex);
		            }
				}
			} catch (IllegalArgumentException ex) {
				// A page number the bean rejects ends printing instead of failing the job.
				return Printable.NO_SUCH_PAGE;
			}
			// The tile count is cleared so that it is computed below for the page just set.
			pagesPerSheet = -1;

			// Empty pages without markup are skipped when really printing
			if (instantaneous || getCloneBean().getMarkupBean() != null ||
			    getCloneBean().getFileInfo().isPageEmpty() == false)
			{
                flag = false;
				// Only real printing reports the printed page; paintTile passes instantaneous and
				// sends no notice.
				if (instantaneous == false)
					notifyPagePrinted(getCloneBean().getPage());
			}
			else
			{
				currentPage++;
				flag = true;
			}
		}

        // With null areas only the page is positioned, and no areas or tile count are computed.
        if ( printArea != null && drawingArea != null )
		{
			printArea.setBounds(getPrintableArea());
			drawingArea.setBounds((computePrintArea(printproperties, printArea)));

			if (pagesPerSheet == -1) {
				applyScaling(printoptions);
				pagesPerSheet = countTiles(printoptions, drawingArea);
				// More than 32 tiles falls back to scaling option 0 with a single tile; for
				// example, a count of 40 becomes 1 tile at sheet 0.
				if (pagesPerSheet > 32) {
					printoptions.setScaling(0);
					pagesPerSheet = 1;
					sheetIndex = 0;
				}
			}
		}
		
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Works relative to the imageable area: the origin is zeroed, header margins are applied, and
	 * the offset is added back. So (18, 18, 576, 756) is handled as (0, 0, 576, 756) and shifted
	 * by 18 afterwards.
	 */
	private Rectangle computePrintArea(PrintProperties printproperties, Rectangle pageimageableArea)
	{
		Rect imageableRect = toRect(pageimageableArea);
		Rectangle rectangle = new Rectangle(pageimageableArea);
		rectangle.y = 0;
		rectangle.x = 0;
		applyHeaderMargins (printproperties, imageableRect, rectangle);
		rectangle.x += pageimageableArea.x;
		rectangle.y += pageimageableArea.y;
		return rectangle;
	}

	/**
	 * Builds render options for the current tile from a copy of the clone bean's options; it reads
	 * cachedProperties, which preparePage must have set.
	 */
	private RenderOptions createRenderOptions(Rectangle drawingArea) {
		RenderOptions renderOptions = new RenderOptions(getCloneBean().getRenderOptions());

		renderOptions.setPrinting(true);

		PrintProperties printproperties = cachedProperties;
        PrintOptions printoptions = printproperties.getOptions ();

		// Set a default clientwindow size for printing
		getCloneBean().getClientArea().setSize(new Dimension(512, 512));

		PAN_CtlRange range = getPrintExtents(printoptions);

		Rectangle dest = new Rectangle (drawingArea);
        // Each tile renders its own part of the print extents, chosen by sheetIndex, into the
        // drawing area.
        PAN_CtlRange source = computeTileRange(printoptions, sheetIndex, range, dest);

		renderOptions.setDestination(dest);
		if (getCloneBean().is3dPage ())
        	source.swapY();
		renderOptions.setSource(source);

		renderOptions.setFraction(0);
		renderOptions.setBackground(0xffffff);

		// The bit is cleared explicitly because the copied options could still carry it from the
		// on-screen view.
		if (printoptions.isForceToBlack()) {
			renderOptions.setForeground(0);
			renderOptions.enableMode(0x100);
		} else {
			renderOptions.disableMode(0x100);
		}
		renderOptions.enableMode(0x200000);
        // No page border or page edge is printed.
        renderOptions.setNoPageBorder( true );
        // Pen widths are scaled by the resolution into a new array, so the stored settings are
        // left as they are; pens 0.25 and 0.5 at resolution 4 become 1.0 and 2.0.
        double[] pens = printproperties.getPenSettings().getPen();
        if (pens != null) {
            double[] newPenSettings = new double[pens.length];
            for (int i = 0; i < newPenSettings.length; i++){
                newPenSettings[i] = pens[i] * getResolution();
            }
            renderOptions.setPen(newPenSettings);
        }

		String description = getBaseBean().getFileInfo().getDescription();
		// The length test guards substring: a description shorter than 12 characters skips the
		// thickness pens.
		if (description != null && description.length() >= 12 && description.substring(0, 12).equalsIgnoreCase("MicroStation")) {
			renderOptions.setDGNPens(getThicknessPens());
		}

		// For file types 3, 4 and 6, each header option that is turned off adds its own mode bit;
		// other file types keep the copied modes.
		int filetype = getBaseBean().getFileType();
		if (filetype == 4 || filetype == 3
				|| filetype == 6) {
			int mode = renderOptions.getModes();

			if (printoptions.printSSRowHeaders() == false)
				mode |= 0x2000;

			if (printoptions.printSSColHeaders() == false)
				mode |= 0x4000;

			renderOptions.setModes(mode);
		}

		renderOptions.setThreaded(false);
		return renderOptions;
	}

	/**
	 * Imageable area of the page format truncated to whole units, for example (18, 18, 576, 756)
	 * for letter paper as set up by configurePrinter.
	 */
	protected Rectangle getPrintableArea() {
		return new Rectangle((int) pageFormat.getImageableX(), (int) pageFormat
				.getImageableY(), (int) pageFormat.getImageableWidth(),
				(int) pageFormat.getImageableHeight());
	}

	/**
	 * Returns the page format's four margins: imageable x and y, plus the space left to the right
	 * and below. For letter paper with 18-point margins, all four are 18 (612 - 576 - 18).
	 */
	protected Rect toRect(Rectangle rectangle) {
		int i = (int) pageFormat.getImageableX();
		int j = (int) pageFormat.getImageableY();
		int k = (int) (pageFormat.getWidth() - pageFormat.getImageableWidth() - i);
		int l = (int) (pageFormat.getHeight() - pageFormat.getImageableHeight() - j);
		return new Rect(i, j, k, l);
	}

	protected CGraphics2D createGraphics() {
		return null;
	}

	/**
	 * After the job is dropped, the next configurePrinter creates a fresh one; showNativeDialog
	 * and the print methods need that configuration first.
	 */
	public void freePrinter() {
		printerJob = null;
	}

	/**
	 * Light gray at alpha 0x80 makes the watermark about half transparent (128 of 255).
	 */
	protected Color getWatermarkColor() {
		Color color = Color.lightGray;
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 0x80);
	}

	/**
	 * -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES, so the job keeps asking for pages until print
	 * returns NO_SUCH_PAGE.
	 */
	public int getNumberOfPages() {
		return -1;
	}

	/**
	 * The same format serves every index, and it is null until configurePrinter has run.
	 */
	public PageFormat getPageFormat(int i) throws IndexOutOfBoundsException {
		return pageFormat;
	}

	/**
	 * This object prints every page itself.
	 */
	public Printable getPrintable(int i) throws IndexOutOfBoundsException {
		return this;
	}

	/**
	 * Configures the job, then writes the job's printer name into the given options and returns
	 * them.
	 */
	protected PrintProperties printDocument(PrintProperties printproperties) {
		configurePrinter(printproperties);
		printproperties.getOptions().setPrinter(getPrinterName(printerJob));
		return printproperties;
	}
	
	/**
	 * Returns the name of the job's print service, or an empty string
	 * if there is no job or no print service.
	 * 
	 * @param pj the printer job
	 * @return the PrinterName
	 */
	private static String getPrinterName( PrinterJob pj )
	{
	    PrintService ps = null;

        if ( pj != null)
            ps = pj.getPrintService();
	        
	    return (ps != null) ? ps.getName() : "" ;
	}
	
	/*
	 * Set the printer for this job.
	 */
	private static void selectPrinter( PrinterJob pj, String printerName )
	{
        //just return if pj is null or printerName is null, or printerName is empty
        if( pj == null || ( printerName == null
            || printerName.equals( "" )) )
            return;
            
        try
        {
			//Get all the printers and loop around that, if the printerName
            //meant to be selected matched, then set this PrintService object to
            // the PrinterJob
            PrintService[] allPrintSvcs = PrinterJob.lookupPrintServices();
	            
            // Every service is checked, so if several share the name, the last match stays
            // selected.
            if( allPrintSvcs != null && allPrintSvcs.length > 0 )
            {
	                
               for( int i = 0; i < allPrintSvcs.length; i++ )
               {

                   PrinterName name;

                   // The PrinterName class is loaded by name on first use and cached in
                   // printerNameClass for later lookups.
                   name = (PrinterName)allPrintSvcs[ i ].getAttribute( (printerNameClass==null) ? (printerNameClass = loadClass("javax.print.attribute.standard.PrinterName")) :  printerNameClass ); 
		           String tmpPrinterName = ( name!= null ) ? name.getValue() : null;
                   if( tmpPrinterName != null && tmpPrinterName.equals( printerName ) )
                   {
                        pj.setPrintService( allPrintSvcs[ i ] );
	                }
                }
			}
		}
        catch (Exception e)
		{
            // A failed lookup or selection is only logged, and the job keeps its current printer.
            com.melsanor.util.Messages.debugMsg( 30, "Failed to set the pritner", e );
		}
		
	}

    /** Class literal substitute. */
    static Class loadClass (String name)  {
        try {
            // A missing class is rethrown as NoClassDefFoundError, with the original exception as
            // its cause.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Holds loadClass's result for the PrinterName attribute; it is null until selectPrinter first
     * needs it.
     */
    static Class printerNameClass;
}
