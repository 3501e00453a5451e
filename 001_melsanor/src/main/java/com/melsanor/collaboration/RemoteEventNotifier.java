/*
 * Turns local viewer file, view and model events and markup edits into remote collaboration
 * events, and hands them to the collaboration bean for sending. File, view and model changes are
 * forwarded only while the bean reports this participant as controller. Markup changes are
 * forwarded only for entities on the current user's own markup layer. View and model events are
 * registered in a collapsing queue and also queued on the request job, and processRequest sends
 * one only if the collapser hands that same instance back. Markup events go straight to the job
 * while live, or wait in a second collapser until setLiveAndFlush drains or clears them.
 */
package com.melsanor.collaboration;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.UserID;
import com.melsanor.core.ViewState3D;
import com.melsanor.graphics2d.CFont;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.markupbean.FontSpec;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.UndoAction;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A request handler job that queues remote collaboration markup and non-markup
 * events so they may be sent to the other collaborating JAMs.
 * 
 */

class RemoteEventNotifier extends RequestHandlerJob
        implements VueViewListener, VueFileListener, VueModelListener, MarkupEventListener {

    /**
     * Owning collaboration bean; every listener reads the user, role, page, checkpoint and viewer
     * state through it, and every send ends in its sendEvents.
     */
    private CollaborationBean bean;
    /**
     * Holds markup events while live is false. It is also the lock for live, so enqueueMarkupEvent
     * and setLiveAndFlush cannot interleave a flag change with a queue operation.
     */
    private final RemoteEventCollapser markupQueue = new RemoteEventCollapser();
    /**
     * Shared by model and view events and used as their lock. The enqueue methods register each
     * event here before queuing it, and processRequest removes it again to decide whether it is
     * still the one to send.
     */
    private final RemoteEventCollapser modelQueue = new RemoteEventCollapser();
    /**
     * Starts true, so markup events go to the job at once until setLiveAndFlush turns this off. It
     * is read and written only while holding the markupQueue lock.
     */
    private boolean live = true;

    RemoteEventNotifier(CollaborationBean bean) {
        // The string is the request handler job's name.
        super("RemoteEventNotifier");
        this.bean = bean;
    }

    private CollaborationBean getBean() {
        return bean;
    }

    /**
     * ONSETPAGE triggers a resync on every participant before the controller check. Only the
     * controller then translates the event into remote view and model events.
     */
    @Override
    public void onFileEvent(VueEvent event) {
        // If we need to resynch another user, do it now.
        if (event.getEvent() == VueEvent.ONSETPAGE) {
            getBean().resyncView();
        }

        // If I'm the controller, send view data to all other JAMs.
        if (getBean().isController()) {
            // The page is read once from the viewer and used by the set-file, set-page and overlay
            // cases. The regenerate case stamps its event with bean.getCurrentPage() instead.
            int page = getBean().getVueBean().getPage();
            switch (event.getEvent()) {
            case VueEvent.ONSETFILE:
                enqueueViewEvent(
                        new RemoteViewEvent(RemoteViewEvent.ONPAGECHANGED, getUserID(), page, new Integer(page)));
                break;

            case VueEvent.ONREGENERATE:
                Boolean refresh = null;
                Object snapshot[];
                // Only a Boolean parameter equal to false sends anything. A true, null or
                // non-Boolean parameter falls through to the break with nothing queued. The
                // regenerate event is queued ahead of the snapshot events that restore the full
                // state.
                if ((event.getParameter() instanceof Boolean) && ((refresh = (Boolean) event.getParameter()) != null)
                        && (!refresh.booleanValue())) {
                    enqueueViewEvent(new RemoteViewEvent(RemoteViewEvent.ONREGENERATE, getUserID(),
                            bean.getCurrentPage(), event.getParameter()));
                    snapshot = buildSnapshotEvents();
                    // A null snapshot is tolerated. Elements that are neither view nor model
                    // events, including null entries left by failed builders, fail both instanceof
                    // tests and are skipped.
                    for (int i = 0; (snapshot != null) && i < snapshot.length; i++) {
                        if (snapshot[i] instanceof RemoteViewEvent)
                            enqueueViewEvent((RemoteViewEvent) snapshot[i]);
                        else if (snapshot[i] instanceof RemoteModelEvent)
                            enqueueModelEvent((RemoteModelEvent) snapshot[i]);
                    }
                }
                // Filter If refresh IS true.
                break;

            case VueEvent.ONSETPAGE:
                // When the checkpoint holds no stored remote events for this bean and page, the
                // whole current state is sent as a snapshot. Otherwise only the new page number
                // goes out, through the same routing loop as above.
                if (getBean().getCheckPoint().getRemoteModelViewEvents(getBean().getClbBeanID(), page) == null) {
                    snapshot = buildSnapshotEvents();
                    for (int i = 0; (snapshot != null) && i < snapshot.length; i++) {
                        if (snapshot[i] instanceof RemoteViewEvent)
                            enqueueViewEvent((RemoteViewEvent) snapshot[i]);
                        else if (snapshot[i] instanceof RemoteModelEvent)
                            enqueueModelEvent((RemoteModelEvent) snapshot[i]);
                    }
                } else {
                    // Send out new page number.
                    enqueueViewEvent(new RemoteViewEvent(RemoteViewEvent.ONPAGECHANGED,
                            getUserID(), page, new Integer(page)));
                }
                break;

            case VueEvent.ONOVERLAYMODIFIED:
                OverlayInfo info = null;
                // The parameter is expected to be an Overlay; any other type throws
                // ClassCastException out of this listener.
                Overlay ol = (Overlay) event.getParameter();
                // An overlay without a document is sent as a bare OverlayInfo built from its ID
                // alone. One with a document sends its full getOverlayInfo().
                if (ol.getDocument() == null) {
                    info = new OverlayInfo(ol.getID());
                } else {
                    // An ID of -1 means the overlay has none yet. It gets one above every current
                    // ID before getOverlayInfo() is called.
                    if (ol.getID() == -1) {
                        ol.setID(nextOverlayID());
                    }
                    info = ol.getOverlayInfo();
                }
                enqueueViewEvent(
                        new RemoteViewEvent(RemoteViewEvent.ONOVERLAYMODIFIED, getUserID(), page, info));
                break;
            }
        }
    }

    /**
     * Returns one more than the largest overlay ID, with 0 as the floor. Example: IDs 3, -1 and 7
     * give 8; no overlays, or only -1 IDs, give 1.
     */
    private long nextOverlayID() {
        Overlay[] overlays = getBean().getVueBean().getOverlays();
        long max = 0;
        for (int i = 0; i < overlays.length; i++) {
            if (max < overlays[i].getID())
                max = overlays[i].getID();
        }
        return max + 1;
    }

    /**
     * Controller only. A filtering exception is logged and the whole event is dropped. The filter
     * can return several events at once, such as a page-change snapshot, so each element is routed
     * by its runtime type.
     */
    @Override
    public void onViewEvent(VueEvent event) {
        if (getBean().isController()) {
            RemoteEvent[] args = null;
            try {
                args = filterViewEvent(event);
            } catch (Exception e) {
                Messages.debugMsg(100, "Exception while filtering ViewEvent..." + e);
            }
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof RemoteViewEvent)
                        enqueueViewEvent((RemoteViewEvent) args[i]);
                    else if (args[i] instanceof RemoteModelEvent)
                        enqueueModelEvent((RemoteModelEvent) args[i]);
                }
            }
        }
    }

    /**
     * Markup edits are forwarded whatever this participant's role; ownership is checked later in
     * filterMarkupEvent.
     */
    @Override
    public void onMarkupEvent(MarkupEvent event) {
        RemoteEvent args = null;

        Messages.debugMsg(150, "Original Event=" + event);

        if (event.getEvent() == MarkupEvent.ONENTITYADDED) {
            long entityid = ((MarkupEntityImpl) event.getParameter()).getEntityID();
            Messages.debugMsg(150, "entityid=" + entityid + " min id=" + MarkupEntityImpl.getMinEntityID());
            // An entity whose ID is set but below the minimum is dropped here. Example: with a
            // minimum of 100, ID 42 is skipped, while ID -1 passes and receives an ID from
            // checkEntityID during filtering.
            if ((entityid != -1) && (entityid < MarkupEntityImpl.getMinEntityID())) {
                // Entities below the minimum entity ID are not sent.
                return;
            }
        }

        // Undo and redo carry an UndoAction array. Each action is replayed as its own add, remove
        // or exchange event, then filtered and queued separately, so a failure in one action does
        // not stop the rest.
        if ((event.getEvent() == MarkupEvent.ONMARKUPUNDO) || (event.getEvent() == MarkupEvent.ONMARKUPREDO)) {
            UndoAction[] actions = (UndoAction[]) event.getParameter();
            MarkupEvent markupevent;
            for (int i = 0; i < actions.length; i++) {
                markupevent = toMarkupEvent(actions[i]);
                args = null;
                try {
                    args = filterMarkupEvent(markupevent);
                } catch (Exception e) {
                    Messages.debugMsg(100, "Exception while filtering MarkupEvent..." + e);
                }

                Messages.debugMsg(150, "FILTERED EVENT: " + args);

                if (args != null) {
                    // The cast holds because filterMarkupEvent returns only a RemoteMarkupEvent or
                    // null.
                    enqueueMarkupEvent((RemoteMarkupEvent) args);
                }
            }
        } else {
            try {
                // Any other markup event is filtered directly. An exception is logged and leaves
                // args null, so nothing is queued.
                args = filterMarkupEvent(event);
            } catch (Exception e) {
                Messages.debugMsg("Message", e);
            }

            Messages.debugMsg(150, "FILTERED EVENT: " + args);

            if (args != null) {
                enqueueMarkupEvent((RemoteMarkupEvent) args);
            }
        }
    }

    @Override
    public void onModelEvent(VueModelEvent event) {
        switch (event.getType()) {
        case VueModelEvent.ONENTITYADDED:
        case VueModelEvent.ONENTITYDELETED:
            // Entity additions and deletions force a resync on every participant, before the role
            // check.
            getBean().resyncView();
            break;
        }

        // If I'm the controller, send model changes to other JAMs.
        if (getBean().isController()) {
            RemoteEvent[] args = null;
            try {
                args = filterModelEvent(event);
            } catch (Exception e) {
                Messages.debugMsg(100, "Exception while filtering ModelEvent..." + e);
            }

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // Every builder reachable from filterModelEvent constructs a RemoteModelEvent,
                    // which is why the cast holds.
                    enqueueModelEvent((RemoteModelEvent) args[i]);
                }
            }
        } else {
            // I'm a follower, so track other JAMs' changes to visibility in the
            // tree or select/deselect of entities.
            if (getBean().isViewLocked()) {
                // A locked view makes a follower ignore local transform and attribute changes
                // entirely.
                return;
            }

            switch (event.getType()) {
            case VueModelEvent.ONENTITYTRANSFORM:
                // Transforms are tracked only for a single VueEntity target. Attribute changes
                // below also accept an array of entities and track each one.
                if (event.getTarget() instanceof VueEntity) {
                    getBean().trackEntity((VueEntity) event.getTarget());
                }
                break;

            case VueModelEvent.ONENTITYATTRIBUTE:
                if (event.getTarget() instanceof VueEntity) {
                    getBean().trackEntity((VueEntity) event.getTarget());
                } else if (event.getTarget() instanceof VueEntity[]) {
                    VueEntity[] cat = (VueEntity[]) event.getTarget();
                    for (int i = 0; i < cat.length; i++) {
                        getBean().trackEntity(cat[i]);
                    }
                }
                break;
            }
        }
    }

    /**
     * Works in two phases. First it checks ownership and prepares IDs and session info on the
     * event's entities; then it maps the markup event kind to a remote kind, returning null for
     * kinds that stay local.
     */
    private RemoteEvent filterMarkupEvent(MarkupEvent event) {
        // If the markup is being added, add the session that this belongs to.
        if (event.getParameter() instanceof MarkupEntityImpl) {

            MarkupEntityImpl element = (MarkupEntityImpl) event.getParameter();

            // If the markup doesn't belong to the user then don't send it.
            if (element.getMarkupLayer().getInformation().getID() != getBean().getUser().getID().getID()) {
                return null;
            }

            // Make sure the entity ID is generated before the event is sent.
            element.checkEntityID();

            // Set the session in which the markup entity was created.
            element.setSessionInfo(getBean().getSessionInfo().getTitle());

            // For a pair of entities, all must belong to the user and the
            // second takes the entity ID of the first.
        } else if (event.getParameter() instanceof MarkupEntityImpl[]) {
            // Every entity in the array must belong to the user. The code then reads arr[0] and
            // arr[1], so the array needs at least two elements. The second entity takes the first
            // one's ID, so the exchange event built below carries the original ID.
            MarkupEntityImpl[] arr = (MarkupEntityImpl[]) event.getParameter();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].getMarkupLayer().getInformation().getID() != getBean().getUser().getID().getID()) {
                    return null;
                }
            }

            arr[0].checkEntityID();
            arr[1].setEntityID(arr[0].getEntityID());

            // Only the second entity of the pair gets the session title.
            arr[1].setSessionInfo(getBean().getSessionInfo().getTitle());

        }

        RemoteMarkupEvent event2 = null;
        // Fired, selection-changed and markup-changed events, and any kind not listed, map to null
        // and are not sent.
        switch (event.getEvent()) {
        case MarkupEvent.ONFIRED:
            event2 = null;
            break;
        case MarkupEvent.ONENTITYADDED: {

            MarkupEntityImpl e = (MarkupEntityImpl) event.getParameter();
            // The entity ID was made sure of by checkEntityID above, so the event and its spec
            // carry a real ID.
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONENTITYADDED, getUserID(), e.getEntityID(),
                    buildMarkupEntitySpec(e));
        }
            break;
        case MarkupEvent.ONSELECTIONCHANGED:
            event2 = null;
            break;
        case MarkupEvent.ONENTITYREMOVED: {
            MarkupEntityImpl e = (MarkupEntityImpl) event.getParameter();
            // A removal carries only the entity ID in its spec; no serialized content is sent.
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONENTITYREMOVED, getUserID(), e.getEntityID(),
                    new RemoteMarkupEntitySpec(e.getEntityID()));
        }
            break;
        case MarkupEvent.ONMARKUPCHANGED:
            event2 = null;
            break;
        case MarkupEvent.ONMARKUPDELETEALL: {
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONMARKUPDELETEALL, getUserID(), null);
        }
            break;
        case MarkupEvent.ONENTITIESEXCHANGED: {
            MarkupEntity[] arr = (MarkupEntity[]) event.getParameter();
            // arr[1] is the replacement entity. Example: if arr[0] has ID 57, arr[1] was set to 57
            // above, so the change event is keyed 57 and carries arr[1]'s spec.
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONENTITYCHANGED, getUserID(),
                    ((MarkupEntityImpl) arr[1]).getEntityID(), buildMarkupEntitySpec(arr[1]));
        }
            break;
        case MarkupEvent.ONMARKUPINFO: {
            // The information strings come from the active markup of the third markup bean, not
            // from the event parameter.
            String[] arr = getBean().getMarkupBean3().getActiveMarkup().getMarkupInformation();
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONMARKUPINFO, getUserID(), arr);
        }
            break;

        case MarkupEvent.ONENTITIESFILTERED: {
            // The filtered-entities parameter is forwarded unchanged.
            Object arr = event.getParameter();
            event2 = new RemoteMarkupEvent(RemoteMarkupEvent.ONENTITIESFILTERED, getUserID(), arr);
        }
            break;
        default:
            event2 = null;
        }
        return event2;
    }

    /**
     * Builds the remote form of an entity recursively. The parent is referenced by ID, and each
     * child becomes its own nested remote spec.
     */
    private RemoteMarkupEntitySpec buildMarkupEntitySpec(MarkupEntity markupEntity) {
        MarkupEntityImpl impl = (MarkupEntityImpl) markupEntity;
        MarkupEntitySpec spec = impl.getFullEntitySpec();
        long entityID = impl.getEntityID();
        MarkupEntity parent = spec.getParent();
        // The parent ID stays -1 when the entity has no parent.
        long parentEntityID = -1;
        if (parent != null) {
            parentEntityID = ((MarkupEntityImpl) parent).getEntityID();
        }
        RemoteMarkupEntitySpec[] children = null;
        MarkupEntity[] childArray = spec.getChildren();
        // Children are converted depth first. Example: a group with two leaf entities yields two
        // child specs, each with null children.
        if (childArray != null) {
            children = new RemoteMarkupEntitySpec[childArray.length];
            for (int c = 0; c < childArray.length; c++) {
                children[c] = buildMarkupEntitySpec(childArray[c]);
            }
        }

        // Build the Remote representation of the MarkupEntitySpec.
        RemoteMarkupEntitySpec rentspec;
        try {
            // The full spec is serialized to bytes. A font, when present, is serialized separately
            // as a FontSpec wrapped around the CFont.
            rentspec = new RemoteMarkupEntitySpec(entityID, Util.objectToBytes(spec), parentEntityID,
                children);
            CFont font = spec.getFont();
            if (font != null) {
                rentspec.setFontSpec(Util.objectToBytes(new FontSpec(font)));
            }
        } catch (java.io.IOException e) {
            // serializing into memory fails only for a spec that is not serializable
            throw new IllegalStateException("Markup entity spec not serializable: " + e);
        }
        // The position is the entity's index in its layer's entity array, or -1 if it is not found
        // there.
        rentspec.setPosition(indexOfEntity(markupEntity));
        // Pointer specs are flagged so the remote spec records that it is a collaboration pointer.
        if (spec instanceof PointerSpec) {
            rentspec.setClbPointer(true);
        }
        rentspec.setSessionInfo(impl.getSessionInfo());
        rentspec.setAuthorName(impl.getAuthorName());
        rentspec.setModificationDate(impl.getModificationDate());
        return rentspec;
    }

    /**
     * Compares by identity, not equals, and returns the first match, or -1 when the entity is
     * absent from its own layer.
     */
    private int indexOfEntity(MarkupEntity entity) {
        int pos = -1;
        MarkupEntity[] entities = entity.getMarkupLayer().getEntities();
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == entity) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    private MarkupEvent toMarkupEvent(UndoAction action) {
        MarkupEvent e = null;
        Object parameter = null;
        int event;
        // Kind 1 replays as an addition and kind 2 as a removal, both with a single entity. Every
        // other kind becomes an exchange with the action's entity array, which filterMarkupEvent
        // reads as the old and new pair.
        if (action.getKind() == 1) {
            parameter = action.getEntity();
            event = MarkupEvent.ONENTITYADDED;
        } else if (action.getKind() == 2) {
            parameter = action.getEntity();
            event = MarkupEvent.ONENTITYREMOVED;
        } else {
            parameter = action.getEntities();
            event = MarkupEvent.ONENTITIESEXCHANGED;
        }
        // The event's source is the viewer's markup bean, so it looks like a direct markup edit to
        // filterMarkupEvent.
        e = new MarkupEvent(getBean().getVueBean().getMarkupBean(), event, parameter);
        return e;
    }

    /**
     * A null table sends nothing. An empty table still sends ONMARKUPOPENED, but with a null
     * payload.
     */
    public void onMarkupOpened(Hashtable markup) {
        if (markup == null) {
            return;
        }
        Hashtable htnew = null;
        if (markup.size() > 0) {
            htnew = new Hashtable(markup.size());
            Enumeration enumer = markup.keys();
            while (enumer.hasMoreElements()) {
                MarkupLayer layer = (MarkupLayer) enumer.nextElement();
                MarkupEntity[] elements = (MarkupEntity[]) markup.get(layer);
                // Layers with no entities are left out. The result is keyed by the layer's
                // information object rather than the layer itself.
                if ((elements != null) && (elements.length > 0)) {
                    RemoteMarkupEntitySpec[] rems = new RemoteMarkupEntitySpec[elements.length];
                    for (int i = 0; i < elements.length; i++) {
                        MarkupEntityImpl e = (MarkupEntityImpl) elements[i];
                        // Assigns entity IDs before building specs, so each spec and its children
                        // reference real IDs.
                        e.checkEntityID();
                        RemoteMarkupEntitySpec rem = buildMarkupEntitySpec(e);
                        rems[i] = rem;
                    }
                    htnew.put(layer.getInformation(), rems);
                }
            }
        }

        RemoteMarkupEvent event = new RemoteMarkupEvent(RemoteMarkupEvent.ONMARKUPOPENED, getUserID(), htnew);
        Messages.debugMsg("sending ONMARKUPOPENED event");
        // Sent directly through the bean on the calling thread. It bypasses the job queue, the
        // live flag and collapsing, and no ownership check is applied here.
        getBean().sendEvents(new RemoteEvent[] { event });
    }

    /*
     * This method sends the requested RemoteEvent to each of the other JAMs.
     * Events of type RemoteModelEvent and RemoteViewEvent are collapsed such
     * that if they are added more than once to the Request Queue, only the last
     * one is actually sent out. All other events are sent immediately.
     */
    @Override
    public void processRequest(Object request) {
        // Model and view events are compared by identity with what the collapser returns. If
        // remove gives back a different instance or null, nothing is sent for this request.
        // Arrays, such as a drained markup batch, are sent together in one call; any other single
        // event, such as markup or chat, is sent alone; other objects are ignored.
        RemoteEvent[] events = null;
        if ((request instanceof RemoteModelEvent) || (request instanceof RemoteViewEvent)) {
            RemoteEvent collapsed = modelQueue.remove((RemoteEvent) request);
            if (collapsed == request) {
                events = new RemoteEvent[] { collapsed };
            }
        } else if (request instanceof RemoteEvent[]) {
            events = (RemoteEvent[]) request;
        } else if (request instanceof RemoteEvent) {
            events = new RemoteEvent[] { (RemoteEvent) request };
        }

        // send events
        if (events != null) {
            getBean().sendEvents(events);
        }
    }

    /**
     * The sender ID stamped on every remote event built here.
     */
    public long getUserID() {
        return getBean().getUser().getID().getID();
    }

    void sendMessage(String message) {
        // A null recipient list is passed on unchanged.
        sendMessage(message, null);
    }

    void sendMessage(String message, UserID[] ids) {
        // A null message sends nothing. Null ids leave idarr null; otherwise each UserID becomes
        // its numeric ID in the same order. The chat event is queued directly, with neither
        // collapsing nor the live flag applied.
        if (message != null) {
            // Create an array of longs to represent the IDs
            long[] idarr = null;
            if (ids != null) {
                idarr = new long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    idarr[i] = ids[i].getID();
                }
            }
            // Create and add the RemoteMessageEvent to the queue for
            // transmission
            addRequest(new RemoteMessageEvent(RemoteMessageEvent.ONCHATMESSAGE, getUserID(), idarr, message));
        }
    }

    /*
     * This method maps given VueViewEvent space to equivalent RemoteViewEvent
     * space.
     */
    private RemoteEvent[] filterViewEvent(VueEvent viewEvent) {
        // -1 means no remote mapping. Event kinds not handled below leave it, and the method
        // returns null.
        int constant = -1;
        Object parameter = null;

        switch (viewEvent.getEvent()) {
        case VueEvent.ONVIEWEXTENTS:
        // Both extents and view changes become one remote kind. The payload is the controller's
        // current view state, not the event parameter.
        case VueEvent.ONVIEWCHANGED:
            constant = RemoteViewEvent.ONVIEWCHANGED;
            parameter = getBean().getVueBean().getController().getViewState();
            break;

        case VueEvent.ONPAGECHANGED:
            // Resyncs before the checkpoint lookup. When the page has no stored events, the full
            // snapshot array is returned instead of a single event.
            getBean().resyncView();
            int page = getBean().getVueBean().getPage();
            if (getBean().getCheckPoint().getRemoteModelViewEvents(getBean().getClbBeanID(),
                    page) != null) {
                constant = RemoteViewEvent.ONPAGECHANGED;
                parameter = new Integer(page);
            } else {
                return buildSnapshotEvents();
            }
            break;

        case VueEvent.ONVIEWVIEWSCHANGED:
            constant = RemoteViewEvent.ONVIEWVIEWSCHANGED;
            // The payload is {view, position in the name list}, or null when no view is set.
            parameter = getViewSelectionState();
            break;

        case VueEvent.ONLAYERSCHANGED:
            constant = RemoteViewEvent.ONLAYERSCHANGED;
            // The payload is a new array of PAN_LAYER objects built from the current layer state,
            // or null when there is none.
            parameter = copyLayersState();
            break;

        case VueEvent.ONXREFSCHANGED:
            constant = RemoteViewEvent.ONXREFSCHANGED;
            // Same approach as the layers: a new array of PAN_XREF objects built from the current
            // state, or null.
            parameter = copyXRefsState();
            break;

        case VueEvent.ONBLOCKCHANGED:
            constant = RemoteViewEvent.ONBLOCKCHANGED;
            parameter = new Integer(getBean().getVueBean().getBlock());
            break;

        case VueEvent.ONIMAGEEXCHANGED:
            constant = RemoteViewEvent.ONIMAGEEXCHANGED;
            // For these option and mode events, the original parameter is passed through
            // unchanged.
            parameter = viewEvent.getParameter();
            break;

        case VueEvent.ON2DOPTIONSCHANGED:
            constant = RemoteViewEvent.ON2DOPTIONSCHANGED;
            parameter = viewEvent.getParameter();
            break;

        case VueEvent.ON3DOPTIONSCHANGED:
            constant = RemoteViewEvent.ON3DOPTIONSCHANGED;
            parameter = viewEvent.getParameter();
            break;

        case VueEvent.ONECADOPTIONSCHANGED:
            constant = RemoteViewEvent.ONECADOPTIONSCHANGED;
            parameter = viewEvent.getParameter();
            break;

        case VueEvent.ONVIEWMODECHANGED:
            constant = RemoteViewEvent.ONVIEWMODECHANGED;
            parameter = viewEvent.getParameter();
            break;

        }
        // A mapped kind yields one view event stamped with bean.getCurrentPage().
        if (constant != -1) {
            return new RemoteEvent[] {
                    new RemoteViewEvent(constant, getUserID(), bean.getCurrentPage(), parameter) };
        }
        return null;
    }

    /*
     * This method maps given VueModelEvent space to equivalent RemoteModelEvent
     * space.
     */
    private RemoteEvent[] filterModelEvent(VueModelEvent modelEvent) {
        // Event types not listed produce null, and nothing is sent.
        RemoteEvent[] events = null;
        switch (modelEvent.getType()) {
        case VueModelEvent.ONENTITYTRANSFORM:
            // A transform sends the whole modifier tree rather than only the moved node.
            events = new RemoteEvent[] { buildTreeChangedEvent() };
            break;
        case VueModelEvent.ONENTITYATTRIBUTE:
            // Attributes are told apart by comparing the argument with the attribute constants by
            // identity.
            if (modelEvent.getArgument() == VueModelAttributes.ATTRIB_LIGHT) {
                events = new RemoteEvent[] { buildLightingEvent() };
            } else if (modelEvent.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
                RemoteEvent iev = buildImportedModelsEvent();
                if (iev != null) {
                    events = new RemoteEvent[] { iev };
                }
            } else if (modelEvent.getArgument() != VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY
                    && modelEvent.getArgument() != VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY) {
                events = new RemoteEvent[] { buildTreeChangedEvent() };
            } else {
                RemoteEvent pev = buildPmiVisibilityEvent();
                if (pev != null) {
                    events = new RemoteEvent[] { pev };
                }
            }
            break;
        case VueModelEvent.ONMODELVIEWTRANSFORM:
            // The argument is offered as a rotation axis and is used only if it is a PAN_CtlPoint.
            // fitScene is false.
            events = new RemoteEvent[] { buildViewTransformEvent(modelEvent.getArgument(), false) };
            break;
        case VueModelEvent.ONSELECTIONCHANGED:
            events = new RemoteEvent[] { buildSelectionEvent() };
            break;
        case VueModelEvent.ONMEASUREEVENTS:
            events = new RemoteEvent[] { buildMeasureEvent(modelEvent) };
            break;
        case VueModelEvent.ONZOOMSELECTED:
            events = new RemoteEvent[] { buildZoomSelectedEvent(modelEvent) };
            break;
        case VueModelEvent.ONSHOWNETCONNECTIVITY:
            events = new RemoteEvent[] { buildNetConnectivityEvent(modelEvent) };
            break;
        case VueModelEvent.ONSEARCHENTITY:
            events = new RemoteEvent[] { buildSearchEntityEvent(modelEvent) };
            break;
        case VueModelEvent.ONBILLOFMATERIAL:
            events = new RemoteEvent[] { buildBillOfMaterialEvent(modelEvent) };
            break;
        case VueModelEvent.ONCROSSPROBEFILES:
            events = new RemoteEvent[] { buildCrossProbeFilesEvent(modelEvent) };
            break;
        case VueModelEvent.ONSETLAYERS:
            events = new RemoteEvent[] { buildSetLayersEvent(modelEvent) };
            break;
        case VueModelEvent.ONVIEWENTITYPROPERTIES:
            events = new RemoteEvent[] { buildEntityPropertiesEvent(modelEvent) };
            break;
        case VueModelEvent.ONPCBVIEWS:
            events = new RemoteEvent[] { buildPcbViewsEvent(modelEvent) };
            break;
        case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
            events = new RemoteEvent[] { buildCoordinateSystemsEvent(modelEvent) };
            break;
        case VueModelEvent.ONDESIGNRULECHECKS:
            events = new RemoteEvent[] { buildDesignRuleChecksEvent(modelEvent) };
            break;
        case VueModelEvent.ONENTITYTYPEFILTERAPPLIED:
            events = new RemoteEvent[] { buildEntityTypeFilterEvent(modelEvent) };
            break;
        case VueModelEvent.ONDIALOGSTATE:
            events = new RemoteEvent[] { buildDialogStateEvent(modelEvent) };
            break;
        case VueModelEvent.ONTREECHANGED:
            events = new RemoteEvent[] { buildTreeChangedEvent() };
            break;
        case VueModelEvent.ONUSERVIEWSCHANGED:
            events = new RemoteEvent[] { buildUserViewsEvent(modelEvent) };
            break;
        }

        return events;
    }

    private Vue3DController get3DController() {
        return getBean().getVueBean().getController().get3DController();
    }

    /*
     * This method builds a node modifier event for the geometry transform of
     * the target VueEntity.
     */
    private RemoteEvent buildTransformEvent(VueModelEvent modelEvent) {
        // Non-entity targets yield null. The modifier is created with the value 128 and carries
        // the entity's user transform.
        RemoteModelEvent event = null;
        if (modelEvent.getTarget() instanceof VueEntity) {
            int nodeID = ((VueEntity) modelEvent.getTarget()).getID();
            NodeModifier nodeModifier = new NodeModifier(nodeID, 128);
            nodeModifier.setTransform(
                    ((VueEntity) modelEvent.getTarget()).getEntityTransform().getUserTransform(null));

            event = new RemoteModelEvent(RemoteModelEvent.ONNODECHANGED, getUserID(),
                    bean.getCurrentPage(), nodeID, nodeModifier);
        }
        return event;
    }

    private RemoteEvent buildNetConnectivityEvent(VueModelEvent modelEvent) {
        // The target is cast to Vue2DEntity[]; another type throws ClassCastException, which
        // onModelEvent catches and logs. A null or empty target still builds the event, with a
        // null list. Each row is [type, name].
        Vue2DEntity[] entities = (Vue2DEntity[]) modelEvent.getTarget();
        String[][] list = null;
        if ((entities != null) && (entities.length > 0)) {
            list = new String[entities.length][2];
            for (int i = 0; i < entities.length; i++) {
                list[i][0] = entities[i].getType();
                list[i][1] = entities[i].getName();
            }
        }

        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONSHOWNETCONNECTIVITY, getUserID(),
                bean.getCurrentPage(), list);
        return revent;
    }

    private RemoteEvent buildZoomSelectedEvent(VueModelEvent modelEvent) {
        // Same row layout and null handling as buildNetConnectivityEvent, under the zoom-selected
        // kind.
        Vue2DEntity[] entities = (Vue2DEntity[]) modelEvent.getTarget();
        String[][] list = null;
        if ((entities != null) && (entities.length > 0)) {
            list = new String[entities.length][2];
            for (int i = 0; i < entities.length; i++) {
                list[i][0] = entities[i].getType();
                list[i][1] = entities[i].getName();
            }
        }
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONZOOMSELECTED, getUserID(),
                bean.getCurrentPage(), list);
        return revent;
    }

    private RemoteEvent buildSearchEntityEvent(VueModelEvent modelEvent) {
        // This builder and those down to buildEntityTypeFilterEvent forward the event argument
        // unchanged under a matching remote kind.
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONSEARCHENTITY, getUserID(),
                bean.getCurrentPage(),
                modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildBillOfMaterialEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONBILLOFMATERIAL, getUserID(),
                bean.getCurrentPage(),
                modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildCrossProbeFilesEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONCROSSPROBEFILES, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildSetLayersEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONSETLAYERS, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildEntityPropertiesEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONVIEWENTITYPROPERTIES, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildPcbViewsEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONPCBVIEWS, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildDesignRuleChecksEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONDESIGNRULECHECKS, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildEntityTypeFilterEvent(VueModelEvent modelEvent) {
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONENTITYTYPEFILTERAPPLIED, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildCoordinateSystemsEvent(VueModelEvent modelEvent) {
        CoordinateSystem coord = null;
        int id = 0;
        // All state is read from the 3D controller's coordinate system, so this works with the
        // null event that buildSnapshotEvents passes.
        VueCoordinateSystem coordSys = get3DController().getCoordinateSystem();
        Enumeration list = coordSys.get();
        CoordinateSystem[] Rlist;

        Vector vec = new Vector();
        while (list.hasMoreElements()) {
            coord = (CoordinateSystem) list.nextElement();
            vec.addElement(coord);
        }
        // The Vector is copied into an array of exactly its size. An empty enumeration gives a
        // zero-length array, not null.
        Rlist = new CoordinateSystem[vec.size()];
        vec.copyInto(Rlist);

        CoordinateSystem vcoord = coordSys.getActiveSystem();

        // The ID stays 0 when no system is active.
        if (vcoord != null)
            id = vcoord.getID();

        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONCOORDINATESYSTEMCHANGED, getUserID(),
                bean.getCurrentPage(), new Object[] { Rlist, new Integer(id) });
        return revent;
    }

    private RemoteEvent buildUserViewsEvent(VueModelEvent modelEvent) {
        // The user views argument is forwarded unchanged under ONUSERDEFINEDVIEWS, which differs
        // from the local event name.
        RemoteEvent revent = new RemoteModelEvent(RemoteModelEvent.ONUSERDEFINEDVIEWS, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return revent;
    }

    private RemoteEvent buildDialogStateEvent(VueModelEvent modelEvent) {
        // Dialog state is forwarded unchanged for the current page.
        RemoteEvent event = new RemoteModelEvent(RemoteModelEvent.ONDIALOGSTATE, getUserID(),
                bean.getCurrentPage(), modelEvent.getArgument());
        return event;
    }

    private RemoteEvent buildMeasureEvent(VueModelEvent modelEvent) {
        // Uses the node-ID constructor with node 0, as the view and selection builders do.
        RemoteEvent event = new RemoteModelEvent(RemoteModelEvent.ONMEASUREEVENTS, getUserID(),
                bean.getCurrentPage(), 0, modelEvent.getArgument());
        return event;
    }

    private RemoteEvent[] buildEntityModifierEvents(VueEntity modelEvent, Object nodeAttribute) {
        RemoteEvent[] events = null;
        try {
            // An entity with a negative ID yields null. Any exception is logged and also yields
            // null.
            if (modelEvent.getID() >= 0) {
                if (nodeAttribute == VueEntityAttributes.ATTRIB_RENDERMODE) {
                    // The render mode is also sent for all descendants.
                    AcceptAllEntityFilter ff = new AcceptAllEntityFilter(this);
                    RemoteEvent revents = null;
                    VueEntity[] descendants = modelEvent.getDescendants(ff);
                    // The array holds the entity itself plus every descendant. Example: three
                    // descendants give size 4, with slots 1 to 3 filled from descendants[0] to
                    // descendants[2].
                    int size = (descendants == null) ? 1 : (descendants.length + 1);
                    events = new RemoteEvent[size];

                    revents = buildNodeModifierEvent(modelEvent, nodeAttribute);
                    events[0] = revents;
                    for (int i = 1; i < events.length; i++) {
                        events[i] = buildNodeModifierEvent(descendants[i - 1], nodeAttribute);
                    }
                } else if (nodeAttribute == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
                    // Imported models are sent as one model-level event, not as per-entity node
                    // modifiers.
                    RemoteEvent iev = buildImportedModelsEvent();
                    if (iev != null) {
                        events = new RemoteEvent[] { iev };
                    }
                } else {
                    RemoteEvent revent = buildNodeModifierEvent(modelEvent, nodeAttribute);
                    if (revent != null) {
                        events = new RemoteEvent[] { revent };
                    }
                }
            }
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating node modifier remote event: " + e);
        }
        return events;
    }

    private RemoteEvent buildImportedModelsEvent() {
        Vue3DController vc = get3DController();
        VueEntity vi = vc.getVueEntity();
        // The list comes from the root 3D entity's user attributes. When it is absent, results
        // stays null and the event is still built.
        Vector importedModels = (Vector) vi.getEntityAttributes()
                .getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS);

        PAN_CtlImportFile results[] = null;
        if (importedModels != null) {
            results = new PAN_CtlImportFile[importedModels.size()];

            importedModels.copyInto(results);
        }

        return new RemoteModelEvent(RemoteModelEvent.ONDESIGNIMPORTED, getUserID(),
                bean.getCurrentPage(), results);
    }

    private RemoteEvent buildPmiVisibilityEvent() {
        Vue3DController vc = get3DController();
        VueEntity vi = vc.getVueEntity();
        VueEntityAttributes vattributes = vi.getEntityAttributes();

        // Uses effective attributes, not user attributes. The payload is {boolean[] tree
        // visibility, int[] view visibility}, either of which may be null.
        boolean[] tree_visibility = (boolean[]) vattributes
                .getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
        int[] view_visibility = (int[]) vattributes.getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);

        Object data[] = { tree_visibility, view_visibility };

        return new RemoteModelEvent(RemoteModelEvent.ONPMIVISIBILITY, getUserID(),
                bean.getCurrentPage(), data);
    }

    /*
     * This method builds a node modifier event for given VueEntity and its
     * node attribute.
     */
    private RemoteEvent buildNodeModifierEvent(VueEntity entity, Object nodeAttribute) {
        // Each handled attribute adds its own type flag and copies the user attribute value when
        // one is present. A missing value still marks the type, with no value set.
        NodeModifier nodeModifier = new NodeModifier(entity.getID());
        VueEntityAttributes eattributes = entity.getEntityAttributes();
        RemoteModelEvent event = null;
        if (nodeAttribute == VueEntityAttributes.ATTRIB_TRANSPARENCY) {
            Double transparency = (Double) eattributes.getUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
            nodeModifier.addType(4);
            if (transparency != null) {
                nodeModifier.setTranslucency(transparency);
            }
        } else if (nodeAttribute == VueEntityAttributes.ATTRIB_COLOR) {
            Color color = (Color) eattributes.getUserAttribute(VueEntityAttributes.ATTRIB_COLOR);
            nodeModifier.addType(2);
            if (color != null) {
                nodeModifier.setColor(Util.jToWinRGB(color));
            }
        } else if (nodeAttribute == VueEntityAttributes.ATTRIB_VISIBILITY) {
            Boolean visibility = (Boolean) eattributes.getUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
            nodeModifier.addType(1);
            if (visibility != null) {
                nodeModifier.setVisibility(visibility.booleanValue());
            }
        } else if (nodeAttribute == VueEntityAttributes.ATTRIB_RENDERMODE) {
            Integer renderMode = (Integer) eattributes.getUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
            nodeModifier.addType(8);
            if (renderMode != null) {
                nodeModifier.setRenderMode(renderMode.intValue());
            }
        } else if (nodeAttribute == VueEntityAttributes.ATTRIB_SECTION) {
            SectioningOptions sec = (SectioningOptions) eattributes.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
            // Section options are copied field by field. With no options, the section point is set
            // to null, and the type flag is added in both cases.
            if (sec != null) {
                nodeModifier.setSectionPoint(sec.getPlaneOrigin(null));
                nodeModifier.setSectionNormal(sec.getPlaneNormal(null));
                nodeModifier.setOptionShowFront(sec.getOptionShowFront());
                nodeModifier.setOptionShowBack(sec.getOptionShowBack());
                nodeModifier.setOptionShowEdges(sec.getOptionShowEdges());
                nodeModifier.setOptionCreateSection(sec.getOptionCreateSection());
                nodeModifier.enable(sec.isEnabled());
            } else {
                nodeModifier.setSectionPoint(null);
            }
            nodeModifier.addType(32);
        }
        // Only a modifier whose type is non-zero produces an event; otherwise null is returned.
        if (nodeModifier.getType() != 0) {
            event = new RemoteModelEvent(RemoteModelEvent.ONNODECHANGED, getUserID(),
                    bean.getCurrentPage(), entity.getID(), nodeModifier);
        }
        return event;
    }

    /*
     * This method builds a remote model event for the view transform of the
     * active 3D view.
     */
    private RemoteEvent buildViewTransformEvent(Object viewState, boolean fitScene) {
        RemoteModelEvent event = null;
        try {
            // Reads the active 3D view state. A PAN_CtlPoint argument then replaces its rotation
            // axis. Any failure is logged and null is returned.
            ViewState3D viewData = get3DController().getViewState(fitScene);
            if (viewState instanceof PAN_CtlPoint) {
                viewData.setRotationAxis((PAN_CtlPoint) viewState);
            }
            event = new RemoteModelEvent(RemoteModelEvent.ONMODELVIEWTRANSFORM, getUserID(),
                    bean.getCurrentPage(), 0, viewData);
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating vue transform 3d remote event: " + e);
        }
        return event;
    }

    /*
     * This method builds a remote model event carrying all node modifiers of
     * the 3D model for a full sync.
     */
    private RemoteEvent buildTreeChangedEvent() {
        RemoteModelEvent event = null;
        try {
            // Takes every node modifier from the 3D controller, so receivers get the full tree
            // state in one event. A failure is logged and null is returned.
            NodeModifier[] nodeModifiers = get3DController().getModifiers(true, true);

            event = new RemoteModelEvent(RemoteModelEvent.ONTREECHANGED, getUserID(),
                    bean.getCurrentPage(), nodeModifiers);
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating tree changed remote event: " + e);
        }
        return event;
    }

    private RemoteEvent buildSelectionEvent() {
        // 3D pages send entity IDs; other pages send type and name pairs.
        if (getBean().getVueBean().is3dPage()) {
            return buildSelection3DEvent();
        }
        return buildSelection2DEvent();
    }

    private RemoteEvent buildSelection2DEvent() {
        RemoteModelEvent event = null;
        try {
            Vue2DEntity[] entities = getBean().getVueBean().getController().get2DController().getSelector().get();
            // A null or empty selection is still sent, with a null list.
            int size = (entities == null) ? 0 : entities.length;
            String[][] list = null;
            if (size > 0) {
                list = new String[size][2];
                for (int i = 0; i < size; i++) {
                    list[i][0] = entities[i].getType();
                    list[i][1] = entities[i].getName();
                }
            }
            event = new RemoteModelEvent(RemoteModelEvent.ONSELECTIONCHANGED, getUserID(),
                    bean.getCurrentPage(), 0, list);
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating selection remote event: " + e);
        }
        return event;
    }

    /*
     * This method builds a remote model event for the current selection in
     * the active 3D view.
     */
    private RemoteEvent buildSelection3DEvent() {
        RemoteModelEvent event = null;
        try {
            VueEntity[] entities = get3DController().getSelector().get();
            int[] ids = null;
            // A null or empty selection is sent with null IDs.
            if ((entities != null) && (entities.length > 0)) {
                ids = new int[entities.length];
                for (int i = 0; i < entities.length; ++i) {
                    ids[i] = entities[i].getID();
                }
            }
            event = new RemoteModelEvent(RemoteModelEvent.ONSELECTIONCHANGED, getUserID(),
                    bean.getCurrentPage(), 0, ids);
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating selection remote event: " + e);
        }
        return event;
    }

    /*
     * This method builds a remote model event for the enabled light sources of
     * the active 3D view.
     */
    private RemoteEvent buildLightingEvent() {
        RemoteModelEvent event = null;
        try {
            VueLighting lightInfo = get3DController().getLighting();
            int i;
            // Works in two passes: first it counts the enabled sources, then it fills arrays of
            // exactly that size. With no source enabled, the event stays null.
            int ls = lightInfo.getMaxSources();
            int ne = 0;

            for (i = 0; i < ls; i++)
                if (lightInfo.isEnabled(i))
                    ne++;

            if (ne > 0) {
                double ambIntensity = lightInfo.getAmbientLight();
                int colors[] = new int[ne];
                PAN_CtlPoint directions[] = new PAN_CtlPoint[ne];
                int j = 0;

                // Enabled sources are packed with no gaps. Example: with four sources and only 0
                // and 2 enabled, colors[0] is source 0's color and colors[1] is source 2's.
                for (i = 0; i < ls; i++) {
                    if (lightInfo.isEnabled(i)) {
                        colors[j] = lightInfo.getColor(i);
                        directions[j++] = lightInfo.getPosition(i, null);
                    }
                }
                // The payload order is ambient intensity, enabled count, colors, then directions.
                Object[] lights_arr = new Object[] { new Double(ambIntensity), new Integer(ne), colors, directions };
                event = new RemoteModelEvent(RemoteModelEvent.ONMODELLIGHTATTRIBUTE, getUserID(),
                        bean.getCurrentPage(), 0, lights_arr);
            }
        } catch (Exception e) {
            Messages.debugMsg(150, "Error while creating Light settings remote event: " + e);
        }
        return event;
    }

    /**
     * Holds the markupQueue lock, so no markup event can be enqueued between the flag change and
     * the drain or clear.
     */
    void setLiveAndFlush(boolean live, boolean flush) {
        synchronized (markupQueue) {
            // Setting live to false only changes the flag; already queued requests are not
            // touched.
            this.live = live;
            if (live) {
                if (flush) {
                    // The held events are queued as one array, which processRequest sends in a
                    // single call.
                    RemoteEvent[] requests = markupQueue.drain();
                    if (requests != null) {
                        addRequest(requests);
                    }
                } else {
                    // Going live without flushing throws the held markup events away.
                    markupQueue.clear();
                }
            }
        }
    }

    private void enqueueModelEvent(RemoteModelEvent rme) {
        synchronized (modelQueue) {
            // Registered in the collapser before being queued, so processRequest can ask whether
            // this instance is still the latest. The delay is set to 20 each time.
            modelQueue.collapseModelEvent(rme);
            setDelay(20);
            addRequest(rme);
        }
    }

    private void enqueueViewEvent(RemoteViewEvent rve) {
        synchronized (modelQueue) {
            // View events share modelQueue and its lock with model events, and follow the same
            // collapse-then-queue order.
            modelQueue.collapseViewEvent(rve);
            setDelay(20);
            addRequest(rve);
        }
    }

    private void enqueueMarkupEvent(RemoteMarkupEvent rme) {
        synchronized (markupQueue) {
            if (live) {
                addRequest(rme);
            } else {
                // While not live, markup events are only held in the collapser, and nothing
                // reaches the job until setLiveAndFlush.
                markupQueue.collapseMarkupEvent(rme);
            }
        }
    }

    /*
     * This method looks at the current state of the JAM and builds an array of
     * RemoteEvents that accurately represent the current state.
     */
    RemoteEvent[] buildSnapshotEvents() {
        int page;
        Vector events;

        // The current page comes from the bean and is stamped on every view event in the snapshot.
        page = getBean().getCurrentPage();
        events = new Vector();
        // The snapshot always starts with the page number, so it is never empty.
        events.addElement(new RemoteViewEvent(RemoteViewEvent.ONPAGECHANGED,
                getUserID(), page, new Integer(page)));

        // Only file type 2 adds more state; any other type yields the page event alone.
        if (getBean().getVueBean().getFileType() == 2) {
            // Copy the layer state...
            PAN_LAYER[] layerState = getBean().getVueBean().getLayersState();
            if ((layerState != null) && (layerState.length > 0)) {
                events.addElement(new RemoteViewEvent(
                        RemoteViewEvent.ONLAYERSCHANGED, getUserID(), page, layerState));
            }

            // Add the view state events to the list or add 3D specific ones.
            if (getBean().getVueBean().is3dPage()) {
                // For 3D pages the tree, view transform, lighting, selection, coordinate systems,
                // imported models and PMI visibility are added in that order. A builder that
                // returns null, such as lighting with no enabled source, leaves a null element,
                // which the callers' instanceof routing skips.
                events.addElement(buildTreeChangedEvent());
                events.addElement(buildViewTransformEvent(null, false));
                events.addElement(buildLightingEvent());
                events.addElement(buildSelectionEvent());
                events.addElement(buildCoordinateSystemsEvent(null));
                events.addElement(buildImportedModelsEvent());
                events.addElement(buildPmiVisibilityEvent());
            } else {
                addViewStateEvents(events, page);
            }

            Overlay[] overlays = getBean().getVueBean().getOverlays();
            // nextOverlayID rereads the overlays on every call, so overlays without an ID get
            // increasing numbers. Example: IDs 5, -1 and -1 become 5, 6 and 7.
            for (int i = 0; i < overlays.length; i++) {
                if (overlays[i].getID() == -1) {
                    overlays[i].setID(nextOverlayID());
                }

                events.addElement(new RemoteViewEvent(RemoteViewEvent.ONOVERLAYMODIFIED,
                        getUserID(), getBean().getCurrentPage(), overlays[i].getOverlayInfo()));
            }
        }

        RemoteEvent[] revents = new RemoteEvent[events.size()];
        events.copyInto(revents);
        return revents;
    }

    private void addViewStateEvents(Vector events, int page) {
        Object data = null;
        int bNum = 0;

        // Cross-references are added only when there is at least one. The block number and view
        // selection follow, and the full view state goes last.
        PAN_XREF[] xrefs = copyXRefsState();
        if ((xrefs != null) && (xrefs.length > 0)) {
            events.addElement(new RemoteViewEvent(
                    7006, getUserID(), page, xrefs));
        }

        bNum = getBean().getVueBean().getBlock();
        if ((bNum != -1) || (bNum != -100)) {
            events.addElement(new RemoteViewEvent(
                    7007, getUserID(), page, new Integer(bNum)));
        }

        data = getViewSelectionState();
        // The view selection event is skipped when no view is set.
        if (data != null) {
            events.addElement(new RemoteViewEvent(
                    7004, getUserID(), page, data));
        }

        // View State event should be last...
        events.addElement(
                new RemoteViewEvent(RemoteViewEvent.ONVIEWCHANGED, getUserID(), bean.getCurrentPage(),
                        getBean().getVueBean().getController().getViewState()));
    }

    /**
     * A null layer state gives null; otherwise every element is rebuilt through the PAN_LAYER
     * constructor into a new array.
     */
    private PAN_LAYER[] copyLayersState() {
        PAN_LAYER[] layState = getBean().getVueBean().getLayersState();
        PAN_LAYER[] copy = null;

        if (layState != null) {
            copy = new PAN_LAYER[layState.length];
            for (int i = 0; i < layState.length; i++) {
                copy[i] = new PAN_LAYER(layState[i]);
            }
        }
        return copy;
    }

    /**
     * A null cross-reference state gives null; otherwise every element is rebuilt through the
     * PAN_XREF constructor into a new array.
     */
    private PAN_XREF[] copyXRefsState() {
        PAN_XREF[] xrefs = getBean().getVueBean().getXRefsState();
        PAN_XREF[] copy = null;

        if (xrefs != null) {
            copy = new PAN_XREF[xrefs.length];
            for (int i = 0; i < xrefs.length; i++) {
                copy[i] = new PAN_XREF(xrefs[i]);
            }
        }
        return copy;
    }

    private Object getViewSelectionState() {
        PAN_VIEW view = getBean().getVueBean().getView();
        if (view == null) {
            return null;
        }

        // A view with ID -2 is returned with position -2, without looking it up in the name list.
        if (view.getID() == -2) {
            Object[] data = { view, new Integer(-2) };
            return data;
        }

        PAN_VIEW[] viewList = getBean().getVueBean().getViewNames();
        int viewPos = -1;

        // Find position in name list, where given view has same name.
        for (int i = 0; i < viewList.length; i++) {
            // The position is the first entry with an equal name, or -1 if none matches. Example:
            // names A, B, C and a current view named B give position 1.
            if (viewList[i].getName().equals(view.getName())) {
                viewPos = i;
                break;
            }
        }

        Object[] data = { view, new Integer(viewPos) };

        return data;
    }
}
