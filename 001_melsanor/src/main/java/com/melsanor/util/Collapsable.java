package com.melsanor.util;

/**
 * A queued request that may be dropped when an equal request is already waiting.
 */
public interface Collapsable {

    /**
     * @return true if this request may be collapsed into an equal queued one
     */
    public boolean canCollapse();
}
