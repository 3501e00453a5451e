package com.melsanor.job;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Queue of objects that may have double based priorities associated with them. 
 * If they do not have a priority associated with them, then the queue is just a FIFO 
 * queue. If they have priorities associated, then they are inserted with the highest priority first.
 */
public class PriorityBasedQueue {
    private Vector entries;
    
    /**
     * Construct an empty queue.
     */
	public PriorityBasedQueue() {
		 entries = new Vector();
	}
	
	/**
	 * Push an object with a non-negative priority
	 * into the queue. If the priority is 0 (default), 
	 * then the object is appended at the end of the queue.
	 * @param item the object to be inserted
	 * @param priority the non-negative priority for this object. 
	 */
	public void push(Object item, double priority) {
        Entry entry = new Entry(item, priority);
        // Priority 0 is appended at the tail, behind everything, including entries with higher
        // priority.
        if (priority == 0) {
            entries.addElement(entry);
        } else {
            for (int i= entries.size() - 1; i >= 0; --i) {
                // Scans from the tail so the new entry goes after every entry with equal or higher
                // priority; entries with the same priority keep FIFO order.
                if (((Entry)entries.elementAt(i)).priority >= priority) {
                    entries.insertElementAt(entry, i+1);
                    return;
                }
            }
            // Reached when every queued entry has a lower priority, so the new entry goes to the
            // head.
            entries.insertElementAt(entry, 0);
        }
	}
	
	/**
	 * @return the index of the given item in the queue, or -1 if it is not queued
	 */
	public int indexOf(Object item) {
		for(int i= 0; i < entries.size(); i++) {
			// Uses the item's equals(), so a null item in the queue throws here.
			if (((Entry)entries.elementAt(i)).item.equals(item)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Removes the element with the given index in the vector of items. 
	 * The size of the vector is reduced by 1.
	 */
	public void removeElementAt(int index) {
		entries.removeElementAt(index);	
	}

    public Enumeration elements() {
        // Not synchronized; callers that change the queue while enumerating it can see an
        // inconsistent view.
        return entries.elements();
    }
    
	/**
	 * @return The next item and removes it from the queue, null if none.
	 */
	public Object get() {
	    if (entries.size() > 0) {
            Entry entry= (Entry)entries.elementAt(0);
            entries.removeElementAt(0);
            return entry.item;
	    }
        return null;	    
	}

    /**
     * @return the number of objects in the queue.
     */
	public int size() {
		return entries.size();
	}

    /**
     * Clear the queue, remove all objects.
     */
	public void clear() {
		entries.removeAllElements();
	}

    private class Entry {
        private Object item;
        private double priority;
		
        Entry(Object item, double priority) {
            this.item= item;
            this.priority= priority;
        }
    }
}
