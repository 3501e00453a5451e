/*
 * Offers undo and redo as two menu choices over the current markup bean. Each choice is enabled
 * only while the bean reports that it can undo or redo. File events and markup event 12 refresh
 * that state through updateData.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action offers the undo and redo commands.
 */
public class MrkActionUndo extends MrkActionMultiMenu {
    /**
     * Index 0 is undo and index 1 is redo; updateData and choiceAction depend on this order, and
     * choiceLabels must keep the same order.
     */
    private static final String[] choiceKeys =
        {"EDIT_UNDO","EDIT_REDO"};
    private static final String[] choiceLabels =
        {"Undo","Redo"};
    
    public MrkActionUndo(){
        super(null, null, choiceKeys, choiceLabels);
        setMenuImagePriority((byte) -1);
        setCheckboxes(false);
        setExclusion(false);
    }
    
    public void updateData() {
        MarkupBean mb = getMarkupBean();
        if (mb != null) {
            setEnabledChoice(0, mb.canUndo());
            setEnabledChoice(1, mb.canRedo());
        }else{
            // Without a markup bean, both choices are disabled.
            setEnabledChoice(0, false);
            setEnabledChoice(1, false);
        }
    }
    
    public void choiceAction(int choice) {
        switch (choice) {
        case 0:
            // undo
            getMarkupBean().undo();
            break;
        case 1:
            // redo
            getMarkupBean().redo();
            break;
        default:
            break;
        }
    }

    public void onFileEvent(VueEvent fileEvent) {
        super.onFileEvent(fileEvent);
        if (getMarkupBean()!=null) {
            updateData();
        }
    }
    
    public void onMarkupEvent(MarkupEvent markupEvent){
        int event = markupEvent.getEvent();
        // Event 12 only refreshes the enabled state and is not passed to the superclass; every
        // other event goes to the superclass.
        if (event == 12) {
            updateData();
        } else {
            super.onMarkupEvent(markupEvent);
        }
    }

}
