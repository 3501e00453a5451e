/*
 * Panel framed by a titled border, with an inner holder panel that keeps at most one content
 * component in its centre; a title change edits the border in place and repaints.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTitledPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel framed by a titled border that shows one content component at a time.
 */
class STitledPanel extends SPanel implements CTitledPanel
{
    private final TitledBorder titledBorder;
    private final JPanel content = new JPanel(new BorderLayout());

    STitledPanel(String title)
    {
        super();
        titledBorder = BorderFactory.createTitledBorder(title);
        super.setBorder(titledBorder);
        setLayout(new BorderLayout());
        // All content goes into the inner holder, so setContent can swap it without touching the
        // border or the outer layout.
        add(content, BorderLayout.CENTER);
    }

    public void setTitle(String title)
    {
        titledBorder.setTitle(title);
        repaint();
    }

    /**
     * Replaces the shown content.
     */
    public void setContent(Component component)
    {
        content.removeAll();
        if (component != null)
        {
            content.add(component, BorderLayout.CENTER);
        }
        // Revalidating after the swap makes the layout take in the new component; with null the
        // holder simply stays empty.
        content.revalidate();
        content.repaint();
    }

    public void setContentPreferredSize(Dimension size)
    {
        content.setPreferredSize(size);
    }
}
