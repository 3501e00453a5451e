/*
 * Walks the descendants of a start node, returning those that pass an optional filter; the start
 * node itself is never returned. A stack holds one child iterator per open level: next pushes the
 * returned node's children, and prune pops them again before any of them is read. In forward mode
 * the top of the stack is read, giving depth-first order; in reverse mode the bottom is read,
 * giving level-by-level order with children sorted by distance.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Util;

import java.util.ArrayList;
import java.util.NoSuchElementException;

class ViewIterator implements PruningIterator {
    private final ArrayList stack;
    private final NodeCondition filter;
    /**
     * Stack size just before next pushed the returned node's children, so prune knows how far to
     * cut back.
     */
    private int savedSize;
    private ViewNode nextNode;
    private boolean reversed = false;
    private final ViewTree owner;

    ViewIterator(ViewTree tree, NodeCondition testCondition, ViewNode node) {
        this(tree, testCondition, node, false);
    }

    ViewIterator(ViewTree tree, NodeCondition testCondition, ViewNode node, boolean reverse) {
        owner = tree;
        stack = new ArrayList(0);
        savedSize = 0;
        nextNode = null;
        reversed = false;
        filter = testCondition;
        reversed = reverse;
        pushIterator(createIterator(node));
    }

    private final void pushIterator(NodeIterator iter) {
        // Iterators with no elements are never stacked, so a leaf adds nothing to the stack.
        if (iter != null && iter.hasNext()) {
            stack.add(iter);
        }
    }

    public boolean hasNext() {
        if (nextNode != null) {
            return true;
        }
        while (stack.size() > 0) {
            // Reverse mode treats the stack as a queue: the oldest level is drained before levels
            // pushed later.
            int pos = (reversed) ? 0 : stack.size() - 1;
            NodeIterator iter = (NodeIterator) stack.get(pos);
            while (iter.hasNext()) {
                ViewNode child = iter.next();
                // A rejected node is consumed without its children being pushed, so its whole
                // subtree is skipped.
                if (filter == null || filter.accept(child)) {
                    nextNode = child;
                    return true;
                }
            }
            stack.remove(pos);
        }
        return false;
    }

    public ViewNode next() {
        if (!hasNext()) {
            throw new NoSuchElementException("ViewTree Iterator");
        }
        ViewNode result = nextNode;
        nextNode = null;
        // Recorded before the push, so the only entry above savedSize is the returned node's child
        // iterator.
        savedSize = stack.size();
        pushIterator(createIterator(result));
        return result;
    }

    public void prune() {
        // Once hasNext has buffered a node, the pushed children may already have been read or
        // dropped, so prune then leaves the stack alone.
        if (nextNode == null) {  //make sure next wasn't already called.
            while (savedSize < stack.size()) {
                stack.remove(stack.size() - 1);
            }
        }
    }

    private NodeIterator createIterator(ViewNode parent) {
        NodeIterator iter = parent.iterateChildren();
        // Children are copied and sorted only in reverse mode with more than one child; otherwise
        // the node's own child iterator is used unchanged.
        if (reversed && parent.getChildCount() > 1) {
            int size;
            ArrayList list = new ArrayList();
            while (iter.hasNext()) {
                list.add(new SortableNode(iter.next()));
            }
            if ((size = list.size()) > 0) {
                SortableNode nodes[] = (SortableNode[]) list.toArray(new SortableNode[size]);
                Util.sort(nodes, "MergeSort");
                iter = new NodeArrayIterator(nodes);
            }
        }
        return iter;
    }
}
