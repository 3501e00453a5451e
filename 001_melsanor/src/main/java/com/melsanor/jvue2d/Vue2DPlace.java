package com.melsanor.jvue2d;

/**
 * An entity that marks a place of the design, shown with a browse tip.
 */
public interface Vue2DPlace extends Vue2DEntity
{
}
