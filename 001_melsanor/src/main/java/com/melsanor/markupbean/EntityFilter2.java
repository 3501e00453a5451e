package com.melsanor.markupbean;

/**
 * An interface defining a filter for <code>MarkupEntity</code>. The <code>accept</code>
 * method of a concrete implementation of <code>EntityFilter2</code> is used
 * to determine which elements will be retrieved by a caller.
 *
 * @see #accept
 */
public interface EntityFilter2
{
    // ------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------

    /**
     * Returns a <i>boolean</i> value indicating if the given entity should
     * be selected. This filter is used to select entities that match a set
     * of criteria.
     *
     * @param element Element to test for acceptance.
     *
     * @return Flag indicating if the element is acceptable or not.
     */
    public boolean accept(MarkupEntity element);
}
