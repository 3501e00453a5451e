/*
 * Integer type codes; PlacementInfo uses TYPE_TWO as its default type.
 */
package com.melsanor.markupbean;

public interface ShapeModes
{
        public static final int TYPE_NONE   = 0;
        public static final int TYPE_ONE    = 1;
        public static final int TYPE_TWO    = 2;
}
