package com.melsanor.markupbean;

/**
 * Marks the classes that hold the settings of a hyperlink (the markup and its dialog).
 */
public interface HyperlinkSupport
{
}
