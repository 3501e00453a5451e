/*
 * Carries the initial placement values for a document: offset, scale and dpi points, rotation,
 * flip, units and a default page that starts at 1. The fields are public, and DocumentInfo reads
 * and writes page through its default-page methods.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * document initial field values.
 */
public class DocumentInsertionInfo implements PAN_InfoConstants, Serializable
{
	static final long serialVersionUID = 5773994610015255147L;

	public PAN_CtlPoint offset = null;
    public PAN_CtlPoint scale = null;
    public PAN_CtlPoint dpi = null;
    public double rot = 0.;
    public short flip = 0;
    public int units = 0;
    public short page = 1;

    public DocumentInsertionInfo()
    {
    }
	
    /**
	 * @param docInfo
	 */
	public DocumentInsertionInfo(DocumentInsertionInfo docInfo)
	{   	
		// Makes new point objects instead of sharing the source's, then copies the scalar fields;
		// the source must not be null.
		offset = new PAN_CtlPoint(docInfo.offset);
		scale = new PAN_CtlPoint(docInfo.scale);
		dpi = new PAN_CtlPoint(docInfo.dpi);
		rot = docInfo.rot;
		flip = docInfo.flip;
		units = docInfo.units;
		page = docInfo.page;
	}
	

    /**
	 * @param ins
	 */
	public DocumentInsertionInfo(PAN_CtlFileInfo.Ins ins)
	{
		offset = new PAN_CtlPoint(ins.offset);
		scale = new PAN_CtlPoint(ins.scale);
		dpi = new PAN_CtlPoint(ins.dpi);
		rot = ins.rot;
		flip = ins.flip;
		units = ins.units;
		page = ins.page;
	}
	
	public void setRot(double rot)
	{
		this.rot = rot;
	}

	/**
	 * 'Return a textual representation of the object'
	 */
    public String toString()
    {
    	StringBuffer insInfo = new StringBuffer();
    	insInfo.append("Insertion Info - default page: "+page);
    	insInfo.append(", offset: "+offset+", scale: "+scale);
    	insInfo.append(", rotation: "+rot+", flip: "+flip);
    	insInfo.append(", DPI: "+dpi+", units: "+units);
    	return insInfo.toString();
    }
}
