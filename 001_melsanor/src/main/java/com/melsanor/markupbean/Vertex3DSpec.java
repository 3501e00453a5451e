package com.melsanor.markupbean;

/**
 * A <code>Vertex3DSpec</code> is used to store the
 * attributes of a new Markup3DVertex.
 *
 */

public class Vertex3DSpec extends MeasureSpec
{

    static final long serialVersionUID = 2895436721432402721L;

    /**
     * The measurement attributes are copied from an existing MeasureSpec; only the entity class
     * differs.
     */
    public Vertex3DSpec(MeasureSpec ms)
    {
	super(ms);
    }

    public String getEntityClassName()
    {
 	return "com.melsanor.markupbean.Markup3DVertex";
    }

}
