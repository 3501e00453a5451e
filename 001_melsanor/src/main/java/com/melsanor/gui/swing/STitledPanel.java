package com.melsanor.gui.swing;

import com.melsanor.gui.CTitledPanel;

import javax.swing.BorderFactory;

/**
 * Panel framed by a titled border.
 */
class STitledPanel extends SPanel implements CTitledPanel
{
    STitledPanel(String title)
    {
        super();
        super.setBorder(BorderFactory.createTitledBorder(title));
    }
}
