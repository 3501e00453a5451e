/*
 * Lets the user show or hide entity types on an ECAD page, and shares those choices in
 * collaboration sessions. A menu choice opens or closes a TypeFilterDialog. The per-type
 * attributes, chiefly "Visible" and "Selection", are kept as custom entities under
 * ENTITY_TYPE_GROUP. applyTypeFilters compares new attributes with the stored ones and, only if
 * visibility or selection differs, queues a job. That job updates the controller and the custom
 * entities, regenerates the view when visibility changed, and broadcasts an
 * ONENTITYTYPEFILTERAPPLIED event. When the view is locked, remote copies of that event drive the
 * same path, including opening or closing the dialog.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.TypeFilterDialog;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EcadActionViewEntityTypeFilter extends VueActionMultiMenu {

   /**
    * Gathers the type names of entity definitions that are both mixed and searchable, in the order
    * the controller enumerates them.
    */
   private class EntityTypeCollector
       implements Vue2DEntityDefinitionEnumerator {

       /**
        * The collector offers no type list of its own; it only records what nextDefinition
        * receives.
        */
       public int getNumTypes() {
           return -1;
       }

       public String getType(int i) {
           return null;
       }

       public void nextDefinition(Vue2DEntityDefinition def) {
           if (def.isMixed() && def.isSearchable())
               types.addElement(def.getType());
       }

       /**
        * Copies the collected names into a new array sized to the count found, so zero matches
        * give an empty array, not null.
        */
       public String[] getTypes() {
           String typeArray[] = new String[types.size()];
           types.copyInto(typeArray);
           return typeArray;
       }

       Vector types;

       private EntityTypeCollector() {
           types = new Vector();
       }

   }


   public EcadActionViewEntityTypeFilter() {
       super(null, null, ACTION_IDS, null);
       typeFilterDialog = null;
       setItemView((byte)0, 3);
       setCollaborationEventListener(true);
       setViewListener(true);
   }

   /**
    * Toggles the dialog: closes it when it exists, otherwise creates and shows it.
    */
   @Override
   public void choiceAction(int id) {
       if (typeFilterDialog != null) {
           typeFilterDialog.close();
       } else {
           typeFilterDialog = new TypeFilterDialog(getFrame(), this);
           addDialogListener(typeFilterDialog);
           // The field is set before this call, so the broadcast reports the dialog as visible.
           pushEntityTypeState();
           typeFilterDialog.show();
       }
   }

   @Override
   protected void onDialogClosing() {
       // Cleared before pushing state so that notifyTypeFilterListeners sends false as the
       // dialog-visible flag.
       typeFilterDialog = null;
       VueBean vueBean = getPerformer();
       if (vueBean.isEcadPage()) {
           pushEntityTypeState();
       }
   }

   /**
    * entityTypes and attributes are parallel arrays; attributes must be at least as long as
    * entityTypes, and a null entry means all defaults.
    */
   public void applyTypeFilters(final String entityTypes[],
           final Hashtable attributes[]) {
       // Returns at once unless Visible or Selection differs, so a change only to other attributes
       // is not applied or broadcast.
       if (!hasVisibilityOrSelectionChange(entityTypes, attributes))
           return;
       final VueBean performer = getPerformer();
       performer.getRootJobGroup().add(new Job("Set Entity Attributes") {

           @Override
           public void doWork() {
               performer.getController().get2DController().setEntityAttributes(entityTypes, attributes);
               // Regeneration is needed only when visibility changed; a selection-only change
               // still updates attributes and notifies listeners.
               if (updateEntityAttributes(entityTypes, attributes))
               {
                 performer.regenerate(true);
               }
               notifyTypeFilterListeners(entityTypes, attributes);
           }
       });
   }

   /**
    * Missing stored or requested values count as TRUE. Example: a type with no stored entity and a
    * request of Visible=FALSE compares TRUE with FALSE and returns true.
    */
   private boolean hasVisibilityOrSelectionChange(String entityTypes[],
           Hashtable attributes[]) {
       Vue2DCustomEntities customEntities = getPerformer().getController().
               get2DController().getCustomEntities();
       boolean regenerate = false;
       for (int i = 0; i < entityTypes.length; i++) {
           Vue2DEntity entity = customEntities.getEntity(ENTITY_TYPE_GROUP, entityTypes[i]);
           Boolean oldVis = null;
           if (entity != null)
               oldVis = (Boolean)entity.getAttribute("Visible");
           if (oldVis == null)
               oldVis = Boolean.TRUE;
           Hashtable curAttributes = attributes[i];
           Boolean curVis = null;
           if (curAttributes != null)
               curVis = (Boolean)curAttributes.get("Visible");
           if (curVis == null)
               curVis = Boolean.TRUE;
           // Stops at the first type whose visibility or selection differs; later types are not
           // examined.
           regenerate = oldVis.booleanValue() != curVis.booleanValue();
           if (regenerate)
               break;
           Boolean oldSel = null;
           if (entity != null)
               oldSel = (Boolean)entity.getAttribute("Selection");
           if (oldSel == null)
               oldSel = Boolean.TRUE;
           Boolean curSel = null;
           if (curAttributes != null)
               curSel = (Boolean)curAttributes.get("Selection");
           if (curSel == null)
               curSel = Boolean.TRUE;
           regenerate = oldSel.booleanValue() != curSel.booleanValue();
           if (regenerate)
               break;
       }

       return regenerate;
   }

   /**
    * Stores the new attributes of each changed type and reports whether any "Visible" value
    * changed, which decides regeneration.
    */
   private boolean updateEntityAttributes(String entityTypes[],
           Hashtable attributes[]) {
       boolean visibilityChanged = false;
       Object curValue;
       Object newValue;
       Vue2DCustomEntities customEntities = getPerformer().getController().
               get2DController().getCustomEntities();
       for (int i = 0; i < entityTypes.length; i++) {
           Hashtable newAttribs = attributes[i];
           String curEntityType = entityTypes[i];
           // Pairs with a null type or null attributes are skipped, leaving the stored entity as
           // it is.
           if (newAttribs == null || curEntityType == null)
               continue;
           Vue2DEntity entity = customEntities.getEntity(ENTITY_TYPE_GROUP,
                   curEntityType);
           boolean required = false;
           if (entity != null) {
               Enumeration e = newAttribs.keys();
               while (e.hasMoreElements()) {
                   String key = (String)e.nextElement();
                   curValue = entity.getAttribute(key);
                   newValue = newAttribs.get(key);
                   // Only keys present in the new attributes are compared; a stored key missing
                   // from them does not count as a change.
                   if (curValue == null || !curValue.equals(newValue)) {
                       required = true;
                       // set the visibilityChanged to true if visible attribute.
                       if ( key.equals("Visible")) {
                           visibilityChanged = true;
                       }
                   }
               }
           } else {
               // With no stored entity the attributes are always written. Visibility counts as
               // changed only when hidden, since a missing entity means visible by default.
               required = true;
               if(Boolean.FALSE.equals(newAttribs.get(VISIBLE_ATTRIBUTE))) {
                   visibilityChanged = true;
               }
           }
           if (required) {
               // Replacing means removing then adding, so the stored attributes become exactly
               // newAttribs.
               customEntities.removeEntity(ENTITY_TYPE_GROUP, curEntityType);
               customEntities.addEntity(ENTITY_TYPE_GROUP, curEntityType,
                       newAttribs);
           }
       }

       return visibilityChanged;
   }

   /**
    * Broadcasts the stored visibility of every current entity type, defaulting to visible, without
    * any Selection values.
    */
   private void pushEntityTypeState() {
       String entityTypes[] = getEntityTypes();
       Hashtable attributes[] = new Hashtable[entityTypes.length];
       Vue2DCustomEntities customEntities = getPerformer().getController().
               get2DController().getCustomEntities();
       for (int i = 0; i < entityTypes.length; i++) {
           attributes[i] = new Hashtable(1);
           Vue2DEntity entity = customEntities.getEntity(ENTITY_TYPE_GROUP,
                   entityTypes[i]);
           Boolean vis = null;
           if (entity != null)
               vis = (Boolean)entity.getAttribute("Visible");
           if (vis == null)
               vis = new Boolean(true);
           attributes[i].put("Visible", vis);
       }

       notifyTypeFilterListeners(entityTypes, attributes);
   }

   /**
    * The event parameter is an array of three: the dialog flag, the types and the attributes.
    * onCollaborationEvent reads the same layout from remote events.
    */
   private void notifyTypeFilterListeners(String entityTypes[], Hashtable attributes[]) {
       VueModelEvent event;
       // Reflects whether the dialog field is set, not whether the window is on screen.
       Object isDialogVisible = typeFilterDialog == null ? ((Object) (new Boolean(false))) : ((Object) (new Boolean(true)));
       Object parameter[] = {
		   isDialogVisible, entityTypes, attributes
       };
      event = new VueModelEvent(VueModelEvent.ONENTITYTYPEFILTERAPPLIED, null, null, parameter);

       getPerformer().getVueEventBroadcaster().notifyListeners(event);
       
   }

   /**
    * Asks the controller to enumerate all entity definitions and keeps the mixed, searchable ones.
    */
   public String[] getEntityTypes() {
       EntityTypeCollector collector = new EntityTypeCollector();
       getPerformer().getController().get2DController().enumEntityDefinitions(collector);
       return collector.getTypes();
   }

   @Override
   public void onFileEvent(VueEvent event) {
       switch (event.getEvent()) {
       case 18:
           setEnabledByCurrentState();
           break;

       // The dialog is closed and the action disabled without checking the current state.
       case 6:
       case 19:
           if (typeFilterDialog != null)
               typeFilterDialog.close();
           setEnabled(false);
           break;

       // Closes any open dialog, then re-checks whether the action may be enabled.
       case 1:
           if (typeFilterDialog != null)
               typeFilterDialog.close();
           setEnabledByCurrentState();
           break;
       }
   }

   @Override
   public void onViewEvent(VueEvent event) {
       switch (event.getEvent()) {
       case VueEvent.ONVIEWCHANGED: 
           setEnabledByCurrentState();
           break;
       }
   }

   /**
    * Every event is also passed to the superclass after the cases here.
    */
   @Override
   public void onCollaborationEvent(CollaborationEvent event) {
       Object parameter[];
       Hashtable attributes[];

       switch (event.getEvent()) {
      
       case CollaborationEvent.ONREMOTEMODELEVENT:
           // Remote filter events are acted on only while in collaboration with the view locked.
           if (isInClbModeAndViewLocked()
               && ((RemoteModelEvent)event.getParameter()).getEvent() == RemoteModelEvent.ONENTITYTYPEFILTERAPPLIED) {
               parameter = (Object[])(Object[])((RemoteModelEvent)event.getParameter()).getParameter();
               Boolean showDialog = (Boolean)parameter[0];
               String entityTypes[] = (String[])(String[])parameter[1];
               attributes = (Hashtable[])(Hashtable[])parameter[2];

               // A remote true flag opens a locked dialog if none exists and loads it with the
               // sent filters; false closes an open one.
               if (showDialog.booleanValue()) {
                   if (typeFilterDialog == null) {
                       typeFilterDialog = new TypeFilterDialog(getFrame(), this);
                       addDialogListener(typeFilterDialog);
                       typeFilterDialog.show();
                       typeFilterDialog.setLocked(true);
                   }
                   typeFilterDialog.setTypeFilters(entityTypes, attributes);
               } else if (!showDialog.booleanValue() && typeFilterDialog != null) {
               	typeFilterDialog.close();
               }
               // The sent filters go through the same change check and job as local changes, so an
               // unchanged state causes no regeneration.
               applyTypeFilters(entityTypes, attributes);
           }
           break;

       case CollaborationEvent.ONSETFILE:
       case CollaborationEvent.ONINITSESSION:
           VueBean vueBean = getPerformer();
           CollaborationBean clbBean = vueBean.getCollaborationBean();
           // Only the host, on an ECAD page, pushes its current visibility state to the session.
           if (clbBean != null && clbBean.isHost() && vueBean.isEcadPage())
           {
              pushEntityTypeState();
           }
           break;

       case CollaborationEvent.ONJOINSESSION:
       case CollaborationEvent.ONLEAVESESSION:
       case CollaborationEvent.ONGRANTCONTROL:
       case CollaborationEvent.ONLOCKUNLOCKVIEW:
           setEnabledByCurrentState();
           if (typeFilterDialog != null)
               typeFilterDialog.setLocked(isInClbModeAndViewLocked());
           break;
       }
       super.onCollaborationEvent(event);
   }

   /**
    * Disabled while the view is locked, off an ECAD page, with a nonzero block, or in a compare
    * bean; disabling also closes the dialog.
    */
   @Override
   protected void setEnabledByCurrentState() {
       if (isInClbModeAndViewLocked() || !getPerformer().isEcadPage()
          			|| getPerformer().getBlock() != 0
               || getPerformer() instanceof CompareVueBean)
           {
	       setEnabled(false);
	       if (typeFilterDialog != null)
	           typeFilterDialog.close();
       }
       else
       {
          setEnabled(true);
       }
       
   }

   private static final String ACTION_IDS[] = {
       "ECAD_VIEW_ENTITYTYPEFILTER"
   };
   /**
    * Group name under which per-type attributes are stored in the custom entities.
    */
   public static final String ENTITY_TYPE_GROUP = "ENTITY_TYPE_ATTRIBUTES";
   public static final String VISIBLE_ATTRIBUTE = "Visible";
   public static final String SELECTION_ATTRIBUTE = "Selection";
   /**
    * Non-null exactly while a dialog created by this action is open; onDialogClosing resets it to
    * null.
    */
   private TypeFilterDialog typeFilterDialog;



}
