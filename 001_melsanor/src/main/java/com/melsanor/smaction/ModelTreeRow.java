/*
 * Fills three boolean cells of a model tree row from the entity when the row is built. A null
 * entity or a null attribute set leaves all three false. The values are not recomputed later.
 */
package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;

/**
 * Model tree row with the flags 1 sectioned, 2 moved (a user transform) and 3 transparent.
 */
public class ModelTreeRow extends BaseTreeRow {

    public ModelTreeRow(SMActionModelTree tree, CMutableTreeNode node, VueEntity entity, CIcon icon) {
        super(tree, node, entity, icon);
        VueEntityAttributes atts = entity != null ? entity.getEntityAttributes() : null;
        // Any non-null effective section attribute counts as sectioned, whatever its value.
        values[1] = Boolean.valueOf(atts != null && atts.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION) != null);
        HMatrix mat = entity != null ? entity.getEntityTransform().getUserTransform(null) : null;
        // Only a user transform that is present and not the identity counts as moved.
        values[2] = Boolean.valueOf(mat != null && !mat.isIdentity());
        Object transparency = atts != null ? atts.getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY) : null;
        // Only a Double other than 1.0 counts, so 0.5 gives true, while 1.0 or a non-Double value
        // gives false.
        values[3] = Boolean.valueOf(transparency instanceof Double && ((Double) transparency).doubleValue() != 1.0);
    }

    public int getColumnCount() {
        return 4;
    }
}
