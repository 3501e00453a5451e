package com.melsanor.markupbean;

/**
 * Vertex3DSpec - <code>Vertex3DSpec</code> is the measure spec of a
 * 3D vertex markup.
 * 
 */
public class Vertex3DSpec extends MeasureSpec
{
    /**
     * Copies an existing measure spec and changes only the entity class it produces.
     */
    public Vertex3DSpec(MeasureSpec measureSpec)
    {
        super(measureSpec);
    }

    @Override
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.Markup3DVertex";
    }

}
