/*
 * Holds one layer's id, name, visibility, printable flag, colour and the index of its entity in
 * the dialog's entity array. LayerTableModel reads that index to look up attributes, and its
 * reordering methods move whole LayerInfo objects around rather than changing these fields.
 */
package com.melsanor.ecadaction.dialogs;

import java.awt.Color;

/**
 * Display settings of a single layer
 *
 */
class LayerInfo {

    private long layerId;
    private String name;
    private boolean visible;
    private boolean printable;
    private Color colour;

    /**
     * Index of the layer's entity
     */
    private int order;
    private final EcadLayersDialog dialog;

    /**
     * New Layer info
     */
    public LayerInfo(EcadLayersDialog dialog, long _layerId, String _name, boolean _visible, boolean _printable, Color _colour, int _order) {
        this.dialog = dialog;
        name = null;
        layerId = _layerId;
        name = _name;
        visible = _visible;
        printable = _printable;
        colour = _colour;
        order = _order;
    }

    /**
     * Copy constructor
     */
    public LayerInfo(EcadLayersDialog dialog, LayerInfo original) {
        this.dialog = dialog;
        name = null;
        layerId = original.layerId;
        name = original.name;
        visible = original.visible;
        printable = original.printable;
        // Copies the colour as a new Color built from getRGB; that constructor treats the value as
        // opaque, and the original's colour must not be null.
        colour = new Color(original.getColour().getRGB());
        order = original.order;
    }

    /**
     * Returns the layerId.
     *
     * @return long
     */
    public long getLayerId() {
        return layerId;
    }

    /**
     * Returns the name.
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Order is the index into the entity array, not the row position in the table.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int value) {
        order = value;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility of the layer and printable flag.
     *
     * @param value boolean
     */
    public void setVisible(boolean value) {
        visible = value;
        // Visibility and printability are tied: hiding a layer also makes it non-printable, and
        // showing it makes it printable again.
        setPrintable(value);
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean value) {
        printable = value;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color value) {
        colour = value;
    }
}
