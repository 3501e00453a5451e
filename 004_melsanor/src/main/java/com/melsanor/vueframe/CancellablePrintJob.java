/*
 * Runs a Windows print job that another thread can abort, and skips brush and pen selections when
 * the requested one is already current. print checks the print service and any destination file,
 * then loops over collated copies, pages and non-collated copies. Before each page it checks
 * isCancelled and calls resetState, so each page starts with no cached path, brush or pen. cancel
 * and isCancelled share the printing and cancelRequested flags under this object's monitor, and
 * abortPrintJob aborts the document and throws. Brush and styled-pen selections go through
 * CSI_JNIWrapper with the handle returned by capturePath.
 */
package com.melsanor.vueframe;

import com.melsanor.util.CSI_JNIWrapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;

import sun.awt.windows.WPrinterJob;
import sun.print.PathGraphics;
import sun.print.PeekGraphics;
import sun.print.SunPageSelection;

/**
 * Windows printer job that can be cancelled and that caches the
 * brush and pen last selected.
 *
 */
public class CancellablePrintJob extends WPrinterJob {
  private boolean printing = false;
  /**
   * Both flags are guarded by this object's monitor. cancel records a request only while printing
   * is true, and print clears any request when it starts, so a request made before a job begins is
   * discarded.
   */
  private boolean cancelRequested = false;
  private PageRanges pageRanges;

   /**
    * Path handle captured by capturePath.
    * Zero after a reset.
    */
   private long capturedPath;

   private boolean capturingPath;

   /**
    * Whether the path has been captured.
    * false until capturePath is called for the first time
    * after a reset.
    */
   private boolean pathCaptured;

   /**
    * The colour of the brush last selected
    * or <code>Long.MAX_VALUE</code> if
    * there's no brush selected yet.
    */

   private long currentBrush = Long.MAX_VALUE;

  /**
    * Cap style of the pen last selected.
    */
   private int penStyle;
   
  /**
    * Join style of the pen last selected.
    */
   private int penJoin;

    /**
    * Width of the pen last selected.
    */
   private float penWidth;

   /**
    * Holds a getRGB value widened to long. Long.MAX_VALUE lies outside the int range getRGB
    * returns, so it never matches a real colour and forces the next selection through.
    */
   private long currentPenColor = Long.MAX_VALUE;

   /**
    * Marks the null brush as selected.
    */
   private static final long NULL_BRUSH_HANDLE = 0x7ffffffffffffffeL;
   
	/**
	 * Constructor.
	 */
	public CancellablePrintJob() {
		super();
		resetState();
	}

	/**
	 * Obtains the handle once per reset. The first call runs the no-argument fillPath with
	 * capturingPath set, so any fillPath(long) made meanwhile stores its handle instead of
	 * filling; later calls return the stored value. If fillPath throws, the finally block still
	 * clears the flag, but pathCaptured stays false and the next call tries again.
	 */
	public long capturePath() {
		if (!pathCaptured) {
			capturingPath = true;
			try{
				fillPath();
			} finally {
				capturingPath = false;
			}
			pathCaptured = true;
		} 
		return capturedPath;
	}
	
	@Override
	protected double getXRes() {
		return super.getXRes();
	}
	
	@Override
	protected double getYRes() {
		return super.getYRes();
	}
	
	/**
	 * Override this method to do our capturing.
	 */
	@Override
	protected void fillPath(long lpath) {
		if (capturingPath) {
	         capturedPath = lpath;
	    } else {
	         super.fillPath(lpath);
	    }
	}

	  /**
	   * Returns a new instance of the PathGraphics class.
	   */
	  @Override
	  protected Graphics2D createPathGraphics(PeekGraphics peekGraphics,
	                                          PrinterJob printerJob,
	                                          Printable painter,
	                                          PageFormat pgFmt, int pgIndex) {
		    // Wraps the superclass's path graphics, together with this job, in a PrintGraphics2D;
		    // the cast throws ClassCastException if the superclass returns anything else.
		    return new PrintGraphics2D((PathGraphics)super.createPathGraphics(peekGraphics, 
		    		printerJob, painter, pgFmt, pgIndex), printerJob); 
	  }

	  protected void selectSolidBrush(Color color) {
		    // Compares the whole getRGB value, alpha included, so repeating the same colour on a
		    // page makes no native call.
		    if (currentBrush != color.getRGB()) {
		        currentBrush = color.getRGB();
		        CSI_JNIWrapper.selectSolidBrush(capturePath(), color.getRed(), color.getGreen(), color.getBlue());
		      }
	  }

	  void selectNullBrush() {
		    // The sentinel cannot equal any int colour, so switching between a solid brush and the
		    // null brush always reaches the native side.
		    if (currentBrush != NULL_BRUSH_HANDLE) {
		        currentBrush = NULL_BRUSH_HANDLE;
		        CSI_JNIWrapper.selectNullBrush(capturePath());
		      }
		  }

	  /**
	   * Calls the native side only when cap, join, width or colour differs from the cached pen,
	   * passing the cap and join packed by toPenFlags and the width rounded by toClampedInt.
	   * Returns true in every case.
	   */
	  protected boolean selectStylePen(int style, int join, float width,
            								Color color){
if (penStyle != style || 
    penJoin != join || 
    penWidth != width || 
    currentPenColor != color.getRGB()) {

          penStyle = style;
          penJoin = join;
          penWidth = width;
          currentPenColor = color.getRGB();
          CSI_JNIWrapper.selectStylePen(capturePath(),
                                        toPenFlags(style, join),
                                       toClampedInt(width),
                                       color.getRed(),
                                       color.getGreen(),
                                       color.getBlue());
 }

return true;
} 

  @Override
  protected void selectPen(float width, Color color){
	    // A plain pen is cached as style 0 and join 0, so this method and selectStylePen share one
	    // cache. After resetState the cached -1 style forces the first call on a page through to
	    // super.selectPen.
	    if (penStyle != 0 || 
	    	    penJoin != 0 || 
	    	    penWidth != width || 
	    	    currentPenColor != color.getRGB()) {

		 penStyle = 0; 
		 penJoin = 0;
		 penWidth = width;
		 currentPenColor = color.getRGB();
		 super.selectPen(width, color);
	    }
}

	 /**
	  * ORs one value for the cap and one for the join. Round styles and unrecognised values add 0,
	  * so CAP_ROUND with JOIN_ROUND gives 0, while CAP_SQUARE with JOIN_BEVEL gives 0x0100 |
	  * 0x1000 = 0x1100.
	  */
	 private int toPenFlags(int style, int join){
			int flags = 0;

			// pen type
			switch (style) {
			case java.awt.BasicStroke.CAP_BUTT:
				flags |= 0x0200;
				break;
			case java.awt.BasicStroke.CAP_ROUND:
				flags |= 0x0000;
				break;
			case java.awt.BasicStroke.CAP_SQUARE:
				flags |= 0x0100;
				break;
			default:
				break;
			}

			// pen meeting
			switch (join) {
			case java.awt.BasicStroke.JOIN_MITER:
				flags |= 0x2000;
				break;
			case java.awt.BasicStroke.JOIN_ROUND:
				flags |= 0x0000;
				break;
			case java.awt.BasicStroke.JOIN_BEVEL:
				flags |= 0x1000;
				break;
			default:
				break;
			}
		    return flags;
	 }

     /**
 	 * Prints a set of pages.             
 	 *                                          
 	 * @exception PrinterException
 	 *            Thrown when an error occurs while printing
 	 */

    public void print(PrintRequestAttributeSet attributes) throws PrinterException {

        // The service must exist, must not be stopped with a shutdown reason and must not refuse
        // jobs; each failure throws before any document is started.
        PrintService pservice = getPrintService();
        if (pservice == null) {
            throw new PrinterException("No print service found."); 
        }
        PrinterState pstate = pservice.getAttribute(PrinterState.class);
        if (pstate == PrinterState.STOPPED) {
            PrinterStateReasons preasons = pservice.
               getAttribute(PrinterStateReasons.class);
            if ((preasons != null) &&
                preasons.containsKey(PrinterStateReason.SHUTDOWN)) {
                throw new PrinterException("PrintService is no longer available."); 
            }
        }
        if ((PrinterIsAcceptingJobs) pservice.
            getAttribute(PrinterIsAcceptingJobs.class) ==
            PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS) {
            throw new PrinterException("Printer is not accepting job."); 
        }

        setAttributes(attributes);
        if (destinationAttr != null) {
            File f = new File(destinationAttr);
            try {
              // Probes writability by creating the file and deleting it again; an existing file
              // makes createNewFile return false and is left in place. A SecurityException is
              // ignored, and the checks below still reject an unwritable file, an unwritable
              // parent or a missing parent.
              if (f.createNewFile()) {
                  f.delete();
              }
            } catch (IOException ioe) {
                throw new PrinterException
                    ("Cannot write to file:" + destinationAttr);
            } catch (SecurityException se) {
            }
          File parent = f.getParentFile();
          if ((f.exists() && (!f.isFile() || !f.canWrite()))
            || (parent != null && (!parent.exists() || (parent.exists() && !parent.canWrite())))) {
              throw new PrinterException
                ("Cannot write to file:" + destinationAttr);
          }
        }

        initPrinter();
        int numCopies = getCollatedCopies(); //controls collation
        int numNoncollatedCopies = getNoncollatedCopies();//controls multiple copies
        Pageable pageable = getPageable();

        if (pageable.getNumberOfPages() == 0) {
            return;
        }

        int firstPage = getFirstPage();
        int lastPage = getLastPage();
        // If the pageable knows its count, a lastPage of -1 becomes count minus one, e.g. 5 pages
        // gives 4. If the count is unknown too, lastPage stays -1 and the loop runs until
        // printPage stops returning PAGE_EXISTS.
        if (lastPage == -1 && pageable.getNumberOfPages() != -1) {
            lastPage = pageable.getNumberOfPages() - 1;
        }

        try {

            synchronized (this) {
                printing = true;
                cancelRequested = false;
            }
            startDoc();
            if( isCancelled() ) {
            	abortPrintJob();
            }

            // page ranges apply unless a page selection other than RANGE was requested
            boolean usePageRanges = true;

            if (attributes != null) {
                SunPageSelection ps =
                   (SunPageSelection)attributes.get(SunPageSelection.class);
                if (ps != null && ps != SunPageSelection.RANGE) {
                    usePageRanges = false;
                }
            }

            for (int i = 0; i < numCopies; i++) {

                int pageResult = Printable.PAGE_EXISTS;
                for (int pageIndex = firstPage;
                     ((pageIndex <= lastPage || lastPage == -1) && pageResult == Printable.PAGE_EXISTS);
                     pageIndex++) {

                    // PageRanges members are 1-based while pageIndex is 0-based, and next returns
                    // the smallest listed page above its argument. A page is therefore printed
                    // only when next(pageIndex) equals pageIndex + 1. With range 2-3, index 0
                    // gives 2 and is skipped, index 1 gives 2 and prints, and index 3 gives -1 and
                    // ends this copy.
                    if (pageRanges != null && usePageRanges) {
                        int nextPage = pageRanges.next(pageIndex);
                        if (nextPage == -1) {
                            break;
                        }
                        if (nextPage != pageIndex + 1) {
                            continue;
                        }
                    }

                    // All non-collated copies of a page print before the next page. A result other
                    // than PAGE_EXISTS ends both this loop and the page loop.
                    for (int j = 0; j < numNoncollatedCopies && pageResult == Printable.PAGE_EXISTS; j++) {
                    	if( isCancelled() ) {
                    		abortPrintJob();
                    	}
                        resetState();     
                        pageResult = printPage(pageable, pageIndex);
                    }
                }
            }
            if( isCancelled() ) {
            	abortPrintJob();
            }
        }
        finally {
            synchronized (this) {
                // abortPrintJob has already cleared printing, so endDoc runs only for a job that
                // was not aborted. notify wakes one thread waiting on this object's monitor.
                if(printing) {
                    endDoc();
                }
                printing = false;
                notify();
            }
        }
    }

    public void cancel() {
            synchronized(this) {
                if(printing) {
                    cancelRequested = true;
                }
                notify();
            }
    }

    public boolean isCancelled() {
            boolean retval;
            synchronized(this) {
                retval = printing && cancelRequested;
                notify();
            }
            return retval;
     }

     @Override
     protected void setAttributes(PrintRequestAttributeSet attributes)
         throws PrinterException {

        if (attributes != null) {
            pageRanges =
                 (PageRanges)attributes.get(PageRanges.class);

            if (!isSupportedValue(pageRanges, attributes)) {
                pageRanges = null;
            } else {

                SunPageSelection ps =
                      (SunPageSelection)attributes.get(SunPageSelection.class);

                if (ps == SunPageSelection.RANGE) {
                    // Only the first range goes to setPageRange, shifted to 0-based: members
                    // [[3,5],[8,9]] give setPageRange(2, 4).
                    int[][] ranges = pageRanges.getMembers();
                    setPageRange(ranges[0][0]-1, ranges[0][1]-1);
                }
            }
        }

        super.setAttributes(attributes);
    }


    /**
     * Clearing printing here makes the finally block in print skip endDoc, and the exception
     * unwinds print.
     */
    private void abortPrintJob() throws PrinterAbortException {
     	abortDoc();
        synchronized(this) {
        	cancelRequested = false;
        	printing = false;
        	notify();
  }   
      throw new PrinterAbortException();
    
	}
    
    private void resetState() {
    	pathCaptured = false;
    	capturedPath = 0L;
		currentBrush = Long.MAX_VALUE;
		
		penStyle = -1; 
		penJoin = -1;
		penWidth  = -1;
		currentPenColor = Long.MAX_VALUE;
	 }

    /**
     * Clamps to the int range, then rounds with Math.rint, which breaks ties to the even
     * neighbour: 2.5 gives 2, 3.5 gives 4, and 1e10 gives Integer.MAX_VALUE.
     */
    private static int toClampedInt(double val) {
		if (val > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (val < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int) Math.rint(val);
	}
}
