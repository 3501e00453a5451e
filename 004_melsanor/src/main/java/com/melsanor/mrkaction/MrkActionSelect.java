/*
 * Toggles the markup bean's action mode between 'S' and 'F', and keeps the shown choice in step
 * with the bean's current mode. The choice is re-read from the bean when a view is activated,
 * after each toggle and on markup event 6. Markup-mode entry and exit enable and disable the
 * action. On markup event 12 the bean is forced back to 'S' if the active layer or active markup
 * is hidden. A button press takes the same path as choosing from the menu.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Choice between selecting and background mode
 */
public class MrkActionSelect extends MrkActionMultiMenu {

    public MrkActionSelect() {
        super("ENTITIES_SELECT", "EDIT_SELECT", null);
        setCheckboxes(false);
        setViewListener(true);
        setMarkupListener(true);
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        // The newly active view may have a bean in a different mode, so the choice is refreshed
        // after the base activation.
        updateData();
    }

    @Override
    public void updateData() {
        setChoice(isSelectMode());
    }

    /**
     * With no markup bean this reports false, so the choice shows as not in select mode.
     */
    private boolean isSelectMode() {
        boolean result = false;
        if( getMarkupBean() != null ) {
            result = (getMarkupBean().getActionMode() == 'S');
        }
        return result;
    }

    // MrkActionMultiMenu

    @Override
    public void buttonPressed() {
        choiceAction();
    }

    // MrkActionMultiMenu



    /**
     * Toggles between select mode ('S') and mode 'F'
     */
    @Override
    public void choiceAction() {
        if (getMarkupBean() != null) {
            // Any mode other than 'S' counts as not selecting; for example 'A' or 'F' both switch
            // to 'S', and only 'S' switches to 'F'.
            if (isSelectMode()) {
                getMarkupBean().setActionMode('F');
            } else {
                getMarkupBean().setActionMode('S');
            }
            // The choice is re-read from the bean after the mode is set, so it reflects the mode
            // the bean now holds.
            updateData();
        }
    }



    /**
     * Enables or disables the action as the active markup is set or removed
     */
    @Override
    public void onMarkupEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONENTERMARKUPMODE:
                setEnabled(true);
                break;
            case VueEvent.ONEXITMARKUPMODE:
                setEnabled(false);
                break;

	        // ignore unwanted notifications
	        default:
		        break;
        }
    }



    @Override
    protected int getFeature() {
	    return 19;
    }

    @Override
    public void onMarkupEvent(MarkupEvent event)
    {
        switch ( event.getEvent() )
        {
            case 6:
                updateData();
                break;

            case 12:
                MarkupBean markupBean = getMarkupBean();
                if( markupBean != null ) {
                    // fall back to select mode when the active layer or markup is hidden
                    if( (markupBean.getActiveMarkupLayer() != null && !markupBean.getActiveMarkupLayer().isVisible())
                            || (markupBean.getActiveMarkup() != null && !markupBean.getActiveMarkup().isVisible()) ) {
                        markupBean.setActionMode('S');
                    }
                }
                break;

	        default:
		        break;
        }
    }


}
