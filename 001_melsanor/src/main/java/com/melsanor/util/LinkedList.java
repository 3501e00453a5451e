/*
 * Circular doubly linked list whose sentinel header is both head and tail marker. moveToEnd
 * appends new items and moves existing nodes to the tail, and enumeration starts from the header
 * exposed by getHeader.
 */
package com.melsanor.util;

import java.util.Enumeration;

public class LinkedList
{
  private LinkedNode header = new LinkedNode(null, null, null);
  
  public LinkedList()
  {
    this.header.next = this.header;
    this.header.previous = this.header;
  }
  
  /**
   * A null handle appends paramObject1 and returns the new node as its handle for later calls. A
   * non-null handle is unlinked and relinked just before the header, that is at the tail, and null
   * is returned.
   */
  public Object moveToEnd(Object paramObject1, Object paramObject2)
  {
    LinkedNode localLinkedNode1 = (LinkedNode)paramObject2;
    if (localLinkedNode1 == null)
    {
      LinkedNode localLinkedNode2 = new LinkedNode(paramObject1, this.header, this.header.previous);
      localLinkedNode2.previous.next = localLinkedNode2;
      localLinkedNode2.next.previous = localLinkedNode2;
      return localLinkedNode2;
    }
    if (localLinkedNode1 != this.header.previous)
    {
      localLinkedNode1.previous.next = localLinkedNode1.next;
      localLinkedNode1.next.previous = localLinkedNode1.previous;
      localLinkedNode1.next = this.header;
      localLinkedNode1.previous = this.header.previous;
      localLinkedNode1.previous.next = localLinkedNode1;
      localLinkedNode1.next.previous = localLinkedNode1;
    }
    return null;
  }
  
  public Enumeration elements()
  {
    return new LinkedListEnumeration(this);
  }
  
  static LinkedNode getHeader(LinkedList paramLinkedList)
  {
    return paramLinkedList.header;
  }
}
