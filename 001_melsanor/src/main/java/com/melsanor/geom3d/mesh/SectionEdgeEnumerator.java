/*
 * Enumerates the SectionEdge pieces of an EdgeLoop by walking its two vertex arrays, going
 * backward on side 0 and forward on side 1, and splitting at the vertices set in the loop's flags.
 * The constructor fetches the first edge, and each nextElement returns it and fetches the next, so
 * hasMoreElements is only a null check. A closed loop first yields one edge gathered from both
 * arrays, while an open loop starts directly with findNextEdge. Enumeration ends once firstCoord
 * plus secondCoord is no longer positive.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class SectionEdgeEnumerator implements Enumeration {
    SectionEdge current;
    int side;
    int position;
    int direction;
    int firstCoord;
    int secondCoord;
    int cursor;
    private final EdgeLoop scoop;

    SectionEdgeEnumerator(final EdgeLoop scoop) {
        this.scoop = scoop;
        this.current = this.findFirstEdge();
    }

    public boolean hasMoreElements() {
        return this.current != null;
    }

    public Object nextElement() throws NoSuchElementException {
        if (!this.hasMoreElements()) {
            throw new NoSuchElementException("Out of enumeration scoop");
        }
        final SectionEdge current = this.current;
        this.current = this.findNextEdge();
        return current;
    }

    private SectionEdge findFirstEdge() {
        this.firstCoord = EdgeLoop.getMarkers(this.scoop)[0];
        this.secondCoord = EdgeLoop.getMarkers(this.scoop)[1];
        // Walk state from the markers: a positive firstCoord starts on side 0 at index
        // firstCoord-1 moving down, and any other value starts on side 1 at index -1-firstCoord
        // moving up. So firstCoord 3 gives side 0, position 2, and firstCoord -2 gives side 1,
        // position 1.
        this.direction = ((this.firstCoord > 0) ? -1 : 1);
        this.side = ((this.direction < 0) ? 0 : 1);
        this.position = -1 - this.direction * this.firstCoord;
        // The history cursor starts one slot beyond where the first read happens, because
        // findNextEdge moves it by direction before reading.
        this.cursor = ((this.side > 0) ? -1 : EdgeLoop.getHistoryCounts(this.scoop)[this.side]);
        EdgeLoop.getAttributeArray(this.scoop)[0] = EdgeLoop.getAttributeArray(this.scoop)[1];
        if (!this.scoop.isClosed()) {
            return this.findNextEdge();
        }
        int filled = 0;
        // Expected size of the closing edge; filling fewer ids is reported, and then the
        // enumeration is empty.
        final int length = this.scoop.size() - (this.firstCoord + this.secondCoord) + ((this.firstCoord >= 0 && this.secondCoord >= 0) ? 2 : 1);
        final int[] vertices = new int[length];
        int upper = this.secondCoord;
        if (this.secondCoord < 0) {
            // A negative secondCoord first takes side-0 ids from index -secondCoord-1 down to 0,
            // and then side 1 continues from its start.
            while (upper++ < 0) {
                // Ids are stored shifted up by one, both here and in findNextEdge.
                vertices[filled++] = EdgeLoop.getVertexArrays(this.scoop)[0][-upper] + 1;
            }
        }
        --upper;
        for (int count = EdgeLoop.getCount(this.scoop, 1); upper < count; ++upper) {
            vertices[filled++] = EdgeLoop.getVertexArrays(this.scoop)[1][upper] + 1;
        }
        int lower = EdgeLoop.getCount(this.scoop, 0);
        final int stop = (this.firstCoord > 0) ? this.position : 0;
        // Side 0 runs from its last index down to the start position (or to 0), and then, on side
        // 1, up through position.
        while (lower-- > stop) {
            vertices[filled++] = EdgeLoop.getVertexArrays(this.scoop)[0][lower] + 1;
        }
        if (this.side > 0) {
            do {
                vertices[filled++] = EdgeLoop.getVertexArrays(this.scoop)[1][++lower] + 1;
            } while (lower < this.position);
        }
        if (filled < length) {
            Messages.debugMsg("Failed to get first section edge: Inner error");
            return null;
        }
        return new SectionEdge(EdgeLoop.getOwner(this.scoop), vertices, EdgeLoop.getAttributeArray(this.scoop)[0]);
    }

    /**
     * Builds the edge from the current vertex to the next flagged vertex, both included, and
     * leaves the walk on that flagged vertex so that consecutive edges share it. Going below index
     * 0 on side 0 continues at index 0 of side 1, moving up. Example: side 0, position 5,
     * direction -1 and a flag at 3 give length 3 and ids [0][5], [0][4], [0][3], each plus one.
     */
    private SectionEdge findNextEdge() {
        SectionEdge sectionEdge = null;
        if (this.firstCoord + this.secondCoord > 0) {
            int side = this.side;
            int position = this.position;
            int step = this.direction;
            int length = 1;
            // Count the vertices up to the next flagged one
            do {
                if ((position += step) < 0) {
                    step = 1;
                    position = 0;
                    side = 1;
                }
                ++length;
            } while (!EdgeLoop.getFlags(this.scoop)[side].get(position));
            final int[] vertices = new int[length];
            // The edge index is read from the history at the next cursor slot.
            EdgeLoop.getAttributeArray(this.scoop)[0] = EdgeLoop.getHistory(this.scoop)[this.side][this.side][this.cursor += this.direction];
            vertices[0] = EdgeLoop.getVertexArrays(this.scoop)[this.side][this.position] + 1;
            for (int i = 1; i < length; ++i) {
                // Same wrap as the counting loop, but applied to the real state: firstCoord drops
                // once per step and once more at the wrap, and the cursor steps back.
                if ((this.position += this.direction) < 0) {
                    this.direction = 1;
                    this.position = 0;
                    this.side = 1;
                    --this.firstCoord;
                    --this.cursor;
                }
                vertices[i] = EdgeLoop.getVertexArrays(this.scoop)[this.side][this.position] + 1;
                --this.firstCoord;
            }
            sectionEdge = new SectionEdge(EdgeLoop.getOwner(this.scoop), vertices, EdgeLoop.getAttributeArray(this.scoop)[0]);
        }
        return sectionEdge;
    }
}
