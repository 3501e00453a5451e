/*
 * Holds one section edge: an ordered array of vertex ids plus an index into the performer's mesh.
 * addTrueEdge asks that mesh for the link type at the index, hands types 4 to 7 to separate
 * SectionPerformer builders, and otherwise adds a plain edge through the topology.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

class SectionEdge {
    private int index;
    private int[] vertexIds;
    private final SectionPerformer performer;

    /**
     * Throws IllegalArgumentException when vertexIds is null; the array is stored by reference and
     * not copied, so reverseVertices changes the caller's array.
     */
    SectionEdge(final SectionPerformer performer, final int[] vertexIds, final int index) {
        this.vertexIds = null;
        this.performer = performer;
        this.index = 0;
        this.vertexIds = null;
        if (vertexIds == null) {
            throw new IllegalArgumentException("Failed to create section edge: arguments not valid");
        }
        this.vertexIds = vertexIds;
        this.index = index;
    }

    void clearVertices() {
        this.vertexIds = null;
    }

    boolean addTrueEdge(final MeshTopology meshTopology, final PAN_CtlPoint point) {
        if (meshTopology == null) {
            Messages.debugMsg("Failed to add true edge: Topology not valid");
            return false;
        }
        // With no mesh the link type is 0, so the plain-edge path is taken.
        final int linkType = (SectionPerformer.meshOf(this.performer) == null) ? 0 : SectionPerformer.meshOf(this.performer).countLinks(this.index);
        if (linkType == 4) {
            return SectionPerformer.addSphereEdge(this.performer, meshTopology, this.vertexIds, this.index, point);
        }
        if (linkType == 5) {
            return SectionPerformer.addCylinderEdge(this.performer, meshTopology, this.vertexIds, this.index, point);
        }
        if (linkType == 6) {
            return SectionPerformer.addConeEdge(this.performer, meshTopology, this.vertexIds, this.index, point);
        }
        if (linkType == 7) {
            return SectionPerformer.addTorusEdge(this.performer, meshTopology, this.vertexIds, this.index, point);
        }
        // Success means a nonzero result from addEdgeOfType.
        return meshTopology.addEdgeOfType(this.vertexIds, true, false) != 0;
    }

    /**
     * Swaps ids from the ends toward the middle, so with an odd length the middle id stays in
     * place; the array must still be present, which means this cannot follow clearVertices.
     */
    void reverseVertices() {
        for (int i = 0; i < this.vertexIds.length / 2; ++i) {
            final int swap = this.vertexIds[i];
            this.vertexIds[i] = this.vertexIds[this.vertexIds.length - i - 1];
            this.vertexIds[this.vertexIds.length - i - 1] = swap;
        }
    }

    int getIndex() {
        return this.index;
    }

    int vertexAt(final int position) {
        return this.vertexIds[position];
    }

    /**
     * Static access to the raw array, which is null after clearVertices.
     */
    static int[] verticesOf(final SectionEdge sectionEdge) {
        return sectionEdge.vertexIds;
    }
}
