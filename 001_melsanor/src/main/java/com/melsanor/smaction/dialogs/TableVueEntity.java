/*
 * Wraps a VueEntity for a result cell, reading its name once at construction so that toString,
 * which ResultTableModel.compare sorts by, returns that fixed text.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;

public class TableVueEntity
{
    protected String name;
    protected VueEntity entity;
    private final SMVueSearchDialog dialog;
    
    public TableVueEntity(SMVueSearchDialog _dialog, VueEntity _entity)
    {
        dialog = _dialog;
        entity = _entity;
        name = SMVueSearchDialog.getEntityName( entity);
    }
    
    public VueEntity getEntity()
    {
        return entity;
    }
    
    public String toString()
    {
        return name;
    }
}
