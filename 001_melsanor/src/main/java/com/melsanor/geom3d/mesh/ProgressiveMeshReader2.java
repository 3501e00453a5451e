/*
 * Decodes a progressive triangle mesh stream into an owner mesh, one segment per read call: a
 * header that sizes the mesh and says whether an initial segment follows, then the base vertices
 * and triangles, then a run of vertex updates ended by the byte 'F'. Each update adds one vertex,
 * the triangles created by its split and a split record passed to the mesh's VertexNeighborhood,
 * whose refine call then applies the split. Indices and split data are either plain ints or
 * bit-packed in a BitArray that is read at the shared cursor bitPosition, with field widths set by
 * the compression header. Changed and new triangle indices go through reusable arrays shared by
 * the header and update methods, and the reader set by attach is asked for per-polygon attributes
 * after each block of triangles. attach must run before read, and a continuation segment is
 * accepted only after an initial one has completed.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * JetScream progressive mesh reader<br>
 */
class ProgressiveMeshReader2
    implements MeshReader
{
    /** Polygon state bits number */
    private static final byte STATE_CODE_BITS = 6;
    /** Flag for left edge */
    private static final short FLAG_LEFT = 1;
    /** Flag for right edge */
    private static final short FLAG_RIGHT = 2;
    /** Flag for the sign of first edge */
    private static final short FLAG_ZSIGN = 4;
    /** Flag for the parity of delta state code */
    private static final short FLAG_PARITY = 8;
    /** Flag that indicates new changed vertices */
    private static final short FLAG_CHANGES = 16;


    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Vertices reader buffer */
    private final float[] vertexBuffer = 
    {
        0,0,0
    };
    /** Polygon reader buffer */
    private final int[] polygonBuffer = {0,0,0};
    /** Polygon's left neighbors list */
    private final int[] leftNeighbors = {0,0,0};
    /** Polygon's right neighbors list */
    private final int[] rightNeighbors = {0,0,0};

    /** Array of polygon indices */
    private int[] killIndices = null;
    /** Array of priorly changed indices */
    private int[] changeIndices = null;
    /** Bit size of index to priorly changed polygons */
    private byte changeIndexBits = 0;
    /** Bit size of vertex indices */
    private byte polygonIndexBits = 0;
    /** Bit size of changed polygons count */
    private byte changeCountBits = 0;
    /** Bit size of killed polygons count */
    private byte killCountBits = 0;

    /** Current position in bit stream */
    private int bitPosition = 0;
    /** Bit stream reader */
    private BitArray bitStream = null;

    /** Format-specific: list of deleted vertices */
    private boolean[] deletedVertices = null;

    /** Owner mesh */
    private JVueMesh ownerMesh = null;
    /** Current mesh */
    private JVueMesh currentMesh = null;
    /** Polygon attribute reader */
    private MeshStreamReader attributeReader = null;

    /** Flag for initial stream segment */
    private boolean firstSegment = true;

    /**
     * Constructor.<br>
     * @param        owner - the owner
     */
    ProgressiveMeshReader2(JVueMesh owner)
        throws IllegalArgumentException
    {
        super();
        // A null owner is refused here because the header step dereferences the owner mesh without
        // checking it.
        if(owner == null) {
            throw new IllegalArgumentException
                ("Unable to create JetScream progressive mesh reader: " + 
                 "invalid owner mesh");
        }
        ownerMesh = owner;
    }

    /**
     * Deallocate stream reader memory
     */
    public void clear()
    {
        // read dereferences all three of these references, so it must not be called after this.
        ownerMesh = null;
        currentMesh = null;
        attributeReader = null;
    }
    /**
     * Returns the owner mesh.<br>
     * @return owner mesh
     */
    private JVueMesh getOwnerMesh()
    {
        return ownerMesh;
    }
    /**
     * Returns the mesh currently in use.
     * @return        the mesh in use
     */
    JVueMesh getCurrentMesh()
    {
        return currentMesh;
    }
    /**
     * Sets the current mesh.<br>
     * @param     mesh - mesh to set
     */
    private void setCurrentMesh(JVueMesh mesh)
    {
        currentMesh = mesh;
    }
    /**
     * Returns the reader of additional polygon attributes.<br>
     * @return        reader
     */
    private MeshStreamReader getAttributeReader()
    {
        return attributeReader;
    }
    /**
     * Attaches mesh attribute reader.
     * @param        reader - reader object
     */
    public void attach(MeshStreamReader reader)
        throws IllegalArgumentException
    {
        // Null is refused because the header, segment, update and finish steps all call the
        // attribute reader unchecked, so attach has to run before the first read.
        if(reader == null) {
            throw new IllegalArgumentException
                ("Unable to set polygon attribute reader: invalid object");
        }
        attributeReader = reader;
    }
    /**
     * Returns the firstSegment flag.
     * @return        true if the next segment to read must be first
     */
    private boolean isFirstSegment()
    {
        return firstSegment;
    }
    /**
     * Sets the firstSegment flag.<br>
     * <br>
     * @param        flag - first segment is read
     */
    private void setFirstSegment(boolean flag)
    {
        firstSegment = flag;
    }
    /**
     * Reads mesh data from stream
     * @param           stream - input stream
     * @return           true if the next segment is read
     */
    public boolean read(ConvertedInputStream stream)
        throws MeshFormatException
    {
        try {
            // The header is read on every call, and its last byte decides below whether this call
            // reads an initial segment or a continuation.
            readStreamHeader(stream);
        } catch(IOException ioe) {
            // A MeshFormatException is rethrown unchanged, which works because it is an
            // IOException subtype; any other I/O failure becomes a generic format error.
            throw (ioe instanceof MeshFormatException) ? 
                (MeshFormatException) ioe :
                new MeshFormatException("Unable to initialize stream");
        }
        if(isFirstSegment()) {
            try {
                // The flag is cleared only after the whole base mesh has been read, so a failure
                // leaves it set.
                readInitialSegment(stream);
                setFirstSegment(false);
            } catch(IOException ioe) {
                throw (ioe instanceof MeshFormatException) ? 
                    (MeshFormatException) ioe :
                    new MeshFormatException
                        ("Failed to read initial stream segment");
            }
        } else {
            try {
                // A continuation segment starts with a bit offset into the packed bit array.
                // Uncompressed streams carry no such int, so nothing is read when bitStream is
                // null.
                if(bitStream != null) {
                    bitStream.seekStream(bitPosition = 
                                                    stream.readInt());
                }
            } catch(IOException ioe) {
                throw new MeshFormatException("Unable to read portion header");
            }
        }
        try {
            // Update records follow until the byte 'F'. The only accepted tag is 8, a vertex
            // update, and any other byte aborts the segment.
            for(byte updateFlag = stream.readByte();
                updateFlag != 'F'; updateFlag = stream.readByte()) {
                if(updateFlag == 8) {
                    readVertexUpdate(stream);
                } else {
                    throw new MeshFormatException
                        ("Wrong mesh format: " + updateFlag);
                }
            }
        } catch(IOException ioe) {
            throw (ioe instanceof MeshFormatException) ? 
                (MeshFormatException) ioe :
                new MeshFormatException("Unable to read next segment");
        }
        // Runs once after all updates of the segment, so attribute skipping and component release
        // happen per segment.
        if(!finishUpdate()) {
            throw new MeshFormatException("Unable to update mesh");
        }
        // Every failure path throws, so a normal return is always true.
        return true;
    }
    /** 
     * Reads and sets the stream header
     * @param           stream - the input stream
     */
    private void readStreamHeader(ConvertedInputStream stream)
        throws IOException
    {
        // read vertex count info
        int vertexCount = stream.readInt();
        // Each maximum is the stored value plus one before it goes to setCapacity; for example, a
        // stored 99 reserves room for 100.
        int maxVertexCount = stream.readInt() + 1;
        int polygonCount = stream.readInt();
        int maxPolyCount = stream.readInt() + 1;
        int normalCount = stream.readInt();
        int maxNormalCount = stream.readInt() + 1;
        // Header counts below the owner's current loaded, edge or normal counts are only logged
        // here. Larger counts are rejected further down.
        if((vertexCount < getOwnerMesh().getLoadedCount()) ||
           (polygonCount < getOwnerMesh().getEdgeCount()) ||
           (normalCount < getOwnerMesh().getNormalCount())) {
            Messages.debugMsg("Loaded som same mesh data twice");
        }
        // An attribute reader with its own stream is positioned by the header's vertex and polygon
        // counts before any mesh data is read, and a refusal is a format error.
        if((getAttributeReader().hasStream()) && 
           !getAttributeReader().setStreamPosition(vertexCount, 
                                                   polygonCount)) {
            throw new MeshFormatException
                ("Unable to set compressed normal bit array indices");
        }

        // reserve the required capacity and the off-line update mesh
        if((getOwnerMesh() == null) ||
           !getOwnerMesh().setCapacity(maxPolyCount, 
                                       maxVertexCount, 
                                       maxNormalCount)) {
            // A failed reservation is only logged, and reading continues with whatever capacity
            // the mesh already has.
            Messages.error("initStream mesh is null or failed to " + 
                           "reserve enough memory");
        }
        // The owner mesh itself becomes the mesh that all later steps write into.
        setCurrentMesh(getOwnerMesh());

        // reset the current mesh and trim static neighborhoods
        if((vertexCount > getCurrentMesh().getLoadedCount())    ||
           (polygonCount > getCurrentMesh().getEdgeCount()) ||
           (normalCount > getCurrentMesh().getNormalCount())) {
            // Counts above what the mesh reports after reservation are refused. With the check
            // above, only header counts at or below the mesh's current ones get past here.
            throw new MeshFormatException
                ("Incompatible size in progressive mesh streaming");
        }
        if(getCurrentMesh().getResolution() != null) {
            // One split is removed for each loaded vertex past the header's count, so 120 loaded
            // vertices and a header of 100 pop 20 splits. removeSplit coarsens first when the
            // level is 0.
            for(int vi = vertexCount; vi < getCurrentMesh().getLoadedCount(); ++vi) {
                getCurrentMesh().getResolution().removeSplit();
            }
            // Brings the level to 0: refine runs while it is positive and coarsen while it is
            // negative, before the counts are cut back to the header's values.
            getCurrentMesh().getResolution().seekResolution(0);

            // re-assign mesh components
            getCurrentMesh().assignVertexCount(vertexCount);
            getCurrentMesh().setCurrentPolygonCount(polygonCount);
            getCurrentMesh().setNormalCount(normalCount);
        }

        // retrieve mesh stream initialization flag
        byte state = 0;
        // A stream that ends at this byte is reported as a format error rather than a plain I/O
        // error.
        try {
            state = stream.readByte();
        } catch(IOException ioe) {
            throw new MeshFormatException("Failed to read stream state");
        }
        // 'I' starts an initial segment. 'C' continues one and is refused while no initial segment
        // has completed. Any other byte is a format error.
        if((char) state == 'I') {
            setFirstSegment(true);
        } else if((char) state == 'C') {
            if(isFirstSegment()) {
                throw new MeshFormatException("Invalid mesh stream state");
            }
            setFirstSegment(false);
        } else {
            throw new MeshFormatException("Wrong mesh format");
        }
    }
    /**
     * Reads and sets the compression header
     * @param        stream - input stream
     * @return        true if succeed
     */
    private boolean readCompressionHeader(ConvertedInputStream stream)
        throws IOException
    {
        // The initial vertex count sizes the deleted-vertex table of a compressed stream, and the
        // int after it is skipped.
        int initCount = stream.readInt();
        // unused value
        stream.readInt();

        // make sure resolution object is created and reset
        if(getCurrentMesh().getResolution() == null) {
            getCurrentMesh().setResolution(new VertexNeighborhood(getCurrentMesh()));;
        }
        // Re-initializing resets the mesh's vertex and polygon counts to 0, allocates neighbors at
        // vertex capacity and clears the split table and counters, so base data is rebuilt from
        // scratch.
        getCurrentMesh().getResolution().initialize();
        // A topology that fails to reset its face stream is only logged.
        if((getCurrentMesh().getTopology2() != null) && 
           !getCurrentMesh().getTopology2().resetFaceStream()) {
            Messages.error("Failed to reset topology");
        }

        // read delta index allocation flag (continue only if
        // this is a refinement stream)
        byte comp = stream.readByte();
        // A nonzero flag selects the bit-packed format. Zero leaves bitStream null, and every
        // later step then reads plain ints.
        if(comp != 0) {
            if(initCount < 0) {
                throw new MeshFormatException("Invalid initial vertex count");
            }
            deletedVertices = new boolean[initCount];
            for(int i = 0; i < initCount; ++i) {
                deletedVertices[i] = false;
            }

            // read remaining parameters
            int deletedCount = stream.readInt();
            for(int i = 0; i < deletedCount; ++i) {
                int deletedIndex = stream.readInt();
                // Listed indices must lie in [0, initCount). A vertex marked here later gets an
                // update without split data, as handled in readVertexUpdate.
                if((deletedIndex < 0) || (deletedIndex >= initCount)) {
                    throw new MeshFormatException
                        ("Invalid deleted vertex index: " + deletedIndex);
                }
                deletedVertices[deletedIndex] = true;
            }

            // read compression parameters
            polygonIndexBits = 0;
            changeIndexBits = 0;
            killCountBits = 0;
            changeCountBits = 0;
            bitPosition = 0;

            int idx = 0;
            changeIndexBits = stream.readByte();
            polygonIndexBits = stream.readByte();
            changeCountBits = stream.readByte();
            killCountBits = stream.readByte();
            idx = stream.readInt();
            // The bounds keep the array sizes below within int shifts. changeCountBits up to 30
            // gives changeIndices at most 1<<30 slots. killCountBits up to 29 gives killIndices
            // 1<<30, since that array is sized 1<<(bits+1).
            if(!isValidBitSize(changeIndexBits, Integer.SIZE) ||
               !isValidBitSize(polygonIndexBits, Integer.SIZE) ||
               !isValidBitSize(changeCountBits, Integer.SIZE - 2) ||
               !isValidBitSize(killCountBits, Integer.SIZE - 3) ||
               (idx < 0)) {
                throw new MeshFormatException
                    ("Invalid compression parameters");
            }
            // The kill count and change limit are stored on the resolution object, and this reader
            // never reads them back.
            getCurrentMesh().getResolution().setKillCount(stream.readInt());
            getCurrentMesh().getResolution().setChangeLimit(stream.readInt());
            // The bit array is created with the header's size and rewound. bitPosition was reset
            // to 0 above, so decoding starts at its first bit.
            bitStream = new BitArray(idx);
            bitStream.resetStream();
            // A decoded kill count is 2*field+parity with the field below 1<<killCountBits, so at
            // most (1<<(killCountBits+1))-1; for example, 3 bits allow 15 triangles in 16 slots. A
            // decoded change count is field+1, so up to 1<<changeCountBits entries.
            killIndices = new int[1 << (killCountBits + 1)];
            changeIndices = new int[1 << changeCountBits];
        } else {
            bitStream = null;
        }
        // Read in both formats, since the pending change count follows the optional compression
        // block.
        getCurrentMesh().getResolution().setPendingChanges(stream.readInt());
        return true;
    }
    /** 
     * Reads the initial stream segment
     * @param      stream - the stream
     */
    private void readInitialSegment(ConvertedInputStream stream)
        throws IOException
    {
        // obtain initial mesh and stream reader from managed mesh
        JVueMesh mesh = getCurrentMesh();
        if(!readCompressionHeader(stream)) {
            return;
        }
        
        // read vertex data into initial mesh
        int vertexCount = stream.readInt();
        float[] vertex = vertexBuffer;
        for(int i = 0; i < vertexCount; ++i) {
            for(int vi = 0; vi < 3; ++vi) {
                vertex[vi] = stream.readFloat();
            }
            try {
                mesh.addVertex(vertex);
            } catch(ArrayIndexOutOfBoundsException aie) {
                throw new MeshFormatException
                    ("Error in vertex array size: can't be extended"); 
            }
        }
        // The base vertex count becomes the vertex offset, so addSplit stores the neighbor of the
        // n-th later split in neighbor slot vertexCount+n.
        mesh.setVertexCount(vertexCount);
        mesh.getResolution().setVertexOffset(vertexCount);
        
        // read normal data
        int normalCount = stream.readInt();
        // Only uncompressed streams carry a normal state byte; unless it is 'M', normalCount ints
        // are skipped. Compressed streams have no normal data at this point.
        if(bitStream == null) {
            byte stateFlag = stream.readByte();
            if(stateFlag != 'M') {
                for(int i = 0; i < normalCount; ++i) {
                    stream.readInt();
                }
            }
        }

        // read polygon data into initial mesh
        int polygonCount = stream.readInt();
        if(bitStream != null) {
            // All base triangle indices arrive as one block of polygonCount*3*polygonIndexBits
            // bits; for example, 100 triangles with 12-bit indices take 3600 bits.
            bitStream.readFromStream(stream, polygonCount*3*polygonIndexBits);
        }

        int[] polygon = polygonBuffer;
        for(int i = 0; i < polygonCount; ++i) {
            for(int vi = 0; vi < 3; ++vi) {
                polygon[vi] = 
                    (bitStream == null) ? 
                    stream.readInt() :
                    bitStream.readIntBits(bitPosition, polygonIndexBits);
                bitPosition += polygonIndexBits;
            }
            try {
                mesh.addPolygon(polygon);
            } catch(ArrayIndexOutOfBoundsException aie) {
                throw new MeshFormatException
                    ("Error in polygon array size: can't be extended"); 
            }
        }
        mesh.setPolygonCountField(polygonCount);
        // The base polygon count becomes the polygon offset, matching the vertex offset above.
        mesh.getResolution().setPolygonOffset(polygonCount);
        
        // read attributes cache refresh flag
        int acacheFlag = stream.readByte();
        // Only a zero cache flag is accepted.
        if(acacheFlag != 0) {
            throw new MeshFormatException("Restore cache not supported"); 
        }
        
        // read attributes for new polygons from current mesh
        getAttributeReader().readPolygons(stream, 0, polygonCount);
    }
    /** 
     * Reads a vertex update.<br>
     * @param      stream - the stream
     */
    private void readVertexUpdate(ConvertedInputStream stream)
        throws IOException
    {
        // read vertex data
        for(int vi = 0; vi < 3; ++vi) {
            // Each update begins with the new vertex's three float coordinates.
            vertexBuffer[vi] = stream.readFloat();
        }
        try {
            getCurrentMesh().addVertex(vertexBuffer);
        } catch(ArrayIndexOutOfBoundsException aie) {
            throw new MeshFormatException
                ("Error in Vertex array size: can't be extended"); 
        }
        
        int polygon = 0;
        // With a deleted-vertex table, the mesh's getCount() serves as the new vertex's index into
        // it and must lie inside the initial count.
        if((deletedVertices != null) &&
           ((getCurrentMesh().getCount() < 0) ||
            (getCurrentMesh().getCount() >= deletedVertices.length))) {
            throw new MeshFormatException
                ("Vertex index exceeds initial vertex count");
        }
        // In an uncompressed update the split vertex is read as an int, and -1 means no split. In
        // a compressed update a deleted vertex gets -1, and the others keep 0 as a placeholder
        // that readPolygonUpdate replaces with a decoded index.
        if(deletedVertices == null) {
            polygon = stream.readInt();
        } else if(deletedVertices[getCurrentMesh().getCount()]) {
            polygon = -1;
        }
        // Without a split, only attributes are read and an entry with neighbor NONE and no
        // polygons is recorded, so refine just activates the vertex.
        if(polygon != -1) {
            // read detailed split and polygon information
            readPolygonUpdate(stream, polygon);
        } else {
            // read attributes for new polygons from current mesh
            getAttributeReader().readPolygons
                (stream, getCurrentMesh().getVertexCount(), 0);
            getCurrentMesh().getResolution().addSplit(-1, 0, null, 0, null);
        }
        // addSplit raised the resolution level by one, and refine lowers it again and applies the
        // split at once, so each split takes effect as soon as it is read. The result of refine is
        // not checked.
        getCurrentMesh().getResolution().refine();
    }
    /**
     * Reads a polygon update.<br>
     * @param     stream - the stream
     */
    private void readPolygonUpdate
        (ConvertedInputStream stream, int polygon)
        throws IOException
    {
        // read vertex split attributes
        int index = 0;
        // Both counts stay 0 unless decoded below, and both are passed on to the attribute reader
        // and to addSplit.
        int changeCount = 0;
        int killCount = 0;
        BitArray compressedStream = bitStream;
        VertexNeighborhood vertexNeighborhood = getCurrentMesh().getResolution();

        // Uncompressed layout: change count and indices, then kill count, then each new triangle
        // as three ints.
        if(compressedStream == null) {
            // read uncompressed buffer
            changeCount = stream.readInt();
            if(changeCount < 0) {
                throw new MeshFormatException("Invalid change count");
            }
            if(changeCount > 0) {
                // The arrays grow to fit but never shrink, so they can be longer than the counts,
                // and only the first changeCount or killCount entries hold data.
                if((changeIndices == null) || (changeIndices.length < changeCount)) {
                    changeIndices = new int[changeCount];
                }
                for(int i = 0; i < changeCount; ++i) {
                    changeIndices[i] = stream.readInt();
                }
            }

            killCount = stream.readInt();
            if(killCount < 0) {
                throw new MeshFormatException("Invalid kill count");
            }
            //adjust array size
            if((killIndices == null) || (killIndices.length < killCount)) {
                killIndices = new int[killCount];
            }

            for(int i = 0; i < killCount; ++i) {
                // extract polygon vertex index list
                int vi = vertexNeighborhood.getVertexOffset() + 
                    vertexNeighborhood.getResolutionLevel();
                // vi is the vertex offset plus the current resolution level. In each triangle, the
                // index equal to neither polygon nor vi is the one recorded.
                int ci = 0;
                for(int fi = 0; fi < 3; ++fi) {
                    index = stream.readInt();
                    polygonBuffer[fi] = index;
                    if((index != polygon) && (index != vi)) {
                        ci = index;
                        ++ci;
                        // The recorded index is stored plus one so that vertex 0 still carries a
                        // sign: positive when it sits in slot 1, negative otherwise. For example,
                        // vertex 7 in slot 1 gives 8, and in slot 2 gives -8; refine decodes the
                        // same convention.
                        killIndices[i] = (fi == 1) ? ci : -ci;
                    }
                }
                try {
                    getCurrentMesh().addPolygon(polygonBuffer);
                } catch(ArrayIndexOutOfBoundsException aie) {
                    throw new MeshFormatException
                        ("Error in polygon array size: can't be extended");
                }
            }
        } else {
            // Compressed layout: every field is loaded with readFromStream for its width, decoded
            // at bitPosition, and then bitPosition advances by that width. Each update starts with
            // a 6-bit state code.
            compressedStream.readFromStream(stream, STATE_CODE_BITS);
            short compressState = 
                compressedStream.readShortBits(bitPosition, STATE_CODE_BITS);
            bitPosition += STATE_CODE_BITS;

            // tell whether an orientation bit and a skip bit follow per polygon
            boolean orientationBits = false, skipBits = false;
            // A code whose low four bits are 12 to 15 is an escape. Its bit 0 adds one orientation
            // bit per new triangle, its bit 1 adds one skip bit, and a second 6-bit code follows
            // that must be ordinary. For example, 13 (binary 001101) turns on orientation bits
            // only.
            if(!isValidStateCode(compressState, false)) {
                orientationBits = (compressState & FLAG_LEFT) > 0;
                skipBits = (compressState & FLAG_RIGHT) > 0;
                compressedStream.readFromStream(stream, STATE_CODE_BITS);
                compressState = compressedStream.readShortBits
                    (bitPosition, STATE_CODE_BITS);
                bitPosition += STATE_CODE_BITS;
                if(!isValidStateCode(compressState, false)) {
                    throw new MeshFormatException
                        ("Invalid compressed delta-state code");
                }
            }

            // obtain the number of affected neighbors
            if(compressState >= FLAG_CHANGES) {
                // Codes of 16 and above carry a change count stored minus one, so a field of 0
                // means one changed polygon.
                compressedStream.readFromStream(stream, changeCountBits);
                changeCount = 
                    compressedStream.readIntBits(bitPosition, changeCountBits)+1;
                bitPosition += changeCountBits;
            }
            if(changeCount > changeIndices.length) {
                Messages.error("Changes array too small ");
                throw new MeshFormatException("Changes array too small");
            }

            // read extensive delta state information and build mesh
            int firstIndex = 0, secondIndex = -1;
            int indexPoint;
            // The top two bits, code/16 in 0 to 3, choose the split vertex. A nonzero value takes
            // it from the first changed polygon at vertex slot nearPoint-1, and zero reads it as a
            // plain index. For example, code 37 gives nearPoint 2, so slot 1.
            int nearPoint = compressState/FLAG_CHANGES;

            if(nearPoint > 0) {
                compressedStream.readFromStream(stream, changeIndexBits);
                changeIndices[firstIndex] = 
                    compressedStream.readIntBits(bitPosition, changeIndexBits);
                // That polygon's vertices stay in leftNeighbors for the left-edge lookups below,
                // and firstIndex counts the change indices read so far.
                polygon = 
                    getCurrentMesh().getPolygonVertexIndices
                    (changeIndices[firstIndex++], leftNeighbors)[--nearPoint];
                bitPosition += changeIndexBits;
            } else if(changeCount > 0) {
                throw new MeshFormatException
                    ("Internal error in compression format");
            } else {
                compressedStream.readFromStream(stream, polygonIndexBits);
                polygon = compressedStream.readIntBits
                    (bitPosition, polygonIndexBits);
                bitPosition += polygonIndexBits;
            }
            // By default a split creates two triangles whose edge flags come two bits at a time
            // from the code. A code with both bit 0 and bit 1 set carries an explicit count
            // instead.
            int killCase = 1;
            killCount = 2;
            // Slot 0 of every new triangle is getCount(), the same value refine uses as the index
            // of the vertex it activates.
            polygonBuffer[0] = getCurrentMesh().getCount();
            if(isValidStateCode(compressState, true)) {
                compressedStream.readFromStream(stream, killCountBits);
                // The count is twice the field, plus one when the parity flag is clear; field 3
                // gives 7 with the flag clear and 6 with it set. A result of 2 is refused because
                // the default case already encodes two triangles.
                killCount = 2*compressedStream.readIntBits(bitPosition, killCountBits)+
                    (((compressState & FLAG_PARITY) == 0) ? 1 : 0);
                bitPosition += killCountBits;
                if(killCount == 2) {
                    throw new MeshFormatException
                        ("Internal error in compression format");
                }
                killCase = 0;
            }
            int farPoint = 0;
            // This also bounds the writes into killIndices made by the loop.
            if((killCount < 0) || (killCount > killIndices.length)) {
                Messages.error("Kill array too small");
                throw new MeshFormatException("Kill array too small");
            }
            for(int i = 0; i < killCount; ++i) {
                boolean leftEdge = false, rightEdge = false;
                // In the default case, bits 0 and 1 of the shifted code say whether this
                // triangle's third vertex comes from the left or the right neighbor polygon. With
                // an explicit count there is no lookup, and only the last triangle of an odd count
                // takes its orientation from the zsign flag.
                if(killCase != 0) {
                    leftEdge = (compressState & FLAG_LEFT) > 0;
                    rightEdge = (compressState & FLAG_RIGHT) > 0;
                } else if((i == killCount-1) && ((killCount % 2) > 0)) {
                    farPoint = (compressState & FLAG_ZSIGN) > 0 ? 1 : 0;
                }
                // Neighbor lookups need at least one change index, so an edge flag with no changes
                // is inconsistent.
                if((leftEdge || rightEdge) && (changeCount == 0)) {
                    throw new MeshFormatException
                        ("Inconsistent compressed delta-state code");
                }
                // An orientation bit overrides the alternating farPoint. For the last triangle of
                // an odd count above 2 it may be 1 only when zsign is set.
                if(orientationBits) {
                    compressedStream.readFromStream(stream, 1);
                    farPoint = compressedStream.getBit(bitPosition++) ? 1 : 0;
                    if((killCount > 2) && ((killCount % 2) > 0) && 
                       (i == killCount-1) && (farPoint != 0) &&
                       ((compressState & FLAG_ZSIGN) == 0) ) {
                        throw new MeshFormatException
                            ("Inconsistent compressed delta-state code");
                    }
                }
                int skipPoint = 0;
                if(skipBits) {
                    compressedStream.readFromStream(stream, 1);
                    skipPoint = 
                        compressedStream.getBit(bitPosition++) ? 1 : 0;
                }
                // The third vertex is found by locating the split vertex among the first changed
                // polygon's vertices, then stepping two slots forward when farPoint equals
                // skipPoint and one slot otherwise. For example, found at slot 1, two steps give
                // slot 0 and one step gives slot 2.
                if(leftEdge) {											  
                    boolean found = false;
                    int lexIndex = 0;
                    for(lexIndex = 0; lexIndex < 3; ++lexIndex) {
                        if(leftNeighbors[lexIndex] == polygon) {
                            found = true; 
                            break;
                        }
                    }
                    if(!found) {
                        throw new MeshFormatException
                            ("Internal error in compression format");
                    }
                    indexPoint = 
                        leftNeighbors[(lexIndex + ((farPoint == skipPoint) ?
                                                   2 : 1))%3];
                } else if(rightEdge) {
                    // the farPoint is a polygon in a previous change
                    int cindex = -1;
                    // A right edge reads a further change index and does the same lookup among
                    // that polygon's vertices.
                    compressedStream.readFromStream(stream, changeIndexBits);
                    changeIndices[firstIndex] = 
                        compressedStream.readIntBits(bitPosition, changeIndexBits);
                    getCurrentMesh().getPolygonVertexIndices
                        (changeIndices[firstIndex++], rightNeighbors);
                    bitPosition += changeIndexBits;
                    boolean found = false;
                    for(cindex = 0; cindex < 3; ++cindex) {
                        if(rightNeighbors[cindex] == polygon) {
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        throw new MeshFormatException
                            ("Internal error in compression format");
                    }
                    indexPoint = 
                        rightNeighbors[(cindex+((farPoint == skipPoint) ? 2 : 1))%3];
                } else {
                    // Without an edge flag, the third vertex is read directly as a
                    // polygonIndexBits-wide index.
                    compressedStream.readFromStream(stream, polygonIndexBits);
                    indexPoint = 
                        compressedStream.readIntBits(bitPosition, polygonIndexBits);
                    bitPosition += polygonIndexBits;
                }
                // This uses the same plus-one signed encoding as the uncompressed path. farPoint 1
                // puts indexPoint in slot 1 and stores a positive value, and farPoint 0 puts it in
                // slot 2 and stores a negative one, matching how refine rebuilds these triangles.
                killIndices[i] = farPoint != 0 ? indexPoint+1 : -(indexPoint+1);
                polygonBuffer[farPoint != 0 ? 1 : 2] = indexPoint;
                polygonBuffer[farPoint != 0 ? 2 : 1] = polygon;
                getCurrentMesh().addPolygon(polygonBuffer);
                // Orientation alternates from one triangle to the next unless an orientation bit
                // or zsign sets it.
                farPoint = (farPoint == 0) ? 1 : 0;
                if(killCase != 0) {
                    // Shifting by two brings the next triangle's edge flags into bits 0 and 1.
                    compressState = (short) (compressState >> 2);
                }
            }

            // try to release the input buffer and buffer for new polygons
            if(firstIndex > changeCount) {
                // Edge lookups may not use more change indices than were declared.
                throw new MeshFormatException
                    ("Internal error in compression format");
            }

            // The remaining declared changes are read as one block; for example, 4 changes with 2
            // already read load 2*changeIndexBits bits.
            compressedStream.readFromStream
                (stream, changeIndexBits*(changeCount-firstIndex));
            while(firstIndex < changeCount) {
                changeIndices[firstIndex++] = 
                    compressedStream.readIntBits(bitPosition, changeIndexBits);
                bitPosition += changeIndexBits;
            }
        }
        // read attributes for new polygons from current mesh
        getAttributeReader().readPolygons
            (stream, getCurrentMesh().getVertexCount(), killCount);
        // add resolution history with two corresponding entries
        vertexNeighborhood.addSplit
            (polygon, changeCount, changeIndices, killCount, killIndices);
    }
    /** 
     * Finish mesh update and checks cache integrity
     * @return          true if succeed
     */
    private boolean finishUpdate()
    {
        // skip unwanted polygons
        if(getAttributeReader().hasStream() && 
           !getAttributeReader().skipUnreadPolygons()) {
            // A failure to skip the attribute reader's unread polygons returns false, which read
            // turns into a format error.
            Messages.debugMsg("Error while restoring normals");
            return false;
        }
        // Components are released while holding the owner mesh's monitor, the same one
        // VertexNeighborhood locks in initialize and copyStateFrom.
        synchronized(getOwnerMesh()) {
            getOwnerMesh().releaseComponents();
        }
        return true;
    }

    /** 
     * Checks whether the given compression state code is valid.<br>
     * @param        code - state code
     * @param        kill - first bit is kill bit
     * @return        true if the code is valid
     */
    private boolean isValidStateCode(short code, boolean kill)
    {
        // With kill set, a code is an explicit-count code when bits 0 and 1 are both set.
        // Otherwise a code is ordinary when its low four bits are below 12; for example, 11 passes
        // and 12 is an escape.
        return kill ? ((code & FLAG_LEFT) > 0) && ((code & FLAG_RIGHT) > 0) :
            ((code & 0x0F) < 12);
    }

    /**
     * Checks whether a bit size read from the stream lies in range.<br>
     * @param        bits - bit size
     * @param        max - largest accepted bit size
     * @return        true if the bit size is in range
     */
    private static boolean isValidBitSize(byte bits, int max)
    {
        // Widths come from signed bytes, so negative values are rejected along with values above
        // max.
        return (bits >= 0) && (bits <= max);
    }

}
