/*
 * Keeps one shared set of licensed features and file-format capabilities, loaded by init from four
 * encrypted buffers that Crypto's decrypter turns into two byte tables. Every public query maps to
 * a fixed index and reads one byte through isSupportMarked or isCapabilityFlagged. Until init
 * succeeds both tables are null, so each query answers false; init must therefore run before the
 * answers mean anything.
 */
package com.melsanor.util;

public final class Product
{
    //---- support flags
    
    private static final int 
        INVALID_INDEX = -1;
    private static final int 
        MARKUP_UNUSED_INDEX = 0, 
        BASIC_UNUSED_INDEX = 1,
        PDF_UNUSED_INDEX = 2, 
        BATCH_UNUSED_INDEX = 3,  
        DMU_UNUSED_INDEX = 4, 
        COMPARE_UNUSED_INDEX = 5, 
        OVERLAY_UNUSED_INDEX = 6, 
        REALTIME_UNUSED_INDEX = 7;
        
    /**
     * Positions in the support table read by the feature queries; a table shorter than an index
     * makes that feature read as unsupported rather than raising an error.
     */
    private static final int 
        MARKUP_INDEX = 0, 
        BASIC_CONVERSION_INDEX = 1,
        PDF_EXPORT_INDEX = 2, 
        BATCH_PRINTING_INDEX = 3, 
        DMU_INDEX = 4, 
        COMPARE_INDEX = 5, 
        OVERLAY_INDEX = 6, 
        REALTIME_COLLABORATION_INDEX = 7,
        THUMBNAILS_INDEX = 8,
        INTELLISTAMP_INDEX = 9,
        SIGNOFF_INDEX = 10,
        MEASURE_INDEX = 11,
        PACKAGE_FILE_INDEX = 12,
        PACKAGE_FILE_CREATION_INDEX = 13;
        
    /**
     * Support bytes are compared for exact equality with SUPPORTED_MARK, so any other byte value,
     * including the FLAG values below, reads as unsupported.
     */
    private static final byte 
        SUPPORTED_MARK = (byte) '_',
        ALT_SUPPORTED_MARK = (byte) 0xA8;
    
    //---- capability flags 
    
    private static final int 
        RASTER_INDEX = 0, 
        OFFICE_INDEX = 1, 
        TWO_D_INDEX = 2, 
        THREE_D_INDEX = 3, 
        EDA_INDEX = 4, 
        ALT_THREE_D_INDEX = 5;
    
    /**
     * Capability bytes are only compared with FLAG_NONE, so enabled, limited and extended (1, 2,
     * 4) all count as supported; a byte of 2 at RASTER_INDEX makes isRasterSupported return true.
     */
    private static final byte 
        FLAG_NONE = (byte) 0,
        FLAG_ENABLED = (byte) 1,            // enabled
        FLAG_LIMITED = (byte) 2,            // enabled with limitations
        FLAG_EXTENDED = (byte) 4;           // extended capabilities

    /**
     * Created when the class loads and handed out by getProduct, so every caller shares the tables
     * set by the last successful init.
     */
    private static final Product INSTANCE = new Product();
    
    private byte[] supportTable = null;
    
    private byte[] capabilityTable = null;
    
    /**
     * @param encTables an array composed of 4 byte arrays
     * [0] supportStatusBuffer
     * [1] decoderSupportStatusBuffer
     * [2] capabilityBuffer
     * [3] decoderCapabilityBuffer
     * 
     */
    public void init(byte[][] encTables)
    {
        // Any other array length returns without touching the tables, with no message, so earlier
        // tables stay in place.
        if (encTables.length == 4)
        {
            try
            {
                // apply decoders
                supportTable = Crypto.getDecrypter().decript(
                    encTables[0], encTables[1]);
                capabilityTable = Crypto.getDecrypter().decript(
                    encTables[2], encTables[3]);
            }
            catch (Exception e)
            {
                // The failure is only logged; callers learn of it solely through queries returning
                // false.
                Messages.debugMsg("Failed to initialize feature table", e);
            }
        }
    }

    public static final Product getProduct()
    {
        return INSTANCE;
    }

    /**
     * 
     * @return the table for enabled/disabled products
     */
    private byte[] getSupportTable()
    {
        return supportTable;
    }
    
    /**
     * 
     * @param index
     * @return boolean indicating if flag is marked as supported
     */
    private boolean isSupportMarked(int index)
    {
        byte[] table = getSupportTable();
        
        // A null table or an index outside the table yields false instead of an exception; with an
        // 8-byte table, THUMBNAILS_INDEX 8 gives false.
        return (table != null && index >= 0 && index < table.length)
            ? table[index] == SUPPORTED_MARK
            : false;
    }
    
    /**
     * 
     * @return table indicating capability attributes
     */
    private byte[] getCapabilityTable()
    {
        return capabilityTable;
    }
    
    /**
     * 
     * @param index
     * @return boolean indicating if flag is marked as supported
     */
    private boolean isCapabilityFlagged(int index)
    {
        byte[] table = getCapabilityTable();

        // Same guard as isSupportMarked, so a missing or short capability table makes the
        // capability unsupported.
        return (table != null && index >= 0 && index < table.length)
            ? table[index] != FLAG_NONE 
            : false;
    }
    
    public boolean isMarkupSupported()
    {
        return isSupportMarked(MARKUP_INDEX);
    }
    
    public boolean isBasicConversionSupported()
    {
        return isSupportMarked(BASIC_CONVERSION_INDEX);
    }
    
    public boolean isExportToPDFSupported()
    {
        return isSupportMarked(PDF_EXPORT_INDEX);
    }
    
    public boolean isBatchPrintingSupported()
    {
        return isSupportMarked(BATCH_PRINTING_INDEX);
    }
        
    public boolean isDMUSupported()
    {
        return isSupportMarked(DMU_INDEX);
    }
    
    public boolean isCompareSupported()
    {
        return isSupportMarked(COMPARE_INDEX);
    }
    
    public boolean isOverlaySupported()
    {
        return isSupportMarked(OVERLAY_INDEX);
    }
    
    public boolean isRealTimeCollaborationSupported()
    {
        return isSupportMarked(REALTIME_COLLABORATION_INDEX);
    }
    
    public boolean isThumbnailsSupported()
    {
        return isSupportMarked(THUMBNAILS_INDEX);
    }
    
    public boolean isIntellistampSupported()
    {
        return isSupportMarked(INTELLISTAMP_INDEX);
    }

    /**
     * @return True if supported; false otherwise 
     */
    public boolean isSignoffSupported()
    {
        return isSupportMarked(SIGNOFF_INDEX);
    }

   /**
    * @return True if supported; false otherwise
    */
   public boolean isMeasureSupported()
   {
       return isSupportMarked(MEASURE_INDEX);
   }
   
   public boolean isPackageFileSupported()
   {
       return isSupportMarked(PACKAGE_FILE_INDEX);
   }
 
   public boolean isPackageFileCreationSupported()
   {
       return isSupportMarked(PACKAGE_FILE_CREATION_INDEX);
   }

    /**
     * 
     * @return boolean indicating if raster files are supported
     */
    public boolean isRasterSupported()
    {
        return isCapabilityFlagged(RASTER_INDEX);
    }
    
    public boolean isOfficeSupported()
    {
        return isCapabilityFlagged(OFFICE_INDEX);
    }
    
    public boolean is2DSupported()
    {    
        return isCapabilityFlagged(TWO_D_INDEX);
    }
    
    public boolean is3DSupported()
    {
        // 3D counts as supported when either THREE_D_INDEX or ALT_THREE_D_INDEX holds a nonzero
        // byte; the second is read only when the first is FLAG_NONE or out of range.
        return isCapabilityFlagged(THREE_D_INDEX)
            || isCapabilityFlagged(ALT_THREE_D_INDEX);
    }
    
    public boolean isEDASupported()
    {    
        return isCapabilityFlagged(EDA_INDEX);
    }
}
