package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_RESOURCEINFO;

/**
 * A row of the mobile pack dialog's resource table: the select flag, the resource type (named with
 * the resource properties dialog's labels) and the resolved file of the resource.
 */
class ResourceRow {

    /** Labels of the resource types 0 (text), 1 (line style), 2 (shape), 3 (xref) and 4 (image, listed with xrefs). */
    private static final String[] TYPE_KEYS = { "TXTRES", "LINERES", "SHPRES", "XREFRES", "XREFRES" };

    private final PAN_RESOURCEINFO resource;
    private final String typeName;
    private Boolean selected = Boolean.TRUE;

    ResourceRow(MobilePackDialog dialog, PAN_RESOURCEINFO resource) {
        this.resource = resource;
        int type = resource.getType();
        typeName = (type >= 0 && type < TYPE_KEYS.length) ? dialog.getBundleString(TYPE_KEYS[type]) : "";
    }

    public PAN_RESOURCEINFO getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected.booleanValue();
    }

    public void setSelected(boolean selected) {
        this.selected = Boolean.valueOf(selected);
    }

    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return selected;
            case 1:
                return typeName;
            case 2:
                return resource.getResolvedPath();
            default:
                return null;
        }
    }
}
