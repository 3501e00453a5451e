/*
 * Provides a "go back" command for hyperlinks. Each link reported by ONFIRED is pushed onto a
 * history stack. Choosing the item pops the newest link and fires it again through a HyperLinkJob
 * on the performer's root job group. The item is enabled on an active view only while the history
 * holds something, and it is disabled while a file is being set.
 */
package com.melsanor.vueaction;

import com.melsanor.vuebean.event.VueEvent;

import java.util.Vector;

public class VueActionHyperLink extends VueActionMultiMenu
{
   private static final String[] resourceKeys = {
   					"HYPERLINK_GO_BACK"};

   /**
    * Used as a stack of link strings, with the newest link at the end.
    */
   private final Vector linkHistory = new Vector();



   //----------------------------------------------------------------------------------------------
   public VueActionHyperLink()
   {
      super(null, null, resourceKeys, null);
      this.setItemView((byte)0, 3);
      this.setCheckboxes(false);
      this.setExclusion(false);
      this.setViewListener(true);
   }


   //-----------------------------------------------------------------------------------------------
   public void choiceAction(int index)
   {
      // Does nothing when the history is empty, whatever index is passed.
      if(this.linkHistory.size() > 0)
      {
         // The last entry is removed by position, so a link visited twice is removed from its
         // latest position.
         String link = (String)this.linkHistory.lastElement();
         this.linkHistory.removeElementAt(this.linkHistory.size() - 1);
         this.fireHyperlink(link);

         // Turns itself off after the last stored link has been used.
         if(this.linkHistory.size() < 1)
         {
            this.setEnabled(false);
         }
      }
   }


	//-----------------------------------------------------------------------------------------------
	public void onFileEvent(VueEvent e)
	{
		switch(e.getEvent())
		{
			case VueEvent.ONACTIVEVIEW:
            // The active view enables the item exactly when at least one link is stored.
            if(this.linkHistory.size() < 1)
            {
               this.setEnabled(false);
            }
            else
            {
               this.setEnabled(true);
            }
				break;
			case VueEvent.ONFIRED:
            Object parameter = e.getParameter();
            // Parameters that are not strings are ignored, so only text links are recorded.
            if(parameter instanceof String)
            {
               this.linkHistory.addElement(parameter);
            }
				break;
			// Disabled while a file is being set. The next ONACTIVEVIEW turns it back on if links
			// remain.
			case VueEvent.ONSETTINGFILE:
				this.setEnabled(false);
				break;
			default:
				break;
		}
	}


	//-----------------------------------------------------------------------------------------------
	private void fireHyperlink(String link)
	{
		// The link is fired by a job added to the performer's root job group, not directly here.
		this.getPerformer().getRootJobGroup().add(new HyperLinkJob(this, "Fire Hyperlink", link));
   }

}
