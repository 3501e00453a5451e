/*
 * Gathers the settings one render pass needs, such as output format, page, source and destination
 * ranges, rotation, flip, colors, mode bits and print details, into a mutable object that callers
 * fill through setters before handing it on. Fields that are not transient form the serialized
 * state, while transient ones hold runtime attachments such as the target image, its lock, the
 * observing component, the document and a cancel hook. The ranges are never handed out by
 * reference, and the background Color is derived lazily from the packed int and cached until the
 * background changes.
 */
package com.melsanor.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.Serializable;

public class RenderOptions implements Serializable
{
    static final long serialVersionUID = 1823870016188501174L;

    //////////////////////////////////////////////////////////////
    // CONSTANTS
    //////////////////////////////////////////////////////////////

    public final static int DEFAULT_VIEW = 0;

    public final static int COMPARE3D_VIEW1 = 1; // 3D COMPARE VIEW

    public final static int COMPARE3D_VIEW2 = 2; // 3D COMPARE VIEW

    public final static int COMPARE3D_VIEW3 = 3; // 3D COMPARE VIEW

    //////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    //////////////////////////////////////////////////////////////

    private String m_format = "PNG";

    /**
     * Page size, source and destination are never passed along as the reference given or stored:
     * the setters build a new PAN_CtlRange from the argument and the getters build a new one from
     * the field.
     */
    private PAN_CtlRange m_pageSize = null;

	private PAN_CtlRange m_source = null;

    private PAN_CtlRange m_destination = null;

    private int m_clone;

    private int m_page;

    private double m_rotate = 0.0;

    private int m_flip = 0;

    private int m_background;

    private int m_foreground;

    private int m_modes;

    private int m_fraction;

    private int m_dlIndex;

	/**
	 * Transient, like the other fields so marked, so serialization does not write it; after
	 * deserialization it is 0 rather than the -1 the constructor sets, and threaded,
	 * fillBackground and imageLock likewise come back as false, false and null.
	 */
	private transient int overlayIndex;

    private boolean m_isPrinting;

    private boolean m_noPageBorder = false;

    private PrintInfo m_printInfo;

    private double[] m_pen;

    private double[] m_dgnPens;

    /**
     * Cache of the Color built from m_background; setBackground resets it to null so
     * getBackgroundColor rebuilds it on the next call.
     */
    private transient Color backgroundColor = null;

    private transient boolean threaded;

    private transient Object imageLock;

    private transient Image image;

    private transient ImageObserver component;

    private transient boolean fillBackground = true;

    private transient Object doc;

    private int m_viewState;

    private boolean m_isActiveView;

    private transient Cancelable cancelable;

    private double m_dimLevel; // -1.0 by default

    private boolean m_showHighlights;

    private boolean m_forceToBlack;
    
    //////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    //////////////////////////////////////////////////////////////

    public RenderOptions()
    {
        m_format = "PNG";
        m_pageSize = null;
        m_source = null;
        m_destination = null;
        m_page = 0;
        m_dlIndex = 0;
		// -1 is the starting overlay index; the copy constructor carries the source's value over
		// even though the field is transient.
		overlayIndex = -1;
        m_rotate = 0.0;
        m_flip = 0;
        m_clone = 0;
        m_background = 0;
        m_foreground = 0;
        component = null;
        threaded = true;
        m_pen = null;
        m_dgnPens = null;
        m_modes = 0;
        m_fraction = 1;
        m_isPrinting = false;
        m_printInfo = null;
        m_noPageBorder = false;
        doc = null;
        m_viewState = 0;
        m_isActiveView = true;
        cancelable = null;
        m_dimLevel = -1.0;
        m_showHighlights = true;
        m_forceToBlack = false;

        // Each new instance gets its own lock object, while the copy constructor takes the
        // source's lock, so a copy and its origin return the same monitor from getImageLock.
        imageLock = new Object();
    }

    /**
     * Builds a copy through the source's getters, so the three ranges are new PAN_CtlRange objects
     * and the print info is a new PrintInfo built from the source's, while the pen arrays, image,
     * lock, component, document and cancelable are the same references; the cached background
     * Color is not copied and is rebuilt on first use. Passing null throws a NullPointerException.
     */
    public RenderOptions(RenderOptions ro)
    {
        m_format = ro.getFormat();
        m_pageSize = ro.getPageSize();
        m_source = ro.getSource();
        m_destination = ro.getDestination();
        m_page = ro.getPage();
        m_dlIndex = ro.getDisplayListIndex();
		overlayIndex = ro.getOverlayIndex();
        m_rotate = ro.getRotationAngle();
        m_flip = ro.getFlip();
        m_clone = ro.getClone();
		m_background = ro.getBackground();
        m_foreground = ro.getForeground();
        component = ro.getComponent();
        imageLock = ro.getImageLock();
        image = ro.getImage();
        m_modes = ro.getModes();
        m_fraction = ro.getFraction();
        m_isPrinting = ro.isPrinting();
        // The print info is read from the field directly and only wrapped when present, so a null
        // print info stays null in the copy.
        m_printInfo = (ro.m_printInfo == null ? null
                : new PrintInfo(ro.m_printInfo));
        threaded = ro.isThreaded();
		m_pen = ro.getPen();
		m_dgnPens = ro.getDGNPens();
		fillBackground = ro.fillBackground();
        m_noPageBorder = ro.isNoPageBorder();
        doc = ro.getDoc();
        m_viewState = ro.getViewState();
        m_isActiveView = ro.isActiveView();
        cancelable = ro.getCancelable();
        m_dimLevel = ro.getDimLevel();
        m_showHighlights = ro.isShowHighlights();
        m_forceToBlack = ro.isForceToBlack();
    }

    //////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    //////////////////////////////////////////////////////////////

    public void setFormat(String format)
    {
        m_format = format;
    }

    public String getFormat()
    {
        return m_format;
    }

    public void setSource(PAN_CtlRange source)
    {
        // The stored range is built from the argument, so the field never holds the caller's own
        // reference.
        m_source = new PAN_CtlRange(source);
    }

    public PAN_CtlRange getSource()
    {
        if (m_source != null)
		{
            return new PAN_CtlRange(m_source);
		}
        else
		{
            return null;
		}
    }

    public void setPageSize(PAN_CtlRange pageSize)
    {
        // A null argument clears the page size, and getPageSize then returns null.
        if (pageSize != null)
		{
            m_pageSize = new PAN_CtlRange(pageSize);
		}
        else
		{
            m_pageSize = null;
        }
    }

    public PAN_CtlRange getPageSize()
    {
        if (m_pageSize != null)
		{
            return new PAN_CtlRange(m_pageSize);
		}
        else
		{
            return null;
		}
    }

    public void setDestination(PAN_CtlRange destination)
    {
        m_destination = new PAN_CtlRange(destination);
    }

    public void setDestination(Rectangle rect)
    {
        m_destination = new PAN_CtlRange(rect);
    }

    public void setDestination(Dimension size)
    {
        m_destination = new PAN_CtlRange(size);
    }

    public PAN_CtlRange getDestination()
    {
        if (m_destination != null)
		{
            return new PAN_CtlRange(m_destination);
		}
        else
		{
            return null;
		}
    }

    public void setClone(int clone)
    {
        m_clone = clone;
    }

    public int getClone()
    {
        return m_clone;
    }

    public void setPage(int page)
    {
		m_page = page;
    }

    public int getPage()
    {
		return m_page;
    }

    public int getRotate()
    {
        // The cast truncates toward zero, so an angle of 89.9 reads as 89 and -45.7 as -45;
        // getRotationAngle returns the full value.
        return (int)m_rotate;
    }

    public double getRotationAngle()
    {
        return m_rotate;
    }

    public void setRotate(int rotate)
    {
        // The int is widened to double, so getRotate later returns it unchanged.
        m_rotate = rotate;
    }

    public void setRotate(double rotate)
    {
        m_rotate = rotate;
    }

    public int getFlip()
    {
        return m_flip;
    }

    public void setFlip(int flip)
    {
        m_flip = flip;
    }

    public void setBackground(int background)
    {
        m_background = background;
        // Drops the cached Color so the next getBackgroundColor call converts the new value.
        backgroundColor = null;
    }

    public int getBackground()
    {
        return m_background;
    }
    
    public Color getBackgroundColor(){
        if (backgroundColor == null){
        	// Built lazily, once per background value; for example a stored background of 0x102030
        	// becomes the opaque Color with red 0x30, green 0x20 and blue 0x10.
        	backgroundColor = new Color(toArgb(getBackground()));
        }
        return backgroundColor;
    }
    
    public void setForeground(int foreground)
    {
        m_foreground = foreground;
    }

    public int getForeground()
    {
        return m_foreground;
    }

	public void setModes(int modes)
	{
		m_modes = modes;
	}

    public int getModes()
    {
        return m_modes;
    }

	public void enableMode(int mode)
	{
		// Modes are a bit set: enableMode ORs the given bits in and disableMode clears them, so
		// calling either twice with the same mask has the same effect as calling it once.
		m_modes |= mode;
	}

	public void disableMode(int mode)
	{
		m_modes &= ~mode;
	}

	public boolean isModeEnabled(int mode)
	{
		// True when any bit of the mask is set, not all of them: with modes 0b0100,
		// isModeEnabled(0b0110) returns true.
		return ((m_modes & mode) != 0);
	}

    public int getFraction()
    {
        return m_fraction;
    }

    public void setFraction(int fraction)
    {
        m_fraction = fraction;
    }

    public int getDisplayListIndex()
    {
        return m_dlIndex;
    }

    public void setDisplayListIndex(int dlIndex)
    {
        m_dlIndex = dlIndex;
    }

	public int getOverlayIndex()
	{
		return overlayIndex;
	}

	public void setOverlayIndex(int overlayIndex)
	{
		this.overlayIndex = overlayIndex;
	}

    public void setPrinting(boolean printing)
    {
        m_isPrinting = printing;
    }

    public boolean isPrinting()
    {
        return m_isPrinting;
    }

    public PrintInfo getPrintInfo()
    {
        return m_printInfo;
    }

    public void setPrintInfo(PrintInfo printInfo)
    {
        m_printInfo = printInfo;
    }

    public double[] getPen()
    {
        // Returns the stored array itself, so changes a caller makes to it show up in these
        // options and in any copy that holds the same array.
        return m_pen;
    }

    public void setPen(double[] pen)
    {
        m_pen = pen;
    }

    public double[] getDGNPens()
    {
        return m_dgnPens;
    }

    public void setDGNPens(double[] dgnPens)
    {
        m_dgnPens = dgnPens;
    }

    public boolean fillBackground()
    {
        return fillBackground;
    }

    public void setFillBackground(boolean fill)
    {
        fillBackground = fill;
    }

    public ImageObserver getComponent()
    {
        return component;
    }

    public void setComponent(ImageObserver component)
    {
        this.component = component;
    }

    public Object getImageLock()
    {
        return imageLock;
    }

    public void setImageLock(Object imageLock)
    {
        this.imageLock = imageLock;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    public boolean isThreaded()
    {
        return threaded;
    }

    public void setThreaded(boolean threaded)
    {
        this.threaded = threaded;
    }

    public boolean isNoPageBorder()
    {
        return m_noPageBorder;
    }

    public void setNoPageBorder(boolean noPageBorder)
    {
        m_noPageBorder = noPageBorder;
    }

    public void setDoc(Object doc)
    {
        this.doc = doc;
    }

    public Object getDoc()
    {
        return doc;
    }

    //	====== PRIVATE HELPERS ========

    // Swaps the low and high bytes of a 0xBBGGRR value and adds an opaque alpha
    private int toArgb(int value)
    {
        // Only the low 24 bits are read; any top byte of the input is dropped because every
        // channel is masked to the range 0 to 255.
        int r = value & 255;
        int g = (value >> 8) & 255;
        int b = (value >> 16) & 255;

        // The red and blue bytes trade places and alpha is forced to 0xff: 0x0000FF gives r=0xFF,
        // g=0, b=0 and so 0xFFFF0000.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    public void setViewState(int viewState)
    {
        m_viewState = viewState;
    }

    public int getViewState()
    {
        return m_viewState;
    }

    public void setActiveView(boolean isActiveView)
    {
        m_isActiveView = isActiveView;
    }

    public boolean isActiveView()
    {
        return m_isActiveView;
    }

    public void setCancelable(Cancelable cancelable)
    {
        this.cancelable = cancelable;
    }

    public Cancelable getCancelable()
    {
        return cancelable;
    }

    public void setDimLevel(double dimLevel)
    {
        // No range is enforced; any double, including the -1.0 default, is stored as given.
        m_dimLevel = dimLevel;
    }

    public double getDimLevel()
    {
        return m_dimLevel;
    }

    public void setShowHighlights(boolean showHighlights)
    {
        m_showHighlights = showHighlights;
    }

    public boolean isShowHighlights()
    {
        return m_showHighlights;
    }

    public void setForceToBlack(boolean forceToBlack)
    {
        m_forceToBlack = forceToBlack;
    }

    public boolean isForceToBlack()
    {
        return m_forceToBlack;
    }

}
