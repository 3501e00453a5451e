package com.melsanor.gui.swing;

import javax.swing.table.JTableHeader;

/**
 * Column header of an STable; the table hands it its own column model.
 */
class CTableHeader extends JTableHeader {

    /**
     * Fixed version for Java serialization of this Swing component.
     */
    static final long serialVersionUID = 1L;

    CTableHeader() {
        super();
    }
}
