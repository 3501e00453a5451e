package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;

/**
 * An CircleSpec object describes the state of a MarkupCircle entity. The
 * application uses this spec to create a MarkupCircle entity (i.e. createEntity)
 * or to modify the state of an existing MarkupCircle entity (i.e. modifyEntity)
 */
public class CircleSpec extends ArcSpec
{
    static final long serialVersionUID = 4054420886801338226L;

    /**
     * Constructs a CircleSpec from a MarkupEntitySpec and arc data.
     * 
     * @param spec
     *            provides the MarkupEntitySpec
     * @param arc_data
     *            represents the definition of an arc
     */
    public CircleSpec(MarkupEntitySpec spec, PAN_Arc arc_data)
    {
        // Stores the arc data the same way as ArcSpec; a circle differs only in entity class.
        super(spec, arc_data);
    }

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupCircle";
    }
}
