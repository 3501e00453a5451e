/*
 * Holds one contact's transform, scale, render settings and start and end index. The private
 * accessors are reached from the rest of the package only through the static helpers, which take
 * the receiver as an explicit argument.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;

public class ContactResult
{
	private HMatrix transform;
	private double scale;
	private RenderSettings settings;
	private int startIndex;
	private int endIndex;
	private final CurveWalker owner;
	
	private void setStartIndex(int i)
	{
		this.startIndex = i;
	}
	
	private int getStartIndex()
	{
		return (this.startIndex);
	}
	
	private void setEndIndex(int i)
	{
		this.endIndex = i;
	}
	
	private int getEndIndex()
	{
		return (this.endIndex);
	}
	
	/**
	 * Calls copyFrom on the object made in the constructor instead of replacing the field, so the
	 * field keeps pointing at that same instance.
	 */
	private void setSettings(RenderSettings settings)
	{
		this.settings.copyFrom(settings);
	}
	
	private RenderSettings getSettings()
	{
		return (this.settings);
	}
	
	/**
	 * Starts with no transform, unit scale and both indices at -1, so hasTransform is false until
	 * setTransform is called.
	 */
	private ContactResult(CurveWalker owner)
	{
		this.owner = owner;
		this.transform = null;
		this.scale = 1.0;
		this.startIndex = -1;
		this.endIndex = -1;
		
		this.settings = new RenderSettings(1);
	}
	
	public boolean hasTransform()
	{
		return (this.transform != null);
	}
	
	public void setTransform(HMatrix transform)
	{
		this.transform = transform;
	}
	
	public HMatrix getTransform()
	{
		return (this.transform);
	}
	
	private void setScale(double scale)
	{
		this.scale = scale;
	}
	
	public double getScale()
	{
		return (this.scale);
	}
	
	static RenderSettings settingsOf(ContactResult receiver)
	{
		return (receiver.getSettings());
	}
	
	static void setScaleOf(ContactResult receiver, double scale)
	{
		receiver.setScale(scale);
	}
	
	static void setStartIndexOf(ContactResult receiver, int index)
	{
		receiver.setStartIndex(index);
	}
	
	static void setEndIndexOf(ContactResult receiver, int index)
	{
		receiver.setEndIndex(index);
	}

	/**
	 * The tag is never read. It only gives the package a constructor distinct from the private
	 * one-argument constructor.
	 */
	ContactResult(CurveWalker owner, SentinelTag tag)
	{
		this(owner);
	}

	static int startIndexOf(ContactResult r)
	{
		return (r.getStartIndex());
	}
	
	static int endIndexOf(ContactResult r)
	{
		return (r.getEndIndex());
	}
}
