/*
 * Rewrites node ids inside remote model events in either direction, between local and persistent
 * ids, using two lookup tables given by setMappings. Until the tables are set, or after clear,
 * mapEvent returns every event unchanged. For view transform and tree change events, the node
 * modifiers are changed in place and the same event is returned. Selection and node change events
 * are rebuilt as new events that carry the mapped entity id and the same collaboration bean id. An
 * id that is not in the table keeps its value.
 */
package com.melsanor.collaboration;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState3D;

import java.util.Hashtable;

/**
 * Maps node ids in remote model events between local ids and persistent ids.
 */
class SessionSyncHandler {
    private Hashtable toPersistentIds = null;
    private Hashtable toLocalIds = null;

    void clear() {
        toPersistentIds = null;
        toLocalIds = null;
    }

    void setMappings(Hashtable toPersistentIds, Hashtable toLocalIds) {
	    this.toPersistentIds = toPersistentIds;
        this.toLocalIds = toLocalIds;
    }

    RemoteEvent mapEvent(RemoteEvent event, boolean toPersistent) {
	    // Only toPersistentIds is checked, so setMappings is expected to supply both tables
	    // together.
	    if (toPersistentIds == null || event == null) {
		    return event;
	    }
	    return mapModelEvent(event, toPersistent);
    }
	
	private RemoteEvent mapModelEvent(RemoteEvent event, boolean toPersistent) {
		if(event instanceof RemoteModelEvent) {
			RemoteModelEvent mEvent = (RemoteModelEvent)event;
			Object param = mEvent.getParameter();
			RemoteEvent result;
			// Event kinds other than the four handled below pass through untouched.
			switch (mEvent.getEvent()) {
			    case RemoteModelEvent.ONMODELVIEWTRANSFORM :
				    mapModifiers((
                        (ViewState3D) param).getModifiers(), toPersistent);
				    result = event;
				    break;
			    case RemoteModelEvent.ONSELECTIONCHANGED: {
				    // a new event is built with the mapped entity id and ids
				    int id2 = mEvent.getEntityID();
				    // mapIds builds a new array, so the original parameter array keeps its ids.
				    int[] ids = mapIds((int[])param, toPersistent);
				    id2 = mapId(id2, toPersistent);
				    result = new RemoteModelEvent(
                        mEvent.getEvent(), mEvent.getSourceID(),
                        mEvent.getPage(), id2, ids);
                    // A freshly built event would otherwise lose the bean id of the incoming
                    // event.
                    result.setClbBeanID(event.getClbBeanID());
				    break;
			    }
			    case RemoteModelEvent.ONTREECHANGED :
				    mapModifiers((NodeModifier[])param, toPersistent);
				    result = event;
				    break;
			    case RemoteModelEvent.ONNODECHANGED: {
				    // The modifier is changed in place and then reused as the new event's
				    // parameter.
				    NodeModifier m = (NodeModifier)param;
				    mapModifier(m, toPersistent);
				    int id2 = mEvent.getEntityID();
				    id2 = mapId(id2, toPersistent);
				    result = new RemoteModelEvent(
                        mEvent.getEvent(), mEvent.getSourceID(),
                        mEvent.getPage(), id2, m);
                    result.setClbBeanID(event.getClbBeanID());
				    break;
			    }
			    default:
				    result = event;
				    break;
			}
			return result;
		}
		return event;
	}

	private void mapModifiers(NodeModifier[] mods, boolean toPersistent) {
		if (mods == null) {
            return;
        }
		for (int i = 0; i < mods.length; i++) {
            mapModifier(mods[i], toPersistent);
        }
	}

	/**
	 * The direction decides which field is read and which is written. Going to persistent reads
	 * the local id and sets the persistent id; going to local reads the persistent id and sets the
	 * local id. The other field is left as it is.
	 */
	private void mapModifier(NodeModifier mod, boolean toPersistent) {
		if (mod == null) {
            return;
        }
		if(toPersistent) {
			mod.setPersistentID(mapId(mod.getID(), toPersistent));
		} else {
			mod.setID(mapId(mod.getPersistentID(), toPersistent));
		}
	}

	private int[] mapIds(int[] ids, boolean toPersistent) {	
		if (ids == null) {
            return null;
        }
		int[] tmpIds = new int[ids.length];
		for (int i = 0; i < tmpIds.length; i++) {
            tmpIds[i] = mapId(ids[i], toPersistent);
        }
		return tmpIds;
	}

	/**
	 * Looks up the id in the table chosen by direction. For example, with a table {5→42}, id 5
	 * maps to 42 and id 7 stays 7.
	 */
	private int mapId(int id, boolean toPersistent) {
        Hashtable map = (toPersistent ? toPersistentIds : toLocalIds);
        Integer key = new Integer(id);
        Integer newID = (Integer)map.get(key);
        return newID != null ? newID.intValue() : id;
	}
}
