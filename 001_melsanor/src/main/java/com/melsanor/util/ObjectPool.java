package com.melsanor.util;

/** This class generically implements an object pool.
 *   <ol>
 *   <li> getState() returns the position of the next object to hand out, and restoreState() sets it
 *   back, so the objects handed out since then are handed out again by later calls to getObject(). </li>
 *   <li> create() is only called for a slot that is still empty; the pool grows when it is full.</li>
 *   </ol>
 */
public abstract class ObjectPool {

    private Object[] slots;
    private int nextIndex;
    private int growStep;

    // creates a new object for an empty slot of the pool
    protected abstract Object create();

    public ObjectPool (int initSize, int growStep) {
        allocate( initSize, growStep );
    }

    public ObjectPool () {
        allocate( 10, 10 );
    }

    private void allocate ( int initSize, int growStep ) {
        this.growStep = growStep;
        slots = new Object[initSize];
    }

    private void grow() {
        // Growth past 1000 slots is logged as an error but still happens, so the pool has no upper
        // bound.
        if ( slots.length > 1000 ) {
            Messages.error( new StringBuffer().append( "There is a lot of object allocated in ObjectPool.ensureCapacity, class: " ).
                            append( this.getClass().getName() ).append( " Potential memory leak situation" ).toString() );
        }
        int size = slots.length;
        // The pool grows by the fixed step only; with a step of 10 a full pool of 10 becomes 20.
        Object[] newSlots = new Object[size + growStep];
        System.arraycopy( slots, 0, newSlots, 0, size );
        slots = newSlots;
    }

    public int getState() {
        return nextIndex;
    }

    public void restoreState( int newIndex ) {
        // Objects handed out after the saved index are handed out again, so a caller must not
        // still hold them after restoring; any index is accepted unchecked.
        nextIndex = newIndex;
    }

    public Object getObject() {
        if ( nextIndex >= slots.length ) {
            grow();
        }
        // A slot that was filled once is reused as it is; the pool does not reset it.
        Object object = slots[nextIndex];
        if ( object == null ) {
            object = create();
            slots[nextIndex] = object;
        }
        nextIndex++;
        return object;
    }

}  //  end of ObjectPool.java
