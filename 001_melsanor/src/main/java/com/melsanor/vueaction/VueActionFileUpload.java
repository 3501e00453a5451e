package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.FileDialog;

public class VueActionFileUpload extends VueActionMultiMenu
{
   /**
    * Null until the first choice. removeViewFromContext sets it back to null after disposing it.
    */
   FileDialog fileDialog = null;
   
   //----------------------------------------------------------------------------------------------
   private static final String[] resourceKeys = {
   					"FILE_UPLOAD"};
   
   //----------------------------------------------------------------------------------------------
   public VueActionFileUpload()
   {
      // There is only one item key, and no label, tooltip or item names are given.
      super(null, null, resourceKeys, null);
      // Needed so that onCollaborationEvent receives grant-control events.
      this.setCollaborationEventListener(true);
      this.setCheckboxes(false);
      this.setExclusion(false);
   }
    

   //----------------------------------------------------------------------------------------------
   public void addViewToContext(Object context, String viewName)
   {
      super.addViewToContext(context, viewName);
      // Enabled as soon as it is added, until an active-view event works out the real state.
      this.setEnabled(true);
   }


   //----------------------------------------------------------------------------------------------
   public void removeViewFromContext(Object context)
   {
      super.removeViewFromContext(context);
      this.disposeFileDialog();
   }


   //----------------------------------------------------------------------------------------------
   private void openFileDialog()
   {
      // Keeps an existing dialog. The title is the first part of the OPEN resource from the
      // VueDialog resources.
      if (null != this.fileDialog)
      {
         return;
      }

      String fileUploadString = Resources.nextPart(this.loadResourceStringBuffer("OPEN", "VueDialog"));

      fileDialog = new FileDialog(this.getFrame().getOwnerFrame(), fileUploadString,  FileDialog.LOAD);
      // Being modal, show() blocks until the user closes the dialog, so choiceAction can read the
      // selection right afterwards.
      fileDialog.setModal(true);
   }
   
   
   //----------------------------------------------------------------------------------------------
   private void disposeFileDialog()
   {
      if (null != this.fileDialog)
      {
         // Hides a visible dialog before disposing it and dropping the reference.
         if (this.fileDialog.isVisible())
         {
            this.fileDialog.setVisible(false);
         }

         this.fileDialog.dispose();
         this.fileDialog = null;
      }
   }


   //----------------------------------------------------------------------------------------------
   public void choiceAction(int type)
   {
      // The type is ignored because the action has only one item.
      this.openFileDialog();

      String key = "LASTOPENPATH";
      // Opens in the last folder saved in the profile. The default is an empty string.
      String lastFolder = this.getProfile().getString("Options", key, "");
      this.fileDialog.setDirectory(lastFolder);
      fileDialog.show();

      // getFile is null when the user cancels. In that case no folder is saved and nothing is
      // opened.
      if(null == this.fileDialog.getFile())
      {
         return;
      }
      
      // Write the currently selected path in the profile:
      this.getProfile().addString("Options", key, this.fileDialog.getDirectory());
     
      String fullPath=  "upload://" + fileDialog.getDirectory() + fileDialog.getFile();     
      getFrame().getController().openDocument(new DocID(fullPath), true, false);
      
   }
   
   
   //----------------------------------------------------------------------------------------------
   public void onFileEvent(VueEvent e)
   {
      // Without a performer the event is only logged at debug level and then ignored.
      VueBean performer = this.getPerformer();
      if(null == performer)
      {
         Messages.debugMsg(10,"Null performer on file event !!");
         return;
      }

      int performerFileType = performer.getFileType();

      if(e.getEvent() == VueEvent.ONACTIVEVIEW)
      {
         // For file type 0, enablement is left as it was.
         if (0 == performerFileType)
         {
            return;
         }

         boolean enabled = true;
         // In a session, only the controller gets the item, and any parent frame turns it off.
         if((null != this.getPerformer().getCollaborationBean()) && (this.getPerformer().getCollaborationBean().isInSession()))
         {
            enabled = this.getPerformer().getCollaborationBean().isController();
            if (null != getFrame().getParentFrame())
            {
               enabled = false;
            }
         }

         try
         {
            // In a compare frame with file type 1 or 2, the compare bean is disabled. On a 3D
            // page, the compare model attribute is read, and an existing first set disables the
            // item. Exceptions keep the value computed before them.
            if (   (performerFileType == 2 ||
                    performerFileType == 1) &&
                    this.getFrame().getActiveView() instanceof CompareInternalFrame )
            {
               CompareInternalFrame frame = (CompareInternalFrame)this.getFrame().getActiveView();
               if(this.getPerformer() == frame.getCompareVueBean())
               {
                  enabled = false;
               }
               else
               {
                  if(this.getPerformer().is3dPage())
                  {
                 			PAN_CtlCompareFile compareFile = (PAN_CtlCompareFile)this.getPerformer().getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

			                if (null != compareFile && null != compareFile.getFirstSet())
			                {
								enabled = false;
			                }
                  }
               }
            }
         }
         catch (Exception ex)
         {
         }

         this.setEnabled(enabled);
      }

      // The parameter is a resource key. The loaded string is shown as a warning.
      if(e.getEvent() == VueEvent.ONUPLOADWARNING)
      {
         this.showWarningMessage(this.loadResourceString((String)e.getParameter()));
      }
   }

	/**
	 * Only ONGRANTCONTROL is handled, and enablement then follows the controller status alone.
	 * Every other collaboration event is ignored.
	 */
	public void onCollaborationEvent(CollaborationEvent evt)
	{
      // A grant-control event re-evaluates control. getCollaborationBean() must not be null when
      // this event arrives.
      if(evt.getEvent() == CollaborationEvent.ONGRANTCONTROL)
      {
         this.setEnabled((this.getPerformer().getCollaborationBean().isController()));
      }
	}

}
