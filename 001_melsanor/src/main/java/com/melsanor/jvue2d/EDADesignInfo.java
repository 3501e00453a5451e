/*
 * Describes a document as named, numbered pages plus an enumeration of designs. A Design points at
 * its schematic, PCB and 3D PCB pages and enumerates reference designators and nets; reference
 * designators enumerate gates, and gates and nets name their pins and pages.
 */
package com.melsanor.jvue2d;

import java.util.Enumeration;

public interface EDADesignInfo
{
    int getNumPages();
    
    String getPageName(final int p0);
    
    Enumeration getDesigns();

    public interface Design
    {
        public String getName();
    
        public int[] getSchematicPages();
    
        public int getPCBPage();
    
        public int getPCB3DPage();
    
        public Enumeration getRefDeses();
    
        public Enumeration getNets();
    }

    public interface Gate
    {
        public String getName();
    
        public String[] getPins();
    
        public int getPage();
    }

    public interface Net
    {
        public String getName();
    
        public int[] getPages();
    
        public String[] getPins(final int p0);
    }

    public interface RefDes
    {
        public String getName();
    
        public Enumeration getGates();
    }
}
