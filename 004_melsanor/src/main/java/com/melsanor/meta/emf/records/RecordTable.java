/*
 * Maps each EMF record type number to a record object that the player fills from the stream.
 * createRecord reads the type from the read context and returns null for the end-of-file record.
 * For every other type it hands back a cached object, building it through newRecord on first use.
 * The cache is an array indexed by type, so one object serves every record of its type, and its
 * data lasts only until the next read of that type. Objects built with the ScratchBuffers instance
 * take their buffers from it. getRecordName is a separate static lookup of type names.
 */
package com.melsanor.meta.emf.records;

/**
 * Creates the record object for each EMF record type. One object per type is made and reused
 * for every record of that type; the drawing records share one set of scratch buffers.
 */
public class RecordTable
{
	/** EMR_EOF: the last record of a metafile. */
	private static final int EMR_EOF = 14;
	/**
	 * Highest type number the table handles. The records array has MAX_TYPE + 1 slots so that the
	 * type itself is the index. Slot 0 is never filled because createRecord turns away types below
	 * 1.
	 */
	private static final int MAX_TYPE = 122;

	/**
	 * A single instance passed to every drawing record this table builds, so those records take
	 * their buffers from one object rather than from their own.
	 */
	private final ScratchBuffers scratch = new ScratchBuffers();
	/**
	 * Lazily filled cache with one slot per type. A slot stays null until the first record of that
	 * type arrives, then holds either a dedicated record object or the ignored record.
	 */
	private final EmfBoundedRecord[] records = new EmfBoundedRecord[MAX_TYPE + 1];
	/**
	 * The one object returned for every type without a dedicated class, including types outside 1
	 * to MAX_TYPE. It reads nothing, so the player skips the record's data.
	 */
	private final IgnoredRecord ignored = new IgnoredRecord();

	/**
	 * @return the record object for the type of the header just read; null for the end-of-file
	 * record, which ends playing; a record that reads nothing for types that are not drawn (the
	 * player skips their data)
	 */
	public EmfBoundedRecord createRecord(EmfReadContext context)
	{
		// The type comes from the header the context has just read, so this must be called after
		// that header and before the record body.
		int type = context.getType();
		// Tested before the range check so the end-of-file type never reaches the cache or
		// newRecord. The null result is what ends playback.
		if (type == EMR_EOF)
		{
			return null;
		}
		// Types below 1 or above MAX_TYPE would index outside the array, so they get the ignored
		// record directly and are never cached. For example, type 0 and type 200 both return
		// ignored here.
		if (type < 1 || type > MAX_TYPE)
		{
			return ignored;
		}
		EmfBoundedRecord record = records[type];
		// First record of this type: build the object and store it so later records of the same
		// type reuse it. Types with no case in newRecord store the ignored record here too, so the
		// switch runs at most once per type.
		if (record == null)
		{
			record = newRecord(type);
			records[type] = record;
		}
		return record;
	}

	/**
	 * Builds the object for one type in 1 to MAX_TYPE and is only reached from createRecord after
	 * the end-of-file and range checks. Types such as 14, 23, 65 or 69 have no case and fall to
	 * the default, which returns the ignored record.
	 */
	private EmfBoundedRecord newRecord(int type)
	{
		switch (type)
		{
			case 1:
				return new MetafileHeaderRecord();
			case 2:
				return new PolyBezierRecord(scratch);
			case 3:
				return new PolygonRecord(scratch);
			case 4:
				return new PolygonRecordBase(scratch);
			case 5:
				return new PolyBezierToRecord(scratch);
			case 6:
				return new PolylineToRecord(scratch);
			case 7:
				return new PolyPolylineRecord(scratch);
			case 8:
				return new PolyPolygonRecord(scratch);
			case 9:
				return new SetWindowExtExRecord();
			case 10:
				return new SetWindowOrgExRecord();
			case 11:
				return new SetViewportExtExRecord();
			case 12:
				return new SetViewportOrgExRecord();
			case 13:
				return new SetBrushOrgExRecord();
			case 15:
				return new SetPixelVRecord();
			case 16:
				return new SetMapperFlagsRecord();
			case 17:
				return new SetMapModeRecord();
			case 18:
				return new SetBkModeRecord();
			case 19:
				return new SetPolyFillModeRecord();
			case 20:
				return new SetRop2Record();
			case 21:
				return new SetStretchBltModeRecord();
			case 22:
				return new SetTextAlignRecord();
			case 24:
				return new SetTextColorRecord();
			case 25:
				return new SetBkColorRecord();
			case 26:
				return new OffsetClipRgnRecord();
			case 27:
				return new MoveToExRecord();
			case 28:
				return new SetMetaRgnRecord();
			case 29:
				return new ExcludeClipRectRecord(scratch);
			case 30:
				return new IntersectClipRectRecord(scratch);
			case 31:
				return new ScaleViewportExtExRecord();
			case 32:
				return new ScaleWindowExtExRecord();
			case 33:
				return new SaveDcRecord();
			case 34:
				return new RestoreDcRecord();
			case 35:
				return new SetWorldTransformRecord();
			case 36:
				return new ModifyWorldTransformRecord();
			case 37:
				return new SelectObjectRecord();
			case 38:
				return new CreatePenRecord();
			case 39:
				return new CreateBrushIndirectRecord();
			case 40:
				return new DeleteObjectRecord();
			case 41:
				return new AngleArcRecord(scratch);
			case 42:
				return new EllipseRecord(scratch);
			case 43:
				return new RectangleRecord(scratch);
			case 44:
				return new RoundRectRecord(scratch);
			case 45:
				return new ArcRecord(scratch);
			case 46:
				return new ChordRecord(scratch);
			case 47:
				return new PieRecord(scratch);
			case 48:
				return new SelectPaletteRecord();
			case 49:
				return new CreatePaletteRecord();
			case 50:
				return new SetPaletteEntriesRecord();
			case 51:
				return new EmfObjectHandleRecord();
			case 52:
				return new RealizePaletteRecord();
			case 53:
				return new ExtFloodFillRecord();
			case 54:
				return new LineToRecord();
			case 55:
				return new ArcToRecord(scratch);
			case 56:
				return new PolyDrawRecord(scratch);
			case 57:
				return new SetArcDirectionRecord();
			case 58:
				return new SetMiterLimitRecord();
			case 59:
				return new BeginPathRecord();
			case 60:
				return new EndPathRecord();
			case 61:
				return new CloseFigureRecord();
			case 62:
				return new FillPathRecord(scratch);
			case 63:
				return new StrokeAndFillPathRecord(scratch);
			case 64:
				return new StrokePathRecord(scratch);
			case 67:
				return new SelectClipPathRecord();
			case 68:
				return new AbortPathRecord();
			case 70:
				return new GdiCommentRecord();
			case 71:
				return new FillRgnRecord(scratch);
			case 75:
				return new ExtSelectClipRgnRecord();
			case 76:
				return new BitBltRecord(scratch);
			case 77:
				return new StretchBltRecord(scratch);
			case 78:
				return new MaskBltRecord(scratch);
			case 80:
				return new SetDIBitsToDeviceRecord(scratch);
			case 81:
				return new StretchDIBitsRecord(scratch);
			case 82:
				return new CreateFontRecord();
			case 83:
				return new ExtTextOutRecord(scratch);
			case 84:
				return new ExtTextOutWRecord(scratch);
			case 85:
				return new PolyBezier16Record(scratch);
			case 86:
				return new Polygon16Record(scratch);
			case 87:
				return new EmfPolygonBaseRecord(scratch);
			case 88:
				return new PolyBezierTo16Record(scratch);
			case 89:
				return new PolylineTo16Record(scratch);
			case 90:
				return new PolyPolyline16Record(scratch);
			case 91:
				return new PolyPolygon16Record(scratch);
			case 94:
				return new CreateDibPatternBrushPtRecord();
			case 95:
				return new ExtCreatePenRecord();
			case 114:
				return new AlphaBlendRecord(scratch);
			case 116:
				return new TransparentBltRecord(scratch);
			default:
				return ignored;
		}
	}

	/**
	 * @return the name of an EMF record type
	 */
	public static String getRecordName(int type)
	{
		// Unlike newRecord, this switch also names the end-of-file type and types that are only
		// skipped, such as 23, 65, 66 and 72. Numbers with no case, such as 0, 69, 107, 117 or
		// anything above 122, fall back to "EMR_" plus the number, so 107 gives EMR_107.
		switch (type)
		{
			case 1: return "EMR_HEADER";
			case 2: return "EMR_POLYBEZIER";
			case 3: return "EMR_POLYGON";
			case 4: return "EMR_POLYLINE";
			case 5: return "EMR_POLYBEZIERTO";
			case 6: return "EMR_POLYLINETO";
			case 7: return "EMR_POLYPOLYLINE";
			case 8: return "EMR_POLYPOLYGON";
			case 9: return "EMR_SETWINDOWEXTEX";
			case 10: return "EMR_SETWINDOWORGEX";
			case 11: return "EMR_SETVIEWPORTEXTEX";
			case 12: return "EMR_SETVIEWPORTORGEX";
			case 13: return "EMR_SETBRUSHORGEX";
			// Uses the constant so this name stays tied to the value createRecord tests for end of
			// file.
			case EMR_EOF: return "EMR_EOF";
			case 15: return "EMR_SETPIXELV";
			case 16: return "EMR_SETMAPPERFLAGS";
			case 17: return "EMR_SETMAPMODE";
			case 18: return "EMR_SETBKMODE";
			case 19: return "EMR_SETPOLYFILLMODE";
			case 20: return "EMR_SETROP2";
			case 21: return "EMR_SETSTRETCHBLTMODE";
			case 22: return "EMR_SETTEXTALIGN";
			case 23: return "EMR_SETCOLORADJUSTMENT";
			case 24: return "EMR_SETTEXTCOLOR";
			case 25: return "EMR_SETBKCOLOR";
			case 26: return "EMR_OFFSETCLIPRGN";
			case 27: return "EMR_MOVETOEX";
			case 28: return "EMR_SETMETARGN";
			case 29: return "EMR_EXCLUDECLIPRECT";
			case 30: return "EMR_INTERSECTCLIPRECT";
			case 31: return "EMR_SCALEVIEWPORTEXTEX";
			case 32: return "EMR_SCALEWINDOWEXTEX";
			case 33: return "EMR_SAVEDC";
			case 34: return "EMR_RESTOREDC";
			case 35: return "EMR_SETWORLDTRANSFORM";
			case 36: return "EMR_MODIFYWORLDTRANSFORM";
			case 37: return "EMR_SELECTOBJECT";
			case 38: return "EMR_CREATEPEN";
			case 39: return "EMR_CREATEBRUSHINDIRECT";
			case 40: return "EMR_DELETEOBJECT";
			case 41: return "EMR_ANGLEARC";
			case 42: return "EMR_ELLIPSE";
			case 43: return "EMR_RECTANGLE";
			case 44: return "EMR_ROUNDRECT";
			case 45: return "EMR_ARC";
			case 46: return "EMR_CHORD";
			case 47: return "EMR_PIE";
			case 48: return "EMR_SELECTPALETTE";
			case 49: return "EMR_CREATEPALETTE";
			case 50: return "EMR_SETPALETTEENTRIES";
			case 51: return "EMR_RESIZEPALETTE";
			case 52: return "EMR_REALIZEPALETTE";
			case 53: return "EMR_EXTFLOODFILL";
			case 54: return "EMR_LINETO";
			case 55: return "EMR_ARCTO";
			case 56: return "EMR_POLYDRAW";
			case 57: return "EMR_SETARCDIRECTION";
			case 58: return "EMR_SETMITERLIMIT";
			case 59: return "EMR_BEGINPATH";
			case 60: return "EMR_ENDPATH";
			case 61: return "EMR_CLOSEFIGURE";
			case 62: return "EMR_FILLPATH";
			case 63: return "EMR_STROKEANDFILLPATH";
			case 64: return "EMR_STROKEPATH";
			case 65: return "EMR_FLATTENPATH";
			case 66: return "EMR_WIDENPATH";
			case 67: return "EMR_SELECTCLIPPATH";
			case 68: return "EMR_ABORTPATH";
			case 70: return "EMR_GDICOMMENT";
			case 71: return "EMR_FILLRGN";
			case 72: return "EMR_FRAMERGN";
			case 73: return "EMR_INVERTRGN";
			case 74: return "EMR_PAINTRGN";
			case 75: return "EMR_EXTSELECTCLIPRGN";
			case 76: return "EMR_BITBLT";
			case 77: return "EMR_STRETCHBLT";
			case 78: return "EMR_MASKBLT";
			case 79: return "EMR_PLGBLT";
			case 80: return "EMR_SETDIBITSTODEVICE";
			case 81: return "EMR_STRETCHDIBITS";
			case 82: return "EMR_EXTCREATEFONTINDIRECTW";
			case 83: return "EMR_EXTTEXTOUTA";
			case 84: return "EMR_EXTTEXTOUTW";
			case 85: return "EMR_POLYBEZIER16";
			case 86: return "EMR_POLYGON16";
			case 87: return "EMR_POLYLINE16";
			case 88: return "EMR_POLYBEZIERTO16";
			case 89: return "EMR_POLYLINETO16";
			case 90: return "EMR_POLYPOLYLINE16";
			case 91: return "EMR_POLYPOLYGON16";
			case 92: return "EMR_POLYDRAW16";
			case 93: return "EMR_CREATEMONOBRUSH";
			case 94: return "EMR_CREATEDIBPATTERNBRUSHPT";
			case 95: return "EMR_EXTCREATEPEN";
			case 96: return "EMR_POLYTEXTOUTA";
			case 97: return "EMR_POLYTEXTOUTW";
			case 98: return "EMR_SETICMMODE";
			case 99: return "EMR_CREATECOLORSPACE";
			case 100: return "EMR_SETCOLORSPACE";
			case 101: return "EMR_DELETECOLORSPACE";
			case 102: return "EMR_GLSRECORD";
			case 103: return "EMR_GLSBOUNDEDRECORD";
			case 104: return "EMR_PIXELFORMAT";
			case 105: return "EMR_DRAWESCAPE";
			case 106: return "EMR_EXTESCAPE";
			case 108: return "EMR_SMALLTEXTOUT";
			case 109: return "EMR_FORCEUFIMAPPING";
			case 110: return "EMR_NAMEDESCAPE";
			case 111: return "EMR_COLORCORRECTPALETTE";
			case 112: return "EMR_SETICMPROFILEA";
			case 113: return "EMR_SETICMPROFILEW";
			case 114: return "EMR_ALPHABLEND";
			case 115: return "EMR_SETLAYOUT";
			case 116: return "EMR_TRANSPARENTBLT";
			case 118: return "EMR_GRADIENTFILL";
			case 119: return "EMR_SETLINKEDUFIS";
			case 120: return "EMR_SETTEXTJUSTIFICATION";
			case 121: return "EMR_COLORMATCHTOTARGETW";
			case 122: return "EMR_CREATECOLORSPACEW";
			default: return "EMR_" + type;
		}
	}
}
