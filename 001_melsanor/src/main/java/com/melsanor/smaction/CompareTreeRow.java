package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;

/**
 * Compare tree row; column 1 shows the compare state icon (moved 2, modified 4, added 8,
 * removed 16, else unchanged), read when the row is made.
 */
public class CompareTreeRow extends BaseTreeRow {

    public CompareTreeRow(SMActionCompareTree tree, CMutableTreeNode node, VueEntity entity, CIcon icon) {
        // The super constructor sizes values from getColumnCount, which gives 2, so index 1
        // exists.
        super(tree, node, entity, icon);
        CompareState state = entity != null ? SMActionCompareTree.getCompareStateOf(tree, entity) : null;
        String key = "COMP3D_ENTITY_UNCHANGED";
        // Exact values only: a state such as 6 matches no case and shows as unchanged, and so does
        // a missing state.
        switch (state != null ? state.getState() : 0) {
            case 2:  key = "COMP3D_ENTITY_MOVED"; break;
            case 4:  key = "COMP3D_ENTITY_MODIFIED"; break;
            case 8:  key = "COMP3D_ENTITY_ADDED"; break;
            case 16: key = "COMP3D_ENTITY_REMOVED"; break;
            default: break;
        }
        // The icon is read once here; later changes of the compare state are not shown.
        values[1] = tree.getIconResource(key);
    }

    /** Only the visibility is passed on; the state column stays. */
    public void applyValue(Object value, int col, boolean updateEntity, boolean propagate) {
        // Other columns, including values passed down from a parent row, are ignored, so the state
        // icon stays.
        if (col == 0) {
            super.applyValue(value, col, updateEntity, propagate);
        }
    }

    public int getColumnCount() {
        // Column 0 visibility, column 1 compare state.
        return 2;
    }
}
