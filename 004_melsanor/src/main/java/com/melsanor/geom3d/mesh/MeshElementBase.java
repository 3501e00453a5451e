/*
 * Base for mesh elements whose points are placed by an optional homogeneous matrix; with no
 * matrix, points and vectors pass through unchanged. Vertices are numbered from 1 in groups of
 * three per face, and the index helpers convert between face, corner and vertex numbers. Ray
 * picking and plane sectioning share a lazily built SpatialGrid: the RayGridIntersector and the
 * section performer are prepared from it on demand, and clearCaches releases them so the getters
 * prepare them again. Many MeshElement queries answer fixed defaults here.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Boundary;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.MeshElement;
import com.melsanor.geom3d.MeshException;
import com.melsanor.geom3d.SectionResult;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageSizer;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.SectionOptions;
import com.melsanor.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class MeshElementBase implements MeshElement, GeometrySource {
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;
    static final int TYPE_THREE = 3;
    static final int TYPE_FOUR = 4;
    static final int TYPE_FIVE = 5;
    static final int TYPE_SIX = 6;
    static final int TYPE_SEVEN = 7;
    static final int TYPE_NONE = 0;
    static final int TYPE_NINE = 9;
    static final int TYPE_EIGHT = 8;
    static final int TYPE_SEVEN_ALT = 7;
    static final int TYPE_SEVEN_EXTRA = 7;
    static final int NO_INDEX = -1;
    private int index;
    /**
     * Null means no color; setColor stores -1 that way.
     */
    private Integer color = null;
    /**
     * Set once at construction and returned as the timestamp.
     */
    private long creationTime;
    /**
     * May be null; then transformPoint and transformVector return their input and getMatrix
     * returns null, while getTranslation and getColumnPoint call it directly and need it set.
     */
    protected HMatrix transform;
    /**
     * Built on first use and shared by the range cache and the section performer.
     */
    private SpatialGrid pointCache = null;
    /**
     * Null until initSectionData, and again after clearCaches disposes it.
     */
    private MeshSectionPerformer sectionData = null;
    private RayGridIntersector rangeCache = null;

    public MeshElementBase(int index) {
        this.index = index;
        this.creationTime = System.currentTimeMillis();
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTypeCode() {
        return 6;
    }

    /**
     * -1 clears the color; any other value goes through Util.winToJRGB before being boxed.
     */
    protected void setColor(int color) {
        if (color == -1) {
            this.color = null;
        } else {
            this.color = Util.getInteger(Util.winToJRGB(color));
        }
    }

    /**
     * Asks the transformChildPoints implementation to fill the arrays for edgeIndex, then, when
     * transform is true, maps each non-null point through the matrix and each non-null normal as a
     * vector and normalizes it. Both are changed in place, and null arrays are skipped.
     */
    public void transformPoints(int edgeIndex, PAN_CtlPoint[] points, PAN_CtlPoint[] normals, boolean transform) {
        transformChildPoints(edgeIndex, points, normals);
        if (transform) {
            int idx = 0;
            while (points != null && idx < points.length) {
                if (points[idx] != null) {
                    transformPoint(points[idx], points[idx]);
                }
                idx++;
            }
            idx = 0;
            while (normals != null && idx < normals.length) {
                if (normals[idx] != null) {
                    transformVector(normals[idx], normals[idx]).normalize();
                }
                idx++;
            }
        }
    }

    protected PAN_CtlPoint getTranslation(PAN_CtlPoint into) {
        return this.transform.getTranslation(into);
    }

    /**
     * Reads rows 0 to 2 of column col, making a new point when into is null.
     */
    protected PAN_CtlPoint getColumnPoint(PAN_CtlPoint into, int col) {
        if (into == null) {
            into = new PAN_CtlPoint();
        }
        into.setPoint(this.transform.getElement(0, col), this.transform.getElement(1, col), this.transform.getElement(2, col));
        return into;
    }

    /**
     * Copies the matrix into a new HMatrix or into the given one; null without a matrix.
     */
    public HMatrix getMatrix(HMatrix into) {
        if (this.transform == null) {
            return null;
        }
        if (into == null) {
            into = new HMatrix(this.transform);
        } else {
            into.setMatrix(this.transform);
        }
        return into;
    }

    /**
     * Without a matrix, src itself is returned and dst is left untouched, so callers must use the
     * return value.
     */
    public PAN_CtlPoint transformPoint(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return this.transform != null ? this.transform.transform(src, dst) : src;
    }

    /**
     * Subtracts the transformed origin from the transformed src so the translation cancels and
     * only the linear part acts; without a matrix src is returned unchanged.
     */
    public PAN_CtlPoint transformVector(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return this.transform != null ? this.transform.transform(src, dst).offset(this.transform.transform(new PAN_CtlPoint(), new PAN_CtlPoint())) : src;
    }

    public boolean readFrom(ConvertedInputStream in) {
        return true;
    }

    public boolean isClosed() {
        return false;
    }

    public int getVersion() {
        return 0;
    }

    public GeometrySource getSource() {
        return this;
    }

    public boolean hasNormals() {
        return false;
    }

    public boolean hasProperties() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public long getTimestamp() {
        return this.creationTime;
    }

    public Object getItem(int i) {
        return null;
    }

    public int indexOfItem(Object obj, int version) {
        return 0;
    }

    public Object getColorValue(Object id, int version) {
        return this.color;
    }

    public void setDirty(boolean dirty) {
    }

    /**
     * Released point and range caches stay referenced; the getters below reuse the same objects
     * and prepare them again before use. The disposed section helper is dropped and made anew.
     */
    public void clearCaches() {
        if (this.pointCache != null) {
            this.pointCache.release();
        }
        if (this.sectionData != null) {
            this.sectionData.dispose();
            this.sectionData = null;
        }
        if (this.rangeCache != null) {
            this.rangeCache.release();
        }
    }

    /**
     * The intersector is made once but prepared against the point cache on every call, so a
     * release by clearCaches is followed by a fresh prepare.
     */
    RayGridIntersector getRangeCache() {
        if (this.rangeCache == null) {
            this.rangeCache = new RayGridIntersector(this);
        }
        this.rangeCache.prepare(getPointCache());
        return this.rangeCache;
    }

    MeshSectionPerformer getSectionData() {
        return this.sectionData;
    }

    /**
     * The performer is created once and reads each mesh vertex through getPointFromChild followed
     * by transformPoint, so sections work on transformed coordinates. Returns whatever initialize
     * reports for the point cache.
     */
    boolean initSectionData() {
        if (this.sectionData == null) {
            this.sectionData = new MeshSectionPerformer(this) {
                @Override
                protected PAN_CtlPoint getMeshVertex(int index, PAN_CtlPoint pCache) {
                    return MeshElementBase.this.transformPoint(MeshElementBase.this.getPointFromChild(index, pCache), pCache);
                }
            };
        }
        return this.sectionData.initialize(getPointCache());
    }

    /**
     * Initializes only when no performer exists; on failure a debug message is logged and null
     * returned. A non-null result is cast to SectionedMesh and given this element's computed range
     * as bounds, and its outline is closed only when the result is valid.
     */
    public SectionResult section(PAN_CtlPlane plane, SectionOptions options) {
        if (getSectionData() == null && !initSectionData()) {
            Messages.debugMsg("Failed to Initialize mesh sectionning");
            return null;
        }
        SectionResult result = getSectionData().performSection(plane, options);
        if (result != null) {
            ((SectionedMesh) result).setBounds(computeRange((PAN_CtlRange) null));
            if (result.isValid()) {
                ((SectionedMesh) result).getOutline().close();
            }
        }
        return result;
    }

    /**
     * The size is the edge count, whatever the sizer.
     */
    public int getSize(StorageSizer sizer) {
        return getChildEdgeCount();
    }

    public Boundary getBoundary() {
        return null;
    }

    public boolean acceptsByte(byte byteFlag) {
        return true;
    }

    public void setByteFlag(byte byteFlag) {
    }

    public TriangleSource getProperties(Map cache) {
        return null;
    }

    private SpatialGrid getPointCache() {
        if (this.pointCache == null) {
            this.pointCache = new SpatialGrid(this);
        }
        return this.pointCache;
    }

    /**
     * Works on copies of start and direction. Without a matrix the ray is used as given; otherwise
     * the start goes through inv.invert() and the direction is mapped as a vector, with the
     * transformed origin subtracted. The tolerance is scaled by that direction's length before it
     * is normalized, and distances are divided by the same length at the end, so a direction of
     * length 2 doubles mx and halves each distance.
     */
    public boolean collectIntersections(PAN_CtlPoint start, PAN_CtlPoint direction, double mx, List hits, TextRenderStyle context) {
        PAN_CtlPoint begin = new PAN_CtlPoint(start);
        PAN_CtlPoint end = new PAN_CtlPoint(direction);
        HMatrix inv = getMatrix((HMatrix) null);
        PAN_CtlPoint uv = new PAN_CtlPoint();
        PAN_CtlPoint localBegin = inv == null ? begin : inv.invert().transform(begin, (PAN_CtlPoint) null);
        PAN_CtlPoint localEnd = inv == null ? end : inv.transform(end, (PAN_CtlPoint) null).offset(inv.transform(uv, uv));
        double len = localEnd.norm();
        double scaledTolerance = mx * len;
        localEnd.normalize();
        RayGridIntersector idx = getRangeCache();
        // The result object and the ray are cached on context and reused by later calls.
        IntersectionResult result = (IntersectionResult) context.getCachedResult();
        if (result == null) {
            result = new IntersectionResult();
            context.setCachedResult((Object) result);
        }
        boolean frontFirst = context == null ? false : context.isFrontFirst();
        Ray ray = (Ray) context.getCachedRay();
        if (ray == null) {
            ray = new Ray();
            context.setCachedRay(ray);
        }
        ray.set(localBegin, localEnd, scaledTolerance, frontFirst);
        int start2 = hits.size();
        int first = start2;
        // Hits already in the list before start2 are left alone; a failed trace returns false with
        // whatever the trace added.
        if (!idx.traceRay(ray, new ArrayList(), hits, result)) {
            return false;
        }
        // keep only face hits, turning edge hits into hits on their face
        while (start2 < hits.size()) {
            IntersectionHit hit = (IntersectionHit) hits.get(start2);
            if (hit.getType() == 8) {
                hit.setIndex(hit.getEdgeIndex());
                hit.setType(7);
                hit.setPoint(hit.getFeaturePoint());
            }
            if (hit.getType() == 7) {
                start2++;
                // The index and the face index are set from getSegmentCount of the index and of
                // the edge index, each less one; with the base getSegmentCount both become 1.
                hit.setIndex(getSegmentCount(hit.getIndex() - 1));
                hit.setFaceIndex(getSegmentCount(hit.getEdgeIndex() - 1));
                continue;
            }
            // Removal shifts the next hit into start2, which is why the position only advances for
            // kept hits.
            hits.remove(start2);
        }
        // Polyline hits are added after the filter so they keep types 8 and 9; eight scratch
        // points come from context, and the vertex and segment tests use the first six.
        if (!collectVertexHits(localBegin, localEnd, scaledTolerance, hits, context.getScratchPoints(8))) {
            return false;
        }
        for (int i = first; i < hits.size(); i++) {
            IntersectionHit hit = (IntersectionHit) hits.get(i);
            if (len != 0.0d) {
                hit.setDistance(hit.getDistance() / len);
            }
            // Points are mapped back through the matrix, with uv reused as scratch for reading
            // them.
            PAN_CtlPoint p = hit.getPoint(uv);
            if (p != null) {
                hit.setPoint(transformPoint(p, p));
            }
            p = hit.getSecondPoint(uv);
            if (p != null) {
                hit.setSecondPoint(transformPoint(p, p));
            }
        }
        return true;
    }

    /**
     * Used by collectIntersections to renumber face hits; gives 1 for any edge index unless a
     * subclass overrides it.
     */
    public int getSegmentCount(int edgeIndex) {
        return 1;
    }

    // Tests the ray against every segment of each polyline; uv holds scratch points.
    boolean collectVertexHits(PAN_CtlPoint begin, PAN_CtlPoint end, double dist, List hits, PAN_CtlPoint[] uv) {
        // Walks every type-8 view item, skipping empty vertex successions. For the first segment
        // of each item count is 0, so the parallel case and the before-start case add no hit
        // there.
        IndexSuccession succ = getView().getSuccession(8);
        while (succ.hasNext()) {
            int ent = succ.next();
            int count = 0;
            IndexSuccession seg = getNeighborSuccession(ent);
            if (!seg.hasNext()) {
                continue;
            }
            int firstVertex = seg.next();
            collectEdgeHit(begin, end, dist, firstVertex, hits, uv);
            // Points are read into uv[5] and uv[4]; previous is overwritten with current at the
            // end of each step.
            PAN_CtlPoint previous = getPointFromChild(firstVertex, uv[5]);
            while (seg.hasNext()) {
                int nextVertex = seg.next();
                collectEdgeHit(begin, end, dist, nextVertex, hits, uv);
                PAN_CtlPoint current = getPointFromChild(nextVertex, uv[4]);
                uv[3].setPoint(current);
                PAN_CtlPoint segment = uv[3].offset(previous);
                double sep = segment.norm();
                // Cross product of the unit segment direction and the normalized ray direction;
                // its length tends to 0 as the two become parallel.
                PAN_CtlPoint normal = segment.scale(1.0d / sep).cross(end, uv[2]);
                if (normal.norm() < 1.0E-9d) {
                    // segment parallel to the ray
                    if (count != 0) {
                        uv[0].setPoint(previous);
                        uv[1].setPoint(end);
                        // k is the ray parameter of the projection of previous, and the remaining
                        // offset is its distance from the ray's line.
                        double k = uv[0].offset(begin).dot(uv[1]);
                        if (uv[0].offset(uv[1].scale(k)).norm() < dist) {
                            hits.add(new IntersectionHit(k, uv[1].translate(begin), 0, ent, 8, previous));
                        }
                    }
                } else {
                    uv[0].setPoint(previous);
                    PAN_CtlPoint perpendicular = segment.cross(normal, uv[1]);
                    // k2 is where the ray meets the plane through previous spanned by the segment
                    // and normal, which is the ray parameter nearest the segment's line.
                    double k2 = uv[0].offset(begin).dot(perpendicular) / end.dot(perpendicular);
                    uv[0].setPoint(end);
                    PAN_CtlPoint onRay = uv[0].scale(k2).translate(begin);
                    uv[1].setPoint(onRay);
                    if (normal.scale(uv[1].offset(previous).dot(normal)).norm() < dist) {
                        PAN_CtlPoint onSegment = uv[1].offset(normal);
                        // s places the foot along the segment: beyond sep it misses; below 0 it is
                        // kept only as previous, within dist of the start and never on the first
                        // segment; otherwise the foot becomes a position by adding previous.
                        double s = onSegment.dot(segment);
                        if (s > sep) {
                            onSegment = null;
                        } else if (s < 0.0d) {
                            onSegment = count != 0 && s > -dist && normal.translate(onSegment).norm() < dist ? previous : null;
                        } else {
                            onSegment.translate(previous);
                        }
                        if (onSegment != null) {
                            hits.add(new IntersectionHit(k2, onRay, 0, ent, 8, onSegment));
                        }
                    }
                }
                previous.setPoint(current);
                count = 1;
            }
        }
        return true;
    }

    /**
     * Tests the vertex numbered edge: if its perpendicular distance from the ray is under dist, a
     * type-9 hit with ray parameter k and the point on the ray is added. Always returns true.
     */
    boolean collectEdgeHit(PAN_CtlPoint begin, PAN_CtlPoint end, double dist, int edge, List hits, PAN_CtlPoint[] uv) {
        PAN_CtlPoint vertex = getPointFromChild(edge, uv[2]);
        uv[0].setPoint(vertex);
        uv[1].setPoint(end);
        double k = uv[0].offset(begin).dot(uv[1]);
        if (uv[0].offset(uv[1].scale(k)).norm() < dist) {
            hits.add(new IntersectionHit(k, uv[1].translate(begin), 0, edge, 9, vertex));
        }
        return true;
    }

    /**
     * Corner pointIndex counts from 0 inside face faceIndex, which counts from 1: face 2, corner 1
     * gives 1 + 3 + 1 = 5.
     */
    public final int getVertexIndex(int faceIndex, int pointIndex) {
        return (pointIndex + ((faceIndex - 1) * 3)) + 1;
    }

    public final PAN_CtlPoint getPointAt(int fIndex, int pIndex, PAN_CtlPoint into) {
        return getPointFromChild(getVertexIndex(fIndex, pIndex), into);
    }

    /**
     * Same formula as getVertexIndex.
     */
    final int getFlatIndex(int faceIndex, int pointIndex) {
        return (1 + pointIndex) + (3 * (faceIndex - 1));
    }

    /**
     * Inverse of getVertexIndex for the face: vertices 4 to 6 all give face 2.
     */
    final int getFaceOfVertex(int vertexIndex) {
        return ((vertexIndex - 1) / 3) + 1;
    }

    /**
     * Takes faceIndex as a vertex number and steps pointIndex corners around its triangle: from
     * vertex 5, pointIndex 1 gives corner (5 + 1 - 1) % 3 = 2 of face 2, which is vertex 6, and
     * from vertex 6 it wraps to 4.
     */
    public final int getNeighborIndex(int faceIndex, int pointIndex) {
        return getVertexIndex(getFaceOfVertex(faceIndex), ((faceIndex + pointIndex) - 1) % 3);
    }

    /**
     * Uses the axis-aligned range from computeRange(null), written into toFill or into a new
     * oriented range.
     */
    public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange toFill) throws MeshException, IllegalStateException {
        PAN_CtlRange range = computeRange((PAN_CtlRange) null);
        if (toFill != null) {
            toFill.setRange(range);
        } else {
            toFill = new PAN_CtlOrientedRange(range);
        }
        return toFill;
    }

    abstract PAN_CtlRange computeRange(PAN_CtlRange range, boolean flag);

    /**
     * Adds the weight from getWeight placed at getCentroid: each diagonal entry gains mass times
     * the sum of the other two squared coordinates, and each upper entry gains mass times the
     * coordinate product, with the lower entry set to the new upper value. For mass 2 and centroid
     * (1, 2, 0), the diagonal gains 8, 2 and 10, [0][1] gains 4 and [1][0] takes the new [0][1].
     */
    protected void accumulateNormal(double[][] sums) throws MeshException {
        double mass = getWeight();
        double[] moment = getCentroid((PAN_CtlPoint) null).coord();
        double x = 0.0d;
        for (int t0 = 0; t0 < 3; t0++) {
            x += moment[t0] * moment[t0];
        }
        for (int t1 = 0; t1 < 3; t1++) {
            sums[t1][t1] += mass * (x - moment[t1] * moment[t1]);
            for (int t2 = t1 + 1; t2 < 3; t2++) {
                sums[t2][t1] = sums[t1][t2] += mass * moment[t1] * moment[t2];
            }
        }
    }
}
