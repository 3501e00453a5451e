/*
 * Doubly linked list node carrying an element plus next and previous links. toString prints the
 * element and the hash codes of both neighbours, so it needs both links to be non-null.
 */
package com.melsanor.util;

class LinkedNode
{
    Object element;

    LinkedNode next;

    LinkedNode previous;

    LinkedNode(Object obj, LinkedNode nxt, LinkedNode prev)
    {
        super();
        this.element = obj;
        this.next = nxt;
        this.previous = prev;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("elem: ").append(this.element);
        sb.append("  next: ").append(this.next.hashCode());
        sb.append(" prev: ").append(this.previous.hashCode());
        return sb.toString();
    }
}
