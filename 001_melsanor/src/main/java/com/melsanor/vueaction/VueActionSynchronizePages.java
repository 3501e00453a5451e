package com.melsanor.vueaction;

import com.melsanor.vueframe.CompareInternalFrame;

/**
 * VueActionSynchronizePages controls the behavior when the user wants to 
 * synchronize pages within the compare feature.
 */
public class VueActionSynchronizePages extends VueActionMultiMenu {

    /* Id for the menu */
    private final static String synchronizeMenuKeys[] = { 
             "VIEW_SYNCHRONIZE_PAGES"
    };
    private final static String SYNCHRONIZE_PAGES_KEY = "SynchronizePages";
    
    //////////////////////////////////////////
    // c o n s t r u c t o r                 //
    //////////////////////////////////////////
    
    public VueActionSynchronizePages() {
        super(null, null, synchronizeMenuKeys, null);
        setCheckboxes(true);
        setItemView((byte) 0, 1);
    }
    
    public void addViewToContext( Object context, String key) {
      super.addViewToContext(context,key);
      // The check state is restored from the saved profile option, defaulting to off, each time
      // the view is built.
      setChoice(0, getProfile().getBoolean("Options",SYNCHRONIZE_PAGES_KEY, false));
   }

    //////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e   //
    //////////////////////////////////////////////////

    public void choiceAction(int choice) {
        
        switch (choice) {
            case 0: 
                // This is the checkbox state after the user's toggle, and it is saved to the
                // profile before being applied to the view.
                boolean setSynChecked = this.getChoice(choice);
                getProfile().addBoolean("Options",SYNCHRONIZE_PAGES_KEY, setSynChecked);

                if (getFrame().getActiveView() instanceof CompareInternalFrame) {
                    CompareInternalFrame compareFrame = (CompareInternalFrame) getFrame().getActiveView();
                    if ( setSynChecked ) {
                        int firstPage = compareFrame.getFirstVueBean().getPage();
                        // Both sides are set to the first bean's current page, so the two sides
                        // start out aligned.
                        compareFrame.setComparePages(firstPage, firstPage);
                    } else {
                        // Reset which compare pages are displayed (i.e., based on page setup for each side). 
                        compareFrame.setVueBean(compareFrame.getVueBean());
                    }
                }
                break;
        }
        
    }
    
    
 
}
