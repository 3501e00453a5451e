package com.melsanor.job;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides priority based FIFO for request queus
 */
public class PriorityBasedQueue {

    /** A vector of all request entries*/
    private Vector entries;

    /**
     * Constructor
     */
    public PriorityBasedQueue() {
        this.entries = new Vector();
    }

    /**
     * Pushes new request into the queue
     * @param request Request
     * @param priority Request priority
     */
    public void push(Object request, double priority) {
        // Higher priority values are served first; equal priorities keep FIFO order.
        QueueEntry entry = new QueueEntry(this, request, priority);
        // Priority 0 always goes to the tail, even behind lower (negative) priorities.
        if (priority == 0d) {
            this.entries.addElement(entry);
        } else {
            // Scans from the tail so the new entry lands after all entries of equal or higher
            // priority; for example, pushing 2 into [5,2,1] gives [5,2,2,1].
            for (int i = entries.size() - 1; i >= 0; i--) {
                QueueEntry left = (QueueEntry)this.entries.elementAt(i);
                if (QueueEntry.getPriority(left) >= priority) {
                    this.entries.insertElementAt(entry, i + 1);
                    return;
                }
            }
            // Reached when every entry has lower priority, so the new entry becomes the head.
            this.entries.insertElementAt(entry, 0);
        }
    }


    /**
     * Gets the index of the element in the queue
     * @param request Request
     * @return Index of the queue entry with the given request, or -1 if
     * no such is found
     */
    public int indexOf(Object request) {
        for (int i = 0; i < this.entries.size(); i++) {
            QueueEntry e = (QueueEntry)this.entries.elementAt(i);
            // Uses equals(), so an equal but distinct request matches; a null stored request
            // throws NullPointerException.
            if (QueueEntry.getRequest(e).equals(request))
                return i;
        }
        return -1;
    }

    /**
     * Removes the element with the given index
     * @param index Index of the element in the queue
     */
    public void removeElementAt(int index) {
        this.entries.removeElementAt(index);
    }

    /**
     * Gets elements as an enumeration
     * @return An enumeration of queue entries
     */
    public Enumeration elements() {
        // This exposes the live vector; entries change under any caller iterating it.
        return this.entries.elements();
    }

    /**
     * Gets the first request in the queue and removes it from the queue
     * @return Request or null if queue is empty
     */
    public Object get() {
        Object request = null;

        // No locking is done here; callers synchronize on the queue.
        if (this.entries.size() > 0) {
            QueueEntry entry = (QueueEntry)this.entries.elementAt(0);
            this.entries.removeElementAt(0);
            request = QueueEntry.getRequest(entry);
        }

        return request;
    }

    /**
     * Gets the size of the queue
     * @return Queue size
     */
    public int size() {
        return this.entries.size();
    }

    /**
     * Removes all the elements from the queue
     */
    public void clear() {
        this.entries.removeAllElements();
    }

}
