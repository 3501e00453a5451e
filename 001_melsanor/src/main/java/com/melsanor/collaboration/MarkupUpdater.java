/*
 * Applies collaboration events from other sites to the local markup bean. onRemoteEvent routes
 * each event by type: markup events are applied only while the collaboration bean reports the view
 * as locked and are otherwise handed to recordEvent, and a collaboration event is broadcast in
 * both cases. State events add or recolour per-user layers, and message events only flag the
 * active markup as modified. Every markup event finds its target layer by matching the event's
 * source ID against layer information IDs in the first markup, then finds the entity by entity ID
 * inside that layer. Entity specs arrive as serialized bytes that buildEntitySpec deserializes and
 * wires to the markup, the bean and the layer, recursively for children. onSessionUpdate replays a
 * checkpoint: session events first, then it clears every other user's layer, then it replays other
 * users' markup events.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.markupbean.FontSpec;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.Note3DSpec;
import com.melsanor.markupbean.NoteSpec;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.Text3DSpec;
import com.melsanor.markupbean.TextSpec;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is being used to handle remote markup events. It's primarily used to create entities
 * on remote sites. This class handle markup event and add entities or remove entities
 * to/from markup session bean. The markup changes are being updated automatically.
 */
public class MarkupUpdater implements RemoteEventListener {

    /**
     * Instance of the collaboration bean.
     */
    private CollaborationBean collaborationBean = null;

    /**
     * This constructor is being used to create markup uppdater
     */
    public MarkupUpdater(CollaborationBean cBean) {
        // The bean is the single source for session info, the local user, the markup bean and the
        // event broadcaster used by every handler below.
        this.collaborationBean = cBean;
    }

    /**
     * Get the collaboration bean
     *
     * @return collaboration bean
     */
    private CollaborationBean getCollaborationBean() {
        return this.collaborationBean;
    }

    /**
     * On remote event
     */
    public void onRemoteEvent(RemoteEvent event) {

        // While the view is not locked, markup events are not applied; they go to recordEvent
        // instead. The broadcast below fires in either case.
        if (event instanceof RemoteMarkupEvent) {
            if (collaborationBean.isViewLocked())
                handleMarkupEvent((RemoteMarkupEvent) event);
            else
                collaborationBean.recordEvent(event);

            // Listeners receive the original remote event wrapped with this updater as source,
            // whether it was applied or recorded.
            collaborationBean.getClbEventBroadcaster().notifyListeners(new CollaborationEvent(CollaborationEvent.ONREMOTEMARKUPEVENT, this, event));
        } else if (event instanceof RemoteStateEvent)
            handleStateEvent((RemoteStateEvent) event);
        else if (event instanceof RemoteMessageEvent)
            handleMessageEvent((RemoteMessageEvent) event);
    }

    /**
     * Handle state event
     */
    public void handleStateEvent(RemoteStateEvent event) {
        // State codes not listed here do nothing in the switch but still reach the modified flag
        // below.
        switch (event.getEvent()) {
            case RemoteStateEvent.USER_LOG_ON_SESSION:
                Messages.debugMsg("process USER_LOG_ON_SESSION in MarkupUpdater");
                addUserLayer(event);
                break;
            case RemoteStateEvent.INVITE_USERS:
                Messages.debugMsg("process INVITE_USERS in MarkupUpdater");
                addInvitedUserLayers(event);
                break;
            case RemoteStateEvent.SET_FILE:
                Messages.debugMsg("process SET_FILE in MarkupUpdater");
                handleSetFile(event);
                break;
            case RemoteStateEvent.MODIFY_USER_DATA:
                applyLayerColor(event);
                break;
        }

        // Any state event, including unhandled codes, marks the active markup as modified; the
        // null check covers a bean with no markup bean yet.
        MarkupBean markupBean = getMarkupBean();
        if (markupBean != null) {
            markupBean.getActiveMarkup().setModified(true);
        }
    }

    /**
     * A chat or message event changes no markup content; it only sets the modified flag on the
     * active markup.
     */
    private void handleMessageEvent(RemoteMessageEvent event) {
        MarkupBean markupBean = getMarkupBean();
        if (markupBean != null) {
            markupBean.getActiveMarkup().setModified(true);
        }
    }

    /**
     * The sender's layer is found by the event source ID; a user with no layer is silently
     * ignored.
     */
    private void applyLayerColor(RemoteStateEvent event) {
        long sourceID = event.getSourceID();
        // If layer cannot be found, return directly.
        MarkupLayer markupLayer = findLayer(sourceID);
        if (markupLayer == null)
            return;
        Messages.debugMsg(100, "Setting markup layer color for user " + event.getSourceID());
        Color color;
        // The parameter must be an Integer colour code; any other type throws ClassCastException.
        // The code goes through Util.winToJRGB before it becomes a java.awt.Color.
        int colorCode = ((Integer) event.getParameter()).intValue();
        color = new Color(Util.winToJRGB(colorCode));
        markupLayer.setColor(color);
    }

    private void addUserLayer(RemoteStateEvent event) {
        // The parameter must be an Object array, and the logged-on User is expected at index 1.
        Object[] parameters = (Object[]) event.getParameter();
        User loggedOnUser = (User) parameters[1];
        boolean recognized = false;
        User[] users = collaborationBean.getSessionInfo().getUsers();
        for (int i = 0; i < users.length; i++) {
            if (loggedOnUser.equals(users[i])) {
                recognized = true;
                break;
            }
        }
        // Observers get no layer, and a repeated logon for a source that already has a layer
        // creates no second one.
        if (!loggedOnUser.isObserver() && findLayer(event.getSourceID()) == null) {
            // The layer is flagged as invited for every user except the local user of this
            // collaboration bean.
            boolean invited = !loggedOnUser.equals(collaborationBean.getUser());
            MarkupLayer markupLayer = getMarkupBean().createMarkupLayer(invited, false);
            // The user's data, cast to PAN_LAYER, becomes the layer information, and its ID is
            // what findLayer later matches against event source IDs.
            markupLayer.setInformation((PAN_LAYER) loggedOnUser.getUserData());

            getMarkupBean().notifyMarkupChanged();
            getMarkupBean().repaint();
        }
    }

    private void addInvitedUserLayers(RemoteStateEvent event) {
        // The parameter must be a User array. A user is skipped if it is an observer, already has
        // a layer keyed by its user ID, or has a PAN_LAYER colour of -1.
        User[] users = (User[]) event.getParameter();
        boolean changed = false;
        for (int i = 0; i < users.length; i++) {
            if (!users[i].isObserver() && findLayer(users[i].getID().getID()) == null && ((PAN_LAYER) users[i].getUserData()).getColor() != -1) {
                boolean invited = !users[i].equals(collaborationBean.getUser());
                MarkupLayer markupLayer = getMarkupBean().createMarkupLayer(invited);
                markupLayer.setInformation((PAN_LAYER) users[i].getUserData());
                changed = true;
            }
        }

        // Change notification and repaint run once for the whole batch, and only if at least one
        // layer was created.
        if (changed) {
            getMarkupBean().notifyMarkupChanged();
            getMarkupBean().repaint();
        }
    }

    private void handleSetFile(RemoteStateEvent event) {
    }


    /**
     * Markup events are dispatched by code; codes not listed are only logged and have no effect.
     */
    public void handleMarkupEvent(RemoteMarkupEvent event) {
        switch (event.getEvent()) {
            case RemoteMarkupEvent.ONFIRED:
                Messages.debugMsg("process ONFIRED event");
                handleFiredEvent(event);
                break;
            case RemoteMarkupEvent.ONENTITYADDED:
                Messages.debugMsg("process ONENTITYADDED event");
                handleEntityAdded(event);
                break;
            case RemoteMarkupEvent.ONSELECTIONCHANGED:
                Messages.debugMsg("process ONSELECTIONCHANGED event");
                handleSelectionChanged(event);
                break;
            case RemoteMarkupEvent.ONENTITYREMOVED:
                Messages.debugMsg("process ONENTITYREMOVED event");
                handleEntityRemoved(event);
                break;
            case RemoteMarkupEvent.ONENTITYCHANGED:
                Messages.debugMsg("process ONENTITYCHANGED event");
                handleEntityChanged(event);
                break;
            case RemoteMarkupEvent.ONMARKUPOPENED:
                Messages.debugMsg("process ONMARKUPOPENED event");
                handleMarkupOpened(event);
                break;
            case RemoteMarkupEvent.ONMARKUPINFO:
                Messages.debugMsg("process ONMARKUPINFO event");
                handleMarkupInfo(event);
                break;
            case RemoteMarkupEvent.ONMARKUPDELETEALL:
                Messages.debugMsg("process ONMARKUPDELETEALL event");
                handleMarkupDeleteAll(event);
                break;
            default:
                Messages.debugMsg("This RemoteMarkupEvent is ignored");
        }
    }

    /**
     * Every handler reaches the markup through getMarkupBean3 on the collaboration bean; the state
     * and message handlers test it for null, while the markup handlers assume it is present.
     */
    public MarkupBean getMarkupBean() {
        return getCollaborationBean().getMarkupBean3();
    }


    private void handleFiredEvent(RemoteMarkupEvent event) {
        ((Long) event.getParameter()).longValue();

        event.getSourceID();
    }

    /**
     * The event source ID doubles as the layer ID, because layers are keyed by the sending user's
     * ID.
     */
    private void handleEntityAdded(RemoteMarkupEvent event) {
        long layerId = event.getSourceID();

        RemoteMarkupEntitySpec markupEntitySpec = (RemoteMarkupEntitySpec) event.getParameter();

        // addRemoteEntity both builds the entity and inserts it, replacing any entity with the
        // same ID in that layer.
        MarkupEntity markupEntity = addRemoteEntity(markupEntitySpec, layerId);
        // A null entity (for example a pointer from a user who is not logged on) or a
        // non-MarkupEntityImpl ends handling without a repaint.
        if (markupEntity == null || !(markupEntity instanceof MarkupEntityImpl)) {
            return;
        }
        // Refresh display.
        getMarkupBean().repaint();

        // Show note for remote site
        if (((MarkupEntityImpl) markupEntity).getFullEntitySpec() instanceof NoteSpec) {
            // Notes added remotely have their tooltip shown at once, after the repaint.
            getMarkupBean().showToolTipWindow(markupEntity);
        }
    }

    private void handleSelectionChanged(RemoteMarkupEvent event) {

        // The parameter is a Long entity ID; null means the sender cleared its selection.
        Long selectedID = (Long) event.getParameter();

        if (selectedID == null) {
            getMarkupBean().selectionClear();
        } else {
            long entityID = selectedID.longValue();
            long layerId = event.getSourceID();
            // The entity is looked up only inside the sender's layer, chosen by source ID.
            MarkupEntity entityToBeSelected = findEntity(entityID, layerId);
            getMarkupBean().selectionSetEntity(entityToBeSelected, true);
        }
    }

    private void handleEntityRemoved(RemoteMarkupEvent event) {
        // Only the entity ID is used from the remote spec; the serialized spec data is not read
        // for a removal.
        RemoteMarkupEntitySpec remoteEntitySpec = (RemoteMarkupEntitySpec) event.getParameter();
        long entityID = remoteEntitySpec.getEntityID();
        long sourceID = event.getSourceID();

        MarkupEntity markupEntity2BeDeleted = findEntity(entityID, sourceID);
        // A removal for an entity that is not in the sender's layer is only logged.
        if (markupEntity2BeDeleted == null) {
            Messages.debugMsg("No entity whose id is " + entityID);
            return;
        }

        // if entity is a Note the corresponding tooltip window needs to be unshown
        if (((MarkupEntityImpl) markupEntity2BeDeleted).getFullEntitySpec() instanceof NoteSpec)
            getMarkupBean().unshowToolTipWindow(markupEntity2BeDeleted);

        // The tooltip step above runs first, so a deleted note leaves no open tooltip window.
        getMarkupBean().removeMarkupEntity(markupEntity2BeDeleted);
    }

    private void handleMarkupDeleteAll(RemoteMarkupEvent event) {

        // Only the sender's own layer is emptied; other users' layers keep their entities.
        MarkupLayer markupLayer = findLayer(event.getSourceID());
        getMarkupBean().removeMarkupEntities(markupLayer);
    }


    private void handleEntityChanged(RemoteMarkupEvent event) {
        // A change event carries the full serialized spec, so a completely new entity is built and
        // swapped in rather than patched.
        RemoteMarkupEntitySpec remoteEntitySpec = (RemoteMarkupEntitySpec) event.getParameter();

        long entityID = remoteEntitySpec.getEntityID();

        long sourceID = event.getSourceID();

        MarkupEntitySpec entitySpec = buildEntitySpec(remoteEntitySpec, findLayer(sourceID));
        // Pointer updates are dropped unless the sender is listed in the session users and is
        // logged on; this matches the check in createEntityFromSpec.
        if (entitySpec instanceof PointerSpec) {
            User user = null;
            User [] users = collaborationBean.getSessionInfo().getUsers();
            for (int i = 0; i < users.length; i++) {
                if (users[i].getID().getID() == sourceID) {
                    user = users[i];
                    break;
                }
            }

            if (user == null || !user.isLoggedOn())
                return;
        }
        // The old entity is looked up before the new one is created, because both share the same
        // entity ID once setEntityID runs.
        MarkupEntity oldEntity = findEntity(entityID, sourceID);
        MarkupEntity newEntity = getMarkupBean().createMarkupEntity(entitySpec);

        if (newEntity == null || !(newEntity instanceof MarkupEntityImpl))
            return;

        ((MarkupEntityImpl) newEntity).setEntityID(entityID);
        // The author name of the sender's session user overrides the names on the new entity and
        // on all its children.
        User user = collaborationBean.getUserInSession(sourceID);
        if (user != null) {
            setAuthorNameRecursive(newEntity, user.getName());
        }
        // An existing entity is replaced in place; an entity that is not there is added at the
        // position carried in the remote spec.
        if (oldEntity != null) {
            // if is a Note then the corresponding tooltip window needs to be unshown
            if (entitySpec instanceof NoteSpec)
                getMarkupBean().unshowToolTipWindow(oldEntity);
            getMarkupBean().exchangeMarkupEntity(oldEntity, newEntity);
        } else
            getMarkupBean().addMarkupEntity((MarkupEntityImpl) newEntity, remoteEntitySpec.getPosition());
        getMarkupBean().repaint();
    }

    private void handleMarkupOpened(RemoteMarkupEvent eventInfo) {

        // The markup is refreshed before the table is read, so this still runs when the parameter
        // is null.
        collaborationBean.refreshMarkup();
        // The parameter maps each PAN_LAYER key to an array of RemoteMarkupEntitySpec for that
        // layer.
        Hashtable hashtable = (Hashtable) eventInfo.getParameter();
        if (hashtable == null) {
            return;
        }

        for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
            PAN_LAYER layer = (PAN_LAYER) e.nextElement();

            // Layers with no local counterpart are skipped, so their entities are never added.
            if (findLayer(layer.getID()) == null) {
                continue;
            }
            RemoteMarkupEntitySpec[] specs = (RemoteMarkupEntitySpec[]) hashtable.get(layer);

            // if markupOpened desired specs contains entities logged by
            // myself, then
            // we need to change nextEntityID of myself.
            if (layer.getID() == collaborationBean.getUser().getID().getID()) {
                // When the table holds the local user's own entities, the minimum entity ID is
                // raised above the highest one received. For example, with a current minimum of 10
                // and received IDs 4, 17 and 12, nextID ends at 17 and the minimum becomes 18, so
                // new local entities do not reuse those IDs.
                long nextID = MarkupEntityImpl.getMinEntityID();
                for (int i = 0; i < specs.length; i++) {
                    if (specs[i].getEntityID() > nextID) {
                        nextID = specs[i].getEntityID();
                    }
                }
                MarkupEntityImpl.setMinEntityID(nextID + 1);
            }

            if (specs != null)
                for (int i = 0; i < specs.length; i++) {
                    // After addRemoteEntity applies the session user's name, the author name from
                    // the spec is set again and takes precedence on the top-level entity.
                    MarkupEntityImpl markupEntity = (MarkupEntityImpl) addRemoteEntity(specs[i], layer.getID());
                    if (markupEntity != null)
                        markupEntity.setAuthorName(specs[i].getAuthorName());

                }
        }
        MarkupBean markupBean = getMarkupBean();
        // The undo stack is cleared so the content just opened cannot be undone.
        markupBean.clearUndoStack();

        markupBean.repaint();
    }

    private void handleMarkupInfo(RemoteMarkupEvent eventInfo) {
        // The parameter must be a String array; it is stored on the active markup as is.
        String[] info = (String[]) eventInfo.getParameter();
        getMarkupBean().getActiveMarkup().setMarkupInformation(info);
    }

    /**
     * Find MarkupEntity according to EntityID in the entire markup
     *
     * @param layerID id of the pan layer that use to find the correct layer
     * @return null, don't find, otherwise, return markupEntity
     */

    private MarkupEntity findEntity(long entityID, long layerID) {
        // The ID is first resolved to a layer, then the entity is searched only within that layer.
        return findEntityInLayer(entityID, findLayer(layerID));
    }

    //Find Markup entity from specific layer
    private MarkupEntity findEntityInLayer(long entityID, MarkupLayer layer) {
        // The layer must not be null, because getEntities is called on it directly.
        MarkupEntity[] entity = layer.getEntities();
        MarkupEntity foundEntity = null;

        for (int i = 0; i < entity.length; i++) {
            // Every entity in the layer is cast to MarkupEntityImpl; the first one with a matching
            // entity ID is returned, and null is returned when none matches.
            MarkupEntityImpl entityImpl = (MarkupEntityImpl) entity[i];
            if (entityImpl.getEntityID() == entityID) {
                foundEntity = entity[i];
                break;
            }
        }

        return foundEntity;
    }

    /**
     * Find MarkupLayer by ID.
     *
     * @param layerID id of the pan layer that use to find the correct markup layer
     * @return null, don't find, otherwise, return markupLayer
     */
    private MarkupLayer findLayer(long layerID) {
        // Only the first markup's layers are searched, by linear scan. The first layer whose
        // information ID matches is returned, and null is returned when none matches.
        MarkupLayer[] markupLayers = getMarkupBean().getMarkups()[0].getLayers();
        MarkupLayer foundLayer = null;
        for (int i = 0; i < markupLayers.length; i++) {
            if (markupLayers[i].getInformation().getID() == layerID) {
                foundLayer = markupLayers[i];
                break;
            }
        }
        return foundLayer;
    }

    /**
     * Create an entity from RemoteEntitySpec and add it to the appropriate layer. The resource id
     * of the layer is specified by layerId.
     *
     * @return The MarkupEntity for the specified remote entity.
     * @param remoteEntitySpec the remote entity Spec
     * @see #createEntityFromSpec
     */
    private MarkupEntity addRemoteEntity(RemoteMarkupEntitySpec remoteEntitySpec, long layerId) {
        // Non-MarkupEntityImpl results, including null, are returned without being inserted or
        // given an ID.
        MarkupEntity entity = createEntityFromSpec(remoteEntitySpec, findLayer(layerId));
        if (entity == null || !(entity instanceof MarkupEntityImpl)) {
            return entity;
        }

        MarkupEntityImpl entityImpl = (MarkupEntityImpl) entity;
        // The session user's name is applied to the entity and all its children, overriding the
        // author name copied from the spec in createEntityFromSpec.
        User user = collaborationBean.getUserInSession(layerId);
        if (user != null) {
            setAuthorNameRecursive(entityImpl, user.getName());
        }
        // The remote entity ID is kept so that later change, selection and removal events from the
        // same sender can find this entity.
        entityImpl.setEntityID(remoteEntitySpec.getEntityID());

        // An entity already present under that ID is swapped out, and its tooltip hidden, so a
        // repeated addition replaces the entity instead of duplicating it.
        MarkupEntity existingEntity = findEntity(remoteEntitySpec.getEntityID(), layerId);
        if (existingEntity != null) {
            getMarkupBean().unshowToolTipWindow(existingEntity);
            getMarkupBean().exchangeMarkupEntity(existingEntity, entityImpl);
        } else
            getMarkupBean().addMarkupEntity(entityImpl, remoteEntitySpec.getPosition());

        return entity;
    }

    /**
     * Create an entity from remote entity spec.
     *
     * @param remoteEntitySpec the remote entity spec that is used to constuct a markup entity
     * @param markupLayer      the markup layer
     */
    private MarkupEntity createEntityFromSpec(RemoteMarkupEntitySpec remoteEntitySpec,
                                              MarkupLayer markupLayer) {
        // The spec is built before the pointer check because the check depends on the deserialized
        // spec type.
        MarkupEntitySpec entitySpec = buildEntitySpec(remoteEntitySpec, markupLayer);

        if (entitySpec instanceof PointerSpec) {
            User user = null;
            User [] users = collaborationBean.getSessionInfo().getUsers();
            for (int i = 0; i < users.length; i++) {
                // The layer's information ID is compared with session user IDs, so markupLayer
                // must not be null here.
                if (users[i].getID().getID() == markupLayer.getInformation().getID()) {
                    user = users[i];
                    break;
                }
            }

            if (user == null || !user.isLoggedOn())
                return null;
        }
        // The created entity is cast straight to MarkupEntityImpl.
        MarkupEntityImpl entity = (MarkupEntityImpl) getMarkupBean().createMarkupEntity(entitySpec);

        if (entity != null) {
            // Session info, author name and modification date are copied from the remote spec onto
            // the new entity.
            entity.setSessionInfo(remoteEntitySpec.getSessionInfo());
            entity.setAuthorName(remoteEntitySpec.getAuthorName());
            entity.setModificationDate(remoteEntitySpec.getModificationDate());
        }

        return entity;
    }

    /**
     * Build markup entitySpec from remote entity spec.
     *
     * @param remoteEntitySpec the remote entity spec that is used to construct a markup entity
     * @param markupLayer      the markup layer
     */
    private MarkupEntitySpec buildEntitySpec(RemoteMarkupEntitySpec remoteEntitySpec, MarkupLayer markupLayer) {
        long entityID = remoteEntitySpec.getEntityID();
        long parentID = remoteEntitySpec.getParentID();
        // The child specs are kept so initSpec can rebuild the child entities recursively.
        RemoteMarkupEntitySpec[] remoteChildrenSpec = remoteEntitySpec.getChildSpec();

        FontSpec fontSpec = null;
        MarkupEntitySpec entitySpec;
        try {
            // The font spec is optional and is only deserialized when bytes are present.
            byte[] fontData = remoteEntitySpec.getFontSpec();
            if (fontData != null) {
                fontSpec = (FontSpec) Util.bytesToObject(fontData);
            }

            byte[] entityData = remoteEntitySpec.getMarkupEntitySpec();
            // The entity spec bytes are always deserialized; any failure here or in the font bytes
            // becomes an IllegalStateException that carries the cause's text.
            entitySpec = (MarkupEntitySpec) Util.bytesToObject(entityData);
        } catch (Exception e) {
            // the serialized spec of a remote event could not be read back
            throw new IllegalStateException("Unreadable markup entity spec: " + e);
        }
        // A deserialized spec has no links to the local markup, bean or layer until initSpec sets
        // them.
        initSpec(entitySpec, parentID, remoteChildrenSpec, markupLayer, fontSpec);

        return entitySpec;
    }

    private void initSpec(MarkupEntitySpec spec, long parentID,
                          RemoteMarkupEntitySpec[] remoteChildrenSpec,
                          MarkupLayer layer, FontSpec fontSpec) {
        // Every spec is attached to the first markup, the same one findLayer searches.
        Markup[] markups = getMarkupBean().getMarkups();
        spec.setMarkup(markups[0]);
        spec.setMarkupBean(getMarkupBean());
        spec.setMarkupLayer(layer);

        if (fontSpec != null) {
            spec.setFont(fontSpec.getFont());
        }

        // A parent ID of -1 means no parent. Any other ID is looked up in the same layer, so the
        // parent must already exist there, or null is set.
        if (parentID != -1) {
            MarkupEntity parentEntity = findEntityInLayer(parentID, layer);
            spec.setParent(parentEntity);
        }

        // Children are rebuilt depth-first through buildEntitySpec, and each one is created as an
        // entity at once, before the parent entity.
        if (remoteChildrenSpec != null) {
            MarkupEntity[] children = new MarkupEntity[remoteChildrenSpec.length];
            for (int i = 0; i < remoteChildrenSpec.length; i++) {
                MarkupEntitySpec childSpec = buildEntitySpec(remoteChildrenSpec[i], layer);
                children[i] = getMarkupBean().createMarkupEntity(childSpec);
            }
            spec.setChildren(children);
        }

        // A Text3DSpec wraps a separate TextSpec that needs the same markup, bean and layer links,
        // or the inner text would stay unattached.
        if (spec instanceof Text3DSpec) {
            TextSpec textSpec = ((Text3DSpec) spec).getTextSpec();
            textSpec.setMarkup(markups[0]);
            textSpec.setMarkupBean(getMarkupBean());
            textSpec.setMarkupLayer(layer);
        }

        // A Note3DSpec's inner NoteSpec is wired in the same way as the text spec above.
        if (spec instanceof Note3DSpec) {
            NoteSpec noteSpec = ((Note3DSpec) spec).getNoteSpec();
            noteSpec.setMarkup(markups[0]);
            noteSpec.setMarkupBean(getMarkupBean());
            noteSpec.setMarkupLayer(layer);
        }

    }

    private void setAuthorNameRecursive(MarkupEntity entity, String name) {
        // The walk stops at any entity that is not a MarkupEntityImpl and does nothing for a null
        // name.
        if (!(entity instanceof MarkupEntityImpl) || name == null)
            return;

        ((MarkupEntityImpl) entity).setAuthorName(name);

        MarkupEntitySpec spec = ((MarkupEntityImpl) entity).getEntitySpec();
        // Children are read from the entity's spec and renamed recursively, so a whole entity tree
        // gets one author.
        MarkupEntity[] children = spec.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++)
                setAuthorNameRecursive(children[i], name);
        }
    }


    public void processPendingEvents() {
    }

    /**
     * Process collaboration checkpoint event.
     */
    public void processCheckPoint(CheckPoint checkPoint) {
    }

    /**
     * Update collaboration session.
     */
    public void onSessionUpdate(CollaborationSessionInfo sessionInfo)
    {
        // Get collaboration bean
        CollaborationBean collaborationBean = getCollaborationBean();

        // Get the ClbBeanID of this collaboration bean
        ClbBeanID clbBeanID = collaborationBean.getClbBeanID();

        // Get the checkpoint
        CheckPoint checkPoint = sessionInfo.getCheckPoint();

        // Replay session-related events (user login, logout, etc)
        RemoteEvent [] remoteEvents = checkPoint.getSessionRemoteEvents();
        // Session events such as logons are replayed first so that user layers exist before any
        // markup event needs findLayer.
        if (remoteEvents != null)
        {
            for (int i = 0; i < remoteEvents.length; i++)
            {
                onRemoteEvent(remoteEvents[i]);
            }
        }

        // Get the source id of current user
        long eventSourceID = collaborationBean.getUser().getID().getID();

        // Remove MarkupEntity in each layer except the layer of current user
        MarkupLayer[] markupLayers = getMarkupBean().getMarkups()[0].getLayers();
        // Entities in every layer except the local user's are removed, because the checkpoint will
        // restore them; the local user's own work is kept.
        for (int i = 0; i < markupLayers.length; i++)
        {
            if (markupLayers[i].getInformation().getID() != eventSourceID) {
                getMarkupBean().removeMarkupEntities(markupLayers[i]);
            }
        }

        // Process the remote markup events of each user
        remoteEvents = checkPoint.getRemoteMarkupEvents(clbBeanID);

        // Only markup events recorded for this bean's ClbBeanID are replayed.
        if (remoteEvents != null)
        {
            for (int i = 0; i < remoteEvents.length; i++)
            {
                // Skip current user as the collaboration checkpoint should only update what that additionally
                // has been done in the remote site.
                if (remoteEvents[i].getSourceID() != eventSourceID)
                {
                    // Replay goes through onRemoteEvent, so while the view is unlocked these
                    // markup events are recorded rather than applied, and a broadcast still fires
                    // for each one.
                    onRemoteEvent(remoteEvents[i]);
                }
            }
        }
    }
}
