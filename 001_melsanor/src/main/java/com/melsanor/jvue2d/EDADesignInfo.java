package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * Page and design summary of an EDA document.
 */
public interface EDADesignInfo
{
    int getNumPages();
    
    String getPageName(final int p0);
    
    /**
     * Enumerates the document's designs.
     */
    Enumeration getDesigns();
}
