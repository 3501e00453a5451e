/*
 * Links a frame with its child frames for cross-probing and relays model events to the frames that
 * have cross-probing switched on. A menu choice shows a selection dialog over the frame and its
 * children, then queues a CrossProbeJob on the root job group. The static pass-through methods at
 * the end let that job and SetCrossProbeListenerJob call this action's private helpers. Each frame
 * keeps its CrossProbeDialog as a frame property under one shared key, and every lookup goes
 * through that property. In a collaboration session, the controller broadcasts pairs of bean id
 * and probe flag, and clients with a locked view apply them to their own frames and mirror the
 * remote dialog state.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.DialogState;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.ecadaction.dialogs.CrossProbeDialog;
import com.melsanor.ecadaction.dialogs.CrossProbeSelectDialog;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class EcadActionFileCrossProbe extends VueActionMultiMenu
        implements PropertyLoader {

    /**
     * A single key, so the menu has only choice index 0.
     */
    private static final String menuKeys[] = {
        "ECAD_CROSSPROBE"
    };

    /**
     * Property key under which each frame stores its cross-probe listener, so that any frame's
     * dialog can be found from the frame alone.
     */
    private static final String CROSS_PROBE_LISTENER = "Cross Probe Listener";

    public EcadActionFileCrossProbe() {
        super(null, null, menuKeys, null);
        setCollaborationEventListener(true);
        setItemView((byte) 0, 3);
        setViewListener(true);
        setModelListener(true);
    }

    /**
     * The choice index is ignored. A job is queued only if the dialog reports confirmation after
     * show() returns.
     */
    public void choiceAction(int choice) {
        VueFrame frame = getFrame();
        VueFrame frameChildren[] = getFrameAndChildren(frame);
        CrossProbeSelectDialog dialog = new CrossProbeSelectDialog(frame, this);
        dialog.setFrames(frameChildren);
        dialog.show();
        if (dialog.isConfirmed()) {
            addCrossProbeJob(dialog.getDocumentIds(),
                    dialog.getDmsDocuments(),
                    dialog.getCheckedRows());
        }
    }

    /**
     * The job's constructor takes the flags before the table, which is not the order of this
     * method's parameters.
     */
    private void addCrossProbeJob(String docIDs[], Hashtable table,
            boolean flags[]) {
        getPerformer().getRootJobGroup().add(
                new CrossProbeJob(this, "Cross-probe", docIDs, flags, table));
    }

    /**
     * Reads the ECAD profile setting, which defaults to true when it is absent.
     */
    private boolean isAutomaticPageType() {
        return getPerformer().getProfile().getBoolean("ECAD",
                "CROSSPROBE_AUTOMATIC_PAGETYPE", true);
    }

    /**
     * Switching on requires EDA design info with at least one design; without it, an error is
     * shown and the frame is set to off instead. Switching off is always applied.
     */
    private void setFrameCrossProbe(VueFrame frame, boolean on) {
        if (on) {
            EDADesignInfo edaDataInfo = frame.getActiveBean().getEDADesignInfo();
            if (edaDataInfo == null
                    || !edaDataInfo.getDesigns().hasMoreElements()) {
                showErrorMessage(loadResourceString("ERROR_NO_INTELLIGENTDATA"),
                        loadResourceString("ERROR_ERROR"));
                on = false;
            }
        }
        frame.setCrossProbe(on);
    }

    /**
     * The given frame always comes first. For example, two children give [frame, child0, child1],
     * and null children give [frame].
     */
    private VueFrame[] getFrameAndChildren(VueFrame frame) {
        VueFrame frameChildren[] = frame.getChildFrames();
        int numFrames = frameChildren == null ? 0 : frameChildren.length;
        VueFrame frames[] = new VueFrame[numFrames + 1];
        frames[0] = frame;
        if (numFrames > 0) {
            System.arraycopy(frameChildren, 0, frames, 1, numFrames);
        }
        return frames;
    }

    /**
     * Returns null both when construction throws, after logging the error, and when the new frame
     * has no active bean.
     */
    private VueFrame openProbeFrame(VueFrame parent, DocID docID) {
        try {
            VueFrame probeFrame = new VueFrame(parent, docID);
            return probeFrame.getActiveBean() == null ? null : probeFrame;
        } catch (Exception e) {
            Messages.error(
                    "Failed to cross-probe file: " + docID,
                    e);
        }
        return null;
    }

    /**
     * Frames without an active bean or collaboration bean are skipped. The two vectors grow
     * together, so index i of the ids matches index i of the modes. If no frame qualifies, nothing
     * is sent; otherwise the event carries {ClbBeanID[], boolean[]}.
     */
    private void broadcastProbeFrames() {
        VueFrame frame = getFrame();
        VueFrame frameChildren[] = getFrameAndChildren(frame);
        Vector clbBeanIDArray = new Vector(frameChildren.length);
        Vector probeStateArray = new Vector(frameChildren.length);
        for (int i = 0; i < frameChildren.length; ++i) {
            VueBean frameBean = frameChildren[i].getActiveBean();
            CollaborationBean clbBean = null;
            if (frameBean != null) {
                clbBean = frameBean.getCollaborationBean();
            }
            if (clbBean != null) {
                clbBeanIDArray.addElement(clbBean.getClbBeanID());
                probeStateArray.addElement(new Boolean(frameChildren[i].isCrossProbe()));
            }
        }
        if (clbBeanIDArray.size() > 0) {
            ClbBeanID clbBeanIDs[] = new ClbBeanID[clbBeanIDArray.size()];
            boolean modes[] = new boolean[clbBeanIDArray.size()];
            for (int i = 0; i < clbBeanIDArray.size(); ++i) {
                clbBeanIDs[i] = (ClbBeanID) clbBeanIDArray.elementAt(i);
                modes[i] = ((Boolean) probeStateArray.elementAt(i)).booleanValue();
            }
            Object params[] = new Object[2];
            params[0] = clbBeanIDs;
            params[1] = modes;
            VueModelEvent event = new VueModelEvent(
                    17, this, null, params);
            getPerformer().getVueEventBroadcaster().notifyListeners(event);
        }
    }

    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETFILE:
                setEnabledByCurrentState();
                break;
            // Loading settings or closing a file disables the item without checking the page.
            case VueEvent.ONSETTINGFILE:
            case VueEvent.ONCLOSEFILE:
                setEnabled(false);
                break;
        }
    }

    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONVIEWCHANGED:
                setEnabledByCurrentState();
                break;
            default:
                super.onViewEvent(event);
                break;
        }
    }

    protected int getFeature() {
        return 18;
    }

    /**
     * Disabled in a locked collaboration view, or when the page is neither ECAD 2D nor ECAD 3D and
     * holds no cross-probable imported models. On an ECAD 2D page it is enabled only when
     * getBlock() is 0; in every other case it is enabled.
     */
    protected void setEnabledByCurrentState() {
        boolean support = getPerformer().isEcadPage()
                || getPerformer().isEcad3dPage();
        if (isInClbModeAndViewLocked()
                || (!support && !hasCrossProbableModels())) {
            setEnabled(false);
        } else {
            if (getPerformer().isEcadPage()) {
                setEnabled(getPerformer().getBlock() == 0);
            } else {
                setEnabled(true);
            }
        }
    }

    /**
     * Only 3D pages qualify. The check reads the imported-models attribute and stops at the first
     * model whose file info passes isCrossProbeFile.
     */
    private boolean hasCrossProbableModels() {
        if (!getPerformer().is3dPage()) {
            return false;
        }
        Vector models = (Vector) getPerformer().getController().get3DController().getVueEntity()
                .getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
        if (models == null) {
            return false;
        }
        for (int i = 0; i < models.size(); ++i) {
            if (isCrossProbeFile(((PAN_CtlImportFile) models.elementAt(i)).getFileInfo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs bit 0x400 together with at least one of 0x80000, 0x100000 or 0x1000000. For example,
     * hints 0x80400 give true, while 0x80000 alone or 0x400 alone give false.
     */
    private boolean isCrossProbeFile(PAN_CtlFileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        int hints = fileInfo.getHints();
        int required1 = 0x400;
        int required2 = 0x80000;
        int required3 = 0x100000;
        return (hints & required1) != 0
                && ((hints & required2) != 0
                || (hints & required3) != 0
                || (hints & 0x1000000) != 0);
    }

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
            case CollaborationEvent.ONINITSESSION:
                // At session start, only the controller publishes the probe state of its frames.
                if (getPerformer().getCollaborationBean().isController()) {
                    broadcastProbeFrames();
                }
                break;
            case CollaborationEvent.ONREMOTEMODELEVENT:
                // Remote events are applied only on a client whose view is locked. Event 19
                // carries {ClbBeanID[], boolean[]}, the shape broadcastProbeFrames sends, and
                // event 300 carries a DialogState.
                if (!isInClbModeAndViewLocked()) {
                    break;
                }
                int remoteEventType = ((RemoteModelEvent) event.getParameter()).getEvent();
                if (remoteEventType == 19) {
                    Object params[] = (Object[]) ((RemoteModelEvent) event.getParameter()).getParameter();
                    ClbBeanID clbBeanIDs[] = (ClbBeanID[]) params[0];
                    boolean modes[] = (boolean[]) params[1];
                    applyProbeStates(clbBeanIDs, modes);
                } else if (remoteEventType == 300) {
                    DialogState state = (DialogState) ((RemoteModelEvent) event.getParameter()).getParameter();
                    handleDialogState(state);
                }
                break;
            case CollaborationEvent.ONGRANTCONTROL:
                CollaborationBean clbBean = getPerformer().getCollaborationBean();
                if (clbBean != null && clbBean.isInSession()) {
                    // A client that does not hold control puts its dialog into updating mode.
                    boolean updating = !clbBean.isController();
                    Object xprobeListener = getCrossProbeListener(getFrame());
                    if (xprobeListener != null && xprobeListener instanceof CrossProbeDialog) {
                        ((CrossProbeDialog) xprobeListener).setUpdating(updating);
                    }
                }
                break;
        }
        // The superclass sees every collaboration event, whether handled here or not.
        super.onCollaborationEvent(event);
    }

    private void handleDialogState(DialogState state) {
        // Only dialog index 9 with command 0 has an effect: it opens or reuses the dialog and
        // applies the state.
        if (state.getDialogIndex() != 9) {
            return;
        }
        switch (state.getCommand()) {
            case 0:
                CrossProbeDialog dlg = getOrCreateDialog();
                dlg.setDialogState(state);
                break;
            default:
                break;
        }
    }

    /**
     * Each frame takes the mode of the first incoming id equal to its own. Ids that match no
     * frame, and frames without a collaboration bean, are ignored. For example, ids [A, B] with
     * modes [true, false] against frames whose ids are B and C turn only frame B off.
     */
    private void applyProbeStates(ClbBeanID clbBeanIDs[], boolean modes[]) {
        VueFrame frame = getFrame();
        VueFrame frameChildren[] = getFrameAndChildren(frame);
        Vector frameArray = new Vector();
        Vector probeStateArray = new Vector();
        for (int i = 0; i < frameChildren.length; ++i) {
            VueBean frameBean = frameChildren[i].getActiveBean();
            CollaborationBean clbBean = null;
            if (frameBean != null) {
                clbBean = frameBean.getCollaborationBean();
            }
            if (clbBean != null) {
                for (int j = 0; j < clbBeanIDs.length; ++j) {
                    if (clbBean.getClbBeanID().equals(clbBeanIDs[j])) {
                        frameArray.addElement(frameChildren[i]);
                        probeStateArray.addElement(new Boolean(modes[j]));
                        break;
                    }
                }
            }
        }
        VueFrame probeFrames[] = new VueFrame[frameArray.size()];
        boolean probeStates[] = new boolean[frameArray.size()];
        for (int i = 0; i < frameArray.size(); ++i) {
            probeFrames[i] = (VueFrame) frameArray.elementAt(i);
            probeStates[i] = ((Boolean) probeStateArray.elementAt(i)).booleanValue();
        }
        for (int i = 0; i < probeFrames.length; ++i) {
            probeFrames[i].setCrossProbe(probeStates[i]);
        }
    }

    /**
     * Only selection changes and zoom-selected events reach the forwarding step at the end. The
     * other handled types return early, and unlisted types are dropped.
     */
    public void onModelEvent(VueModelEvent event) {
        boolean flag;
        switch (event.getType()) {
            case VueModelEvent.ONENTITYATTRIBUTE:
                if (event.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
                    setEnabledByCurrentState();
                }
                return;
            case VueModelEvent.ONSELECTIONCHANGED:
                // A selection that did not come from a local select clears the occurrences listed
                // in this frame's dialog before the event is forwarded.
                if (!"local_select".equals(event.getArgument())) {
                    Object xprobeListener = getCrossProbeListener(getFrame());
                    if (xprobeListener != null
                            && xprobeListener instanceof CrossProbeDialog) {
                        ((CrossProbeDialog) xprobeListener).clearOccurrences();
                    }
                }
                break;
            case VueModelEvent.ONZOOMSELECTED:
                break;
            case VueModelEvent.ONCROSSPROBEENABLE:
                Object arg = event.getArgument();
                flag = ((Boolean) arg).booleanValue();
                Object listener = getCrossProbeListener(getFrame());
                if (flag) {
                    // Enabling queues a job only when the frame has no listener yet. Disabling
                    // clears the frame property before closing, so later lookups stop finding this
                    // dialog. Either way, the new frame states are broadcast.
                    if (listener == null) {
                        getPerformer().getRootJobGroup().add(
                                new SetCrossProbeListenerJob(this,
                                "Set Cross Probe Listener"));
                    }
                } else if (listener != null && listener instanceof CrossProbeDialog) {
                    setCrossProbeListener(getFrame(), null);
                    ((CrossProbeDialog) listener).close();
                }
                broadcastProbeFrames();
                return;
            default:
                return;
        }
        // Events not raised by a local selection go on to the linked frames.
        if (!"local_select".equals(event.getArgument())) {
            notifyProbeFrames(getPerformer(), event);
        }
    }

    /**
     * Any non-dialog value in the property is replaced. The new dialog is titled with the part of
     * the document name after the last File.separator, so "a/b/c.sch" with "/" gives "c.sch", and
     * a name with no separator is kept whole. It is stored on the frame and has its updating mode
     * set before show().
     */
    private CrossProbeDialog getOrCreateDialog() {
        CrossProbeDialog xprobe = null;
        Object obj = getCrossProbeListener(getFrame());
        if (obj == null || !(obj instanceof CrossProbeDialog)) {
            VueFrame frame = getFrame();
            String docName = getPerformer().getFileInfo().getDocName();
            docName = docName.substring(docName.lastIndexOf(File.separator) + 1);
            xprobe = new CrossProbeDialog(frame, docName);
            setCrossProbeListener(frame, xprobe);
            xprobe.setUpdating(isInClbModeAndViewLocked());
            xprobe.show();
        } else {
            xprobe = (CrossProbeDialog) obj;
        }
        return xprobe;
    }

    private Object getCrossProbeListener(VueFrame frame) {
        return frame.getProperty(CROSS_PROBE_LISTENER);
    }

    private void setCrossProbeListener(VueFrame frame, Object listener) {
        frame.putProperty(CROSS_PROBE_LISTENER, listener);
    }

    /**
     * The parent may be null and the children array may be null. notifyProbeDialog skips null
     * frames, frames not in cross-probe mode, and frames whose listener is not a CrossProbeDialog.
     */
    private void notifyProbeFrames(VueBean source, VueModelEvent event) {
        VueFrame frame = getFrame();
        notifyProbeDialog(frame.getParentFrame(), source, event);
        VueFrame frames[] = frame.getChildFrames();
        for (int i = 0; frames != null && i < frames.length; ++i) {
            VueFrame childFrame = frames[i];
            notifyProbeDialog(childFrame, source, event);
        }
    }

    private void notifyProbeDialog(VueFrame frame, VueBean source,
            VueModelEvent event) {
        if (frame == null || !frame.isCrossProbe()) {
            return;
        }
        Object xprobeListener = getCrossProbeListener(frame);
        if (xprobeListener == null || !(xprobeListener instanceof CrossProbeDialog)) {
            return;
        }
        ((CrossProbeDialog) xprobeListener).handleModelEvent(source, event);
    }

    /**
     * Any exception thrown by the controller results in null rather than propagating to the
     * caller.
     */
    public Property loadProperty(Property property) throws Exception {
        Exception ctlException = null;
        Property result = null;
        try {
            result = getPerformer().getController().getProperty(property);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /** Accessors for CrossProbeJob and SetCrossProbeListenerJob. */
    static VueFrame[] framesOf(EcadActionFileCrossProbe probe, VueFrame frame) {
        return probe.getFrameAndChildren(frame);
    }

    /**
     * Each helper here calls the same private method on the given instance and adds no logic of
     * its own.
     */
    static void setFrameCrossProbeOf(EcadActionFileCrossProbe probe, VueFrame frame, boolean on) {
        probe.setFrameCrossProbe(frame, on);
    }

    static boolean isAutomaticPageTypeOf(EcadActionFileCrossProbe probe) {
        return probe.isAutomaticPageType();
    }

    static VueFrame openProbeFrameOf(EcadActionFileCrossProbe probe, VueFrame parent, DocID docID) {
        return probe.openProbeFrame(parent, docID);
    }

    static void broadcastProbeFramesOf(EcadActionFileCrossProbe probe) {
        probe.broadcastProbeFrames();
    }

    static CrossProbeDialog getOrCreateDialogOf(EcadActionFileCrossProbe probe) {
        return probe.getOrCreateDialog();
    }
}
