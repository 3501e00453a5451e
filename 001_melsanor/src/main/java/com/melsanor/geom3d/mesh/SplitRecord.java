package com.melsanor.geom3d.mesh;

import java.io.Serializable;

/**
 * Stores one split operation.<br>
 * <br>
 */
class SplitRecord
    implements Cloneable, Serializable
{
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** List of changed polygon indices */
    private int[] firstArray = null;
    /** Signed values of new polygons that indicate a polygon orientation swap */
    private int[] secondArray = null;
    /** First list size */
    private int firstCount = 0;
    /** Second list size */
    private int secondCount = 0;
    /** The owner of this split record */
    private final VertexNeighborhood owner;
    /**
     * Creates a new split with NULL values.<br>
     * @param o - the owner of this record
     */
    SplitRecord(VertexNeighborhood o)
    {
        // Arrays start null with zero counts, and the counts may be smaller than the array
        // lengths.
        owner = o;
        firstArray = null;
        secondArray = null;
        firstCount = 0;
        secondCount = 0;
    }
    /**
     * Returns the firstArray.<br>
     * @return        firstArray
     */
    final int[] getFirstArray()
    {
        return firstArray;
    }
    /**
     * Returns the firstCount.<br>
     * @return        firstCount
     */
    final int getFirstCount()
    {
        return firstCount;
    }
    /** 
     * Sets first arrays
     * @param        count - number of elements
     * @param        array - arrays
     */
    void setFirst(int count, int[] array)
    {
        firstCount = count;
        firstArray = array;
    }
    /**
     * Returns the secondCount.<br>
     * @return        secondCount
     */
    final int getSecondCount()
    {
        return secondCount;
    }
    /**
     * Returns the secondArray.<br>
     * @return        secondArray
     */
    final int[] getSecondArray()
    {
        return secondArray;
    }
    /**
     * Sets second array
     * @param        count - number of elements
     * @param        array - arrays
     */
    void setSecond(int count, int[] array)
    {
        secondCount = count;
        secondArray = array;
    }
    /**
     * Clones this split record.<br>
     * @return        the clone
     */
    protected Object clone()
        throws java.lang.OutOfMemoryError
    {
        SplitRecord sr = new SplitRecord(owner);
        sr.setSecond(getSecondCount(), getSecondArray());
        // Both arrays are copied to their count length, replacing the references set just above.
        // For example, a count of 3 in a 16-slot array gives a 3-slot copy.
        int[] secondOne = new int[getSecondCount()];
        System.arraycopy(getSecondArray(), 0, secondOne, 0, secondOne.length);
        sr.setSecond(getSecondCount(), secondOne);
        int[] firstOne = new int[getFirstCount()];
        System.arraycopy(getFirstArray(), 0, firstOne, 0, firstOne.length);
        sr.setFirst(firstOne.length, firstOne);
        return sr;
    }
    /**
     * Compares another object to this one.<br>
     * @param object
     */
    public boolean equals(Object object)
    {
        // Only the counted entries are compared; the owner and any array slots past the counts are
        // ignored.
        if(!(object instanceof SplitRecord)) {
            return false;
        }
        SplitRecord sr = (SplitRecord) object;
        if((getFirstCount() != sr.getFirstCount())   ||
           (getSecondCount() != sr.getSecondCount())) {
            return false;
        }
        int index = 0;
        for(index = 0; index < getSecondCount(); ++index) {
            if(getSecondArray()[index] != sr.getSecondArray()[index]) {
                break;
            }
        }
        if(index != getSecondCount()) {
            return false;
        }
  
        for(index = 0; index < getFirstCount(); ++index) {
            if(getFirstArray()[index] != sr.getFirstArray()[index]) {
                break;
            }
        }
        return (index == getFirstCount());
    }
}
