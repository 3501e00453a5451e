package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds an open section chain as two half-lists that grow outward from a shared seed edge. Side 0
 * is stored backwards, so the loop order is side 0 from last to first and then side 1 from first
 * to last. Every per-side array here has exactly two slots, indexed by side.
 */
class EdgeLoop {

    //
    //
    // Private data members
    //
    //
    private int blockSize;
    /**
     * Per side, the packed key of the last vertex appended there. The loop counts as closed when
     * both keys are equal.
     */
    private long keys[];
    private int capacities[];
    private int counts[];
    /**
     * Per side, the vertex indices. Only the first counts[side] entries are valid, and
     * capacities[side] is the allocated length.
     */
    private int vertices[][];
    private int historyCapacity[];
    private int historyCount[];
    /**
     * history[side][0] holds the attribute that was active before each switch, and
     * history[side][1] the attribute switched to. Only the first historyCount[side] entries of
     * each are used.
     */
    private int history[][][];
    private int attributes[];
    /**
     * Per side, the vertex count at the moment of the last attribute push. When it equals
     * counts[side], no vertex has been added since that push.
     */
    private int markers[];
    /**
     * Per side, a bit is set at each vertex position where an attribute switch was recorded.
     */
    private BitSet flags[];
    /**
     * Maps a packed directed edge key (first vertex in the high 32 bits, second in the low 32) to
     * the orientation recorded for that edge. For example, vertices 3 and 7 give (3L << 32) + 7.
     */
    private HashMap senseMap;
    private boolean senses[];
    /**
     * 0 means the sense is not resolved yet, 1 means forward and -1 means backward. isSenseForward
     * refuses to answer while this is 0.
     */
    private int senseState;
    private int defaultAttribute;
    private final SectionPerformer owner;

    //
    //
    // Constructors
    //
    //
    private EdgeLoop(SectionPerformer agent, int delta) {
        // Shared base constructor. Every array starts with two slots and capacity 2, and later
        // growth adds blockSize slots at a time.
        owner = agent;

        // allocate all resources
        blockSize = 0;
        keys = new long[2];
        capacities = new int[2];
        counts = new int[2];
        vertices = new int[2][];
        historyCapacity = new int[2];
        historyCount = new int[2];
        history = new int[2][2][];
        attributes = new int[2];
        markers = new int[2];
        flags = new BitSet[]{new BitSet(), new BitSet()};
        senses = new boolean[2];

        // setup the step size
        if (delta <= 0)
            throw new IllegalArgumentException("Block size not valid: " + delta);
        blockSize = delta;

        // initialize the elements
        vertices[0] = new int[2];
        vertices[1] = new int[2];
        capacities[1] = 2;
        capacities[0] = 2;

        // initialize the sense structures
        senseMap = new HashMap();
    }

    /**
     * Uses the default block size of 30.
     */
    EdgeLoop(SectionPerformer agent, int begin1, PAN_CtlPoint origin, long assocFace1, int end1, PAN_CtlPoint reference, long assocFace2, int attr1, int attr2, PAN_CtlPlane section) {
        this(agent, 30, begin1, origin, assocFace1, end1, reference, assocFace2, attr1, attr2, section);
    }

    EdgeLoop(SectionPerformer agent, int delta, int begin, PAN_CtlPoint origin, long assoc1, int end, PAN_CtlPoint reference, long assoc2, int attr1, int attr2, PAN_CtlPlane section) {
        this(agent, delta);
        initFrom(begin, origin, assoc1, end, reference, assoc2, attr1, attr2, section);
    }

    /**
     * Seeds a loop directly from two known vertex indices, without any geometry test. splitLoop
     * uses this form to start each sub-loop.
     */
    EdgeLoop(SectionPerformer agent, int begin, boolean preventAttribMerge1, long assoc1, int end, boolean preventAttribMerge2, long assoc2, int defaultAttribute) {
        this(agent, 30);


        // setup number of entries for each side
        counts[1] = counts[0] = 0;
        historyCount[1] = historyCount[0] = 0;

        // setup the default polygon attribute to use
        attributes[1] = attributes[0] = defaultAttribute;
        markers[1] = markers[0] = 0;
        senses[1] = senses[0] = true;
        senseState = 0;
        this.defaultAttribute = defaultAttribute;

        // initialize the intial coordinates for each side
        appendVertex(0, begin, preventAttribMerge1, assoc1, defaultAttribute);
        appendVertex(1, end, preventAttribMerge2, assoc2, defaultAttribute);
    }


    /**
     * Drops every array reference, so any later call on this loop fails. owner is kept.
     */
    void clear() {
        keys = null;
        capacities = null;
        counts = null;
        vertices = null;
        historyCapacity = null;
        historyCount = null;
        history = null;
        attributes = null;
        flags = null;
        markers = null;
        senses = null;
        senseMap = null;
    }

    int size() {
        return count(0) + count(1);
    }

    /**
     * Extends one end of the chain with the vertex at origin. Returns false for a bad side, an
     * unknown point, an edge the owner rejects, or a projection that fails. The edge is tested as
     * (previous, new) on side 1 and as (new, previous) on side 0, so both directions run along the
     * loop order.
     */
    boolean addVertex(int side, int vertex, PAN_CtlPoint origin, long assoc, int attributes, int planarAttribute, PAN_CtlPlane section) {
        if ((side < 0) || (side > 1)) {
            Messages.debugMsg("Failed to add vertex to provided buffer: Buffer not valid");
            return false;
        }

        // grab the last vertex
        int offset, previous;
        previous = vertices[side][counts[side] - 1];

        // fetch the vertex index to use
        offset = SectionPerformer.getVertexIndex(owner, origin);
        if (offset < 0)
            return false;

        // make sure we are not adding inconsistent edges
        if (side == 1) {
            if (!SectionPerformer.isValidEdge(owner, previous, offset))
                return false;
        } else {
            if (!SectionPerformer.isValidEdge(owner, offset, previous))
                return false;
        }

        // grab the vertex coordinate in the section plane
        PAN_CtlPoint currentPoint = SectionPerformer.getTempPoints(owner)[7];
        // The direction of the new edge, from the previous vertex toward origin, normalized before
        // the dot test. getVertex takes indices shifted up by one.
        origin = origin.offset(SectionPerformer.getVertex(owner, previous + 1, currentPoint));
        origin.normalize();
        currentPoint = projectToPlane(planarAttribute, section);
        if (currentPoint == null)
            return false;

        // add the last vertex and compute the desired sense
        if (side == 1) {
            boolean sense = (currentPoint.dot(origin) > 0);
            if (sense != senses[1]) {
                Long edgeKey = new Long(((long) previous << 32) + offset);
                senseMap.put(edgeKey, new Boolean(sense));
                senses[1] = sense;
            }
        } else {
            boolean sense = (currentPoint.dot(origin) < 0);
            if (sense != senses[0]) {
                Long edgeKey = new Long(((long) offset << 32) + previous);
                senseMap.put(edgeKey, new Boolean(sense));
                senses[0] = sense;
            }
        }

        return appendVertex(side, offset, false, assoc, attributes);
    }

    long getKey(int pos) {
        if (pos < 0 || pos > 1)
            return -1;
        return keys[pos];
    }

    /**
     * True after close(true) copies keys[1] into keys[0], or when both ends were given the same
     * key.
     */
    boolean isClosed() {
        long begin = getKey(0);
        long end = getKey(1);

        return (begin == end);
    }

    /**
     * forwards = true joins the two ends of the chain. It fails if the two sides disagree on
     * sense. Otherwise only the history of each side is flushed and halts are added, and the
     * vertices are left as they are.
     */
    boolean close(boolean forwards, int repeatAttrib) {
        int side;
        boolean updateHistory;

        // attach the first and last edge ends to
        // enforce the connectivity requirement
        if (forwards) {
            // make sure we are not adding inconsistent edges
            if (senses[0] != senses[1]) {
                Messages.debugMsg("Closing a loop with conflicting sense");
                return false;
            }

            // Setting both keys equal is what makes isClosed() report true afterwards.
            keys[0] = keys[1];
            updateHistory = (SectionPerformer.getAttributeHistory(
                    owner) != null);
            // add the right polygon attributes to either side
            if (updateHistory)
                for (side = 0; side < 2; side++) {
                    if (!setAttribute(side, repeatAttrib)) {
                        return false;
                    }

                    // take care of delayed history sync
                    if (markers[side] == 0) {
                        // we skipped the history flag
                        // since the flags only appear
                        // in the last element of the
                        // other list, this means that
                        // all flags only appear in one place
                        if (markers[1 - side] > 0) {
                            // search for first set flag
                            int pos = 0;
                            int arraySize = counts[1 - side];
                            BitSet markersList = flags[1 - side];
                            // Moves markers[side] below zero once for each position up to and
                            // including the first flagged vertex on the other side.
                            do {
                                markers[side]--;
                            } while ((pos < arraySize) && !markersList.get(pos++));
                        } else {
                            // add the one halt marker
                            // will trigger a history reset
                            // on the next element
                            flags[0].set(0);
                            markers[0] = 1;
                            markers[1] = -1;
                            SectionPerformer.addHalt(owner);
                        }
                    }
                }


            // check validity of matching endpoints
            return SectionPerformer.isValidEdge(owner, vertices[1][count(1) - 1], vertices[0][count(0) - 1]);
        }

        // we don't change any header data
        // merely the indexes from the pool
        updateHistory = (SectionPerformer.getAttributeHistory(owner) != null);
        if (updateHistory) {
            for (side = 0; side < 2; side++) {
                int pos = counts[side];

                // fill last edge history elements
                if (markers[side] < counts[side]) {
                    if (!pushAttribute(side, attributes[side])) {
                        return false;
                    }
                } else {
                    // setup the right id for unloaded entries
                    SectionPerformer.skipHalt(
                            owner);
                }
            }

            // setup the right id for unloaded entries
            SectionPerformer.addHalt(
                    owner);
        }
        return true;
    }

    /**
     * Reverses the loop direction by exchanging the two sides. flipSenses runs first so that the
     * senseMap keys and values describe the reversed direction, and then the two per-side senses
     * are exchanged as well.
     */
    void swap() {
        // swap fundamental data
        long tempKey = keys[0];
        keys[0] = keys[1];
        keys[1] = tempKey;
        int temp = capacities[0];
        capacities[0] = capacities[1];
        capacities[1] = temp;
        temp = counts[0];
        counts[0] = counts[1];
        counts[1] = temp;
        int tempArray[] = vertices[0];
        vertices[0] = vertices[1];
        vertices[1] = tempArray;
        temp = historyCapacity[0];
        historyCapacity[0] = historyCapacity[1];
        historyCapacity[1] = temp;
        temp = historyCount[0];
        historyCount[0] = historyCount[1];
        historyCount[1] = temp;
        int tempHistory[][] = history[0];
        history[0] = history[1];
        history[1] = tempHistory;
        temp = attributes[0];
        attributes[0] = attributes[1];
        attributes[1] = temp;
        temp = markers[0];
        markers[0] = markers[1];
        markers[1] = temp;
        BitSet tempSet = flags[0];
        flags[0] = flags[1];
        flags[1] = tempSet;
        // Negates senses[0] and senses[1] before they are exchanged.
        flipSenses();
        boolean tempBoolean = senses[0];
        senses[0] = senses[1];
        senses[1] = tempBoolean;
    }

    //
    //
    // Merge and Joining methods
    // (only call for this purpose)
    //
    //
    EdgeLoop join(EdgeLoop other, long assoc2, long assoc1, int attribute) {

        // handle special case
        if (other == null)
            return this;

        // fetch the right order of the edges
        // we always have the largest edge list on front
        EdgeLoop target = this;
        EdgeLoop orphan = other;
        if (size() < other.size()) {
            target = other;
            orphan = this;
            long tempKey = assoc2;
            assoc2 = assoc1;
            assoc1 = tempKey;
        }

        // we need these to match
        int side = (target.getKey(1) == assoc2) ? 1 : 0;
        if (target.getKey(side) != assoc2) {
            Messages.debugMsg("Keys of first loop are not consistent with provided key");
            return null;
        }

        // fetch the right side of the other list
        if (orphan.getKey(1) == assoc1) {
            orphan.swap();
        } else if (orphan.getKey(0) != assoc1) {
            Messages.debugMsg("Keys of second loop are not consistent with provided key");
            return null;
        }

        // quick check to see if we need to make any addition
        long linkKey = orphan.getKey(1);
        int pos1 = target.counts[side] - 1;
        int pos = orphan.counts[0] - 1;
        if (!SectionPerformer.isValidEdge(owner, target.vertices[side][pos1], orphan.vertices[0][pos]))
            return null;
        if (!target.setAttribute(side, attribute) || !orphan.setAttribute(0, attribute))
            return null;

        // now copy the coordinates from the first list
        pos = orphan.count(0);
        // History entries are consumed downward for side 0 and then upward for side 1. This
        // follows the same order as the vertices are walked.
        int markerPos = orphan.historyCount[0];
        while (pos-- > 0) {
            boolean preventMerges = orphan.flags[0].get(pos);
            if (!target.appendVertex(side, orphan.vertices[0][pos], preventMerges, linkKey, attribute))
                return null;

            // sync up the new markers
            if (preventMerges) {
                attribute = orphan.history[0][0][--markerPos];
            }
        }

        // now copy the coordinates from the second list
        pos = 0;
        pos1 = orphan.count(1);
        while (pos < orphan.count(1)) {
            boolean preventMerges = orphan.flags[1].get(pos);
            if (!target.appendVertex(side, orphan.vertices[1][pos], preventMerges, linkKey, attribute))
                return null;

            // sync up the new markers
            if (preventMerges) {
                attribute = orphan.history[1][1][markerPos++];
            }

            // increment the counter
            pos++;
        }

        // fix orientation if needed
        if (side == 0)
            orphan.flipSenses();

        // vital information to transfer to the net edge
        target.senses[side] = orphan.senses[1];
        target.senseMap.putAll(orphan.senseMap);
        return target;
    }

    Enumeration elements() {
        return new SectionEdgeEnumerator(this);
    }

    /**
     * Writes the coordinates of the two open end vertices into start and end, and returns a new
     * array holding the current attribute of each side. Returns null if either side is empty.
     */
    int[] getEndAttributes(PAN_CtlPoint start, PAN_CtlPoint end) {

        if (counts[0] == 0 || counts[1] == 0) {
            Messages.debugMsg("Empty loop or incomplete data");
            return null;
        }

        // grab the coordinates of each end points
        // to match the loop sense convention
        SectionPerformer.getVertex(owner, vertices[0][counts[0] - 1] + 1, start);
        SectionPerformer.getVertex(owner, vertices[1][counts[1] - 1] + 1, end);

        // setup mono-directional attributes
        // for second and zeroth sides
        int[] attr = new int[2];
        attr[0] = attributes[0];
        attr[1] = attributes[1];

        return attr;
    }

    //
    //
    // Splitting and post construction methods
    // (only call after all coordinates have been
    // accumulated and first and last elements have
    // been joined)
    //
    //
    private boolean isSenseForward() {
        // the sense must have been resolved before
        if (senseState == 0) {
            Messages.debugMsg("Loop sense not set.");
            return false;
        }

        return (senseState == 1);
    }

    /**
     * Builds the vertex sequence in loop order, with each index raised by one. When the loop is
     * closed, the first vertex is repeated at the end. For example, side 0 = [4, 2] and side 1 =
     * [5, 6] give [3, 5, 6, 7], plus a trailing 3 when closed.
     */
    SectionEdge toCycle() {
        //
        // allocate a loop with a vertex
        // matching both ends of the join
        //
        int arraySize = size();
        if (isClosed())
            arraySize++;
        int i, pos, cycle[] = new int[arraySize];

        // initialize the default cycle
        for (i = count(0) - 1, pos = 0; i >= 0; i--, pos++)
            cycle[pos] = vertices[0][i] + 1;
        for (i = 0; i < count(1); i++, pos++)
            cycle[pos] = vertices[1][i] + 1;
        if (isClosed())
            cycle[arraySize - 1] = vertices[0][count(0) - 1] + 1;

        // build and return the section edge
        return new SectionEdge(owner, cycle, attributes[0]);
    }

    /**
     * Flattens the loop and looks for vertices that appear more than once. With no repeats, it
     * only resolves senseState. Otherwise splitLoop appends sub-loops to edgeStorage, and the last
     * one appended replaces this loop's contents.
     */
    private boolean splitLoops(List edgeStorage) {
        //
        // first build the complete history
        // and account for potential self
        // intersections
        //
        int total = counts[0] + counts[1];
        int[] loop = new int[total];
        BitSet edgeTags = new BitSet();
        HashMap vertexHistory = new HashMap();
        HashMap selfIntersections = new HashMap();

        //
        // build the history chain and look for self intersections
        // first walk the first arrays in backwards order
        //
        int pos = 0;
        for (int pos1 = counts[0] - 1; pos1 >= 0; pos1--) {
            // register the current vertex in the current history
            Integer keyIndex;
            if (vertexHistory.containsKey(keyIndex = new Integer(vertices[0][pos1])))
                selfIntersections.put(keyIndex, new Boolean(true));
            else vertexHistory.put(keyIndex, new Boolean(true));

            // check if we need to tag the edge as requesting a new polygon
            if (flags[0].size() > pos1 && flags[0].get(pos1))
                edgeTags.set(pos);

            // append the vertex index to current loop
            loop[pos++] = vertices[0][pos1];
        }
        for (int pos1 = 0; pos1 < counts[1]; pos1++) {
            // register the current vertex in the current history
            Integer keyIndex;
            if (vertexHistory.containsKey(keyIndex = new Integer(vertices[1][pos1])))
                selfIntersections.put(keyIndex, new Boolean(true));
            else vertexHistory.put(keyIndex, new Boolean(true));

            // check if we need to tag the edge as requesting a new polygon
            if (flags[1].size() > pos1 && flags[1].get(pos1))
                edgeTags.set(pos);

            // append the vertex index to current loop
            loop[pos++] = vertices[1][pos1];
        }

        //
        // special case where the loop does not have any intersections
        //
        if (selfIntersections.size() == 0) {
            // set the forward sense state
            senseState = (senses[0]) ? 1 : -1;
            return true;
        }

        //
        // setup the markers for all of the vertices
        // that also appear later on in the loop
        //
        ArrayList markers = new ArrayList();
        markers.add(new Integer(0));
        for (int pos1 = 0; pos1 < total; pos1++)
            if (selfIntersections.containsKey(new Integer(loop[pos1])))
                markers.add(new Integer(pos1));
        markers.add(new Integer(total));

        //
        // now split the edges into their respective loops
        // try to collapse potential self intersecting loops
        if (splitLoop(loop, edgeTags, markers, edgeStorage)) {
            // add the first loop to this edge list
            copyFrom((EdgeLoop) edgeStorage.remove(edgeStorage.size() - 1));
            return true;
        }

        return false;
    }

    private int count(int side) {
        if ((side < 0) || (side > 1))
            return -1;
        return counts[side];
    }

    /**
     * Seeds the loop from one edge (mark to reference). The side of the plane direction
     * that the edge points to fixes the initial sense of both sides, and that edge is recorded in
     * senseMap. Returns false if either point is unknown, the edge is rejected, or the projection
     * fails.
     */
    private boolean initFrom(int begin, PAN_CtlPoint mark, long assoc1, int end, PAN_CtlPoint reference, long assoc2, int defaultRegionAttribute, int defaultPlanarAttribute, PAN_CtlPlane sectionPlane) {
        // setup invalid sense values
        senses[0] = senses[1] = true;
        senseState = 0;
        defaultAttribute = defaultRegionAttribute;

        // fetch indexes of all segment vertices
        int head = SectionPerformer.getVertexIndex(owner, mark);
        int tail = SectionPerformer.getVertexIndex(owner, reference);
        if ((head < 0) || (tail < 0) || !SectionPerformer.isValidEdge(owner, head, tail))
            return false;
        attributes[1] = attributes[0] = defaultRegionAttribute;
        defaultAttribute = defaultRegionAttribute;

        // setup the default orientation based on the first edge
        reference = reference.offset(mark);
        reference.normalize();
        PAN_CtlPoint currentPoint = projectToPlane(defaultPlanarAttribute, sectionPlane);
        if (currentPoint == null)
            return false;
        boolean sense = (currentPoint.dot(reference) > 0);
        Long edgeKey = new Long(((long) head << 32) + tail);
        senseMap.put(edgeKey, new Boolean(sense));
        senses[0] = senses[1] = sense;

        // add the vertex to the edge
        // so that we have at least a triangle
        return appendVertex(0, head, false, assoc1, defaultRegionAttribute) && appendVertex(1, tail, false, assoc2, defaultRegionAttribute);
    }

    /**
     * Shares the arrays, BitSets and senseMap of the source instead of copying them, so later
     * changes through either loop show in both. capacities and historyCapacity are not
     * transferred.
     */
    private void copyFrom(EdgeLoop other) {
        // update all data with the data from this object
        // do not clear previous data
        keys[0] = other.keys[0];
        keys[1] = other.keys[1];
        counts[0] = other.counts[0];
        counts[1] = other.counts[1];
        vertices[0] = other.vertices[0];
        vertices[1] = other.vertices[1];
        historyCount[0] = other.historyCount[0];
        historyCount[1] = other.historyCount[1];
        history[0][0] = other.history[0][0];
        history[0][1] = other.history[0][1];
        history[1][0] = other.history[1][0];
        history[1][1] = other.history[1][1];
        attributes[0] = other.attributes[0];
        attributes[1] = other.attributes[1];
        markers[0] = other.markers[0];
        markers[1] = other.markers[1];
        flags[0] = other.flags[0];
        flags[1] = other.flags[1];
        senseMap = other.senseMap;
        senses[0] = other.senses[0];
        senses[1] = other.senses[1];
        senseState = other.senseState;
        defaultAttribute = other.defaultAttribute;
    }

    /**
     * Order matters: setAttribute may push history using the old count before the vertex is
     * stored. Growth happens only when the array is exactly full.
     */
    private boolean appendVertex(int side, int vertex, boolean preventMerges, long key, int attributes) {
        // sync the attribute of the new edge
        int save = counts[side];
        if (!setAttribute(side, attributes))
            return false;

        // reallocate if needed
        if (save == capacities[side])
            if (!growVertices(side))
                return false;

        // store the key and the vertex
        keys[side] = key;
        vertices[side][counts[side]++] = vertex;

        // see if we need to add an halt
        if (preventMerges)
            pushAttribute(side, attributes);
        return true;
    }

    /**
     * Appends a history entry with the old and the new attribute, and makes the new one current.
     * It then sets markers[side] to the vertex count and flags the last vertex. With blockSize 30,
     * capacity grows 6 entries at a time.
     */
    private boolean pushAttribute(int side, int attributes) {
        int save = historyCount[side]++;

        // reallocate as needed
        if (save == historyCapacity[side])
            try {
                historyCapacity[side] += blockSize / 5;
                int temporary[][] = new int[2][historyCapacity[side]];

                // setup the vital data elements for the new arrays
                if (save > 0) {
                    System.arraycopy(history[side][0], 0, temporary[0], 0, save);
                    System.arraycopy(history[side][1], 0, temporary[1], 0, save);
                }
                history[side] = temporary;
            } catch (OutOfMemoryError error) {
                Messages.debugMsg("Failed to extend loop: Memory overflow", error);
                return false;
            }
        history[side][0][save] = this.attributes[side];
        history[side][1][save] = this.attributes[side] = attributes;

        // setup the marker entry
        markers[side] = save = counts[side];
        flags[side].set(save - 1);
        return true;
    }

    /**
     * Pairs segments from the front (start) and the back (end) of the marker list, and turns each
     * pair into a closed sub-loop in edgeStorage. Sub-loops are seeded from two vertices taken
     * from whichever segment has at least two.
     */
    private boolean splitLoop(int loop[], BitSet edgeTags, List markers, List edgeStorage) {
        //
        // check to see if we have to create any
        // new loops to make sure we don't have
        // any two-vertex loops
        //

        // initialize loop walking management
        int end = markers.size() - 2;
        int start = 0;
        int attributes = defaultAttribute;
        int historyIndex2, historyIndex1;
        historyIndex2 = historyIndex1 = 0;
        while (start <= end) {
            //
            // check to see if we need to borrow
            // vertices from the next loop
            //

            // fetch the segment position
            int sbegin0 = (Integer) markers.get(start);
            int send0 = (Integer) markers.get(start + 1);
            int sbegin1 = (Integer) markers.get(end);
            int send1 = (Integer) markers.get(end + 1);

            // see how many elements are current loop
            int count0 = send0 - sbegin0;
            int count1 = (start == end) ? 0 : send1 - sbegin1;

            // any polygon has at least three vertices
            // so skip it in this case
            if (count0 + count1 <= 2) {
                start++;
                end--;
                continue;
            }

            // we need to create a new loop for
            // the second loop specified above
            // borrow some elements from the next
            // loop to avoid singular loops (two vertices)
            int skip0 = 0, skip1 = 0;
            int begin, term, vertex0, vertex1;
            boolean preventMerges0, preventMerges1;
            if (count0 < 2) {
                // get the index of the first vertex
                // the first
                begin = sbegin1 + count1 - 2;
                term = sbegin1 + count1 - 1;

                // fetch the elements of the list
                vertex0 = loop[begin];
                vertex1 = loop[term];
                preventMerges0 = edgeTags.size() > begin ? edgeTags.get(begin) : false;
                preventMerges1 = edgeTags.size() > term ? edgeTags.get(term) : false;
                skip1 = 2;
            } else {
                // if we just pick the current sequence

                // get the index of the first vertex
                // the first
                begin = sbegin0;
                term = sbegin0 + 1;

                // fetch the elements of the list
                vertex0 = loop[begin];
                vertex1 = loop[term];
                preventMerges0 = edgeTags.size() > begin ? edgeTags.get(begin) : false;
                preventMerges1 = edgeTags.size() > term ? edgeTags.get(term) : false;
                skip0 = 2;
            }

            // setup the current attribute for the base loop
            this.attributes[1] = this.attributes[0] = attributes;

            // account for the self intersecting loop
            Long headKey = new Long(((long) vertex1 << 32) + vertex0);
            Long tailKey = new Long(((long) vertex0 << 32) + vertex1);
            EdgeLoop subLoop = new EdgeLoop(owner, vertex0, preventMerges0, headKey.longValue(), vertex1, preventMerges1, tailKey.longValue(), attributes);
            if (preventMerges0)
                attributes = history[1][1][historyIndex2++];

            // collect all vertices starting from first segment head
            for (int pos = sbegin0 + skip0; pos < send0; pos++) {
                boolean preventMerges = (edgeTags.size() > pos ? edgeTags.get(pos) : false);
                vertex1 = loop[pos];
                Long edgeKey = new Long(((long) vertex0 << 32) + vertex1);
                if (subLoop.appendVertex(1, vertex1, preventMerges, edgeKey.longValue(), attributes))
                    if (preventMerges)
                        attributes = history[1][1][historyIndex2++];
            }

            // now use the complementary array position
            // and collect them in the entered order
            if (preventMerges0)
                attributes = history[0][0][historyIndex1++];
            if (start != end) {
                for (int pos = send1 - skip1; pos > sbegin1; pos--) {
                    boolean preventMerges = (edgeTags.size() > pos - 1 ? edgeTags.get(pos - 1) : false);
                    vertex0 = loop[pos - 1];
                    Long edgeKey = new Long(((long) vertex0 << 32) + vertex1);
                    if (subLoop.appendVertex(0, vertex0, preventMerges, edgeKey.longValue(), attributes))
                        if (preventMerges)
                            attributes = history[0][0][historyIndex1++];
                }
            }

            // check on the orientation of the first loop
            // and check if both entities match
            subLoop.senses[0] = findSense(loop, sbegin1, send1);
            subLoop.senses[1] = findSense(loop, sbegin0, send0);
            if (subLoop.senses[0] != subLoop.senses[1]) {
                Messages.debugMsg("Inconsistent loop sense when splitting self-intersecting loops");
                start++;
                end--;
                continue;
            }

            //
            // the intersected first loop has to be applied to the first list
            // so that if both loops are self intersectings, we will therefore
            // compound the current one with the next self intersected loop.
            //
            start++;
            end--;

            // skip to the next available loop until
            // we find an endpoint that matches a previously
            // collected vertex
            while (start <= end) {
                // see if the vertex can close a loop
                int pos = 0;
                // Finds the first occurrence of vertex1. The wrap to index 0 treats the flattened
                // loop as cyclic.
                while ((pos < loop.length) && (loop[pos] != vertex1))
                    pos++;

                // we have found the right matching loop
                if (loop[pos < loop.length - 1 ? pos + 1 : 0] == vertex0)
                    break;

                // we need to finish the current loop
                // with the top loop of the self intersecting loop list
                boolean first = findSense(loop, sbegin0, send0);
                boolean second = findSense(loop, sbegin1, send1);
                if (first == second)
                    Messages.debugMsg("Warning: inconsistent loop senses when splitting self-intersecting loops");

                // we need to do create the loop in the chosen order
                if (first == senses[1]) {
                    for (pos = sbegin0; pos < send0; pos++) {
                        boolean preventMerges = (edgeTags.size() > pos ? edgeTags.get(pos) : false);
                        vertex1 = loop[pos];
                        Long edgeKey = new Long(((long) vertex0 << 32) + vertex1);
                        if (subLoop.appendVertex(1, vertex1, preventMerges, edgeKey.longValue(), attributes))
                            if (preventMerges)
                                attributes = history[1][1][historyIndex2++];
                    }
                    start++;
                } else if (second == senses[0]) {
                    // switch to the other order
                    for (pos = send1; pos > sbegin1; pos--) {
                        boolean preventMerges = (edgeTags.size() > pos - 1 ? edgeTags.get(pos - 1) : false);
                        vertex0 = loop[pos - 1];
                        Long edgeKey = new Long(((long) vertex0 << 32) + vertex1);
                        if (subLoop.appendVertex(0, vertex0, preventMerges, edgeKey.longValue(), attributes))
                            if (preventMerges)
                                attributes = history[0][0][historyIndex1++];
                    }
                    end--;
                } else {
                    Messages.debugMsg("Could not close loop");
                    return false;
                }
            }

            // make sure the last loop is closing
            if (!subLoop.close(true, attributes)) {
                Messages.debugMsg("Bad loop");
                continue;
            }

            //
            // since we have now properly closed the loop,
            // take the sense of the new loop as the sense
            // of the complete loop
            //
            subLoop.senseState = (subLoop.senses[0]) ? 1 : -1;
            edgeStorage.add(subLoop);
        }

        return true;
    }

    /**
     * Returns a unit direction inside the section plane that is perpendicular to the given
     * attribute normal. It reuses the owner's temporary point 9, and the result depends on the
     * normal not being parallel to the plane normal.
     */
    private PAN_CtlPoint projectToPlane(int transferAttribute, PAN_CtlPlane plane) {
        // transfer the coordinates into 3D space
        PAN_CtlPoint point3d = SectionPerformer.getTempPoints(owner)[9];
        point3d = SectionPerformer.getMesh(owner).computePolygonNormal(transferAttribute, point3d);

        // direction in the section plane perpendicular to the transferred vector
        PAN_CtlPoint direction = plane.getNormal().cross(point3d);

        // remove the component along the plane normal
        PAN_CtlPoint projected = direction.offset(plane.getNormal().scale(direction.dot(plane.getNormal())));
        projected.normalize();
        return projected;
    }

    /**
     * Returns the recorded sense of the first matching key it finds. It first searches inside
     * [begin, term) and then walks backwards from begin, and it defaults to true with a debug
     * message when nothing is found. The keys are built from the vertex indices stored at those
     * loop positions.
     */
    private boolean findSense(int loop[], int begin, int term) {
        // search the matching sense in the set of coordinates
        for (int i = begin; i < term - 1; i++) {
            Long key = new Long(((long) loop[i] << 32) + loop[i + 1]);
            if (senseMap.containsKey(key))
                return ((Boolean) senseMap.get(key)).booleanValue();
        }

        // search on the outside of the loop
        for (int i = begin; i > 0; i--) {
            Long key = new Long(((long) loop[i - 1] << 32) + loop[i]);
            if (senseMap.containsKey(key))
                return ((Boolean) senseMap.get(key)).booleanValue();
        }

        // no sense was found, default to forward
        Messages.debugMsg("No sense found");
        return true;
    }

    /**
     * Replaces senseMap with a new map in which each key (a << 32) + b becomes (b << 32) + a and
     * each value is negated. It also negates both per-side senses.
     */
    private void flipSenses() {

        // build flipped loop sense
        HashMap storageMap = new HashMap();

        //
        // process all of the sense map and associate the
        // inverted key/pair values
        //
        Iterator msp;
        for (msp = senseMap.entrySet().iterator(); msp.hasNext();) {
            // fetch the next key/value pair
            Map.Entry entry = (Map.Entry) msp.next();
            Long key = (Long) entry.getKey();
            Boolean value = (Boolean) entry.getValue();

            // rebuilt the inverse key
            int vertex1 = (int) (key >> 32);
            int vertex0 = (int) (key & 0xFFFFFFFFL);
            Long inverseKey = new Long(((long) vertex0 << 32) + vertex1);
            Boolean senseState = new Boolean(!value.booleanValue());

            // save the new key/pair value
            storageMap.put(inverseKey, senseState);
        }

        // replace the former sense map
        senseMap = storageMap;

        // flip both senses
        senses[0] = !senses[0];
        senses[1] = !senses[1];
    }

    /**
     * Grows one side by blockSize entries and keeps the existing count. An OutOfMemoryError is
     * reported and returned as false.
     */
    private boolean growVertices(int index) {
        if ((index < 0) || (index > 1)) {
            Messages.debugMsg("Failed to allocate provided buffer: index not valid");
            return false;
        }

        // allocate a new buffer and copy previous data
        try {
            capacities[index] += blockSize;
            int[] newbuffer = new int[capacities[index]];

            // setup the vital data elements for the new array
            if (count(index) > 0)
                System.arraycopy(vertices[index], 0, newbuffer, 0, count(index));
            vertices[index] = newbuffer;
        } catch (OutOfMemoryError error) {
            Messages.debugMsg("Failed to extend loop: Memory overflow", error);
            return false;
        }
        return true;
    }

    /**
     * No-op when the attribute is unchanged. If no vertex was added since the last push, the last
     * history entry is rewritten in place so no new halt is added. Otherwise a new entry is pushed
     * and the owner gets a halt.
     */
    private boolean setAttribute(int side, int attribute) {
        if (attributes[side] != attribute) {
            // the new attribute has changed
            // so we need to include an halt
            int save = counts[side];
            if (markers[side] == save) {
                // do not touch the array
                // just remember the halt
                // update the history of that attribute
                int temporary[] = history[side][1];
                save = historyCount[side] - 1;
                attributes[side] = attribute;
                temporary[save] = attribute;
            } else {
                // push the old attribute
                // and store the new
                if (!pushAttribute(side, attribute))
                    return false;

                // add the halt to the new attribute
                SectionPerformer.addHalt(owner);
            }
        }
        return true;
    }

    // accessors for use by the other mesh classes
    static boolean runSplit(EdgeLoop loop, List loops) {
        return loop.splitLoops(loops);
    }

    static boolean isSenseForward(EdgeLoop loop) {
        return loop.isSenseForward();
    }

    static int[] getMarkers(EdgeLoop loop) {
        return loop.markers;
    }

    static int[] getHistoryCounts(EdgeLoop loop) {
        return loop.historyCount;
    }

    static int[] getAttributeArray(EdgeLoop loop) {
        return loop.attributes;
    }

    static int[][] getVertexArrays(EdgeLoop loop) {
        return loop.vertices;
    }

    static int getCount(EdgeLoop loop, int side) {
        return loop.count(side);
    }

    static SectionPerformer getOwner(EdgeLoop loop) {
        return loop.owner;
    }

    static BitSet[] getFlags(EdgeLoop loop) {
        return loop.flags;
    }

    static int[][][] getHistory(EdgeLoop loop) {
        return loop.history;
    }
}
