package com.melsanor.graphics;

/**
 * AccessTag is an empty class passed to package-private constructors
 * to mark that they were called from a known source.
 */
class AccessTag
{
    /**
     * Package-private, so only classes in this package can create tags.
     */
    AccessTag() { }
}
