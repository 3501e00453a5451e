/*
 * Lowers requested levels when the polygons still to be fetched, averaged per page, go over a page
 * limit. countPages sums each node's excess, which is its requested level minus the polygons its
 * mesh already holds, floored at zero. apply uses getLastLevel as the page size and
 * getMaxDownloadTime as the limit. When the average is over the limit, the residue above limit
 * times page size is spread over the nodes in proportion to each node's excess. The first node
 * that would still request more keeps its level.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.MeshEntity;

/**
 * Prune back levels exceeding request limits.
 */
public class PageLimitStrategy extends Strategy {
    private static final int DEFAULT_FACTOR = 3;

    public void apply(StrategyContext context) {
        if (context.getStats().getMaxPolygonRequest() <= 0)
            return;

        int pageSize = context.getStats().getLastLevel();
        if (pageSize <= 0)
            return;
        int pageLimit = context.getStats().getMaxDownloadTime();

        ViewTree nodes = context.getNodes();
        AttributeHandler geometry = context.getViewModel().getGeometryProvider();
        int pageCount = countPages(nodes, geometry);
        // With 2500 pending polygons and a page size of 1000 this gives 2. Totals below one page
        // still count as 1.
        int averageCount = Math.max(pageCount / pageSize, 1);
        // Exit unless over limit
        if (averageCount <= pageLimit)
            return;
        // Exit if residue is too small
        int residue = pageCount - pageLimit * pageSize;
        if (residue < context.getStats().getMinPolygonRequest())
            return;

        // Prune back nodes according to pageCount, leaving the first node as is
        boolean first = true;
        PruningIterator it = nodes.iterator();
        while (it.hasNext()) {
            ViewNode node = it.next();
            // Ignore nodes with no shape
            if (node.getShape() == null)
                continue;
            int requestedLevel = node.getRequestedLevel();
            // Ignore nodes that will not request more
            if (requestedLevel <= countNodePages(geometry, node))
                continue;
            int excess = excessPages(geometry, node);
            // A node with 1000 of the 5000 pending polygons gets 2000 * 0.2 = 400 taken off its
            // level.
            double adjustment = residue * ((double)excess / pageCount);
            // first turns false after the first node that gets this far, whether or not that node
            // was adjusted.
            if (adjustment > 0 && !first) {
                node.setRequestedLevel(requestedLevel - (int)adjustment);
                nodes.addCounts(node);
            }
            first = false;
        }
    }

    /**
     * Count the number of pages in excess of existing caches.
     */
    private int countPages(ViewTree nodes, AttributeHandler geometry) {
        int pageCount = 0;
        PruningIterator it = nodes.iterator();
        while (it.hasNext()) {
            ViewNode node = it.next();
            pageCount += excessPages(geometry, node);
        }
        return pageCount;
    }

    private int countNodePages(AttributeHandler provider, ViewNode node) {
        MeshEntity mesh = node.getMeshGeometry();
        if (mesh == null)
            return 0;
        // Counts the mesh's polygons for the attribute the provider opens, or for null when there
        // is no provider.
        return mesh.getPolygonCountFor
            (provider == null? null : provider.openAttribute(mesh, false));
    }

    private int excessPages(AttributeHandler provider, ViewNode node) {
        int pages = 0;
        // Nodes without mesh info add nothing to the page total.
        if (node.getMeshInfo() != null)
            pages = Math.max(node.getRequestedLevel()
                             - countNodePages(provider, node), 0);
        return pages;
    }

    protected long getInterval() {
        return DEFAULT_FACTOR * getDuration();
    }
}
