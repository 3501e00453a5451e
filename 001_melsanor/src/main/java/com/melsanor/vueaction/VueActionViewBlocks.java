/*
 * Offers one menu item that lists the performer's named blocks in a dialog. When the user
 * confirms, it queues a SetBlockJob on the performer's root job group instead of setting the block
 * directly. Enablement is recomputed in enableAll, which setEnabledByCurrentState reaches on
 * active-view events. The action is switched off while a file is being set or closed.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueaction.dialogs.BlocksDialog;

public class VueActionViewBlocks  extends VueActionMultiMenu
    implements VueFileListener
{

    /************************************************************************************************
     * Description:
     *
     *      Retrieves the list of named blocks in the specified file and
     * allows the user to select one to be activated.
     *
     */

    private static final String[] menuKeys = {
         "VIEW_BLOCKS"    // select a named block
    };

    public VueActionViewBlocks()
    {
        super(null, null, menuKeys, null);
        setItemView((byte) 0, 3);
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }

    // Let the user pick a block and set it on the performer.
    public void choiceAction(int code)
    {
        try
        {
            // The dialog opens with the performer's current block preselected. Any exception while
            // fetching the blocks or building or showing the dialog is reported through
            // Messages.error and does not propagate.
            PAN_BLOCK blocksNames[] = this.getPerformer().getBlocksNames();
            BlocksDialog blocksDialog = new BlocksDialog(this.getFrame());
            blocksDialog.setBlocks(blocksNames);
            blocksDialog.setSelectedBlock(getPerformer().getBlock());
            blocksDialog.show();
            if(blocksDialog.isConfirmed())
            {
                int selectedBlock = blocksDialog.getSelectedBlock();
                VueBean target = this.getPerformer();
                // The performer is read once into target and handed to the job together with the
                // index the user picked in the dialog.
                this.getPerformer().getRootJobGroup().add(new SetBlockJob(this, "Set Blocks", target, selectedBlock));
            }
        }
        catch(Exception exception)
        {
            Messages.error(" exception raised while trying to prepare blocks dialog.", exception);
        }
    } // end choiceAction

    public void onFileEvent(VueEvent vueEvent)
    {
        switch( vueEvent.getEvent() )
        {
        // Only the active-view case re-evaluates enablement; every event not listed here leaves
        // the enabled state unchanged.
        case VueEvent.ONACTIVEVIEW:
            this.setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            this.setEnabled(false);
            break;
        default:
            break;
        }
    }

    @Override
    protected void
    enableAll()
    {
        // Enabled only for files of type 2 that report at least one named block. It is not enabled
        // when the performer is the compare bean of an active CompareInternalFrame. If that
        // compare check throws, the earlier true result stands.
        boolean blocksFound = false;
        PAN_CtlFileInfo activeFileInfo = this.getPerformer().getFileInfo();
        if (activeFileInfo != null && activeFileInfo.getType() == 2)
        {
            PAN_BLOCK[] blockNames = this.getPerformer().getBlocksNames();
            if (blockNames != null && blockNames.length > 0)
            {
                blocksFound = true;
                try
                {
                    if (this.getFrame().getActiveView() instanceof CompareInternalFrame)
                    {
                        CompareInternalFrame compareIF = (CompareInternalFrame)this.getFrame().getActiveView();
                        if (getPerformer() == compareIF.getCompareVueBean())
                            blocksFound = false;
                    }
                }
                catch (Exception exception)
                {
                }
            }
        }
        this.setEnabled(blocksFound);
    }
}
