/*
 * Adds a menu action for per-type visibility and selection filters, stored as
 * ENTITY_TYPE_ATTRIBUTES custom entities keyed by entity type. The dialog calls applyTypeFilters,
 * which compares the requested values with the stored ones. Only when something differs does it
 * schedule ApplyEntityAttributesJob, which uses the static accessors to write the attributes and
 * broadcast. loadFilterState reads each type's Visible value and broadcasts it with a flag telling
 * peers whether the dialog is open. Locked peers then open, update or close a locked copy and
 * apply the same filters. The dialog closes on a toggle, on view activation, on a page change, or
 * when the action becomes disabled.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EntityTypeFilterDialog;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.Hashtable;

public class EcadActionViewEntityTypeFilter extends VueActionMultiMenu
{
	public static final String ENTITY_TYPE_ATTRIBUTES_NAME = "ENTITY_TYPE_ATTRIBUTES";
    public static final String VISIBLE_ATTRIBUTE = "Visible";
    public static final String SELECTION_ATTRIBUTE = "Selection";
	
	private static final String[] entityTypeFilterMenuIds = 
	{
		"ECAD_VIEW_ENTITYTYPEFILTER"
	};
	
	/**
	 * Non-null while a filter dialog is open and cleared in onDialogClosing. Its null state
	 * decides the open flag that broadcastFilterState sends.
	 */
	private EntityTypeFilterDialog filterDialog;

	public EcadActionViewEntityTypeFilter()
    {
		super(null, null, entityTypeFilterMenuIds, null);
		this.filterDialog = null;
		setItemView((byte) 0, 3);		
		setCollaborationEventListener(true);
        setViewListener(true);
    }
	
	public void choiceAction(int choiceIndex)
    {
        if (this.filterDialog != null)
        {
        	this.filterDialog.close();
        }
        else
        {
        	// The field is set before loadFilterState, so the broadcast carries the open flag as
        	// true.
        	this.filterDialog = new EntityTypeFilterDialog(getFrame(), this);
    		addDialogListener(this.filterDialog);
    		loadFilterState();
    		this.filterDialog.show();
        }
    }
	
    protected void onDialogClosing()
    {
    	// Cleared before loadFilterState, so peers receive false and close their copy.
    	this.filterDialog = null;
    	if (getPerformer().isEcadPage())
    	{
    		loadFilterState();
    	}
    }
	
	/**
	 * Expects ftypes to have at least as many entries as stypes, with entry ii applying to type
	 * ii.
	 */
	public void applyTypeFilters(String[] stypes, Hashtable[] ftypes)
	{
		if (!hasFilterChanges(stypes, ftypes))
		{
			return;
		}
		VueBean bean = getPerformer();
		bean.getRootJobGroup().add(new ApplyEntityAttributesJob(this, "Set Entity Attributes", bean, stypes, ftypes));
	}
	
	/**
	 * Checks Visible and then Selection for each type, and stops at the first difference. A
	 * missing entity, attribute or requested value counts as TRUE. So with no stored entity and a
	 * request of Visible FALSE, TRUE is compared with FALSE and the result is true.
	 */
	private boolean hasFilterChanges(String[] stypes, Hashtable[] ftypes)
	{
		Vue2DCustomEntities group = getPerformer().getController().get2DController().getCustomEntities();
        boolean changed = false;
        for (int ii = 0; ii < stypes.length; ii++)
        {
            Vue2DEntity ent = group.getEntity(ENTITY_TYPE_ATTRIBUTES_NAME, stypes[ii]);
            Boolean visable_state = null;
            if (ent != null)
            {
            	visable_state = (Boolean)ent.getAttribute(VISIBLE_ATTRIBUTE);
            }
            visable_state = visable_state != null ? visable_state : Boolean.TRUE;
            Boolean temp = null;
            if (ftypes[ii] != null)
            {
            	temp = (Boolean)ftypes[ii].get(VISIBLE_ATTRIBUTE);
            }
            temp = temp != null ? temp : Boolean.TRUE;
            changed = visable_state.booleanValue() != temp.booleanValue();
            if (changed)
            {
            	break;
            }
    		visable_state = null;
    		if (ent != null)
    		{
    			visable_state = (Boolean)ent.getAttribute(SELECTION_ATTRIBUTE);
    		}
    		visable_state = visable_state != null ? visable_state : Boolean.TRUE;
    		temp = null;
    		if (ftypes[ii] != null)
    		{
    			temp = (Boolean)ftypes[ii].get(SELECTION_ATTRIBUTE);
    		}
    		temp = temp != null ? temp : Boolean.TRUE;
    		changed = visable_state.booleanValue() != temp.booleanValue();
    		if (changed)
    		{
    			break;
    		}
        }
        return changed;
	}
    
	/**
	 * Replaces a type's stored entity whenever any requested attribute is new or differs. It
	 * returns true only for a Visible change, or for a new entity whose Visible is FALSE. Example:
	 * a stored Visible TRUE plus a request adding Selection FALSE replaces the entity yet returns
	 * false.
	 */
	private boolean applyEntityAttributes(String[] stypes, Hashtable[] ftypes)
    {
        boolean changed = false;
        Vue2DCustomEntities group = getPerformer().getController().get2DController().getCustomEntities();
        
        for (int ii = 0; ii < stypes.length; ii++)
        {
            boolean selchanged = false;
            Hashtable attrs = ftypes[ii];
            String etype = stypes[ii];
            // A type or attribute table that is null is skipped, and that type stays as stored.
            if (attrs != null && etype != null)
            {
                Vue2DEntity ent = group.getEntity(ENTITY_TYPE_ATTRIBUTES_NAME, etype);
                if (ent != null)
                {
                    Enumeration attnames = attrs.keys();
                    while (attnames.hasMoreElements())
                    {
                        String attname = (String)attnames.nextElement();
                        Object oldval = ent.getAttribute(attname);
                        // Only keys present in the requested table are compared; an old attribute
                        // absent from it is not checked.
                        if (oldval == null || !oldval.equals(attrs.get(attname)))
                        {
                        	selchanged = true;
                        	if (attname.equals(VISIBLE_ATTRIBUTE))
                        	{
                        		changed = true;
                        	}
                        }
                    }
                }
                else
                {
                	selchanged = true;
                	if (Boolean.FALSE.equals(attrs.get(VISIBLE_ATTRIBUTE)))
                	{
                		changed = true;
                	}
                }
                if (selchanged)
                {
                	// Remove all entity attributes for this entity type
                	group.removeEntity(ENTITY_TYPE_ATTRIBUTES_NAME, etype);
                	// The replacement entity holds only the requested table's attributes.
                	group.addEntity(ENTITY_TYPE_ATTRIBUTES_NAME, etype, attrs);
                }
            }
        }
        return changed;
    }
    
	/**
	 * Builds a one-entry table per type holding only Visible, defaulting to TRUE when unset, so
	 * Selection is never part of this broadcast.
	 */
	private void loadFilterState()
	{
		String[] stypes = getEntityTypes();
		Hashtable[] ftypes = new Hashtable[stypes.length];
		Vue2DCustomEntities group = getPerformer().getController().get2DController().getCustomEntities();
        for (int ii = 0; ii < stypes.length; ii++)
        {
            ftypes[ii] = new Hashtable(1);
            Vue2DEntity ent = group.getEntity(ENTITY_TYPE_ATTRIBUTES_NAME, stypes[ii]);
            Boolean state = null;
            if (ent != null)
            {
            	state = (Boolean)ent.getAttribute(VISIBLE_ATTRIBUTE);
            }
            state = state != null ? state : new Boolean(true);
            ftypes[ii].put(VISIBLE_ATTRIBUTE, state);
        }
        broadcastFilterState(stypes, ftypes);
	}

    private void broadcastFilterState(String[] stypes, Hashtable[] ftypes)
    {
        Boolean horv;
        if (filterDialog != null)
        {
        	horv = new Boolean(true);
        }
        else
        {
        	horv = new Boolean(false);
        }
        // The element order (open flag, types, tables) must match the casts in
        // onCollaborationEvent.
        Object[] objs = new Object[]{horv, stypes, ftypes};
        // Fire event...
        VueModelEvent e = new VueModelEvent(VueModelEvent.ONENTITYTYPEFILTERAPPLIED, null, null, objs);
        getPerformer().getVueEventBroadcaster().notifyListeners(e);
    }

	public String[] getEntityTypes()
	{
		// The collector is filled while enumEntityDefinitions visits each definition, and its
		// types become the returned list.
		SearchableTypeCollector c = new SearchableTypeCollector(this);
        getPerformer().getController().get2DController().enumEntityDefinitions(c);
        return (c.getTypes());
	}
	
	public void onFileEvent(VueEvent event)
	{
		switch (event.getEvent())
		{
		case VueEvent.ONACTIVEVIEW:
			if (this.filterDialog != null)
			{
				this.filterDialog.close();
			}
			setEnabledByCurrentState();
			break;
		case VueEvent.ONSETTINGFILE:
			// Setting a file disables the action. ONACTIVEVIEW and view changes re-evaluate it
			// through setEnabledByCurrentState.
			setEnabled(false);
			break;
		case VueEvent.ONSETPAGE:
			if (this.filterDialog != null)
			{
				this.filterDialog.close();
			}
			break;
		}		
	}
	
	public void onViewEvent(VueEvent event)
	{
		switch (event.getEvent())
		{
		case VueEvent.ONVIEWCHANGED:
			setEnabledByCurrentState();
			break;
		}
	}
	
	public void onCollaborationEvent(CollaborationEvent event)
	{
		switch (event.getEvent())
		{
		case CollaborationEvent.ONINITSESSION:
		case CollaborationEvent.ONSETFILE:
			VueBean bean = getPerformer();
			CollaborationBean coBean = bean.getCollaborationBean();
			// Only the host, and only on an ECAD page, pushes its current filter state, so peers
			// start in sync.
			if (coBean != null && coBean.isHost() && 
				bean.isEcadPage())
			{
				loadFilterState();
			}
			break;
		case CollaborationEvent.ONJOINSESSION:
		case CollaborationEvent.ONLEAVESESSION:
		case CollaborationEvent.ONGRANTCONTROL:
		case CollaborationEvent.ONLOCKUNLOCKVIEW:
			setEnabledByCurrentState();
			if (this.filterDialog != null)
			{
				this.filterDialog.setInteractionLocked(isInClbModeAndViewLocked());
			}
			break;
		case CollaborationEvent.ONREMOTEMODELEVENT:
			if (isInClbModeAndViewLocked() && ((RemoteModelEvent)event.getParameter()).getEvent() == RemoteModelEvent.ONENTITYTYPEFILTERAPPLIED)
			{
				Object[] params = (Object[])((RemoteModelEvent)event.getParameter()).getParameter();
				Boolean state = (Boolean)params[0];
				String[] stypes = (String[])params[1];
				Hashtable[] ftypes = (Hashtable[])params[2];
                // A true flag opens a locked copy if none exists and shows the host's states; a
                // false flag closes any copy.
                if (state.booleanValue())
                {
                	if (this.filterDialog == null)
                    {
                    	this.filterDialog = new EntityTypeFilterDialog(getFrame(), this);
                    	// The remote copy is shown before locking, and is registered with
                    	// addDialogListener, so closing it runs onDialogClosing.
                    	addDialogListener(this.filterDialog);
                    	this.filterDialog.show();
                    	this.filterDialog.setInteractionLocked(true);
                    }
                	this.filterDialog.setTypeStates(stypes, ftypes);
                }
                else if (!state.booleanValue())
                {
                	if (this.filterDialog != null)
                    {
                		this.filterDialog.close();
                    }
                }
				// Both branches apply the host's filters locally. applyTypeFilters returns early
				// when nothing differs.
				applyTypeFilters(stypes, ftypes);
			}
			break;
		}
		// The base handler runs for every event, after the cases above.
		super.onCollaborationEvent(event);
	}

	protected void setEnabledByCurrentState()
	{
		// Disabling also closes an open dialog, so the dialog never outlives the conditions that
		// allow it.
		if (isInClbModeAndViewLocked() || !getPerformer().isEcadPage() ||
            getPerformer().getBlock() != 0 || 
            getPerformer() instanceof CompareVueBean)
		{
			setEnabled(false);
			if (this.filterDialog != null)
			{
				this.filterDialog.close();
			}
		}
		else
		{
			setEnabled(true);
		}
	}

	/** Accessors for ApplyEntityAttributesJob. */
	static boolean applyEntityAttributesFor(EcadActionViewEntityTypeFilter filter, String[] stypes, Hashtable[] ftypes)
	{
		return filter.applyEntityAttributes(stypes, ftypes);
	}

	static void broadcastFilterStateFor(EcadActionViewEntityTypeFilter filter, String[] stypes, Hashtable[] ftypes)
	{
		filter.broadcastFilterState(stypes, ftypes);
	}
}
