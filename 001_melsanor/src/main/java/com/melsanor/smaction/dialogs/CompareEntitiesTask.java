/*
 * Background task that compares two entities' attributes for the compare-results dialog. It gets
 * the first entity's displayable attributes as headings and the second's as values, hands both to
 * the dialog's comparison, then asks the dialog to update its table models.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;

import java.util.Hashtable;

class CompareEntitiesTask implements Runnable {

    private final VueEntity first;
    private final VueEntity second;
    private final SMVueCompareResultsDialog dialog;


    CompareEntitiesTask(SMVueCompareResultsDialog dialog, VueEntity a, VueEntity b)
    {
        this.dialog = dialog;

        first = a;
        second = b;
    }


    public void run() 
    {
        VueEntity[] entities = new VueEntity[2];
        entities[0] = first;
        entities[1] = second;

        // Attributes for both entities are ensured in one call before either table is read, so the
        // lookups below see loaded data.
        SMVueCompareResultsDialog.getVueBean(dialog).getController().get3DController().ensureEntityAttributes(entities);
      
        Hashtable headings = SMVueCompareResultsDialog.getDisplayableAttributes(dialog, first);
        Hashtable values = SMVueCompareResultsDialog.getDisplayableAttributes(dialog, second);

        SMVueCompareResultsDialog.compareAttributeTables(dialog,headings,values);

        SMVueCompareResultsDialog.updateTableModels(dialog);
    }
}
