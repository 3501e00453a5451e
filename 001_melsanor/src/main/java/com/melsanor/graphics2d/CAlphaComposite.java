package com.melsanor.graphics2d;

/**
 * Porter-Duff composite with a constant alpha; the rules are those of java.awt.AlphaComposite.
 */
public interface CAlphaComposite extends CComposite
{
    /**
     * This is one of the java.awt.AlphaComposite rule constants, such as SRC_OVER.
     */
    public int getRule();

    /**
     * The constant alpha is in the range 0 to 1.
     */
    public float getAlpha();
}
