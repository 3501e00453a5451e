package com.melsanor.markupbean;

/**
 * An GroupSpec object describes the state of a MarkupGroup entity. The
 * application uses this spec to create a MarkupGroup entity (i.e. createEntity)
 * or to modify the state of an existing MarkupGroup entity (i.e. modifyEntity)
 */
public class GroupSpec extends MarkupEntitySpec
{
	
    static final long serialVersionUID = 1512673052498660076L;

    /**
     * Adds no state; only the entity class is selected.
     */
    public GroupSpec(MarkupEntitySpec spec)
    {
        super(spec);
    }

   
    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupGroup";
    }
}
