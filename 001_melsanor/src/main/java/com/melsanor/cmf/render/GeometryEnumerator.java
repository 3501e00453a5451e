package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An implementation of the Enumeration interface that returns Pan2DGeometry
 * instances.
 */
class GeometryEnumerator implements Enumeration {
    /** Same bits as the record attribute mask tested for rendering. */
    private static final int SENTINEL_VALUE = 0x8019f;
    private DisplayListFacade source;
    private RenderState context;
    private EntityList elementIterator;
    private Pan2DGeometry nextGeometry;
    private StyleRecord currentState;
    private StyleRecord currentRecord;
    private int lastGroupId;
    private EntityTypeDefinition primaryBuilder; // built lazily
    private EntityTypeDefinition secondaryBuilder; // built lazily
    private boolean active;
    private TransformRecord currentTransformRecord;
    private int lastTransformOffset;
    private boolean usePrimary = true; // alternate between the two

    /**
     * Initialize this enumerator.
     * 
     * @param src
     *            Data source.
     * @param initialState
     *            State of rendering environment just prior to iteration.
     * @param startRecord
     *            Offset to start rendering at.
     */
    GeometryEnumerator(DisplayList src, RenderState initialState,
            int startRecord) {
        this.elementIterator = null;
        this.nextGeometry = null;
        this.currentState = new StyleRecord();
        this.currentRecord = null;
        this.lastGroupId = -1;
        this.primaryBuilder = null;
        this.secondaryBuilder = null;
        this.active = false;
        this.currentTransformRecord = null;
        this.lastTransformOffset = -1;
        this.source = new DisplayListFacade(src);
        this.context = initialState;
        // The first geometry is located in the constructor, so hasMoreElements() is accurate
        // before the first call to nextElement().
        begin(startRecord);
    }

    /**
     * @return The data source.
     */
    private DisplayListFacade getSource() {
        return source;
    }

    /**
     * Initialize this enumerator.
     * 
     * @param startRecord
     *            Offset to start rendering at.
     */
    private void begin(int startRecord) {
        elementIterator = getSource().getProxyAt(startRecord);
        try {
            advance();
        } catch (Exception e) {
            // Load failures are rethrown as NoSuchElementException, the only exception the
            // Enumeration contract names.
            throw new NoSuchElementException(e.toString());
        }
    }

    /**
     * Locate the next record in the iterator that is meant for rendering.
     * 
     * @throws InterruptedException
     *             Interrupted while loading a record.
     * @throws IOException
     *             Problem loading another record.
     */
    private void advance() throws IOException, InterruptedException {
        // Two builders are used in turn, so the geometry returned by the previous nextElement()
        // call comes from the other builder and is not reused while the caller may still hold it.
        EntityTypeDefinition builder = usePrimary ? getPrimaryBuilder()
                : getSecondaryBuilder();
        // The toggle happens once per advance, not once per record, so skipped records do not
        // change which builder is used next.
        usePrimary = !usePrimary;
        Pan2DGeometry geometry;
        DisplayListFacade theSource = getSource();
        boolean showRender;
        boolean cacheChanged = false;
        boolean transformChanged = false;
        while (elementIterator.hasNext()) {
            RecordProxy proxy = elementIterator.next();
            RecordHeader header = theSource.resolveRecord(proxy);
            // skip records whose attribute bits exclude rendering
            showRender = (header.getAlignment() & 0x08019f) > 0;
            if (!showRender) {
                continue;
            }
            // reload the group style record when the group changes
            if (header.getTag() != lastGroupId) {
                currentRecord = theSource.resolveStyle(header);
                lastGroupId = header.getTag();
                cacheChanged = true;
            }
            // does the group style record exclude it?
            boolean transparent = (currentRecord.getFlags() & 0x30) > 0;
            if (transparent) {
                continue;
            }
            // Lines are visible only when the alpha is nonzero and a fill setting exists and
            // reports filled. The fill setting is resolved twice.
            boolean linesVisible = currentRecord.getAlpha() != 0
                    && theSource.resolveFillSetting(currentRecord) != null
                            ? theSource.resolveFillSetting(currentRecord)
                                    .isFilled() : false;
            // fetch and process the CMF record
            MetaRecord record = theSource.loadRecordData(proxy, header);
            Thickness tbl = theSource.resolveThickness(currentRecord);
            // attempt to locate local transform information, if specified
            if (lastTransformOffset != proxy.getSecond()) {
                transformChanged = true;
                lastTransformOffset = proxy.getSecond();
                currentTransformRecord = getSource().getRecordAt(lastTransformOffset);
            }
            // setup the state and issue a build-geometry request
            builder.configure(linesVisible, tbl,
                    currentTransformRecord != null ? currentTransformRecord.getTransform() : null);
            record.accept(builder);
            // fetch the geometry, if requested
            geometry = builder.build();
            // A record for which the builder produces no geometry is skipped, and the loop carries
            // on to the next record.
            if (geometry == null) {
                continue;
            }
            // refresh the cached rendering state
            if (transformChanged || cacheChanged) {
                currentState.copyFrom(currentRecord);
                // pull in global transforms
                if (currentTransformRecord != null) {
                    // applyTransforms may return a different object, so its result replaces
                    // currentState.
                    currentState = theSource.applyTransforms(currentState,
                            currentTransformRecord);
                }
            }
            // store the layer index on the geometry
            geometry.setLayerIndex(currentState.getLayer());
            // Setting nextGeometry and breaking out leaves the iterator just past this record. If
            // no record qualifies, nextGeometry stays null and iteration ends.
            nextGeometry = geometry;
            break;
        }
    }

    /**
     * Test if rendering data exists to process.
     * 
     * @return True if data exists.
     */
    public boolean hasMoreElements() {
        return nextGeometry != null;
    }

    /**
     * Interrogate the source CMF entry and generate geometry from it.
     * 
     * @return A geometry instance.
     */
    public Object nextElement() {
        // The value is taken before advancing, and nextGeometry is cleared, so it stays null if
        // advance finds nothing or throws.
        Pan2DGeometry value = nextGeometry;
        nextGeometry = null;
        try {
            // When the source is exhausted, the loop leaves nextGeometry null and
            // hasMoreElements() then returns false.
            advance();
        } catch (Exception e) {
            throw new NoSuchElementException(e.toString());
        }
        return value;
    }

    /**
     * @return Primary geometry definition builder.
     */
    private EntityTypeDefinition getPrimaryBuilder() {
        if (primaryBuilder == null) {
            primaryBuilder = new EntityTypeDefinition(
                    new Pan2DGeometryPool());
        }
        return primaryBuilder;
    }

    /**
     * @return Secondary geometry definition builder.
     */
    private EntityTypeDefinition getSecondaryBuilder() {
        if (secondaryBuilder == null) {
            secondaryBuilder = new EntityTypeDefinition(
                    new Pan2DGeometryPool());
        }
        return secondaryBuilder;
    }
}
