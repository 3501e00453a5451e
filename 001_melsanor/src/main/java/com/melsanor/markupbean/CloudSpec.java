package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * An CloudSpec object describes the state of a MarkupCloud entity. The
 * application uses this spec to create a MarkupCloud entity (i.e. createEntity)
 * or to modify the state of an existing MarkupCloud entity (i.e. modifyEntity)
 */
public class CloudSpec extends RectangleSpec
{
    static final long serialVersionUID = -2283323250936391885L;

    /**
     * Constructs a CloudSpec from a MarkupEntitySpec and rectangle data.
     * 
     * @param spec
     *            provides the MarkupEntitySpec
     * @param rectangle_data
     *            represents the definition of a four sided polygon rectangle
     */
    public CloudSpec(MarkupEntitySpec spec, PAN_Rectangle rectangle_data)
    {
        // The rectangle is handled entirely by RectangleSpec; only the entity class changes.
        super(spec, rectangle_data);
    }

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupCloud";
    }
}
