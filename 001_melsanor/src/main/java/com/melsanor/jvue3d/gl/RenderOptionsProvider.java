package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;

/**
 * This interface represents a component or object that provides
 * render options associated with a current drawing operation.
 */
interface RenderOptionsProvider{

    /**
     * Get the current RenderOptions associated with this painter or null if none
     * is set.
     */
    public RenderOptions getRenderOptions();



}//RenderOptionsProvider
