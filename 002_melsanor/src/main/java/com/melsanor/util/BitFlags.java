package com.melsanor.util;

/**
 * Manipulate bit flags The class can be used correctly only in the case if 'flags' value is
 * nonnegative. <br />
 * Example of using the class:<br />
 * 
 * <pre>
 * <code>
 *  public class ClassWithBitFlags {
 *      private BitFLags flags = new BitFlags();
 *      itn MY_BASE_FLAG = 0x0001; // You can't use 0x000 or 0xFFFF
 * 
 *      public void a_business_logics_method(){
 *          ...
 *          flags.add(MY_FLAG); // setting bit(s) via flags
 *          ...
 *          if (flags.hasAny(MY_FLAG)) // checking bit(s) via flags
 *          if (flags.hasAll(ALL_MY_FLAGS))
 *          ...
 *          flags.del(NOT_MY_FLAG); // deleting bit(s) via flags
 *          ...
 *      }
 *  }
 * </code>
 * </pre>
 * 
 * <br/>
 * Using of BitFlags for data exchange:<br/>
 * 
 * <pre>
 * <code>
 *  public void someMethod(Object param1, BitFlags ioFlags){
 *      ...
 *      if( ioFlags.hasAny(SOME_FLAG) ) doSomething1();
 *      if( ioFlags.hasAll(ALL_SOME_FLAGS) ) doSomething2();
 *      ...
 *      ioFlags.add(ANOTHER_FLAG); // sets ANOTHER_FLAG in ioFlags
 *  }
 * </code>
 * </pre>
 */
public class BitFlags {
    /**
     * Zero means no bit is set; hasAny compares against it.
     */
    public static final int SPOPTION_NONE = 0;

    /**
     * Hold bit values
     */
    private int flags;

    /**
     * Creates new <code>BitFlags</code> object with <code>flags == 0</code>
     */
    public BitFlags() {
        this(SPOPTION_NONE);
    }

    /**
     * Creates new <code>BitFlags</code> object with <code>flags == inFlag</code>
     */
    public BitFlags(int inFlags) {
        // The field starts at zero and then takes the given value through set, the one place that
        // writes it.
        flags = SPOPTION_NONE;
        set(inFlags);
    }

    /**
     * Get flag value
     * 
     * @return <code>flags</code> value
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Set flag value
     * 
     * @param inFlags new <code>flags</code> value
     */
    public void set(int inFlags) {
        flags = inFlags;
    }

    /**
     * Checks if the <code>flags</code> contain any of requested bit
     * 
     * @param inMask bit mask to check
     * @return true if <code>flags</code> has at least one bit setted in <code>inMask</code>, false
     *         otherwise
     */
    public boolean hasAny(int inMask) {
        // Example: flags 0b0101 and mask 0b0011 share bit 0, so the result is true. A zero mask
        // always gives false.
        return (getFlags() & inMask) != SPOPTION_NONE;
    }

    /**
     * Checks if the <code>flags</code> contain all requested bits
     * 
     * @param inMask bit mask to check
     * @return true if <code>flags</code> has all of the bits set in <code>inMask</code>
     */
    public boolean hasAll(int inMask) {
        // Every bit outside the mask is forced to 1, so the result is all ones only if every mask
        // bit is set in flags. Example: flags 0b0111 and mask 0b0101 give true. A zero mask always
        // gives true.
        return (getFlags() | ~inMask) == 0xFFFFFFFF;
    }

    /**
     * Adds requested bits to <code>flags</code>
     * 
     * @param inAdd bit mask to add into <code>flags</code>
     */
    public void add(int inAdd) {
        set((getFlags() | inAdd));
    }

    /**
     * Removes requested bits from the <code>flags</code>
     * 
     * @param inRemove bit mask ro remove from <code>flags</code>
     */
    public void del(int inRemove) {
        set((getFlags() & ~inRemove));
    }

    /**
     * Combine the <code>flags</code> and <code>inFlags</code> (logical OR)
     * 
     * @param inFlags <code>BitFlags</code> object to combine with.
     */
    public void union(BitFlags inFlags) {
        // Union is a bitwise OR; intersect works the same way with a bitwise AND.
        add(inFlags.getFlags());
    }

    /**
     * Intersect the <code>flags</code> and <code>inFlags</code> (logical AND)
     * 
     * @param inFlags <code>BitFlags</code> object to combine with.
     */
    public void intersect(BitFlags inFlags) {
        set(getFlags() & inFlags.getFlags());
    }
}
