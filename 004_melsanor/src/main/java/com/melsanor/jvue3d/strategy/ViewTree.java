package com.melsanor.jvue3d.strategy;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Orderable;
import com.melsanor.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ViewTree provides a snapshot of the geometry contained in a <code>VueEntity</code>.
 * It provides additional information for each node beyond that available in
 * the <code>VueEntity</code>.
 */
public class ViewTree {

	public static final NodeFilter HIDDEN_FILTER = new NodeFilter() {
		public boolean accept(ViewNode node) {
			return (node.isHidden() || node.isCulled());
		}
	};
	
	public static final NodeFilter VISIBLE_FILTER = new NodeFilter() {
		public boolean accept(ViewNode node) {
			return (!node.isHidden() && !node.isCulled());
		}
	};
	
	private static final int CHECK_INTERVAL = 1000;

	/*
	 * Geometry limits
	 */
	/**
	 * Maximum distance.
	 */
	public double maxDistance = 100000.0;
	/**
	 * Detail scale.
	 */
	public double detailScale = 1;

	/*
	 * Storage
	 */
	private ViewNode rootNode = new ViewNode(null, null);
	private final HashMap nodeMap = new HashMap();
	private final ArrayList nodeList = new ArrayList();
	
	/*
	 * Sorting support
	 */
	private int sortedBy = 0;

	private int[] faceCounts;
	private int[] lineCounts;
	private int[] pointCounts;
	private int nodeCount;
	private int lastIndex = -1;
	private int size = 0;
	private int otherCount;
	private int geometryCount;
	private int pmiCount;
	private int visibleCount;
	
	/**
	 * Indicate whether nodes can be rearranged for when traversing a subtree.
	 */
	private boolean sortEnabled = true;
	
	private TreeListener renderer;
	private int insertCount = 0;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	private int sortMode = MODE_ONE;

	/**
	 * Construct a view tree from the entity family containing the given entity
	 * @param root
	 */
	public ViewTree(VueEntity root, TreeListener listener) throws IllegalArgumentException {
		this.renderer = listener;
		// This runs before the count arrays exist; it is allowed because insertNode touches only
		// the size and type counters.
		addChild(getRoot(), root);
		faceCounts = new int[]{0, 0, 0};
		pointCounts = new int[]{ 0, 0, 0};
		lineCounts = new int[]{ 0, 0, 0};
		this.nodeCount = 0;
		this.visibleCount = 0;
	}
	
	/**
	 * Create and add a ViewNode to the tree, associating it with the given VueEntity.
	 * However, if this entity has already been added, then no action is taken.
	 * @param parentNode
	 * @param entity
	 * @throws IllegalArgumentException
	 */
	public synchronized void addChild(ViewNode parentNode, VueEntity entity) throws IllegalArgumentException {
		if (parentNode == null || entity == null) {
			throw new IllegalArgumentException("Parent node and VueEntity must not be null");
		}
		// An entity already in the map is ignored, so adding it twice does not duplicate nodes or
		// counts.
		if (getNode(entity) != null) {
			return;
		}
		ViewNode child = new ViewNode(parentNode, entity);
		try {
			insertNode(child);
			parentNode.addChild(child);
		} catch (OutOfMemoryError memoryError) {
			renderer.onOutOfMemory();
		}
	}
	
	private void insertNode(ViewNode child) {
		insertCount++;
		// The listener hears about progress once every 1000 insertions, counted across all calls.
		if (insertCount >= CHECK_INTERVAL) {
			renderer.onProgress();
			insertCount = 0;
		}
		nodeMap.put(child.getEntity(), child);
		// add an item to the node list in unsorted order
		nodeList.add(new SortItem(child));
		// Any insertion marks the list as unsorted, so the next sorted iteration sorts again.
		this.sortedBy = 0;
		size++;
		if (child.getGeometry() != null) {
			switch (child.getEntity().getType()) {
				case 5:
					geometryCount++;
					break;
				case 6:
					pmiCount++;
					break;
				default:
					otherCount++;
			}
		}
		
		// Descendants are added recursively, so very deep entity trees use a matching amount of
		// call stack.
		VueEntity [] children = child.getEntity().getChildren();
		int nChildren = children != null ? children.length : 0;
		if (nChildren > 0) {
			child.setChildCapacity(nChildren);
			for (int i=0; i<nChildren; ++i) {
				ViewNode node = new ViewNode(child, children[i]);
				child.addChild(node);
				insertNode(node);
			}
		}
	}
	
	/**
	 * Set the proposed counts.
	 * @param faces
	 * @param points
	 * @param lines
	 * @param visible
	 * @param total
	 */
	void setCounts(int[] faces, int[] points, int[] lines, int visible, int total) {
		// Loops over faces.length, so points and lines must be at least as long, and none can be
		// longer than 3.
		for (int i = 0; i < faces.length; i++) {
			faceCounts[i] = faces[i];
			pointCounts[i] = points[i];
			lineCounts[i] = lines[i];
		}
		this.visibleCount = visible;
		this.nodeCount = total;
	}
	
	/**
	 * Export the total proposed face count.
	 * @return
	 */
	public int getFaceCount() {
		return faceCounts[0] + faceCounts[1] + faceCounts[2];
	}

	int getFaceCountAt(int index) {
		return faceCounts[index];
	}
	
	/**
	 * Export the total proposed line count.
	 * @return
	 */
	public int getLineCount() {
		return lineCounts[0] + lineCounts[1] + lineCounts[2];
	}
	
	int getLineCountAt(int index) {
		return lineCounts[index];
	}


	/**
	 * Return a total count of points.
	 * @return
	 */
	public int getPointCount() {
		return pointCounts[0] + pointCounts[1] + pointCounts[2];
	}
	
	int getPointCountAt(int index) {
		return pointCounts[index];
	}

	/**
	 * Export the total node count.
	 * @return
	 */
	public int getNodeCount() {
		return this.nodeCount;
	}

	public int getLastIndex() {
		return lastIndex;
	}
	
	void setLastIndex(int index) {
		lastIndex = index;
	}


	public int getSize() {
		return size;
	}

	public int getOtherCount() {
		return otherCount;
	}

	public int getGeometryCount() {
		return geometryCount;
	}

	public int getPmiCount() {
		return pmiCount;
	}

	public int getVisibleCount() {
		return visibleCount;
	}

	
	/**
	 * Get the root node in this view tree.  The root node is guaranteed to be created
	 * when the tree is initially constructed.
	 * @return root node of the view tree
	 */
	public ViewNode getRoot() {
		return this.rootNode;
	}
	
	/*
	 * Finding a ViewNode given the associated VueEntity
	 */
	
	/**
	 * Get the ViewNode associated with the given entity.
	 * @param entity
	 * @return the associated ViewNode, or null if not found
	 */
	public ViewNode getNode(VueEntity entity) {
		return (ViewNode)this.nodeMap.get(entity);
	}

	/**
	 * Get an iterator over the entire tree.
	 * @return
	 */
	public NodeIterator iterateAll() {
		return iterate(null);
	}
	
	/**
	 * Create an iterator over the nodes in the tree, using the given filter.
	 * @return
	 */
	public NodeIterator iterate(NodeFilter filter) {
		return iterateFrom(filter, getRoot());
	}

	/**
	 * Create an iterator over the subtree starting from the given node,
	 * using the given filter.
	 * @param filter
	 * @param startNode
	 * @return
	 */
	public NodeIterator iterateFrom(NodeFilter filter, ViewNode startNode) {
		return iterateFromOrdered(filter, startNode, false);
	}
	
	/**
	 * Create an iterator over the subtree starting from the given node, but allowing
	 * nodes to be sorted if <code>doSort</code> is <code>true</code>.
	 * @param filter
	 * @param startNode
	 * @param doSort
	 * @return
	 */
	public NodeIterator iterateFromOrdered(NodeFilter filter, ViewNode startNode, boolean doSort) {
		return iterateFromLevel(filter, startNode, doSort ? 1 : 0);
	}
	
	/**
	 * <li>If level == 0, iterate over the subtree.
	 * <li>Else iterate over the whole tree, sorted with level as sort mode.
	 * @param filter
	 * @param startNode
	 * @param level
	 * @return
	 */
	public NodeIterator iterateFromLevel(NodeFilter filter, ViewNode startNode, int level) {
		if (level == 0) {
			ViewNode baseNode = startNode == null ? getRoot() : startNode;
			return new TreeWalker(filter, baseNode, false);	
		}
		
		return sortedIterate(filter, level);
	}
	
	/**
	 * Remove the ViewNode associated with the given entity.
	 * @param entity
	 */
	public void removeEntity(VueEntity entity) {
		removeNode(getNode(entity));
	}
	
	public synchronized void removeNode(ViewNode node) {
		if (node == null || node == this.rootNode) {
			return;
		}
		ViewNode parentNode = node.getParent();
		if (parentNode != null) {
			parentNode.removeChild(node);
		}
		unlinkNode(node);
		// The iterator is built after the node has been detached from its parent, but it still
		// walks the node's own children, so the entire subtree is removed.
		NodeIterator iter = iterateFrom(null, node);
		while (iter.hasNext()) {
			unlinkNode(iter.next());
		}
	}
	/**
	 * Unlink the given node from the nodeList and element mapping.
	 * @param node
	 */
	private void unlinkNode(ViewNode node) {
		nodeMap.remove(node.getEntity());
		// This works through SortItem.equals on a temporary wrapper, so the wrapper
		// holding this node is removed.
		nodeList.remove(new SortItem(node));
		size--;
		if (node.getGeometry() != null) {
			switch (node.getEntity().getType()) {
				case 5:
					geometryCount--;
					break;
				case 6:
					pmiCount--;
					break;
				default:
					otherCount--;
			}
		}
	}
	
	/*
	 * Customization parameters
	 */
	
	private int getSortMode() {
		return sortMode;
	}

	/**
	 * @param maxDistance the new maximum distance
	 */
	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	/**
	 * Get the maximum distance of this tree.
	 */
	public double getMaxDistance() {
		return this.maxDistance;
	}

	/**
	 * @param detailScale the new detailScale value
	 */
	public void setDetailScale(double detailScale) {
		this.detailScale = detailScale;
	}

	/**
	 * Get the detail scale of this tree.
	 */
	public double getDetailScale() {
		return this.detailScale;
	}
	
	public int getCompletionPercent(boolean faceless) {
		if (faceless) {
			int nodes = this.nodeCount;
			int remainder = getOtherCount() + getPmiCount() + getGeometryCount();

			// Returns 0 when no nodes have been counted or none have geometry, which avoids
			// division by zero.
			if (nodes == 0 || remainder == 0) {
				return 0;
			}

			// Example: visible 5 of remainder 10, and points 40 of nodeCount 80, gives 0.5 × 0.5 ×
			// 100 = 25.
			double partial = (double) this.visibleCount / remainder
				* ((double) getPointCount() / nodes) * 100;
			// round up below 51, down otherwise
			int completion = (int) (partial < 51 ? Math.ceil(partial) : Math.floor(partial));

			return Math.min(completion, 100);
		} else {
			int faceCount = this.getFaceCount();
			int lineCount = this.getLineCount();
			int pointCount = this.getPointCount();
			
			if (faceCount == 0) {
				return 0;
			}
			
			// More points than faces, or a point count equal to the node count, is reported as 0%.
			if (faceCount < pointCount || pointCount == this.nodeCount) {
				return 0;
			}
			else {			
				// Example: 30 points over 120 faces gives 25.
				return Math.min((pointCount * 100) / faceCount, 100);
			}
		}
	}
	
	public void setSortEnabled(boolean flag) {
		this.sortEnabled = flag;
		if (this.sortEnabled) {
			this.sortedBy = 0;
		}
	}

	public boolean isSortEnabled() {
		return this.sortEnabled;
	}
	
	/*
	 * Node sorting support
	 */
	
	/**
	 * Construct an iterator that traverses this view tree sorted by the given mode.
	 * The entire tree must be extracted first.
	 * @param filter
	 * @param mode the sort mode
	 * @return
	 */
	NodeIterator sortedIterate(NodeFilter filter, final int mode) {
		final long start = System.currentTimeMillis();
		// The shared node list is re-sorted only when the mode changes; sortMode is set before
		// sorting because compareTo reads it.
		if (this.sortedBy != mode) {
			synchronized (this) {
				final SortItem[] list = new SortItem[nodeList.size()];
				nodeList.toArray(list);
				this.sortMode = mode;
				Util.sort(list, "MergeSort");
				 final long elapsed = System.currentTimeMillis(); 
				nodeList.clear();
				for (int i=0; i<list.length; ++i) {
					nodeList.add(list[i]);
				}
				this.sortedBy = mode;
			}
		}
		return new NodeIterator() {		
			// This iterator runs over the live nodeList; inserting or removing nodes while it is
			// in use can make it fail.
			final Iterator nodes = nodeList.iterator();
			ViewNode pending = null;
			public boolean hasNext() {
				// Locked on the tree, so filtering each node is serialized with additions,
				// removals and sorting.
				synchronized (ViewTree.this) {
					while (pending == null && nodes.hasNext()) {
						SortItem item = (SortItem) nodes.next();
						pending = item.node;
						if (filter != null && !filter.accept(pending)) {
							pending = null;
						}
					}
					return pending != null;
				}
			}
			public ViewNode next() {
				if (!hasNext()) {
					throw new NoSuchElementException("ViewTree Iterator");
				}
				ViewNode node = pending;
				pending = null;
				return node;
			}
			public void close() {
				// nothing to do
			}
		};
	}

	// wrapper
	private class SortItem implements Orderable {
		private ViewNode node;
		SortItem(ViewNode node) {
			this.node = node;
		}
		public ViewNode getNode() {
			return node;
		}
	
		/**
		 * Compare the sort keys of the two nodes, chosen by the tree's sort mode.
		 * @param entry
		 * @return
		 */
		public boolean le(Orderable entry) {
			final SortItem item = (SortItem) entry;
			final int mode = getSortMode();

			if (mode == MODE_TWO) {
				// Mode two orders by distance, mode three by screen size with the comparison
				// reversed, and every other mode by sort order.
				return item.node.getDistance() <= node.getDistance();
			} else if (mode == MODE_THREE) {
				return item.node.getScreenSize() >= node.getScreenSize();
			} else {
				return item.node.getSortOrder() <= node.getSortOrder();
			}
		}
	
		public boolean equals(Object obj) {
			if (obj instanceof SortItem) {
				return this.node.equals(((SortItem)obj).node);
			}
			return false;
		}	
	}

	private static class ArrayNodeIterator implements NodeCursor {
		private final SortItem [] items;
		private int index = 0;
		private ArrayNodeIterator(SortItem [] items) {
			this.items = items;
		}
		public boolean hasNext() {
			return index < items.length;
		}
		public ViewNode next() {
			if (index < items.length) {
				return (items[index++]).getNode();
			}
			throw new NoSuchElementException("View node iterator");
		}
	}
	
	/*
	 * Iterators
	 */
	private class TreeWalker implements NodeIterator {
		private final ArrayList stack = new ArrayList(0);
		private final NodeFilter filter;
		private int mark = 0;
		private ViewNode nextNode = null;
		private boolean depthFirst = false;
	
		TreeWalker(NodeFilter filter, ViewNode startNode) {
			this(filter, startNode, false);
		}
		
		TreeWalker(NodeFilter filter, ViewNode startNode, boolean depthFirst) {
			this.filter = filter;
			this.depthFirst = depthFirst;
			pushCursor(cursorOf(startNode));
		}
		
		private final void pushCursor(NodeCursor cursor) {
			if (cursor != null && cursor.hasNext()) {
				stack.add(cursor);
			}
		}
		
		public boolean hasNext() {
			
			// do we have a stored node
			if (nextNode != null) {
				// use the already valid node
				return true;
			}
			// check the stack
			while (stack.size() > 0) {
				// select the bottom NodeCursor when depthFirst, else the top one
				final int top = depthFirst ? 0 : stack.size() - 1;
				final NodeCursor cursor = (NodeCursor) stack.get(top);
				// look for a node accepted by the filter in this NodeCursor
				while (cursor.hasNext()) {
					final ViewNode node = cursor.next();
					if (filter == null || filter.accept(node)) {
						// save the node for use when next is called
						nextNode = node;
						return true;
					}
				}
				// the NodeCursor is exhausted, remove it
				stack.remove(top);
			}
			return false;
		}
		
		public ViewNode next() {
			if (!hasNext()) {
				throw new NoSuchElementException("ViewTree Iterator");
			}
			final ViewNode node = nextNode;
			nextNode = null;
			// the default start to add nodes is right after the current set
			mark = stack.size();
			// now push the child node iterator
			pushCursor(cursorOf(node));
			return node;
		}
		public void close() {
			// if no node is pending, drop the cursors pushed
			// after the mark.
			if (nextNode == null) {
				while (mark < stack.size()) {
					stack.remove(stack.size() - 1);
				}
			}
		}

		/**
		 * Get a cursor for use in iterating.
		 * @param node
		 * @return
		 */
		private NodeCursor cursorOf(ViewNode node) {
			NodeCursor cursor = node.getChildren();
			// In depth-first mode, children are sorted whenever there are more than one, using the
			// tree's current sort mode.
			if (depthFirst && node.getChildCount() > 1) {
				ArrayList list = new ArrayList();
				while (cursor.hasNext()) {
					list.add(new SortItem(cursor.next()));
				}
				int size = list.size();
				if (size > 0) {
					SortItem [] items = (SortItem[]) list.toArray(new SortItem[size]);
					Util.sort(items, "MergeSort");
					cursor = new ArrayNodeIterator(items);
				}
			}
			return cursor;
		}
	}
	
}
