package com.melsanor.smaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;

/**
 * One row of the model tree: the entity with its icon and name. Column 0 holds the visibility of
 * the entity (a hidden entity's row is shown disabled); further columns hold the flags of the
 * subclasses. A value set on a row can be passed on to the rows below it.
 */
public class BaseTreeRow implements CTableTreeObject {
    protected final SMActionBaseModelTree tree;
    private final CMutableTreeNode node;
    private final VueEntity entity;
    private final CIcon icon;
    protected final Object[] values;

    public BaseTreeRow(SMActionBaseModelTree tree, CMutableTreeNode node, VueEntity entity, CIcon icon) {
        this.tree = tree;
        this.node = node;
        this.entity = entity;
        this.icon = icon;
        // getColumnCount runs before subclass fields are set, so overrides must return a constant.
        // CompareTreeRow gets 2 slots.
        this.values = new Object[getColumnCount()];
        values[0] = readVisibility();
    }

    public VueEntity getEntity() {
        return entity;
    }

    public CMutableTreeNode getTreeNode() {
        return node;
    }

    public String getName() {
        return entity != null ? entity.toString() : "";
    }

    public Object getValueAt(int col) {
        // Column 0 shows {icon, name}; the visibility in values[0] is only used for isRowEnabled.
        return col == 0 ? new Object[] {icon, getName()} : values[col];
    }

    /** An edit is written into the entity and passed on to the rows below. */
    public void setValueAt(Object value, int col) {
        applyValueAndPropagate(value, col, true);
    }

    public boolean isCellEditable(int col) {
        // Rows are never edited directly; values come through setValueAt or applyValue.
        return false;
    }

    public int getColumnCount() {
        return 1;
    }

    public boolean isRowEnabled() {
        // Only an explicit FALSE disables the row; null counts as enabled.
        return !Boolean.FALSE.equals(values[0]);
    }

    public boolean isRowHighlighted() {
        return false;
    }

    public void applyValueAndPropagate(Object value, int col, boolean updateEntity) {
        applyValue(value, col, updateEntity, true);
    }

    /**
     * Sets the value of a column; with updateEntity the visibility (column 0) is also set on the
     * entity, with propagate the rows below get the same value.
     */
    public void applyValue(Object value, int col, boolean updateEntity, boolean propagate) {
        values[col] = value;
        // Only a Boolean in column 0 reaches the entity; other columns stay in the row.
        if (updateEntity && col == 0 && entity != null && value instanceof Boolean) {
            entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, value);
        }
        if (propagate && node != null) {
            for (int i = 0; i < node.getChildCount(); i++) {
                Object row = node.getChildNodeAt(i).getUserObject();
                if (row instanceof BaseTreeRow) {
                    ((BaseTreeRow) row).applyValue(value, col, false, true);
                }
            }
        }
        // Every row on the way down sends its own nodeChanged.
        CTableTree table = tree.getModelTree();
        if (table != null && node != null) {
            table.nodeChanged(node);
        }
    }

    /** Reads the visibility of the entity again; true if it changed. */
    public boolean updateVisibility() {
        Object visible = readVisibility();
        // readVisibility never returns null, so equals is safe here.
        if (visible.equals(values[0])) {
            return false;
        }
        values[0] = visible;
        return true;
    }

    private Boolean readVisibility() {
        if (entity == null || entity.getEntityAttributes() == null) {
            return Boolean.TRUE;
        }
        // Only an explicit FALSE effective attribute means hidden; a missing attribute counts as
        // visible.
        return Boolean.FALSE.equals(entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY))
                ? Boolean.FALSE : Boolean.TRUE;
    }
}
