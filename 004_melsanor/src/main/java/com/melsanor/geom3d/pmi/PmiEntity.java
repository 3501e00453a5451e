package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.mesh.AttributeTable;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Geometry of a PMI entity, read from a block of primitive data.
 */
class PmiEntity implements com.melsanor.geom3d.GeometryProvider, com.melsanor.geom3d.GeometryView {

    private int entityId = 0;
    private boolean loaded = false;
    private int primitiveCount = 0;
    /**
     * In-memory stream over the primitive block copied by load; every sequential pass resets it to
     * the start of the block, and offset reads reset it and then skip forward.
     */
    ConvertedInputStream stream = null;
    /**
     * Last non-null primitive handed out by PrimitiveEnumeration. tessellate, getPointAt, the fill
     * helpers and the vertex enumerations dereference it, so at least one primitive must have been
     * enumerated before they are called.
     */
    private PMIElement primitive = null;
    /**
     * Sum of getPointCount over every primitive read during load, including children of group
     * primitives.
     */
    private int pointCount = 0;
    private PAN_CtlRange fullRange = null;
    private PAN_CtlRange selectedRange = null;
    /**
     * Range used while primaryMode is true; fullRange and selectedRange are only chosen once
     * primaryMode is false.
     */
    private PAN_CtlRange primaryRange = null;
    /**
     * Stays true unless loading reads a group primitive (type 7) with children. While false, the
     * vertex, edge-point and succession enumerations return nothing, and ranges come from
     * fullRange or selectedRange.
     */
    private boolean primaryMode = true;
    /**
     * Selector that the cached range and flags were last computed for; -1 means none has been
     * computed yet.
     */
    private int cachedSelector = -1;
    /**
     * Copies of cacheable primitives keyed by primitive index, created on first use; readPrimitive
     * returns these copies without decoding the stream.
     */
    private IntHashtable primitiveCache = null;
    private PAN_CtlPoint minPoint = null;
    private PAN_CtlPoint originPoint = null;
    private PAN_CtlPoint axisPoint = null;
    private AttributeTable meshData = null;
    /**
     * Outline table shared with the creator; load adds outlines whose keys it does not hold yet,
     * and feature primitives (type 5) receive the whole table before they are read.
     */
    private IntHashtable outlines = null;
    /**
     * Offset in stream of each primitive's leading type int, indexed by primitive index in the
     * depth-first order that readPrimitiveList assigns.
     */
    private long[] filePositions = null;
    /**
     * Cleared at the start of load and set again only when a group primitive is read or a
     * RangeAccumulator pass reports a valid result.
     */
    private boolean valid = true;
    private boolean visibleFlag = false;
    private boolean edgeFlag = false;
    private boolean faceFlag = false;
    /**
     * Used both as the "not found" index of findMeshIndex and as the unused position argument for
     * sequential reads.
     */
    private static final int ZERO_VALUE = 0;
    private Color color = null;
    private long creationTime;
    /**
     * Shared enumeration with no elements, returned whenever there is no geometry to walk.
     */
    private static Enumeration EMPTY_ENUMERATION = new Enumeration() {

        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() throws NoSuchElementException {
            throw new NoSuchElementException("Out of enumeration scoop");
        }
    };
    /**
     * Precedence used when a caller passes no type order; unlike the entries mapTypeOrder builds,
     * these values are matched against primitive types as they stand.
     */
    private static final int[] DEFAULT_ORDER = { 2, 1, 4, 3 };
    /**
     * Whether a refresh of the internal representation was requested.
     */
    private boolean needsRefresh = false;

    /**
     * The outlines table is kept by reference, so outlines added during load are seen by every
     * holder of the same table.
     */
    public PmiEntity(int id, IntHashtable outlines) {
        this.entityId = id;
        this.outlines = outlines;
        stampCreation();
    }

    /**
     * @return the id of this entity
     */
    public int getEntityId() {
        return entityId;
    }

    /**
     * @return always 2
     */
    public int getDimensions() {
        return 2;
    }

    /**
     * Drops the loaded state, ranges, flags, points and cache so that isGeometryLoaded reports
     * false. The stream, filePositions, meshData, color and valid keep their values until the next
     * load replaces them.
     */
    public void reset() {
        loaded = false;
        primaryMode = true;
        fullRange = null;
        selectedRange = null;
        primaryRange = null;
        pointCount = primitiveCount = 0;
        minPoint = null;
        primitive = null;
        originPoint = axisPoint = null;
        primitiveCache = null;
        visibleFlag = edgeFlag = faceFlag = false;
    }

    public com.melsanor.geom3d.GeometryView asViewer() {
            return this;
    }

    public com.melsanor.geom3d.GeometrySource getSubGeometry() {
        return null;
    }

    public Object getMeshAt(int index) {
        return meshData != null ? meshData.getAttributeAt(index) : null;
    }

    /**
     * The attribute key is taken from the current primitive, so the result depends on the
     * primitive enumerated last. Returns 0 when the key is null or when there is no mesh data or
     * no current primitive.
     */
    public int findMeshIndex(Object itemKey, int attributeKey) {
        if (itemKey == null) {
            return ZERO_VALUE;
        }

        AttributeTable md = this.meshData;
        PMIElement primitive = this.primitive;
        if (md == null || primitive == null) {
            return ZERO_VALUE;
        }

        return md.getAttributeIndex(itemKey, primitive.getAttributeKey());
    }

    /**
     * Combination of findMeshIndex and getMeshAt.
     */
    public Object lookupMeshObject(Object key1, int key2) {
        // Index 0 doubles as "not found", so an attribute stored at index 0 comes back as null
        // here.
        int index = findMeshIndex(key1, key2);
        if (index == ZERO_VALUE) {
            return null;
        }

        return getMeshAt(index);
    }

    public int getOffset() {
        return 0;
    }

    /**
     * @return true if this geometry is valid
     */
    public boolean isValid() {
        return valid;
    }

    public PAN_CtlRange getBounds(PAN_CtlRange result) {
        // With a null factory updateCachedRange never recomputes anything, so this only copies the
        // range already cached for the current mode, or returns null if none has been computed.
        return isGeometryLoaded() ? updateCachedRange(result, 0, null, false) : null;
    }

    public PAN_CtlPoint getMinPoint() {
        return minPoint;
    }

    public PAN_CtlPoint getOriginPoint() {
        return originPoint;
    }

    public PAN_CtlPoint getAxisPoint() {
        return axisPoint;
    }

    /**
     * Passes the current primitive to the given tesselator.
     */
    public void tessellate(Tesselator tor) {
        // Works on the primitive last returned by PrimitiveEnumeration, not on the whole entity.
        primitive.tessellate(tor);
    }

    /**
     * @return the size the current primitive reports for the given index
     */
    public int getPrimitiveSize(int primitiveIndex) {
        return primitive.getPrimitiveSize(primitiveIndex);
    }

    public int getIndexCount() {
        return primitive == null ? 0 : primitive.getIndexCount();
    }

    public IndexSuccession getPointSuccession() {
        return Util.succession(0, getIndexCount());
    }

    /**
     * @return the number of points in this geometry
     */
    public int getPointCount() {
        return pointCount;
    }

    /**
     * Point count of the current primitive, or 0 before any primitive has been enumerated;
     * getCompositeSuccession and enumerateSuccessions build on it.
     */
    private int getCompositeCount() {
        return primitive == null ? 0 : primitive.getPointCount();
    }

    public IndexSuccession getCompositeSuccession() {
        return Util.succession(0, getCompositeCount());
    }

    /**
     * PMI is always pickable.
     *
     * @return true
     */
    public final boolean isPickable() {
        return true;
    }

    /**
     * Allocates a point when given null and lets the current primitive fill it; the two helpers
     * that follow work the same way for the end and center points.
     */
    private PAN_CtlPoint fillStartPoint(PAN_CtlPoint point) {
        if (point == null) {
            point = new PAN_CtlPoint();
        }
        return primitive.getStartPoint(point);
    }

    private PAN_CtlPoint fillEndPoint(PAN_CtlPoint point) {
        if (point == null) {
            point = new PAN_CtlPoint();
        }
        return primitive.getEndPoint(point);
    }

    private PAN_CtlPoint fillCenterPoint(PAN_CtlPoint point) {
        if (point == null) {
            point = new PAN_CtlPoint();
        }
        return primitive.getCenterPoint(point);
    }

    public IndexSuccession getSuccessionAt(int pointIndex) {
        return primitive.getSuccession(pointIndex);
    }

    /**
     * Reads from the current primitive, so the index is relative to that primitive rather than to
     * the entity.
     */
    public PAN_CtlPoint getPointAt(int pointIndex, PAN_CtlPoint result) {
        if (result == null) {
            result = new PAN_CtlPoint();
        }
        primitive.getPoint(pointIndex, result);
        return result;
    }

    /**
     * Reads the record in a fixed order that must match the sender exactly, because every field,
     * including those that are ignored, advances the same input. On an IOException or an
     * unreadable outline it returns false without setting loaded.
     */
    public boolean load(ConvertedInputStream input) {
        // Earlier caches are dropped first so ranges and primitive copies from a previous load can
        // never be reused for the new data.
        selectedRange = null;
        fullRange = null;
        primaryRange = null;
        primaryMode = true;
        primitiveCache = null;
        pointCount = 0;
        valid = false;
        PrimitiveFactory factory = null;
        try {
        	// load outline information
        	int nbKeys = input.readInt();
        	// Outline section: a key count; for each key, a char count; and for each char, its
        	// primitive count followed by the outline data.
        	for (int i = 0 ; i < nbKeys ; i++) {
        		int key = input.readInt() ;
        		int nbChars = input.readInt() ;
        		for (int j = 0 ; j < nbChars ; j++) {
        			char c = input.readChar() ;
        			int outlinePrimCount = input.readInt();
        			Outline o = new Outline(c, key);
        			if (!o.read(input, outlinePrimCount)) {
        				Messages.error("Could not read the outline announced by the server for char '"+c+"'");
        				return false;
        			}
            		// Only the first outline received for a key is kept; later duplicates are
            		// read, to keep the stream aligned, and then discarded.
            		if (outlines.get(o.getKey()) == null) {
            			outlines.put(o.getKey(), o);
            		} else {
            			// VCET should not send us the same outline twice
            			Messages.debugMsg("VCET sent us an outline we had already received !");
            		}
        		}
        	}
        	// end loading outline information

            int primitives = input.readInt();
            int primitiveBlockSize = input.readInt();

            if (primitives == 0) {
            	Messages.debugMsg("No primitives, blank geometry");
            } else {
                Messages.debugMsg("Going to load " + primitives
                        + " primitives of size "+primitiveBlockSize);
            }

            // Color
            int win32color = input.readInt();
            // -1 means no color is sent; the color from any earlier load is then left as it was.
            if(win32color != -1) {
            	int jrgb = Util.winToJRGB(win32color);
            	color = new Color(jrgb);
            }
            // min point
            minPoint = input.readPoint(minPoint);
            // optional origin and axis points
            int hasRotation = input.readInt();
            // Origin and axis are replaced only when the flag is exactly 1; they are later handed
            // to every feature primitive through setOrientation.
            if(hasRotation == 1) {
                originPoint = input.readPoint(originPoint);
                axisPoint = input.readPoint(axisPoint);
            }
            // entries that are read and ignored
            int nbLocalModifications = input.readInt();
            // Each local modification is read field by field only to move past it; the reads must
            // stay in this order and count or every later field is misread.
            for(int i=0; i<nbLocalModifications; i++) {
                int nbTargets = input.readInt();
                for(int j=0; j<nbTargets; j++) {
                    input.readInt();
                }
                input.readInt();
                input.readPoint();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readByte();
                input.readByte();
                input.readBoolean();
                input.readPoint();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readDouble();
                input.readInt();
            }
            // further fields that are read and ignored
            input.readInt();
            input.readInt();
            input.readDouble();
            input.readInt();
            input.readPoint();
            input.readByte();
            input.readByte();
            int nbVarianceBases = input.readInt();
            for(int i=0; i<nbVarianceBases; i++) {
                input.readInt();
            }
            input.readInt();

            // The whole block is copied so it can be reset and reread any number of times; the new
            // stream keeps the input's conversion setting.
            byte[] primitiveData = readBlock(input, primitiveBlockSize);
            ByteArrayInputStream bais = new ByteArrayInputStream(primitiveData);
            stream = new ConvertedInputStream(bais, input.isConverted());
            primitiveCount = 0;

            // Reads top-level primitives and, recursively, the children of group primitives, which
            // also fixes primitiveCount and filePositions.
            if (primitives > 0) {
                factory = new PrimitiveFactory();
                loadPrimitives(primitives, factory);
            }

            // mesh attribute data
            int meshAttribs = input.readInt();
            if (meshAttribs > 0) {
                meshData = new AttributeTable(meshAttribs);
                meshData.readAttributes(input);
            }

        } catch (IOException e) {
            Messages.error("Error reading in PMI Entity ", e);
            return false;
        }

        loaded = true;
        // A non-null factory forces a recompute with selector 0. updateCachedRange returns a fresh
        // copy of the range for the current mode, and that copy replaces the cached field:
        // primaryRange in primary mode, otherwise fullRange.
        if (factory != null) {
            PAN_CtlRange range = updateCachedRange(null, 0, factory, false);
            if (primaryMode) {
                primaryRange = range;
            } else {
                fullRange = range;
            }
        }

        // The creation time is refreshed only after a successful load.
        stampCreation();
        return loaded;
    }

    public boolean isGeometryLoaded() {
        // reset clears loaded but keeps the stream, so both checks are needed.
        return loaded && stream != null;
    }

    /**
     * Reads a block of the given size, growing the buffer as the data arrives.
     */
    private static byte[] readBlock(ConvertedInputStream input, int size) throws IOException {
        // Negative sizes are rejected before any read. Data is copied in chunks of at most 8192
        // bytes, and the last chunk is sized to what remains: for 20000 bytes that is 8192, 8192
        // and then a 3616-byte buffer. A size of 0 gives an empty array without reading.
        if (size < 0) {
            throw new IOException("Invalid primitive block size: " + size);
        }
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            if (remaining < buffer.length) {
                buffer = new byte[remaining];
            }
            input.readFully(buffer);
            out.write(buffer, 0, buffer.length);
            remaining -= buffer.length;
        }
        return out.toByteArray();
    }

    public boolean isEmpty() {
        // Based on the point count summed during load, not on the primitive count.
        return (getPointCount() == 0);
    }

    /**
     * @return true if there are no primitives in this geometry
     */
    public boolean hasNoPrimitives() {
        return ( primitiveCount <= 0);
    }

    /**
     * Runs a pick visitor over the primitives of this geometry.
     */
    public synchronized boolean pick(PAN_CtlPoint origin, PAN_CtlPoint direction,
            double maximumDistance, List results,
            com.melsanor.geom3d.TextRenderStyle style) {

        // The return value only tells whether a pass was made (true whenever geometry is loaded),
        // not whether anything was hit.
        if (!isGeometryLoaded()) {
            return false;
        }

        int i = 0;
        int j = 0;

        Enumeration primitiveEnumeration = enumeratePrimitives(style.getPrimitiveFactory(), null);

        PMIPickVisitor ra = new PMIPickVisitor(getEntityId(), origin, direction,
                maximumDistance, results, this, style, primitiveEnumeration);

        // Null elements are skipped without moving either mark. The matrix mark counts the
        // primitives visited, and the point mark steps by two for each one, so the third non-null
        // primitive gets matrix mark 2 and point mark 4.
        do {
            if (!primitiveEnumeration.hasMoreElements()) {
                break;
            }

            Object element = primitiveEnumeration.nextElement();
            if (element == null) {
                continue;
            }
            ra.setMatrixMark(i++);
            ra.setPointMark(j);
            PMIElement p = (PMIElement) element;
            p.accept(ra);
            ra.hasHit();
            j += 2;
        } while (true);

        return true;
    }

    public synchronized double getPrimitiveMeasure(int primitiveId) {
        // Like the primitive queries below, this goes through findPrimitive, which rereads an
        // uncached primitive at its recorded offset, and returns 0.0 when the id is not available.
        PMIElement primitive = findPrimitive(primitiveId, null);
        if (primitive != null) {
            return primitive.getMeasure();
        } else {
            return 0.0D;
        }
    }

    public PAN_CtlPoint getPrimitiveStart(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getStartPoint(result);
        } else {
            return null;
        }
    }

    public PAN_CtlPoint getPrimitiveEnd(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getEndPoint(result);
        } else {
            return null;
        }
    }

    public int getPrimitiveType(int primitiveID) {
        // Element type 1 is reported as 2 and element type 2 as 3; every other type, and an id
        // that is not found, gives 0. mapTypeOrder applies the inverse mapping.
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            switch (primitive.getType()) {
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 0;
            }
        } else {
            return 0;
        }
    }

    public VueArcInfo getArcInfo(int primitiveID) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive == null) {
            return null;
        }
        // Primitives of type 2 are cast to VueArcInfo, so the class the factory creates for that
        // type must implement it; any other type gives null.
        if (primitive.getType() == 2) {
            return (VueArcInfo) primitive;
        } else {
            return null;
        }
    }

    public PAN_CtlPoint getPrimitiveCenter(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getCenterPoint(result);
        } else {
            return null;
        }
    }

    public PAN_CtlPoint getPrimitiveAxis(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getAxisPoint(result);
        } else {
            return null;
        }
    }

    public PAN_CtlPoint getPrimitiveNormal(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getNormal(result);
        } else {
            return null;
        }
    }

    public PAN_CtlPoint getPrimitiveTangent(int primitiveID, PAN_CtlPoint result) {
        PMIElement primitive = findPrimitive(primitiveID, null);
        if (primitive != null) {
            if (result == null) {
                result = new PAN_CtlPoint();
            }
            return primitive.getTangent(result);
        } else {
            return null;
        }
    }

    /**
     * The sub-element queries from here on return fixed values: zero counts, offsets and flags,
     * false for selection and visibility, null successions and points, and -1 for owner and parent
     * indices.
     */
    public int getSubCount(int primitiveIndex) {
        return 0;
    }

    public IndexSuccession getSuccessionForPrimitive(int primitiveIndex) {
        return null;
    }

    public int getSubFlags(int primitiveIndex, int sub) {
        return 0;
    }

    public IndexSuccession getSubSuccession(int primitiveIndex, int sub) {
        return null;
    }

    public int getSubOffset(int sub, int primitiveIndex) {
        return 0;
    }

    public boolean isSubSelected(int primIndex) {
        return false;
    }

    public boolean isSubVisible(int smNum) {
        return false;
    }

    public int getSubOwnerIndex(int subId) {
        return -1;
    }

    public PAN_CtlPoint getPrimitiveVertex(int primindex, PAN_CtlPoint result) {
        return null;
    }

    public PAN_CtlPoint getPrimitiveEdge(int vertexId, PAN_CtlPoint result) {
        return null;
    }

    public int getParentIndex(int subIndex) {
        return -1;
    }

    /**
     * Returns null when no geometry is loaded, so callers check isGeometryLoaded first. The shared
     * stream is reset to the block start, and a failed reset is only logged. Because every
     * enumeration reads the same stream, starting a new one or calling findPrimitive moves the
     * position of any enumeration still in use.
     */
    public Enumeration enumeratePrimitives(PrimitiveFactory factory,
            com.melsanor.geom3d.PrimitiveFilter filter) {
        if (!isGeometryLoaded()) {
            Messages.error("Getting the VuePMI primitive enumeration when geometry isn't loaded");
            return null;
        }

        try {
            stream.reset();
        } catch (IOException e) {
            Messages.error("Error enumerating in PMI Entity ", e);
        }
        return new PrimitiveEnumeration(factory, primitiveCount, filter);

    }

    public Object getMeshEntry(Object key, int index) {
        return (meshData == null) ? null : meshData.getAttribute(key, index);
    }

    /**
     * Computes the range for the selector and primitive factory of the given style and copies it
     * into the given range.
     */
    public PAN_CtlRange computeRange(PAN_CtlRange range,
            com.melsanor.geom3d.TextRenderStyle style, boolean wantSelected) {
        // The selector and factory of the style decide whether the cached range must be
        // recomputed; see updateCachedRange.
        return isGeometryLoaded() ? updateCachedRange(range, style.getSelector(), style.getPrimitiveFactory(),
                wantSelected) : null;
    }

    /**
     * Whether anything in the source has visible geometry.
     */
    public boolean isVisible(com.melsanor.geom3d.TextRenderStyle style) {
        // Each of the three flag queries refreshes the cache only when the style's selector
        // differs from the cached one, then reports the flag of the last RangeAccumulator pass.
        updateRange(style);
        return visibleFlag;
    }

    /**
     * Whether anything in the source has edges/lines.
     */
    public boolean isEdge(com.melsanor.geom3d.TextRenderStyle style) {
        updateRange(style);
        return edgeFlag;
    }

    /**
     * Whether anything in the source has faces.
     */
    public boolean isFace(com.melsanor.geom3d.TextRenderStyle style) {
        updateRange(style);
        return faceFlag;
    }

    /**
     * Updates the cached range when the selector of the style changes.
     */
    private void updateRange(com.melsanor.geom3d.TextRenderStyle style) {
        // The returned range is discarded; the call is made for its effect on the cached ranges
        // and flags. When fullRange exists, it is overwritten with the range of the current mode,
        // which in primary mode is primaryRange. In primary mode a new selector is only recorded:
        // the flags are recomputed only while primaryRange is still null.
        int sel = style.getSelector();
        if (cachedSelector != sel) {
            updateCachedRange(fullRange, sel, style.getPrimitiveFactory(), false);
            cachedSelector = sel;
        }
    }

    /**
     * Recomputes the cached range when needed and copies the range for the current mode into the
     * given range.
     */
    private PAN_CtlRange updateCachedRange(PAN_CtlRange range, int pmiSelector,
            PrimitiveFactory pf, boolean wantSelected) {

        // A null factory never recomputes. In primary mode a recompute happens only while
        // primaryRange is missing; for a selected range, only while selectedRange is missing; for
        // the full range, when it is missing or the selector changed. For example, with
        // primaryMode false, a cached selector of 3 and a requested selector of 5, the full range
        // is recomputed.
        boolean refetch = false;
        if (pf != null) {
            if (primaryMode) {
                refetch = (primaryRange == null);
            } else {
                if (wantSelected) {
                    refetch = (selectedRange == null);
                } else {
                    refetch = (fullRange == null || cachedSelector != pmiSelector);
                }
            }
        }

        if (refetch) {
            // Walks every primitive with the given factory and no filter, feeding each one to the
            // accumulator, which also receives the current primaryRange.
            Enumeration enumeration = enumeratePrimitives(pf, null);
            RangeAccumulator rangeParser = new RangeAccumulator(enumeration, this, true,
                    pmiSelector, primaryRange, wantSelected);
            while (enumeration.hasMoreElements()) {
                // Assumes the enumeration yields no null element; with no filter a null arises
                // only for a type the factory does not know.
                PMIElement elem = (PMIElement) enumeration.nextElement();
                elem.accept(rangeParser);
            }
            visibleFlag = rangeParser.hasVisible();
            edgeFlag = rangeParser.hasEdges();
            faceFlag = rangeParser.hasFaces();

            // valid is only ever raised here, never cleared.
            if (rangeParser.isValid()) {
                valid = true;
            }

            // primaryRange is refreshed on every recompute, while only one of selectedRange and
            // fullRange is replaced, depending on wantSelected.
            primaryRange = rangeParser.getPrimaryRange(primaryRange);
            if (wantSelected) {
                selectedRange = rangeParser.getRange(selectedRange);
            } else {
                fullRange = rangeParser.getRange(fullRange);
            }
            cachedSelector = pmiSelector;
        }

        // The mode, not the recompute path, decides which cached range is returned; in primary
        // mode wantSelected has no effect.
        if (primaryMode) {
            return copyRange(primaryRange, range);
        } else if (wantSelected) {
            return copyRange(selectedRange, range);
        } else {
            return copyRange(fullRange, range);
        }
    }

    /**
     * A null source gives null; a null target gives a new copy; otherwise the target is
     * overwritten in place and returned.
     */
    private PAN_CtlRange copyRange(PAN_CtlRange rangeToCopy, PAN_CtlRange other) {
        if (rangeToCopy == null) {
            return null;
        }
        if (other == null) {
            return new PAN_CtlRange(rangeToCopy);
        }
        other.setRange(rangeToCopy);
        return other;
    }

    /**
     * Reads the primitive with the given id from its recorded stream position.
     *
     * @return the primitive, or null if it is not available
     */
    private PMIElement findPrimitive(int id, PrimitiveFactory factory) {

        // Each call without a factory creates a new PrimitiveFactory.
        PMIElement geoPrim = null;
        if(factory == null) {
            factory = new PrimitiveFactory();
        }

        // Returns null when nothing is loaded, when there are no primitives, or when the id is at
        // or past primitiveCount. Otherwise the primitive is read at its recorded offset after the
        // stream is reset, or taken from the cache.
        if (isGeometryLoaded() && primitiveCount > 0 && id < primitiveCount) {
            geoPrim = readPrimitive(id, factory, filePositions[id], true, null);
        }

        return geoPrim;
    }

    /**
     * Returns the cached copy itself, or null when there is no cache yet or nothing is stored for
     * the id.
     */
    public PMIElement getCachedPrimitive(int id) {
        PMIElement result = null;
        if (primitiveCache != null) {
            result = (PMIElement) primitiveCache.get(id);
        }

        return result;
    }

    /**
     * Only primitives that report themselves as cacheable are stored, each as a copy marked cached
     * and keyed by its primitive index.
     */
    private void cachePrimitive(PMIElement p, int id) {
        if (p.isCacheable()) {
            if (primitiveCache == null) {
                primitiveCache = new IntHashtable(11, 0.75F);
            }

            PMIElement copy = p.copy();
            copy.setCached(true);
            primitiveCache.put(id, copy);
        }
    }

    /**
     * firstPrimitive is used as the number of top-level primitives to read. The returned count
     * includes group children: a group with 3 children followed by one more primitive gives
     * indices 0 to 4 and a count of 5. If reset fails, the trace is printed and 0 is returned.
     */
    private int loadPrimitives(int firstPrimitive, PrimitiveFactory primFactory) {
        int newPrimitiveCount = 0;

        if (firstPrimitive > 0) {
            try {
                stream.reset();
                ArrayList filePoses = new ArrayList();

                newPrimitiveCount = readPrimitiveList(firstPrimitive, 0, primFactory, filePoses);

                primitiveCount = newPrimitiveCount;
                if (newPrimitiveCount > 0) {
                    // One offset is recorded per numbered primitive, in the same order, so
                    // filePositions[i] is where primitive i's type int starts.
                    filePositions = new long[primitiveCount];
                    Iterator iterator = filePoses.iterator();
                    for (int i = 0; i < newPrimitiveCount; i++) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Object iterObj = iterator.next();
                        Long filePos = (Long) iterObj;
                        filePositions[i] = filePos.longValue();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return newPrimitiveCount;

    }

    /**
     * Returns the next free index. The stream position is taken before each read, and only
     * primitives the factory recognises are numbered and recorded; null results use up neither an
     * index nor an offset.
     */
    private int readPrimitiveList(int count, int startIndex, PrimitiveFactory primFactory,
            List filePoses) {
        int primIndex = startIndex;
        for (int i = 0; i < count; i++) {
            long position = stream.getFilePointer();
            PMIElement p = readPrimitive(primIndex, primFactory, ZERO_VALUE, false, null);
            if (p != null) {
                filePoses.add(new Long(position));
                cachePrimitive(p, primIndex);
                int primType = p.getType();
                pointCount += p.getPointCount();
                primIndex++;

                // Group children are read at once, depth-first, and numbered right after their
                // group. Any group with children switches the entity out of primary mode.
                if (primType == 7) {
                    valid = true;
                    int numPrims = ((GroupPrimitive) p).getChildCount();
                    if (numPrims > 0) {
                        primaryMode = false;
                        primIndex = readPrimitiveList(numPrims, primIndex, primFactory, filePoses);
                    }
                }
            }
        }

        return primIndex;
    }

    private PMIElement readPrimitive(int primIndex, PrimitiveFactory primFactory, long position,
            boolean resetStream, com.melsanor.geom3d.PrimitiveFilter primFilter) {
        // A cached copy is returned without decoding. Instead the stream skips the 4-byte type int
        // plus the body size recorded when the primitive was first read, so a sequential pass
        // stays aligned.
        PMIElement primitive = getCachedPrimitive(primIndex);

        if (primitive == null) {
            try {
                // Offset reads restart from the block start and skip to the recorded position,
                // since the stream is only reset to the beginning.
                if (resetStream) {
                    stream.reset();
                    stream.skip(position);
                }

                int pType = stream.readInt();
                primitive = primFactory.createPrimitive(pType);

                if (primitive != null) {
                    // A rejected primitive's body is skipped using the gap to the next offset
                    // minus the 4-byte type int already read: offsets 100 and 164 give a skip of
                    // 60. The last primitive has no next offset, so its body is not skipped. It is
                    // marked with Integer.MIN_VALUE so PrimitiveEnumeration can return null for
                    // it.
                    if (primFilter != null && !primFilter.accepts(primitive)) {
                        //skip to next primitive in stream
                        if (primIndex + 1 < filePositions.length) {
                            long startPos = filePositions[primIndex];
                            long endPos = filePositions[primIndex + 1];
                            stream.skip(endPos - startPos - 4);
                        }
                        primitive.setIndex(Integer.MIN_VALUE);
                    } else {
                        primitive.setIndex(primIndex);

                        int primType = primitive.getType();

                        // Feature primitives need the outlines and the orientation points before
                        // read is called.
                        if (primType == 5) {
                            FeatureEntity f = (FeatureEntity)primitive;
                            f.setOutlines(outlines);
                            f.setOrientation(originPoint, axisPoint);
                        }

                        // The recorded size covers only the body consumed by read, excluding the
                        // type int; the cached path above relies on this.
                        long sizeToRead = stream.getFilePointer();
                        primitive.read(stream);
                        long sizeRead = stream.getFilePointer() - sizeToRead;
                        primitive.setSize(sizeRead);
                    }

                }
            } catch (IOException e) {
                // An IOException is only logged, and whatever primitive was created is still
                // returned.
                Messages.error("Error reading in PMI Entity ", e);
            }
        } else {
            try {
                stream.skip(4 + primitive.getSize());
            } catch (IOException e) {
                Messages.error("Error when stream positioning", e);
            }
        }

        return primitive;
    }

    public Enumeration enumerateVertices() {
        // Empty unless geometry is loaded, there is at least one primitive and the entity is in
        // primary mode.
        if (!isGeometryLoaded() || primitiveCount == 0 || !primaryMode) {
            return EMPTY_ENUMERATION;
        } else {
            final Enumeration enumeration = enumeratePrimitives(new PrimitiveFactory(), null);
            return new Enumeration() {

                private int index = 0;
                private PAN_CtlPoint point = new PAN_CtlPoint();
                private boolean maybeEnd = false;

                public boolean hasMoreElements() {
                    return maybeEnd || enumeration.hasMoreElements();
                }

                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException("Out of enumeration scoop");
                    }

                    // maybeEnd means the current primitive still has points to hand out. A type 12
                    // primitive yields every point of getPoints in turn; any other type yields its
                    // start point, then its end point. A line followed by a three-point polyline
                    // gives start, end, p0, p1, p2. The element returned is one reused point
                    // object.
                    if (!maybeEnd) {
                        // The returned element is ignored; the enumeration has already stored it
                        // in primitive, which the code below reads.
                        enumeration.nextElement();
                        index = 0;
                        maybeEnd = true;
                    }

                    if (primitive.getType() == 12) {
                        PAN_CtlPoint[] polyline = primitive.getPoints();
                        point.setPoint(polyline[index++]);
                        maybeEnd = index < polyline.length;
                    } else {
                        if (index++ == 0) {
                            point = fillStartPoint(point);
                        } else {
                            point = fillEndPoint(point);
                            maybeEnd = false;
                        }
                    }

                    return point;
                }
            };
        }
    }

    public synchronized Enumeration enumerateEdgePoints() {
        if (!isGeometryLoaded() || primitiveCount == 0 || !primaryMode) {
            return EMPTY_ENUMERATION;
        } else {
            final Enumeration enumeration = enumeratePrimitives(new PrimitiveFactory(), null);
            return new Enumeration() {
                private PAN_CtlPoint start = null;
                private PAN_CtlPoint end = null;
                private boolean maybeEnd = false;

                public boolean hasMoreElements() {
                    boolean result = maybeEnd || enumeration.hasMoreElements();
                    return result;
                }

                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException("Out of enumeration scoop");
                    }

                    // A new primitive is fetched only after the previous end point has been handed
                    // out. Its start point is compared with the previous end before end is
                    // refilled, so a point shared by consecutive primitives is emitted once:
                    // segments A-B, B-C and D-E give A, B, C, D, E.
                    if (!maybeEnd) {
                        enumeration.nextElement();
                        start = fillStartPoint(start);
                        maybeEnd = (end != null && start.equals(end));
                        end = fillEndPoint(end);
                    }

                    // When the start matched the previous end, this returns the new end directly
                    // and clears maybeEnd; otherwise it returns the start and leaves the end
                    // pending for the next call.
                    PAN_CtlPoint result = (maybeEnd && end != null) ? end : start;
                    maybeEnd = !maybeEnd && end != null;
                    return result;
                }
            };
        }
    }

    /**
     * Returns an enumeration holding the single point at the given index, counted from 1.
     */
    public synchronized Enumeration enumerateVerticesFrom(int pointIndex) {
        // Numbers points from 1 in the order enumerateVertices produces them: a type 12 primitive
        // uses one number per polyline point, any other primitive uses two, for its start and end.
        // For a line followed by a polyline, index 2 selects the line's end and index 3 the
        // polyline's first point.
        if (!isGeometryLoaded() || primitiveCount == 0 || !primaryMode) {
            return EMPTY_ENUMERATION;
        } else {
            Enumeration e = enumeratePrimitives(new PrimitiveFactory(), null);
            int index = 1;
            PAN_CtlPoint p = new PAN_CtlPoint();
            do {
                if (!e.hasMoreElements()) {
                    break;
                }

                e.nextElement();

                if (primitive.getType() == 12) {
                    PAN_CtlPoint[] polylinePoints = primitive.getPoints();
                    if (index <= pointIndex && pointIndex < index + polylinePoints.length) {
                        p = polylinePoints[pointIndex - index];
                        break;
                    } else {
                        index += polylinePoints.length;
                    }
                } else if (index++ == pointIndex) {
                    p = fillStartPoint(p);
                    break;
                } else {
                    if (index++ == pointIndex) {
                        p = fillEndPoint(p);
                        break;
                    }
                }
            } while (true);

            // If no point matches, the single element is the point allocated above, left unfilled.
            final PAN_CtlPoint result = p;
            return new Enumeration() {
                boolean consumed = false;

                public boolean hasMoreElements() {
                    return !consumed;
                }

                public Object nextElement() {
                    consumed = true;
                    return result;
                }
            };
        }
    }

    public synchronized Enumeration enumerateSuccessions(int[] typeOrder) {
        if (!isGeometryLoaded() || primitiveCount == 0 || !primaryMode) {
            return EMPTY_ENUMERATION;
        } else {

            // A null typeOrder array falls back to DEFAULT_ORDER; otherwise each entry is mapped
            // by mapTypeOrder before being matched against primitive types.
            final int[] precedence = mapTypeOrder(typeOrder);

            IndexSuccession s = null;
            final Enumeration primitives = enumeratePrimitives(new PrimitiveFactory(), null);
            // Only the first primitive decides whether anything is returned: if it has no points,
            // the result is empty even when later primitives have some.
            if (primitives.hasMoreElements()) {
                primitives.nextElement();
                s = getCompositeSuccession();
            }
            if (s == null || !s.hasMore()) {
                return EMPTY_ENUMERATION;
            }
            final IndexSuccession firstSuccession = s;
            return new Enumeration() {
                private Enumeration remaining = primitives;
                private IndexSuccession current = firstSuccession;
                private int index = current.next();
                private PAN_CtlPoint[] pair = new PAN_CtlPoint[] { new PAN_CtlPoint(),
                        getPointAt(index, null) };

                // Yields pairs of consecutive points within one primitive whose type is in the
                // precedence. When the current primitive is used up or excluded, this method
                // itself moves to the next qualifying primitive and loads its first point as
                // pair[1] without emitting a pair, so pairs never join points of different
                // primitives.
                public boolean hasMoreElements() {
                    if (contains(primitive.getType(), precedence) && current.hasMore()) {
                        return true;
                    }
                    while (!current.hasMore() || !contains(primitive.getType(), precedence)) {
                        if (!remaining.hasMoreElements()) {
                            return false;
                        }
                        remaining.nextElement();
                        current = getCompositeSuccession();
                    }
                    index = current.next();
                    pair[1] = getPointAt(index, pair[1]);
                    return true;
                }

                // Shifts pair[1] into pair[0] and reads the next point, returning the same array
                // each time: points p0, p1, p2 give (p0, p1) and then (p1, p2).
                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException("Out of enumeration scoop");
                    }
                    pair[0].setPoint(pair[1]);
                    index = current.next();
                    pair[1] = getPointAt(index, pair[1]);

                    return pair;
                }
            };
        }
    }

    public synchronized Enumeration enumeratePointsOf(int primitiveIndex, int[] typeOrder) {
        // Reads one primitive by index and takes its points from that element, not from the shared
        // current primitive, so this enumeration does not depend on the enumeration order.
        final PMIElement element = findPrimitive(primitiveIndex, null);
        if (element == null || !primaryMode) {
            return EMPTY_ENUMERATION;
        } else {
            final int[] precedence = mapTypeOrder(typeOrder);
            Util.succession(0, element.getPointCount());
            return new Enumeration() {
                private IndexSuccession succession = Util.succession(0, element.getPointCount());
                private int current = element.getPointCount() == 0 ? -1 : succession.next();
                private PAN_CtlPoint[] pair = new PAN_CtlPoint[] { null,
                        element.getPoint(current, null) };

                // An excluded type gives no pairs at all; otherwise a pair is available while the
                // succession still has indices after the first point.
                public boolean hasMoreElements() {
                    if (!succession.hasMore() || !contains(element.getType(), precedence)) {
                        return false;
                    }
                    return true;
                }

                public Object nextElement() throws NoSuchElementException {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException("Out of enumeration scoop");
                    }
                    if (pair[0] == null) {
                        pair[0] = new PAN_CtlPoint();
                    }
                    pair[0].setPoint(pair[1]);
                    current = succession.next();
                    pair[1] = element.getPoint(current, pair[1]);
                    return pair;
                }
            };
        }
    }

    /**
     * A null order returns the shared DEFAULT_ORDER array itself. Otherwise 2 maps to 1, 3 maps to
     * 2 and any other value to 0: {3, 5} becomes {2, 0}.
     */
    private int[] mapTypeOrder(int[] types) {
        if (types == null) {
            return DEFAULT_ORDER;
        }
        int[] result = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
            case 2:
                result[i] = 1;
                break;

            case 3:
                result[i] = 2;
                break;

            default:
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Linear scan; a null precedence matches nothing.
     */
    private boolean contains(int type, int[] precedence) {
        if (precedence == null) {
            return false;
        }
        for (int i = 0; i < precedence.length; i++) {
            if (precedence[i] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sequential reader over the shared stream, which enumeratePrimitives resets before creating
     * it. Its index follows the same numbering as filePositions, and each primitive it returns
     * becomes the outer current primitive.
     */
    class PrimitiveEnumeration implements Enumeration {

        private PrimitiveFactory source;
        private com.melsanor.geom3d.PrimitiveFilter filter;
        private int index = 0;
        private final int total;

        public PrimitiveEnumeration(PrimitiveFactory source, int totalPrimitives, com.melsanor.geom3d.PrimitiveFilter filter) {
            this.source = source;
            total = totalPrimitives;
            this.filter = filter;
        }

        public boolean hasMoreElements() {
            // total is fixed when the enumeration is created, so a later load does not change how
            // many elements this instance yields.
            return total > 0 && index < total;
        }

        /**
         * Reads the next primitive; primitives rejected by the filter are returned as null.
         */
        public Object nextElement() throws NoSuchElementException {
            if (!hasMoreElements()) {
                throw new NoSuchElementException("Out of enumeration scoop");
            }

            PMIElement p = null;
            // A null returned by readPrimitive still advances index, so an unknown type does not
            // make the enumeration return the same slot again.
            if (index < total) {
                p = readPrimitive(index, source, ZERO_VALUE, false, filter);
                index++;
                if (p != null) {
                    // readPrimitive marks filter rejections with Integer.MIN_VALUE. Cached copies
                    // come back without the filter being consulted, so only uncached primitives
                    // can be rejected here.
                    if (filter != null && p.getIndex() == Integer.MIN_VALUE) {
                        p = null;
                    }
                } else {
                    Messages.error("Unknown primitive in JVuePMI.PrimitivesEnumeration.nextElement");
                }

                if (p != null) {
                    // The current primitive changes only for non-null results, so a rejected or
                    // unknown slot leaves the previous one in place.
                    primitive = p;
                }
            }

            return p;
        }

    }

    /**
     * Returns the Color of the entity
     */
    public Color getColor() {
        // Null until a load reads a color other than -1.
        return color;
    }

    /**
     * Set at construction and again after each successful load.
     */
    public long getCreationTime() {
        return creationTime;
    }

    private void stampCreation() {
        creationTime = System.currentTimeMillis();
    }

    public void markChanged(boolean refreshInternalRepresentation) {
        // Requests accumulate: passing false never clears a refresh that was already requested.
        needsRefresh = needsRefresh || refreshInternalRepresentation;
    }
}
