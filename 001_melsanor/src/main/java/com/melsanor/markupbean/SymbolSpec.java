/*
 * Spec for a new symbol markup: a rectangle spec plus a metafile name and its bytes, a rotation
 * angle and an isotropic-scaling flag, reported with the MarkupSymbol class name. The three
 * constructors differ only in how the rectangle part is built. Each then stores the filename and
 * data through setMetafile, keeping the array by reference.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * A <code>SymbolSpec</code> is used to store the
 * attributes of a new MarkupSymbol.
 *
 */

public class SymbolSpec extends RectangleSpec
{
    private String m_filename = null;
    private byte[] m_data = null;
    /**
     * Defaults are no rotation and isotropic scaling on, until the setters change them.
     */
    private double m_rotationAngle = 0;
    private boolean m_isotropic = true; // enforce correct X/Y scale
    static final long serialVersionUID = -9182545559319431095L;
    

    public SymbolSpec(MarkupBean mb, 
		      PAN_Rectangle pan_rect,
		      String filename,
		      byte[] data)
    {
	super(mb, pan_rect);
	setMetafile(filename, data);
    }

    public SymbolSpec(MarkupEntitySpec mes,
		      PAN_Rectangle pan_rect,
		      String filename,
		      byte[] data)
    {
	super(mes, pan_rect);
	setMetafile(filename, data);
    }

    public SymbolSpec(RectangleSpec mes,
		      String filename,
		      byte[] data)
    {
	// Reuses the given spec's attributes and shares its rectangle object through the RectangleSpec
	// copy constructor.
	super(mes);
	setMetafile(filename, data);
    }

    private void setMetafile(String filename, byte[] data)
    {
	m_filename = filename;
	m_data = data;
    }

    public String getMetafileName()
    {
	return m_filename;
    }

    public byte[] getMetafileData()
    {
	return m_data;
    }

    public double getRotationAngle()
    {
	return m_rotationAngle;
    }

    public void setRotationAngle(double angle)
    {
	m_rotationAngle = angle;
    }

    public boolean isIsotropic()
    {
	return m_isotropic;
    }

    public void setIsotropic(boolean isotropic)
    {
	m_isotropic = isotropic;
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupSymbol";
    }

}
