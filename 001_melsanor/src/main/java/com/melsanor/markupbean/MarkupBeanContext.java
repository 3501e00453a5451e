package com.melsanor.markupbean;

/**
 * The context a view gives its markup bean: the persistent properties and resources of the
 * view, as a PropertyHolder.
 */
public interface MarkupBeanContext extends PropertyHolder
{
}
