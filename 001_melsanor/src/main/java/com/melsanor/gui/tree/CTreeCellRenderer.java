/*
 * An empty marker interface that groups tree cell renderers under one type.
 */
package com.melsanor.gui.tree;

public interface CTreeCellRenderer
{
}
