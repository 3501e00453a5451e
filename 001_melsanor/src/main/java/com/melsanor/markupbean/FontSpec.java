/*
 * Stores a font's name, style and size as plain fields that can be serialized, and turns them back
 * into a CFont on demand. It can be filled directly, copied from another spec, or read from a
 * CFont, in which case the extended style is what gets kept.
 */
package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.io.Serializable;

/** 
 * property class to hold FontBean attributes
 */
public class FontSpec implements Serializable
{
	private String m_fontName = null; 
	private int m_fontStyle;
	private int m_fontSize;
	
	static final long serialVersionUID = -2723644228720731507L;

	public FontSpec(String fontName, int style,int size)
	{
		m_fontName=fontName;
		m_fontStyle=style;
		m_fontSize=size;
	}

	
	// copy constructor 
	public FontSpec(FontSpec spec) {
		
		m_fontName = spec.m_fontName;
		m_fontStyle = spec.m_fontStyle;
		m_fontSize = spec.m_fontSize;
	}
	
	public FontSpec(CFont font) {
		
		m_fontName = font.getName();
		m_fontStyle = font.getExtendedStyle();
		m_fontSize = font.getSize();
	}
	public void setFontName(String name)
	{
		m_fontName=name;
	}
	
	public String getFontName()
	{
		return this.m_fontName;
	}
	
	/**
	 * Sets the font Style.
	 */
	public void setFontStyle(int style)
	{
		m_fontStyle=style;
	}
	
	public int getStyle()
	{
		return m_fontStyle;
	}
	
	public void setFontSize(int size)
	{
		m_fontSize=size;
	}
	
	public int getSize()
	{
		return m_fontSize;
	}
	
	public CFont getFont()
	{
		// Each call asks the factory for a new font built from the current fields.
		return Graphics2DFactory.createFont(m_fontName, m_fontStyle, m_fontSize);
	}
}
