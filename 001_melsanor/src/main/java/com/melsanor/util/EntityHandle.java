package com.melsanor.util;

/**
 * Class for handling the structure of JV entity handles. <br> <br>
 *
 * The First byte of this structure is the type of an entity. The others contain the entity ID. <br>
 */
public class EntityHandle {

    public final static int INVALID_HANDLE = Integer.MAX_VALUE;
    public final static int HANDLE_MASK = 0x7FFFFFFF;

    /**
     * Extracts an entity type from the handle.
     *
     * @param handle an entity handle for which to extract the type
     * @return the entity type portion of the handle.
     */
    public static int getType(int handle) {
	// Masks off the sign bit, so the type is bits 24-30, in the range 0..127.
	return (handle >> 24) & 0x7F;
    }

    /**
     * Extracts an entity ID from the handle.
     *
     * @param handle an entity handle for which to extract the ID
     * @return the entity ID portion of the handle.
     */
    public static int getID(int handle) {
	// Low 24 bits, in the range 0..16777215.
	return handle & 0xFFFFFF;
    }

    /**
     * Makes a handle from a type and ID
     *
     * @param type the type portion of the new handle
     * @param objID the objID portion of the new handle
     * @return the new handle composed of the type and ID
     */
    public static int getHandle(int type, int objID) {
	// Out-of-range parts are masked, not rejected: getHandle(3, 0x1000005) gives 0x03000005.
	return ((type & 0x7F) << 24) | (objID & 0xFFFFFF);
    }

    public static boolean isValid(int handle) {
        // Valid only if the sign bit is clear and the handle is not MAX_VALUE, which is type 127
        // with ID 0xFFFFFF. Every negative handle is invalid.
        return handle != INVALID_HANDLE && (handle | HANDLE_MASK)==HANDLE_MASK;
    }

}
