/*
 * Enumerates a LinkedList's elements in order, starting at the node after the list's header and
 * following next links.
 */
package com.melsanor.util;

import java.util.Enumeration;

class LinkedListEnumeration
    implements Enumeration
{
    private final LinkedList list;
    private LinkedNode cursor;

    /**
     * Constructor for LinkedListEnumeration
     * @param list LinkedList
     */
    LinkedListEnumeration(LinkedList list)
    {
        super();
        this.list = list;
        this.cursor = LinkedList.getHeader(list).next;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
        // Either a null link or a node whose element is null ends the walk, so a null stored in
        // the list hides every element after it.
        return ((this.cursor != null) && (this.cursor.element != null));
    }

    /*
     * (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement()
    {
        Object obj = this.cursor.element;

        this.cursor = this.cursor.next;
        return obj;
    }
}
