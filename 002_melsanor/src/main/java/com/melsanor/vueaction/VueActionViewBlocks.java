/*
 * Lets the user choose which block of the performer's drawing is shown. choiceAction fetches the
 * block list, shows it in a dialog preselected with the current block, and on confirmation queues
 * a job on the bean's root job group that sets the chosen block. enableAll turns the menu on only
 * for files of type 2 that report at least one block. It keeps the menu off when the performer is
 * the active document view's result bean. Entering or leaving markup mode re-runs the enabled
 * check.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.BlocksDialog;
import com.melsanor.vueframe.DocumentView;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * This class displays the BlocksDialog and sets the current block on the bean.
 */
public class VueActionViewBlocks extends VueActionMultiMenu implements VueFileListener {

    private static final String [] menuKeys = new String[] { "VIEW_BLOCKS" };

    public VueActionViewBlocks() {
        super( null, null, menuKeys, null );
        setItemView( (byte) 0, 3 );
        setCheckboxes( false );
        setExclusion( false );
        // The markup registration is what delivers the events handled in onMarkupEvent.
        setCollaborationEventListener( true );
        setMarkupListener( true );
    }

    public void choiceAction( int cn ) {
        try {
            PAN_BLOCK blockList[] = getPerformer().getBlocksNames();
            BlocksDialog bd = new BlocksDialog( getFrame() );
            bd.setBlocks( blockList );
            bd.setSelectedBlock( getPerformer().getBlock() );
            bd.show();
            if( bd.getResult() ) {
                // Copied into finals so the job uses the block and bean chosen at dialog time, not
                // whatever the performer is when the job runs.
                final int currentBlock = bd.getSelectedBlock();

                final VueBean bean = getPerformer();

                // The block change runs as a queued job instead of on the calling thread.
                getPerformer().getRootJobGroup().add( new Job( "Set Blocks" ) {
                    public void doWork() {
                        bean.setBlock( currentBlock );
                    }
                });
            }
        }
        catch( Exception e ) {
            // Any failure while building or showing the dialog is reported here instead of being
            // propagated.
            Messages.error( " exception raised while trying to prepare blocks dialog.", e );
        }
    }

    protected void enableAll() {
        // Disabled unless the drawing has blocks.
        boolean enabled = false;

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
        if( fileInfo != null ) {
            // we support file types with multiple blocks.
            if( fileInfo.getType() == 2 ) {
                PAN_BLOCK blockList[] = getPerformer().getBlocksNames();
                if( blockList != null && blockList.length > 0 ) {
                    enabled = true;
                    // An exception while checking the active view leaves enabled set to true.
                    try {
                        // Finally, if the performer is the active document view's result bean, disable this menu.
                        if( getFrame().getActiveView() instanceof DocumentView ) {
                            DocumentView dv = (DocumentView) getFrame().getActiveView();
                            // Reference comparison: the result bean of a document view gets no
                            // block menu.
                            if( getPerformer() == dv.getResultBean() ) {
                                enabled = false;
                            }
                        }
                    }
                    catch( Exception e ) {
                    }
                }
            }
        }
        setEnabled( enabled );
    }
    public void onMarkupEvent( VueEvent evt ){
        switch ( evt.getEvent() ){
            // Entering and leaving markup mode both recompute the enabled state; other events are
            // ignored.
            case VueEvent.ONENTERMARKUPMODE:       // Fall through
            case VueEvent.ONEXITMARKUPMODE:
                setEnabledByCurrentState();
                break;

            default:
                break;
        }
    }
}
