package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

/**
 * Combo index 0 is the drawing and index i + 1 is blocks[i].
 */
public class BlocksDialog extends VueBasicDialog {

    /**
     * Block selection combo
     */
    private CComboBox blockCombo;

    public BlocksDialog(VueFrame frame) {
        super(frame, "SELBLOCK", false);
        // Built in the constructor so setBlocks can fill the combo before buildDialog runs.
        buildControls();
    }

    protected void buildControls() {
        blockCombo = GUIFactory.createComboBox();
        blockCombo.setMaximumRowCount(3);
    }

    public void buildDialog() {
        super.buildDialog();

        // Block field combo
        CPanel p = GUIFactory.createPanel(new BorderLayout());
        p.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 50, 0)));
        p.add((Component) blockCombo);

        addCenterComponent(p);
    }

    /**
     * Populates combo with block choices
     *
     * @param blocks   PAN_BLOCK array to retrieve the block names
     */
    public void setBlocks(PAN_BLOCK[] blocks) {
        // Skip trailing blocks that have no name
        int n = countNamedBlocks(blocks);

        // First item always the drawing
        blockCombo.addItem(getResourceString("DRAWING"));
        // Only trailing unnamed blocks are dropped. Unnamed blocks before the last named one stay,
        // which keeps index i + 1 mapped to blocks[i].
        for(int i=0; i<n; i++) {
            blockCombo.addItem(blocks[i].getName());
        }
    }

    /**
     * Returns one past the last named block. For names {"A", "", "B", ""} it returns 3. A null
     * array or all-blank names give 0.
     */
    private int countNamedBlocks(PAN_BLOCK[] blocks) {
        if(blocks != null) {
            for(int i=blocks.length-1; i>=0; i--) {
                String name = blocks[i].getName();
                if(name != null && name.trim().length() > 0) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Sets the selected block
     * @param index  -1 or 0 for drawing, 1+ for blocks
     */
    public void setSelectedBlock(int index) {
        // Both -1 and 0 select the drawing entry.
        if(index == -1) {
            blockCombo.setSelectedIndex(0);
        } else {
            blockCombo.setSelectedIndex(index);
        }
    }

    /**
     * Retrieves the selected block
     * @return integer, 0 for drawing, 1+ for blocks
     */
    public int getSelectedBlock() {
        return blockCombo.getSelectedIndex();
    }
}
