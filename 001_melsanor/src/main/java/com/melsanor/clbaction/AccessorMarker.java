package com.melsanor.clbaction;

/**
 * Parameter type of the package-level MenuItemListener constructor.
 */
class AccessorMarker {
}
