package com.melsanor.cmf.records;

/**
 * A factory to create MetaRecord(s).  Each supported record type is served
 * by a single reused instance.
 *
 */
public class RecordFactory {

    /**
     * Each type maps to one instance created here and returned on every call. The same object is
     * returned again for the next record of that type, so its data must be used before that record
     * is read. Because all instances share state, one factory should serve one reader at a time.
     */
    private BlockInsertRecord blockInsertRecord = new BlockInsertRecord();
    private BlockXrefRecord blockXrefRecord = new BlockXrefRecord();
    private MetaEllipseRecord metaEllipseRecord = new MetaEllipseRecord();
    private MetaEllipticArc ellipseArcRecord = new MetaEllipticArc();
    private ShortCodedRecordOne beginLinkRecord = new ShortCodedRecordOne();
    private ShortCodedRecordTwo endLinkRecord = new ShortCodedRecordTwo();
    private LineRecord lineRecord = new LineRecord();
    private BitmapRecord monoBitmapRecord = new BitmapRecord();
    private BoundedRecord pointsRecord = new BoundedRecord();
    private OffsetRecord symbolsRecord = new OffsetRecord();
    private PolygonRecord polyRecord = new PolygonRecord();
    private PolyPolygonRecord polyPolygonRecord = new PolyPolygonRecord();
    private RectangleRecord rectRecord = new RectangleRecord();
    private LineRecord2 thickLineRecord = new LineRecord2();
    private PolygonRecord2 thickPolyRecord = new PolygonRecord2();
    private HandleRecordFive setHandleRecord = new HandleRecordFive();
    private HandleRecordFour pushBlockRecord = new HandleRecordFour();
    private HandleRecordThree popBlockRecord = new HandleRecordThree();
    private HandleRecordOne beginEntityRecord = new HandleRecordOne();
    private HandleRecordTwo endEntityRecord = new HandleRecordTwo();
    private TextRecord textRecord = new TextRecord();
    private TTextRecord ttextRecord = new TTextRecord();
    private TextRecord2 tstringRecord = new TextRecord2();

    /**
     * The fallback for any type without its own case. EmptyRecord receives this factory.
     */
    private MetaRecord unknownRecord = new EmptyRecord(this);

    /**
     * @return the shared record instance
     */
    private BlockInsertRecord getBlockInsertRecord() {
        return this.blockInsertRecord;
    }
    /**
     * @return the shared record instance
     */
    private BlockXrefRecord getBlockXrefRecord() {
        return this.blockXrefRecord;
    }
    /**
     * @return the shared record instance
     */
    private MetaEllipseRecord getMetaEllipseRecord() {
        return this.metaEllipseRecord;
    }
    /**
     * @return the shared record instance
     */
    private MetaEllipticArc getEllipseArcRecord() {
        return this.ellipseArcRecord;
    }
    /**
     * @return the shared record instance
     */
    private ShortCodedRecordOne getBeginLinkRecord() {
        return this.beginLinkRecord;
    }
    /**
     * @return the shared record instance
     */
    private ShortCodedRecordTwo getEndLinkRecord() {
        return this.endLinkRecord;
    }
    /**
     * @return the shared record instance
     */
    private LineRecord getLineRecord() {
        return this.lineRecord;
    }
    /**
     * @return the shared record instance
     */
    private BitmapRecord getMonoBitmapRecord() {
        return this.monoBitmapRecord;
    }
    /**
     * @return the shared record instance
     */
    private BoundedRecord getPointsRecord() {
        return this.pointsRecord;
    }
    /**
     * @return the shared record instance
     */
    private OffsetRecord getSymbolsRecord() {
        return this.symbolsRecord;
    }
    /**
     * @return the shared record instance
     */
    private PolygonRecord getPolyRecord() {
        return this.polyRecord;
    }

    /**
     * @return the shared record instance
     */
    private PolyPolygonRecord getPolyPolygonRecord() {
        return this.polyPolygonRecord;
    }

    /**
     * @return the shared record instance
     */
    private RectangleRecord getRectRecord() {
        return this.rectRecord;
    }
    /**
     * @return the shared record instance
     */
    private LineRecord2 getThickLineRecord() {
        return this.thickLineRecord;
    }

    /**
     * @return the shared record instance
     */
    private PolygonRecord2 getThickPolyRecord() {
        return this.thickPolyRecord;
    }
    /**
     * @return the shared record instance
     */
    private HandleRecordFive getSetHandleRecord() {
        return this.setHandleRecord;
    }

    /**
     * @return the shared record instance
     */
    private HandleRecordFour getPushBlockRecord() {
        return this.pushBlockRecord;
    }

    /**
     * @return the shared record instance
     */
    private HandleRecordThree getPopBlockRecord() {
        return this.popBlockRecord;
    }

    /**
     * @return the shared record instance
     */
    private HandleRecordOne getBeginEntityRecord() {
        return this.beginEntityRecord;
    }

    /**
     * @return the shared record instance
     */
    private HandleRecordTwo getEndEntityRecord() {
        return this.endEntityRecord;
    }

    /**
     * @return the shared record instance
     */
    private TextRecord getTextRecord() {
        return this.textRecord;
    }
    /**
     * @return the shared record instance
     */
    private TTextRecord getTtextRecord() {
        return this.ttextRecord;
    }
    /**
     * @return the shared record instance
     */
    private TextRecord2 getTstringRecord() {
        return this.tstringRecord;
    }

    /**
     * Creates a MetaRecord based on the given type.
     * Returns null, and prints a notice, for the clip, line style, text index
     * and text polypolygon types; any type without its own record gets the
     * shared empty record.
     * @param type the type
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_BEGINENTITY
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_BEGINLINK
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_BLOCKINSERT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_BLOCKXREF
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_CLIP
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_EMBTEXTEX
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_ENDENTITY
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_ENDLINK
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_EOM
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_ELLIPARC
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_ELLIPSE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_FONT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_LINE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_METAFILE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_MONOBITMAP
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_OVLOBJECT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_PTEXT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_PUSHBLOCK
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_POINTS
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_POLY
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_POLYPOLYGON
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_POPBLOCK
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_RECT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_SETHANDLE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_SETLINESTYLE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_SYMBOLS
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_THICKLINE
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_THICKPOLY
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_TEXT
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_TEXTPOLYPOLYGON
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_TEXTINDEX
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_TSTRING
     * @see com.melsanor.cmf.records.MetaRecord#TYPE_TTEXT
     * @see com.melsanor.cmf.records.ShortCodedRecordTwo
     * @see com.melsanor.cmf.records.ShortCodedRecordOne
     * @see com.melsanor.cmf.records.MetaEllipticArc
     * @see com.melsanor.cmf.records.MetaEllipseRecord
     * @see com.melsanor.cmf.records.LineRecord
     * @see com.melsanor.cmf.records.BitmapRecord
     * @see com.melsanor.cmf.records.BoundedRecord
     * @see com.melsanor.cmf.records.PolygonRecord
     * @see com.melsanor.cmf.records.PolyPolygonRecord
     * @see com.melsanor.cmf.records.RectangleRecord
     * @see com.melsanor.cmf.records.HandleRecordFour
     * @see com.melsanor.cmf.records.HandleRecordThree
     * @see com.melsanor.cmf.records.HandleRecordOne
     * @see com.melsanor.cmf.records.HandleRecordTwo
     * @see com.melsanor.cmf.records.HandleRecordFive
     * @see com.melsanor.cmf.records.BlockXrefRecord
     * @see com.melsanor.cmf.records.BlockInsertRecord
     * @see com.melsanor.cmf.records.OffsetRecord
     * @see com.melsanor.cmf.records.TextRecord
     * @see com.melsanor.cmf.records.TextRecord2
     * @see com.melsanor.cmf.records.TTextRecord
     * @return the MetaRecord
     */
    public MetaRecord createRecord(int type) {
        MetaRecord record = null;
        // TYPE_EOM, TYPE_FONT, TYPE_OVLOBJECT, TYPE_PTEXT, TYPE_METAFILE and TYPE_EMBTEXTEX have
        // no case here. They, like any unknown value, get the shared unknownRecord.
        switch (type) {
            case MetaRecord.TYPE_LINE: record = getLineRecord(); break;
            case MetaRecord.TYPE_POLY: record = getPolyRecord(); break;
            case MetaRecord.TYPE_RECT: record = getRectRecord(); break;
            case MetaRecord.TYPE_ELLIPARC: record = getEllipseArcRecord(); break;
            case MetaRecord.TYPE_ELLIPSE: record = getMetaEllipseRecord(); break;
            case MetaRecord.TYPE_TTEXT: record = getTtextRecord(); break;
            case MetaRecord.TYPE_MONOBITMAP: record = getMonoBitmapRecord(); break;
            case MetaRecord.TYPE_THICKLINE: record = getThickLineRecord(); break;
            case MetaRecord.TYPE_THICKPOLY: record = getThickPolyRecord(); break;
            case MetaRecord.TYPE_TSTRING: record = getTstringRecord(); break;
            case MetaRecord.TYPE_SETHANDLE: record = getSetHandleRecord(); break;
            case MetaRecord.TYPE_PUSHBLOCK: record = getPushBlockRecord(); break;
            case MetaRecord.TYPE_POPBLOCK: record = getPopBlockRecord(); break;
            // These four types deliberately leave record null. That triggers the notice below and
            // a null result.
            case MetaRecord.TYPE_CLIP: break;
            case MetaRecord.TYPE_SETLINESTYLE: break;
            case MetaRecord.TYPE_TEXT: record = getTextRecord(); break;
            case MetaRecord.TYPE_POLYPOLYGON: record = getPolyPolygonRecord(); break;
            case MetaRecord.TYPE_TEXTINDEX: break;
            case MetaRecord.TYPE_TEXTPOLYPOLYGON: break;
            case MetaRecord.TYPE_BLOCKXREF: record = getBlockXrefRecord(); break;
            case MetaRecord.TYPE_POINTS: record = getPointsRecord(); break;
            case MetaRecord.TYPE_BEGINLINK: record = getBeginLinkRecord(); break;
            case MetaRecord.TYPE_ENDLINK: record = getEndLinkRecord(); break;
            case MetaRecord.TYPE_BEGINENTITY: record = getBeginEntityRecord(); break;
            case MetaRecord.TYPE_ENDENTITY: record = getEndEntityRecord(); break;
            case MetaRecord.TYPE_BLOCKINSERT: record = getBlockInsertRecord(); break;
            case MetaRecord.TYPE_SYMBOLS: record = getSymbolsRecord(); break;
            default: record = this.unknownRecord; break;
        }

        // If the record is unknown, output this information to the standard output.
        if (record == null) {
            // Let the user know that a record type was found that we do not support.
            System.out.println( "Unsupported record: " + MetaRecord.getTypeName(type) );
        }

        // This can be null for the clip, line style, text index and text polypolygon types, so
        // callers must check before calling read or accept.
        return record;
    }

}
