package com.melsanor.util;

import com.melsanor.core.Property;

import java.util.Hashtable;

/**
 * Utility class for property manipulation methods 
 */
public class PropertyUtil 
{
    /**
     * Populates a hashtable with version info and returns it
     * 
     * @param verProp Versions property
     * 
     * @return Hashtable mapping version names to document ids, or null if there are no versions
     */
    public static Hashtable parseCSI_VersionsProperty(Property verProp) throws Exception 
    {
        // Returns null both for a missing property and for one with no children.
        if (verProp == null) return (null);
        Property [] verProps = verProp.getChildren();
        if (verProps == null || verProps.length <= 0) return null;
        
        int numProps = verProps.length ; 
        
        //If above null condition fails then proceed

        Hashtable versionsInfo = new Hashtable(numProps) ; 
        String [] propKey = new String[numProps];
        String [] val = new String[numProps];

        for (int i = 0 ; i < numProps; i++)
        {
            // Non-VERSION children fall to the else branch, where a null child throws
            // NullPointerException.
            if (verProps[i] != null && "VERSION".equals(verProps[i].getName()))
            {
                String docID = verProps[i].getSinglePropertyValue("CSI_DocID");
                String verNumber = verProps[i].getSinglePropertyValue("CSI_Version");
                if (verNumber == null)
                    verNumber = i+"";
                String verName   = verProps[i].getSinglePropertyValue("CSI_DocName");
                
                if (verName == null)
                {
                    verName ="";
                }
                
                // verNumber and verName are never null here, so only a missing CSI_DocID drops a
                // VERSION entry.
                if (  docID!= null && verNumber != null&& verName != null)
                {
                    val[i] = docID;
                    // Key is "name number", e.g. "Part 3"; duplicate keys overwrite earlier
                    // document ids.
                    propKey[i] = verName + " " + verNumber;
                    versionsInfo.put(propKey[i], val[i]);
                }
            }
            else
            {
                val[i] = verProps[i].getValue();
                // Non-VERSION children are keyed by position, e.g. "Version 0", and their own
                // value is stored.
                propKey[i] = "Version " + i;
                versionsInfo.put(propKey[i], val[i]);
            }
        }   // End of For loop

        return versionsInfo;
    }
}
