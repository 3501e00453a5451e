/*
 * Mirrors a VueEntity tree as a tree of view nodes, keeping a map from each entity to its node and
 * running totals, so callers can read counts without walking the tree. The constructor and
 * addEntity register whole entity subtrees recursively, and removeNode walks a subtree with a
 * ViewIterator to undo that registration. addCounts folds a node's current figures into per-state
 * arrays, treating the node's stats as the figures it was counted with before, and getPercentage
 * derives a percentage from those totals.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.jvue3d.VueEntity;

import java.util.HashMap;

/**
 * Keeps the root of the view tree, a map from entities to their nodes and the cached counts, so that one can go
 * directly to them w/o searching the whole tree.
 */
public class ViewTree {

    public static final NodeCondition exposedFilter = new ExposedFilter();
    public static final NodeCondition hiddenFilter = new HiddenFilter();
    public double weight = 100000.0;
    private ViewNode rootNode = new ViewNode(null, null);
    private final HashMap nodeMap = new HashMap();
    private final Object lock = new Object();
    /**
     * Per-state totals indexed by node state; each array has three slots, so states 0 to 2 are the
     * only valid ones. sizes sums requested levels, hits sums counts and offsets sums total
     * counts.
     */
    private int[] sizes;
    private int[] hits;
    private int[] offsets;
    /**
     * Polygon sum of the nodes counted in selectedCount.
     */
    private int pageTotal;
    /**
     * Registered nodes that have a shape, split by entity type: 5, 6, or any other type.
     */
    private int otherCount;
    private int type5Count;
    private int type6Count;
    /**
     * Nodes added on their first nonzero count in adjustCounts and taken out again when they are
     * removed.
     */
    private int selectedCount;
    private boolean enabled = true;


    /**
     * Create a view tree from a given root of a VueEntity tree.
     */
    public ViewTree(VueEntity root) throws IllegalArgumentException {
        // Runs before the count arrays exist, which works because registration only touches the
        // map and the type counters.
        addEntity(getRootNode(), root);
        sizes = new int[]{0, 0, 0};
        offsets = new int[]{0, 0, 0};
        hits = new int[]{0, 0, 0};
        pageTotal = 0;
        selectedCount = 0;
    }

    public void addEntity(ViewNode parentNode, VueEntity entity) throws IllegalArgumentException {
        if (parentNode == null || entity == null) {
            throw new IllegalArgumentException("Parent node and VueEntity must not be null");
        }
        // An entity that is already mapped is ignored, so adding it twice does nothing.
        if (findNode(entity) != null) {
            return;
        }
        ViewNode node = new ViewNode(parentNode, entity);

        // The node and its whole entity subtree are registered before the node is attached to its
        // parent.
        registerNode(node);
        parentNode.addChild(node);
    }

    /**
     * Maps the node, counts it by entity type when it has a shape, then creates, attaches and
     * recurses into one child node per child entity, mirroring the entity subtree depth first.
     */
    private void registerNode(ViewNode node) {
        nodeMap.put(node.getEntity(), node);
        if (node.getShape() != null) {
            switch (node.getEntity().getType()) {
                case 5:
                    type5Count++;
                    break;
                case 6:
                    type6Count++;
                    break;
                default:
                    otherCount++;
                    break;
            }
        }
        VueEntity[] values = node.getEntity().getChildren();
        // A null children array is treated as having no children.
        int count = (values != null) ? values.length : 0;
        if (count > 0) {
            node.ensureChildCapacity(count);
            for (int i = 0; i < count; i++) {
                ViewNode child = new ViewNode(node, values[i]);
                node.addChild(child);
                registerNode(child);
            }
        }
    }

    void addCounts(ViewNode node) {
        applyCounts(node, false);
    }

    private void applyCounts(ViewNode node, boolean removing) {
        // Nodes without a shape, and entity types other than 4, 5 and 6, leave the totals
        // untouched.
        if (node.getShape() == null) {
            return;
        }
        int vueType = node.getEntity().getType();
        if (vueType == 4 || vueType == 5 || vueType == 6) {
            // Holds the shape's monitor while the node's figures are read and its stats are
            // synced.
            synchronized (node.getShape()) {
                adjustCounts(node, removing);
            }
        }
    }

    /**
     * Subtracts the stats' figures from the slot of the stats' state and adds the current figures
     * to the slot of the current state; when removing, the current figures are taken as zero, so
     * only the subtraction remains. Example: stats state 1 with count 3, node now in state 2 with
     * count 5: hits[1] -= 3 and hits[2] += 5.
     */
    private void adjustCounts(ViewNode node, boolean removing) {
        int hitValue,
                previousCount,
                offsetValue,
                sizeValue,
                state;
        int cachedCount = (removing) ? 0 : node.getCount();
        int cachedOffset = (removing) ? 0 : node.getTotalCount();
        int cachedSize = (removing) ? 0 : node.getRequestedLevel();
        state = node.getState();
        // The stats hold the values this node was last counted with; take them out and add the current ones
        hitValue = node.getStats().getState();
        previousCount = node.getStats().getCount();
        sizeValue = node.getStats().getRequestedLevel();
        offsetValue = node.getStats().getTotalCount();
        hits[hitValue] = hits[hitValue] - previousCount;
        hits[state] += cachedCount;
        offsets[hitValue] = offsets[hitValue] - offsetValue;
        offsets[state] = offsets[state] + cachedOffset;
        sizes[hitValue] = sizes[hitValue] - sizeValue;
        sizes[state] = sizes[state] + cachedSize;
//  Count the nodes that have at least one item and the total polygons on the page
        if (cachedCount > 0) {
            // A node is added only on the change from a zero to a nonzero count, so a node that is
            // already counted is not added twice.
            if (previousCount == 0) {
                selectedCount = selectedCount + 1;
                pageTotal = pageTotal + node.getPolygons();
            }
        }
        // Removal takes a previously counted node back out, using its current polygon figure.
        if (removing && previousCount > 0) {
            selectedCount -= 1;
            pageTotal -= node.getPolygons();
        }
        // Must come after the adjustments above, which read the stats as the previous values.
        node.syncStats();
    }

//CACHED Entries

    public int getTotalSize() {
        int result = 0;

        for (int loop = 0; loop < sizes.length; loop++) {
            result = result + sizes[loop];
        }
        return result;
    }

    /**
     * whichState indexes the three-slot arrays, so values outside 0 to 2 throw; the same holds for
     * getHitsAt and getOffsetAt.
     */
    int getSizeAt(int whichState) {
        return sizes[whichState];
    }

    public int getTotalHits() {
        int result = 0;

        for (int loop = 0; loop < hits.length; loop++) {
            result = result + hits[loop];
        }
        return result;
    }

    int getHitsAt(int whichState) {
        return hits[whichState];
    }

    public int getTotalOffset() {
        int result = 0;

        for (int loop = 0; loop < offsets.length; loop++) {
            result = result + offsets[loop];
        }
        return result;
    }

    int getOffsetAt(int whichState) {
        return offsets[whichState];
    }

    public int getPageTotal() {
        return pageTotal;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public int getType5Count() {
        return type5Count;
    }

    public int getType6Count() {
        return type6Count;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public ViewNode getRootNode() {
        return rootNode;
    }

    public ViewNode findNode(VueEntity entity) {
        return (ViewNode) nodeMap.get(entity);
    }

    public PruningIterator iterator() {
        return iterator(null);
    }

    public PruningIterator iterator(NodeCondition condition) {
        return iterator(condition, getRootNode());
    }

    public PruningIterator iterator(NodeCondition condition, ViewNode startNode) {
        return iterator(condition, startNode, false);
    }

    /**
     * A null start node means the root; the iterator returns descendants of the start node but
     * never the start node itself.
     */
    public PruningIterator iterator(NodeCondition condition, ViewNode startNode, boolean reversed) {
        if (startNode == null) {
            startNode = getRootNode();
        }
        return new ViewIterator(this, condition, startNode, reversed);
    }

    public void removeEntity(VueEntity entity) {
        ViewNode node = findNode(entity);
        removeNode(node);
    }

    public void removeNode(ViewNode node) {
        // The root can never be removed, and an unknown entity arrives here as null.
        if (node == null || node == rootNode) {
            return;
        }
        ViewNode parent = node.getParent();
        if (parent != null) {
            parent.removeChild(node);
        }
        // The node is already detached, but its own children stay attached, so the unfiltered
        // iterator below still reaches its whole subtree and each node loses its counts and map
        // entry.
        applyCounts(node, true);
        unregisterNode(node);
        PruningIterator iter = iterator(null, node);
        while (iter.hasNext()) {
            ViewNode next = iter.next();
            applyCounts(next, true);
            unregisterNode(next);
        }
    }

    /**
     * Takes the node out of the map and out of the shape counters it was registered with.
     */
    private void unregisterNode(ViewNode node) {
        nodeMap.remove(node.getEntity());
        if (node.getShape() != null) {
            switch (node.getEntity().getType()) {
                case 5:
                    type5Count--;
                    break;
                case 6:
                    type6Count--;
                    break;
                default:
                    otherCount--;
                    break;
            }
        }
    }

    public void setWeight(double param) {
        weight = param;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * By polycount: selectedCount over the shaped-node count, times total offset over pageTotal,
     * times 100; values below 51 are rounded up, the rest down, and the result is capped at 100.
     * Example: 2 of 4 nodes selected with offset 30 of page total 60 gives 0.5 × 0.5 × 100 = 25.
     */
    public int getPercentage(boolean byPolycount) {
        int result;
        double used,
                blanks,
                empties;

        if (byPolycount) {
            int total = pageTotal;
            int types = getOtherCount() +
                    getType6Count() +
                    getType5Count();
            if (total == 0 || types == 0) {
                return 0;
            }
            empties = selectedCount / (double) types;
            used = getTotalOffset() / (double) total;
            blanks = empties * used * 100.0;
            result = (int) ((blanks < 51.0) ? Math.ceil(blanks) : Math.floor(blanks));
            return Math.min(result, 100);
        } else {
            // Otherwise the result is 100 × offset / total size in integer division, so offset 3
            // of size 8 gives 37.
            int total = getTotalSize();
            if (total == 0) {
                return 0;
            }
            getTotalHits();
            int offset = getTotalOffset();
            // Zero is returned when the offset exceeds the size or equals pageTotal.
            if (total < offset || offset == pageTotal) {
                return 0;
            }
            result = (100 * offset) / total;
            return Math.min(result, 100);
        }
    }

    public void setEnabled(boolean paramEnabled) {
        enabled = paramEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
