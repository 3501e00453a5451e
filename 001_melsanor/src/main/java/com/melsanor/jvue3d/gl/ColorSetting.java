package com.melsanor.jvue3d.gl;

import java.awt.Color;

/**
 * This class represents an immutable color paint setting.
 */
class ColorSetting{
    private final Color color;
    private final double transparency;
    private final boolean visible;
    private final PMIRenderVisitor owner;

    /**
     * Creates a new instance.
     */
    public ColorSetting(PMIRenderVisitor owner,Color color,double transparency,boolean visible){
        this.owner=owner;
        this.color=color;
        this.transparency=transparency;
        this.visible=visible;
    }//ColorSetting

    /**
     * Returns {@code true} if visible.
     */
    public boolean isVisible(){
        return visible;
    }//isVisible

    /**
     * Returns the color value of this paint setting.
     */
    public Color getColor(){
        return color;
    }//getColor

    /**
     * Returns the transparency value of this paint setting.
     */
    public double getTransparency(){
        return transparency;
    }//getTransparency



}//ColorSetting
