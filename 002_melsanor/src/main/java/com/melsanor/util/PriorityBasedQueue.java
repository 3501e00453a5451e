package com.melsanor.util;

import java.util.Vector;

/**
 * Class to store Objects based on their priority. Similar to Queue except priority can be supplied
 * for the objects being added. These objects will be retreived based on their priorities. For
 * objects with equal priorities normal queue ordering is followed. This class is not synchronized!
 */
public class PriorityBasedQueue {

    /**
     * Storage for the queue items.
     */
    private Vector entries = new Vector();

    /**
     * Adds a new object to the queue with inPriority.
     */
    public void push(Object inObject, double inPriority) {
        QueueEntry entry = new QueueEntry(this, inObject, inPriority);

        int i;
        for (i = entries.size() - 1; i >= 0; i--) {
            // The scan runs from the tail, and the new entry goes after the last entry with an
            // equal or higher priority. Higher values come out first, and equal ones keep arrival
            // order; for example, pushing 1, 3, 1 yields 3, 1, 1.
            if (QueueEntry.getPriority((QueueEntry) entries.elementAt(i)) >= inPriority) {
                entries.insertElementAt(entry, i + 1);
                break;
            }
        }
        // No entry is ranked at or above the new one, so it goes to the front.
        if (i < 0) {
            entries.insertElementAt(entry, 0);
        }
    }

    /**
     * Tries to find inObject in the queue and returns its index. Returns -1 if it is not in the
     * queue
     */
    public int indexOf(Object inObject) {
        for (int i = 0; i < entries.size(); i++) {
            // Matching uses equals on the stored object, so a null entry would throw here.
            if (QueueEntry.getObject((QueueEntry) entries.elementAt(i)).equals(inObject)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first item in the queue and removes it from the queue.
     */
    public Object get() {
        if (entries.size() > 0) {
            QueueEntry entry = (QueueEntry) entries.elementAt(0);

            entries.removeElementAt(0);

            return QueueEntry.getObject(entry);
        }
        // An empty queue gives null, which cannot be told apart from a stored null.
        return null;
    }

    /**
     * Returns the number of items in the queue.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Clears the queue.
     */
    public void clear() {
        entries.removeAllElements();
    }
}
