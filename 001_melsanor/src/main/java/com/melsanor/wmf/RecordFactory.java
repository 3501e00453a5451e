/*
 * Builds the record object for one WMF record header by switching on the header's function code.
 * Each case constructs its record class with the same header, so the record, not the factory,
 * handles the rest of that record's data. The factory keeps no state, so calls can come in any
 * order and from any caller holding a header. Function 0x0000 yields null instead of a record, and
 * any code without a case falls back to a generic ShortArrayRecord.
 */
package com.melsanor.wmf;

import com.melsanor.util.Messages;

/**
 * This class is the factory for making records from streams.
 */

class RecordFactory implements WmfConstants { 

    /**
     * Create the record matching the function of the given header.
     *
     * @param header record header
     * @return new Record, or null for function 0
     */
    public static WmfRecord createRecord(WmfRecordHeader header) {
        // Every branch except function 0x0000 assigns a new object here, so the value returned at
        // the end is never null for a non-zero function.
        WmfRecord record = null;
        switch(header.getFunction()) {
           // Function 0 returns at once without building anything, so callers must check the
           // result for null before using it.
           case 0x0000:
               return null;
           case 0x001E:
               // The cases use hex literals rather than the WmfConstants names, so to find where a
               // function code is handled, search for its number in this switch.
               record =  new SaveContextRecord(header);
               break;
           case 0x00F7:
               record = new CreatePaletteRecord(header);
               break;
           case 0x0102:
               record = new SetBackgroundModeRecord(header);
               break;
           case 0x0103:
               record = new SetMapModeRecord(header);
               break;
           case 0x0104:
               record = new SetRopRecord(header);
               break;
           case 0x0106:
               record = new SetPolyFillModeRecord(header);
               break;
           case 0x0127:
               record = new RestoreContextRecord(header);
               break;
           case 0x012D:
               record = new SelectObjectRecord(header);
               break;
           case 0x012E:
               record = new SetTextAlignRecord(header);
               break;
           case 0x01F0:
               record = new DeleteObjectRecord(header);
               break;
           case 0x0201:
               record = new SetBkColorRecord(header);
               break;
           case 0x0209:
               record = new SetTextColorRecord(header);
               break;
           case 0x020B:
               record = new SetWindowOriginRecord(header);
               break;
           case 0x020C:
               record = new SetWindowExtentsRecord(header);
               break;
           case 0x020D:
               record = new SetViewportOriginRecord(header);
               break;
           case 0x020E:
               record = new SetViewportExtentsRecord(header);
               break;
           case 0x020F:
               record = new OffsetWindowOriginRecord(header);
               break;
           case 0x0213:
               record = new LineToRecord(header);
               break;
           case 0x0214:
               record = new MoveToRecord(header);
               break;
           case 0x02FA:
               record = new CreatePenIndirectRecord(header);
               break;
           case 0x02FB:
               record = new CreateFontIndirectRecord(header);
               break;
           case 0x02FC:
               record = new CreateBrushIndirectRecord(header);
               break;
           case 0x0324:
               record = new PolygonRecord(header);
               break;
           case 0x0325:
               record = new PolylineRecord(header);
               break;
           case 0x0410:
               record = new ScaleWindowExtentsRecord(header);
               break;
           case 0x0412:
               record = new ScaleViewportExtentsRecord(header);
               break;
           case 0x0418:
               record = new EllipseRecord(header);
               break;
           case 0x041B:
               record = new RectangleRecord(header);
               break;
           case 0x0521:
               record = new TextOutRecord(header);
               break;
           case 0x0538:
               record = new PolyPolygonRecord(header);
               break;
           case 0x061D:
               record = new PatBltRecord(header);
               break;
           case 0x06FF:
               record =  new CreateRegionRecord(header);
               break;
           case 0x0817:
               record = new ArcRecord(header);
               break;
           case 0x0A32:
               record = new ExtTextOutRecord(header);
               break;
           case 0x0B41:
           // 0x0B41 has no break, so both 0x0B41 and 0x0F43 reach the same DibBlitRecord
           // construction.
           case 0x0F43:
               record = new DibBlitRecord(header);
               break;
           default:
               // Any unlisted function becomes a ShortArrayRecord, so an unknown record never stops
               // the stream; it is only reported at debug level 50.
               Messages.debugMsg(50,"Using generic for function 0x"+
                                 Integer.toHexString(header.getFunction())+
                                 ", nrecs = " + header.getRecordCount());
               record = new ShortArrayRecord(header);
               break;
        }
        // Apart from the function code, the factory reads only the record count from the header,
        // and only for the debug message, so any reading of record sizes or parameters is left to
        // the record classes.
        return record;
    }


}
