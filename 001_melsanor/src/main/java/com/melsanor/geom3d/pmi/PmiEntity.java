/*
 * Parses one PMI entity record from a ConvertedInputStream and serves its geometry as a mesh point
 * source. readFrom fills the shared glyph table, reads the header points and color, and discards
 * several header blocks. It then copies the primitive bytes into an in-memory geometryStream, and
 * loadIndex walks that stream once to number the primitives, record each one's offset and cache
 * cacheable copies. Later queries either seek by offset through getPrimitiveAt or rewind and read
 * sequentially through enumerations built on enumerateParts, which set currentPrimitive for the
 * per-primitive accessors. Bounding ranges and three span flags come from computeRange, cached per
 * mode and per setting id.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.EntityFilter2;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.geom3d.mesh.AttributeTable;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Enumerator;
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

class PmiEntity implements MeshGeometry, MeshPointSource {
  /**
   * Returned unchanged by getFlags and passed to each CtlPointIntersector.
   */
  private int entityId = 0;
  private boolean loaded = false; //whether the entire geometry is loaded
  private int primitiveCount = 0; //number of primitives that we have
  ConvertedInputStream geometryStream = null; //stream with the points
  /**
   * Assigned only through setCurrentPrimitive and nulled by clear. attach, pointIndex, getPoint,
   * getVerticesOf and the fill helpers dereference it, so it must be set before they are called.
   */
  private Primitive currentPrimitive = null; //the last primitive we read
  /**
   * Summed from getPointCount of every primitive read by readPrimitives; readFrom zeroes it first.
   */
  private int byteTotal = 0; //number of points over all primitives
  private PAN_CtlRange secondaryRange = null; //range for the current setting
  private PAN_CtlRange tertiaryRange = null; //range used when isVCET is set
  private PAN_CtlRange primaryRange = null; //range for all lines (default)
  /**
   * Starts true. readPrimitives clears it on a type 7 record with a positive count, which switches
   * computeRange to the secondary or tertiary range and makes the point enumerations return EMPTY.
   */
  private boolean useDefaultRange = true; //use the default range?
  /**
   * Starts at -1, so the first refreshRange with any other id triggers computeRange.
   */
  private int lastSetting = -1; //the setting id for the last range calc
  private IntHashtable primitiveCache = null; //cache of primitives we read
  /**
   * readFrom reads anchorPoint unconditionally, but secondPoint and thirdPoint only when the
   * header flag is 1. Text primitives receive those two points as their orientation.
   */
  private PAN_CtlPoint anchorPoint = null;
  private PAN_CtlPoint secondPoint = null;
  private PAN_CtlPoint thirdPoint = null;
  private AttributeTable mesh = null; //meshgeom info table
  private PAN_CtlPoint[] scratchPoints; //scratchpad points
  private IntHashtable outlines = null; //table of CharOutlines (each glyph)
  /**
   * offsets[k] is where primitive k's type int begins in geometryStream, counted from the stream
   * start; built by loadIndex.
   */
  private long[] offsets = null; //stream positions for each primitive
  /**
   * Reported by isClosed. readFrom clears it, and it becomes true on a type 7 record or when a
   * range scan reports completion.
   */
  private boolean ready = true; //know if geometry is all loaded
  /**
   * Span flags from the latest range scan, returned by contains, intersects and isInside.
   */
  private boolean anyHit = false;
  private boolean anyOverlap = false;
  private boolean anyEdge = false;
  private static final int NONE = 0;
  private Color color = null;
  private long timestamp;

  /**
   * EmptyEnumeration keeps no state, so this one instance is returned wherever an empty result is
   * needed.
   */
  private static Enumeration EMPTY = new EmptyEnumeration();
  /**
   * Descriptor order used by mapDescriptors when no ids are given.
   */
  private static final int[] DEFAULT_ORDER = { 2, 1, 4, 3 };

  /**
   * aTable is kept by reference, so outlines added in readFrom land in the caller's table.
   */
  public PmiEntity(int id, IntHashtable aTable) {
    entityId = id;
    outlines = aTable;
    scratchPoints = new PAN_CtlPoint[6];
    for (int i = 0; i < scratchPoints.length; i++) {
      scratchPoints[i] = new PAN_CtlPoint();
    }
    stamp();
  }

  public int getFlags() {
    return entityId;
  }

  /**
   * Resets the parsed state and cached ranges but keeps the glyph table, mesh, offsets and
   * geometryStream, so isGeometryLoaded depends only on loaded after this.
   */
  public void clear() {
    loaded = false;
    useDefaultRange = true;
    secondaryRange = tertiaryRange = primaryRange = null;
    byteTotal = 0;
    primitiveCount = 0;
    anchorPoint = null;
    currentPrimitive = null;
    secondPoint = thirdPoint = null;
    primitiveCache = null;
    anyHit = anyOverlap = anyEdge = false;
  }

  public MeshPointSource getGeometry() {
    return this;
  }

  public Evaluator getTopology() {
    return null;
  }

  public Object getAttribute(int nameId) {
    return mesh != null ? mesh.getAttributeValue(nameId) : null;
  }

  /**
   * Resolves keys against the current primitive's id; NONE when keys, the mesh table or the
   * current primitive is missing.
   */
  public int indexOf(Object keys, int offset) {
    if (keys == null) {
      return NONE;
    }
    AttributeTable meshInf = mesh;
    Primitive prim = currentPrimitive;
    return (meshInf != null && prim != null) ? meshInf.getAttributeId(keys, prim
        .getId()) : NONE;
  }

  public int getKind() {
    return 0;
  }

  public boolean isClosed() {
    return ready;
  }

  /**
   * filler is null here, so computeRange never scans; it copies the cached range for the current
   * mode into boxOrNull.
   */
  public PAN_CtlRange getBoundsOf(PAN_CtlRange boxOrNull) {
    return isGeometryLoaded() ? computeRange(boxOrNull, 0, null, false) : null;
  }

  public PAN_CtlPoint getMinCorner() {
    return anchorPoint;
  }

  public PAN_CtlPoint getMaxCorner() {
    return secondPoint;
  }

  public PAN_CtlPoint getOrigin() {
    return thirdPoint;
  }

  public void attach(TessellationSink aTSink) {
    currentPrimitive.tessellate(aTSink);
  }

  public int pointIndex(int n) {
    return currentPrimitive.getIndex(n);
  }

  /**
   * Counts the segments of the current primitive only, not primitiveCount.
   */
  public int getPrimitiveCount() {
    return (currentPrimitive == null) ? 0 : currentPrimitive.getSegmentCount();
  }

  public Enumerator getIndices() {
    return Util.succession(0, getPrimitiveCount());
  }

  public int getCount() {
    return byteTotal;
  }

  private int countAllPrimitives() {
    return (currentPrimitive == null) ? 0 : currentPrimitive.getPointCount();
  }

  public Enumerator getVertices() {
    return Util.succession(0, countAllPrimitives());
  }

  public final boolean isDirty() {
    return true;
  }

  private PAN_CtlPoint fillFirstPoint(PAN_CtlPoint buff) {
    if (buff == null) {
      buff = new PAN_CtlPoint();
    }
    return currentPrimitive.getStartPoint(buff);
  }

  private PAN_CtlPoint fillSecondPoint(PAN_CtlPoint buff) {
    if (buff == null) {
      buff = new PAN_CtlPoint();
    }
    return currentPrimitive.getEndPoint(buff);
  }

  private PAN_CtlPoint fillThirdPoint(PAN_CtlPoint buff) {
    if (buff == null) {
      buff = new PAN_CtlPoint();
    }
    return currentPrimitive.getMidPoint(buff);
  }

  public Enumerator getVerticesOf(int n) {
    return currentPrimitive.enumeratePoints(n);
  }

  /**
   * Fills buff with point n of the current primitive, allocating one when buff is null.
   */
  public PAN_CtlPoint getPoint(int n, PAN_CtlPoint buff) {
    if (buff == null) {
      buff = new PAN_CtlPoint();
    }
    currentPrimitive.pointAt(n, buff);
    return buff;
  }

  public boolean readFrom(ConvertedInputStream in) {
    // Drops the cached ranges and the primitive cache and clears ready before parsing; any failed
    // step returns false.
    tertiaryRange = secondaryRange = primaryRange = null;
    useDefaultRange = true;
    primitiveCache = null;
    byteTotal = 0;
    ready = false;
    PrimitiveFactory factory = null;
    try {
      // character outlines
      int fontCnt = in.readInt();
      // Each font block gives a size and a character count, and each character carries the byte
      // length that CharOutline reads.
      for (int f = 0; f < fontCnt; f++) {
        int fontSize = in.readInt();
        int charCnt = in.readInt();
        for (int c = 0; c < charCnt; c++) {
          char ch = in.readChar();
          int sizeOfCharInf = in.readInt();
          CharOutline outline = new CharOutline(ch, fontSize);
          boolean rdd = outline.readOutline(in, sizeOfCharInf);
          if (!rdd) {
            Messages.error("Could not read the outline announced by the " +
                "server for char '" + ch + "'");
            return false;
          }
          // The first outline stored for a key is kept; later ones with the same key are only
          // logged.
          if (outlines.get(outline.getKey()) == null) {
            outlines.put(outline.getKey(), outline);
          }
          else {
            Messages
                .debugMsg("VCET sent us an outline we had already received !");
          }
        }
      }
      int segCount = in.readInt();
      int sizeOfGeometry = in.readInt();
      if (segCount == 0) {
        Messages.debugMsg("No primitives, blank geometry");
      }
      else {
        Messages.debugMsg("Going to load " + segCount + " primitives of size " +
            sizeOfGeometry);
      }
      int colorIn = in.readInt();
      // -1 means no color; any other value is converted by Util.winToJRGB.
      if (colorIn != -1) {
        color = new java.awt.Color(Util.winToJRGB(colorIn));
      }
      anchorPoint = in.readPoint(anchorPoint);
      int bvsValue = in.readInt();
      // Only a flag of 1 carries the two extra points; otherwise secondPoint and thirdPoint keep
      // their earlier values.
      if (bvsValue == 1) {
        secondPoint = in.readPoint(secondPoint);
        thirdPoint = in.readPoint(thirdPoint);
      }
      // The plane records and the fields after them are read and discarded so that the stream
      // reaches the geometry block.
      int plnsCnt = in.readInt();
      for (int p = 0; p < plnsCnt; p++) {
        int triCount = in.readInt();
        for (int t = 0; t < triCount; t++) {
          in.readInt();
        }
        in.readInt();
        in.readPoint();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readByte();
        in.readByte();
        in.readBoolean();
        in.readPoint();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readDouble();
        in.readInt();
      }
      in.readInt();
      in.readInt();
      in.readDouble();
      in.readInt();
      in.readPoint();
      in.readByte();
      in.readByte();
      int indWrapValCount = in.readInt();
      for (int iwv = 0; iwv < indWrapValCount; iwv++) {
        in.readInt();
      }
      in.readInt();
      // Checked before allocation; a negative size raises IOException, which is caught below as a
      // failed read.
      if (sizeOfGeometry < 0) {
        throw new IOException("Invalid geometry size " + sizeOfGeometry);
      }
      // The whole geometry block is copied into memory so geometryStream can be rewound and
      // skipped through; the conversion flag of the source stream is carried over.
      byte[] buffer = readBytes(in, sizeOfGeometry);
      ByteArrayInputStream bufferIn = new ByteArrayInputStream(buffer);
      geometryStream = new ConvertedInputStream(bufferIn, in.isConverted());
      primitiveCount = 0;
      // primitiveCount was zeroed above, so with no segments the entity reports isEmpty and the
      // point enumerations return EMPTY.
      if (segCount > 0) {
        factory = new PrimitiveFactory();
        loadIndex(segCount, factory);
      }
      // The mesh table follows the geometry block, and mesh is replaced only when its size is
      // positive.
      int sizeMeshInfo = in.readInt();
      if (sizeMeshInfo > 0) {
        mesh = new AttributeTable(sizeMeshInfo);
        mesh.load(in);
      }
    }
    catch (IOException ioe) {
      Messages.error("Error reading in PMI Entity ", ioe);
      return false;
    }
    // loaded must be set before computeRange, because enumerateParts refuses to enumerate until
    // isGeometryLoaded is true.
    loaded = true;
    if (factory != null) {
      // With the ranges just reset, this call scans every primitive, and its copy is stored in the
      // range that the current mode uses.
      PAN_CtlRange range = computeRange(null, 0, factory, false);
      if (useDefaultRange) {
        primaryRange = range;
      }
      else {
        secondaryRange = range;
      }
    }
    stamp();
    return loaded;
  }

  private static byte[] readBytes(ConvertedInputStream in, int size)
      throws IOException {
    // Reads exactly size bytes in chunks of at most 8192. For example, 20000 becomes 8192, 8192
    // and 3616, and size 0 yields an empty array.
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      // The last chunk gets an array of exactly its size, because readFully fills the whole array
      // it is given.
      if (n < chunk.length) {
        chunk = new byte[n];
      }
      in.readFully(chunk);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public boolean isGeometryLoaded() {
    return loaded && geometryStream != null;
  }

  public boolean isValid() {
    return getCount() == 0;
  }

  public boolean isEmpty() {
    return primitiveCount <= 0;
  }

  public synchronized boolean intersect(PAN_CtlPoint pt1, PAN_CtlPoint pt2,
      double thickness, List hitListOrNull, PickContext ctx) {
    // Returns false only when geometry is not loaded. Hits reach hitListOrNull through the
    // intersector, and true only means the scan ran.
    if (!isGeometryLoaded()) {
      return false;
    }
    int hitIndex = 0;
    int primNum = 0;
    Enumeration enumer = enumerateParts(ctx.getPmiData(), null);
    CtlPointIntersector inter = new CtlPointIntersector(getFlags(), pt1, pt2,
        thickness, hitListOrNull, this, ctx, enumer);
    while (enumer.hasMoreElements()) {
      Primitive prim = (Primitive)enumer.nextElement();
      // Null primitives are skipped without using up a number or an index, so both counters cover
      // only real primitives.
      if (prim == null) {
        continue;
      }
      inter.setFirstIndex(primNum);
      primNum++;
      inter.setSecondIndex(hitIndex);
      prim.accept(inter);
      if (inter.isHit()) {
      }
      // Each primitive takes two slots, matching its start and end point, so the third primitive
      // gets second index 4.
      hitIndex += 2;
    }
    return true;
  }

  public synchronized double getLength(int primitiveIndex) {
    // Random access through getPrimitiveAt; indexes at or past primitiveCount give 0.
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    return (prim != null) ? prim.getLength() : 0.0;
  }

  public PAN_CtlPoint getStartPoint(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getStartPoint(buff);
    }
    return null;
  }

  public PAN_CtlPoint getPointAt(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getEndPoint(buff);
    }
    return null;
  }

  public int getGroup(int primitiveIndex) {
    // Maps type 1 to 2 and type 2 to 3; other types and missing primitives give 0.
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      switch (prim.getType()) {
        case 1:
          return 2;
        case 2:
          return 3;
      }
    }
    return 0;
  }

  public VueArcInfo getArcInfo(int primitiveIndex) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim == null) {
      return null;
    }
    // Type 2 primitives are cast to VueArcInfo, so every type 2 primitive must implement it.
    return (prim.getType() == 2) ? (VueArcInfo)prim : null;
  }

  /**
   * This method and the three fetch methods below it return the primitive's midpoint, start
   * tangent, end tangent and mid tangent respectively. Each allocates buff when it is null and
   * returns null for a missing primitive.
   */
  public PAN_CtlPoint fetchNormal(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getMidPoint(buff);
    }
    return null;
  }

  public PAN_CtlPoint fetchTangent(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getStartTangent(buff);
    }
    return null;
  }

  public PAN_CtlPoint fetchBinormal(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getEndTangent(buff);
    }
    return null;
  }

  public PAN_CtlPoint fetchCentroid(int primitiveIndex, PAN_CtlPoint buff) {
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim != null) {
      if (buff == null) {
        buff = new PAN_CtlPoint();
      }
      return prim.getMidTangent(buff);
    }
    return null;
  }

  public int getValence(int primitiveIndex) {
    return 0;
  }

  public Enumerator enumerateNeighbors(int primitiveIndex) {
    return null;
  }

  public int getOffset(int pointIndex, int pointKind) {
    return 0;
  }

  public Enumerator enumerateRange(int primitiveIndex, int pointKind) {
    return null;
  }

  public int getStride(int primitiveIndex, int pointKind) {
    return 0;
  }

  public boolean isDegenerate(int primitiveIndex) {
    return false;
  }

  public boolean isBoundary(int primitiveIndex) {
    return false;
  }

  public int countLinks(int pointIndex) {
    return -1;
  }

  public PAN_CtlPoint fetchOffset(int pointIndex, PAN_CtlPoint buff) {
    return null;
  }

  public PAN_CtlPoint fetchDirection(int pointIndex, PAN_CtlPoint buff) {
    return null;
  }

  public int getMaterialIndex(int primitiveIndex) {
    return -1;
  }

  public Enumeration enumerateParts(PrimitiveFactory filler, EntityFilter2 filt) {
    // Returns null after logging when geometry is not loaded, so callers must check
    // isGeometryLoaded first.
    if (!isGeometryLoaded()) {
      Messages
          .error("Getting the VuePMI primitive enumeration when geometry isn't loaded");
      return null;
    }
    try {
      // Rewinds the shared geometryStream so that unseeked readPrimitive calls start at the first
      // primitive. A failed reset is only logged, and the enumeration is still returned.
      geometryStream.reset();
    }
    catch (IOException ioe) {
      Messages.error("Error enumerating in PMI Entity ", ioe);
    }
    return new PrimitivesEnumeration(this, filler, primitiveCount, filt);
  }

  public Object lookup(Object key, int valueID) {
    return (mesh == null) ? null : mesh.getAttribute(key, valueID);
  }

  public PAN_CtlRange clipRange(PAN_CtlRange boxOrNull, PickContext ctx,
      boolean isVCET) {
    // ctx supplies both the setting id and the factory, so the range may be rescanned here.
    return isGeometryLoaded() ? computeRange(boxOrNull, ctx.getId(), ctx.getPmiData(),
        isVCET) : null;
  }

  public boolean contains(PickContext ctx) {
    // The three span tests reuse flags from the latest scan; refreshRange rescans only when the
    // setting id differs from lastSetting.
    refreshRange(ctx);
    return anyHit;
  }

  public boolean intersects(PickContext ctx) {
    refreshRange(ctx);
    return anyOverlap;
  }

  public boolean isInside(PickContext ctx) {
    refreshRange(ctx);
    return anyEdge;
  }

  private void refreshRange(PickContext ctx) {
    int settingId = ctx.getId();
    // When useDefaultRange holds and primaryRange is cached, computeRange skips the scan, so the
    // flags keep their older values while lastSetting still moves to the new id.
    if (lastSetting != settingId) {
      computeRange(secondaryRange, settingId, ctx.getPmiData(), false);
      lastSetting = settingId;
    }
  }

  private PAN_CtlRange computeRange(PAN_CtlRange retVal, int settingId,
      PrimitiveFactory filler, boolean vcetInRange) {
    // No filler means no scan. The default mode scans only when primaryRange is missing and VCET
    // mode only when tertiaryRange is missing; otherwise it scans when secondaryRange is missing
    // or settingId differs from lastSetting.
    boolean calculate = (filler == null) ? false
        : (useDefaultRange) ? primaryRange == null
            : vcetInRange ? tertiaryRange == null
                : secondaryRange == null || lastSetting != settingId;
    if (calculate) {
      Enumeration enumer = enumerateParts(filler, null);
      CurveRangeCalculator rangeCalc = new CurveRangeCalculator(enumer, this,
          true, settingId, primaryRange, vcetInRange);
      while (enumer.hasMoreElements()) {
        Primitive prim = (Primitive)enumer.nextElement();
        prim.accept(rangeCalc);
      }
      anyHit = rangeCalc.isStartSpanned();
      anyOverlap = rangeCalc.isMiddleSpanned();
      anyEdge = rangeCalc.isEndSpanned();
      if (rangeCalc.isComplete()) {
        ready = true;
      }
      // primaryRange is combined with the scan's start result in every mode, while the end result
      // goes to tertiaryRange or secondaryRange depending on vcetInRange.
      primaryRange = rangeCalc.unionWithStart(primaryRange);
      if (vcetInRange) {
        tertiaryRange = rangeCalc.unionWithEnd(tertiaryRange);
      }
      else {
        secondaryRange = rangeCalc.unionWithEnd(secondaryRange);
      }
      lastSetting = settingId;
    }
    // Example: after a type 7 group, with vcetInRange false, a copy of secondaryRange is returned,
    // or null when that range was never computed.
    if (useDefaultRange) {
      return copyRange(primaryRange, retVal);
    }
    return vcetInRange ? copyRange(tertiaryRange, retVal) : copyRange(
        secondaryRange, retVal);
  }

  private PAN_CtlRange copyRange(PAN_CtlRange fromRange, PAN_CtlRange toRange) {
    // Returns null for a missing source and a new copy when no target is given; otherwise it
    // overwrites the target and returns it.
    if (fromRange == null) {
      return null;
    }
    if (toRange == null) {
      return new PAN_CtlRange(fromRange);
    }
    toRange.setRange(fromRange);
    return toRange;
  }

  private Primitive getPrimitiveAt(int index, PrimitiveFactory fillInstanceOrNull) {
    Primitive found = null;
    // A new factory is made when none is passed. The primitive is read by seeking to
    // offsets[index]; indexes at or past primitiveCount, or an unloaded entity, give null.
    if (fillInstanceOrNull == null) {
      fillInstanceOrNull = new PrimitiveFactory();
    }
    if (isGeometryLoaded() && primitiveCount > 0 && index < primitiveCount) {
      found = readPrimitive(index, fillInstanceOrNull, offsets[index], true,
          null);
    }
    return found;
  }

  public Primitive getCachedPrimitive(int index) {
    Primitive retVal = null;
    // null when no cache exists yet or the index was never cached.
    if (primitiveCache != null) {
      retVal = (Primitive)primitiveCache.get(index);
    }
    return retVal;
  }

  private void cachePrimitive(Primitive theP, int index) {
    // Only cacheable primitives are stored, as a copy flagged cached and keyed by primitive
    // number; the table is created on first use.
    if (!theP.isCacheable()) {
      return;
    }
    if (primitiveCache == null) {
      primitiveCache = new IntHashtable(11, 0.75f);
    }
    Primitive cached = theP.copy();
    cached.setCached(true);
    primitiveCache.put(index, cached);
  }

  private int loadIndex(int primProblem, PrimitiveFactory instanceFiller) {
    int segCntWhoKnows = 0;
    // primProblem is the top-level count from the header, and nested records under type 7 raise
    // the total. For example, two top-level records where the first is type 7 with value 3 give 5
    // primitives and 5 offsets.
    if (primProblem > 0) {
      try {
        geometryStream.reset();
        // create and bootstrap offset cache
        ArrayList offsetList = new ArrayList();
        segCntWhoKnows = readPrimitives(primProblem, 0, instanceFiller,
            offsetList);
        int sizeOf = segCntWhoKnows;
        primitiveCount = sizeOf;
        if (sizeOf > 0) {
          offsets = new long[primitiveCount];
          Iterator it = offsetList.iterator();
          for (int t = 0; t < sizeOf && it.hasNext(); t++) {
            Long value = (Long)it.next();
            offsets[t] = value.longValue();
          }
        }
      }
      catch (IOException e) {
        // If the rewind fails, primitiveCount stays 0 from readFrom, so the entity counts as
        // empty.
        e.printStackTrace();
      }
    }
    return segCntWhoKnows;
  }

  private int readPrimitives(int currentIndex, int primNumber,
      PrimitiveFactory instanceFiller, List offsetList) {
    for (int i = 0; i < currentIndex; i++) {
      // The offset is taken before the type int is read, so each offset points at a record's type
      // field.
      long offset = geometryStream.getFilePointer();
      Primitive currentParsePrim = readPrimitive(primNumber, instanceFiller, 0,
          false, null);
      // A null primitive records no offset and keeps primNumber, so offsets[k] stays aligned with
      // primitive k.
      if (currentParsePrim != null) {
        offsetList.add(new Long(offset));
        cachePrimitive(currentParsePrim, primNumber);
        int type = currentParsePrim.getType();
        byteTotal += currentParsePrim.getPointCount();
        primNumber++;
        // type 7 is followed by the given number of nested primitives
        if (type == 7) {
          ready = true;
          // The type 7 value is the number of nested records that follow; they are read
          // recursively and numbered after it.
          int firstSegIdx = ((SinglePoint)currentParsePrim).getValue();
          if (firstSegIdx > 0) {
            useDefaultRange = false;
            primNumber = readPrimitives(firstSegIdx, primNumber, instanceFiller,
                offsetList);
          }
        }
      }
    }
    return primNumber;
  }

  private Primitive readPrimitive(int primNumber,
      PrimitiveFactory instanceFiller, long position, boolean seekPosition,
      EntityFilter2 paramFilter) {
    // A cached copy takes precedence over the stream; in that case the stream is only advanced
    // past the record.
    Primitive currentParsePrim = getCachedPrimitive(primNumber);
    if (currentParsePrim == null) {
      // instantiate primitive
      try {
        // Seeking means a rewind plus a skip of the absolute offset recorded in offsets.
        if (seekPosition) {
          geometryStream.reset();
          geometryStream.skip(position);
        }
        int prmType = geometryStream.readInt();
        currentParsePrim = instanceFiller.getPrimitive(prmType);
        // populate primitive
        if (currentParsePrim != null) {
          if (paramFilter == null || paramFilter.accept(currentParsePrim)) {
            // No filter is passed during loadIndex, so the rejected branch below, which reads
            // offsets, is only reached once offsets exist.
            currentParsePrim.setId(primNumber);
            // text primitives need the glyph table and orientation
            if (currentParsePrim.getType() == 5) {
              ((TextPrimitive)currentParsePrim).setGlyphTable(outlines);
              ((TextPrimitive)currentParsePrim).setOrientation(secondPoint,
                  thirdPoint);
            }
            // The body length, excluding the type int, is stored with setSize so that a later
            // cache hit can skip 4 + size bytes.
            long pos = geometryStream.getFilePointer();
            currentParsePrim.read(geometryStream);
            currentParsePrim.setSize(geometryStream.getFilePointer() - pos);
          }
          else {
            // Skips a rejected record's body: the gap between this offset and the next, minus the
            // 4-byte type int already read. For example, offsets 100 and 160 skip 56 bytes; the
            // last record has no next offset and is not skipped.
            if (primNumber + 1 < offsets.length) {
              long startRead = offsets[primNumber];
              long endRead = offsets[primNumber + 1];
              geometryStream.skip(endRead - startRead - 4);
            }
            // A rejected primitive is returned with id Integer.MIN_VALUE rather than null.
            currentParsePrim.setId(Integer.MIN_VALUE);
          }
        }
      }
      catch (IOException ioe) {
        Messages.error("Error reading in PMI Entity ", ioe);
      }
    }
    else {
      try {
        // Keeps sequential reads aligned: the 4-byte type int plus the recorded body length brings
        // the stream to the next record.
        geometryStream.skip(4 + currentParsePrim.getSize());
      }
      catch (IOException ioe) {
        Messages.error("Error when stream positioning", ioe);
      }
    }
    return currentParsePrim;
  }

  public Enumeration enumerateAll() {
    // All four point enumerations return EMPTY when geometry is missing, there are no primitives,
    // or a type 7 group has switched off the default range.
    if (!isGeometryLoaded() || primitiveCount == 0 || !useDefaultRange) {
      return EMPTY;
    }
    Enumeration enumer = enumerateParts(new PrimitiveFactory(), null);
    return new PrimitivePointEnumeration(this, enumer);
  }

  public synchronized Enumeration enumerateEdges() {
    if (!isGeometryLoaded() || primitiveCount == 0 || !useDefaultRange) {
      return EMPTY;
    }
    Enumeration enumer = enumerateParts(new PrimitiveFactory(), null);
    return new PairPointEnumeration(this, enumer);
  }

  public synchronized Enumeration enumerateRing(int index) {
    if (!isGeometryLoaded() || primitiveCount == 0 || !useDefaultRange) {
      return EMPTY;
    }
    Enumeration enumer = enumerateParts(new PrimitiveFactory(), null);
    // Points are numbered from 1 across primitives. A type 12 primitive takes one number per
    // listed point, and any other takes two, start then end. For example, two line primitives and
    // index 3 give the second primitive's start; an index never reached leaves the fresh default
    // point.
    int tally = 1;
    PAN_CtlPoint buff = new PAN_CtlPoint();
    while (enumer.hasMoreElements()) {
      enumer.nextElement();
      // type 12 carries its own point list
      if (currentPrimitive.getType() == 12) {
        PAN_CtlPoint[] points = currentPrimitive.getPoints();
        if (tally <= index && index < tally + points.length) {
          buff = points[index - tally];
          break;
        }
        tally += points.length;
      }
      else {
        if (tally++ == index) {
          buff = fillFirstPoint(buff);
          break;
        }
        if (tally++ == index) {
          buff = fillSecondPoint(buff);
          break;
        }
      }
    }
    return new SinglePointEnumeration(this, buff);
  }

  public synchronized Enumeration enumerateByIds(int[] ids) {
    if (!isGeometryLoaded() || primitiveCount == 0 || !useDefaultRange) {
      return EMPTY;
    }
    int[] pick = mapDescriptors(ids);
    Enumerator points = null;
    Enumeration prims = enumerateParts(new PrimitiveFactory(), null);
    // Advances to the first primitive so that getVertices can read its point count. With no
    // primitives, points stays null and a PointScoopEnumeration is still returned.
    if (prims.hasMoreElements()) {
      prims.nextElement();
      points = getVertices();
    }
    // EMPTY only when the first primitive has no vertices.
    return (points == null || points.hasNext()) ? (Enumeration)new PointScoopEnumeration(
        this, prims, points, pick)
        : EMPTY;
  }

  public synchronized Enumeration enumerateSubset(int primitiveIndex, int[] ids) {
    // The primitive is read by random access, not through enumerateParts; a missing primitive or
    // non-default mode gives EMPTY.
    Primitive prim = getPrimitiveAt(primitiveIndex, null);
    if (prim == null || !useDefaultRange) {
      return EMPTY;
    }
    int[] pick = mapDescriptors(ids);
    Enumerator points = Util.succession(0, prim.getPointCount());
    return new SuccessionPointEnumeration(this, prim, pick);
  }

  private int[] mapDescriptors(int[] ids) {
    // Maps id 2 to 1, 3 to 2 and anything else to 0, so {2, 3, 5} becomes {1, 2, 0}. For null, the
    // shared DEFAULT_ORDER array itself is returned, so callers must not write into the result.
    if (ids == null) {
      return DEFAULT_ORDER;
    }
    int[] retVal = new int[ids.length];
    for (int i = 0; i < ids.length; i++) {
      switch (ids[i]) {
        case 2:
          retVal[i] = 1;
          break;
        case 3:
          retVal[i] = 2;
          break;
        default:
          retVal[i] = 0;
          break;
      }
    }
    return retVal;
  }

  private boolean containsValue(int value, int[] seq) {
    if (seq != null) {
      for (int i = 0; i < seq.length; i++) {
        if (seq[i] == value) {
          return true;
        }
      }
    }
    return false;
  }

  public Color getColor() {
    return color;
  }

  public long getTimestamp() {
    return timestamp;
  }

  private void stamp() {
    // Called by the constructor and after each successful readFrom; getTimestamp reports the
    // value.
    timestamp = System.currentTimeMillis();
  }

  // Static helpers used by the enumeration classes of this package.
  static Primitive loadPrimitive(PmiEntity owner, int primNumber,
      PrimitiveFactory instanceFiller, long position, boolean seekPosition,
      EntityFilter2 paramFilter) {
    return owner.readPrimitive(primNumber, instanceFiller, position,
        seekPosition, paramFilter);
  }

  static Primitive setCurrentPrimitive(PmiEntity owner, Primitive prim) {
    // Sets the primitive that the per-primitive accessors and firstPointOf and secondPointOf read,
    // and returns it.
    owner.currentPrimitive = prim;
    return prim;
  }

  static Primitive getCurrentPrimitive(PmiEntity owner) {
    return owner.currentPrimitive;
  }

  static PAN_CtlPoint firstPointOf(PmiEntity owner, PAN_CtlPoint buff) {
    return owner.fillFirstPoint(buff);
  }

  static PAN_CtlPoint secondPointOf(PmiEntity owner, PAN_CtlPoint buff) {
    return owner.fillSecondPoint(buff);
  }

  static boolean hasValue(PmiEntity owner, int value, int[] seq) {
    return owner.containsValue(value, seq);
  }

}
