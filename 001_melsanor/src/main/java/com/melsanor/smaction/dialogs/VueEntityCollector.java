/*
 * Gathers, from the subtree under a root entity, the visible parts and bodies for collision
 * detection, skipping entities in an exclusion array. collectEntities walks the children
 * recursively into a vector and copies it into an array; the root itself is never tested.
 * Exclusion compares by identity, not equals.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;

import java.util.Vector;

class VueEntityCollector {
    private VueEntity[] exclude;
    private final SMVueCollisionDetection dialog;

    public VueEntityCollector(SMVueCollisionDetection dialog, VueEntity[] exclude) {
        this.dialog = dialog;
        this.exclude = exclude;
    }
    
    public VueEntity[] collectEntities(VueEntity e) {
        Vector v = new Vector();

	collectInto(e, v);

        VueEntity[] va = null;

	// An empty result is returned as null rather than a zero-length array, so callers must check
	// for null.
	if (v.size() > 0) {
            va = new VueEntity[v.size()];
	    v.copyInto(va);
        }

	return(va);
    }

    // Collects visible entities of type 3 or 4 below e; an entity of type 3
    // is taken only if it has a child of type 4, and is searched further
    // if one of its children is excluded.
    private void collectInto(VueEntity e, Vector v) {
        VueEntity[] ca = e.getChildren();

	for (int i = 0; ((ca != null) && (i < ca.length)); i++) {
            VueEntity ce = ca[i];

	    if (isExcluded(ce))
                continue; 

	    int t = ce.getType();
	    // A part with an excluded child is not taken whole; its other children are searched, so
	    // for children A and B with A excluded, only B's subtree can be collected.
	    if ((t == VueEntity.TYPE_PART) && hasExcludedChild(ce)) {
                collectInto(ce, v);
	    }
	    else if (((t == VueEntity.TYPE_PART)    ||
                      (t == VueEntity.TYPE_BODY)) && 
		      Vue3DUtil.isVisible(ce)) {
                // A visible part with no body child is neither added nor searched further.
                if ((t != VueEntity.TYPE_PART) || hasBodyChild(ce)) {
                    v.addElement(ce);
                }
            }
            else {
                // Invisible parts and bodies, and entities of any other type, are descended into.
                collectInto(ce, v);
            }
        }
    }

    private boolean hasBodyChild(VueEntity e) {
        VueEntity[] ca = e.getChildren();

	for (int i = 0; ((ca != null) && (i < ca.length)); i++) {
            if (ca[i].getType() == VueEntity.TYPE_BODY) {
                return(true);
            }
        }

	return(false);
    }

    private boolean isExcluded(VueEntity e) {
        for (int i = 0; ((exclude != null) && (i < exclude.length)); i++) {
            if (e == exclude[i]) {
                return(true);
            }
        }

	return(false);
    }

    private boolean hasExcludedChild(VueEntity e) {
        VueEntity[] ca = e.getChildren();

	for (int i = 0; ((ca != null) && (i < ca.length)); i++) {
            if (isExcluded(ca[i])) {
               return(true);
            }
        }

	return(false);
    }
}
