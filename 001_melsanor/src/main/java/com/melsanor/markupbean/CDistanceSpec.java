package com.melsanor.markupbean;

/**
 * An MeasureSpec object describes the state of the MarkupCDistance entity. The
 * application uses this spec to create a MarkupCDistance entity (i.e. createMarkupCDistance)
 * or to modify the state of an existing MarkupCDistance entity (i.e. modifyMarkupCDistance)
 */
public class CDistanceSpec extends MeasureSpec
{
    /**
     * Adds no state beyond MeasureSpec; the subclass selects the entity class.
     */
    public CDistanceSpec(MeasureSpec spec)
    {
        super(spec);
    }

	static final long serialVersionUID = 8912251737060039552L;

    /**
     * Names the entity class this spec creates or modifies; AreaSpec overrides it.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupCDistance";
    }
}
