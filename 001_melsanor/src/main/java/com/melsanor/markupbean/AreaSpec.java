package com.melsanor.markupbean;

/**
 * An MeasureSpec object describes the state of the MarkupArea entity. The
 * application uses this spec to create a MarkupArea entity (i.e. createArea)
 * or to modify the state of an existing MarkupArea entity (i.e. modifyArea)
 */
public class AreaSpec extends CDistanceSpec
{

    /**
     * Adds no state; only the entity class name differs from CDistanceSpec.
     */
    public AreaSpec(MeasureSpec spec)
    {
        super(spec);
    }

	
	static final long serialVersionUID = 7718822437026365372L;

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupArea";
    }
}
