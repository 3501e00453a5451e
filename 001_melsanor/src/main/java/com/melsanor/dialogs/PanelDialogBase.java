/*
 * Lays the dialog container out as a BorderLayout of five panels and places the base class's top
 * and bottom button panels in them. When topFirst is true, the top buttons go to the south and the
 * bottom buttons to the east; otherwise the sides swap. Subclasses call this buildDialog first and
 * then add their content through the addTo methods. Every panel getter returns null until that has
 * happened. All of the addTo methods except the east ones silently ignore a null component.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;

public abstract class PanelDialogBase extends AbstractDialogBase
{

    private CPanel centerPanel = null;
    private CPanel eastPanel = null;
    private CPanel westPanel = null;
    private CPanel southPanel = null;
    private CPanel northPanel = null;

    public PanelDialogBase(Container container, Dialog dialog)
    {
        // Passes no bottom buttons, so the base's OK and CANCEL end up as the top buttons, placed
        // in the south.
        this(container, dialog, null, true);
    }

    public PanelDialogBase(Container container, Dialog dialog, boolean topFirst)
    {
        this(container, dialog, null, topFirst);
    }

    public PanelDialogBase(Container container, Dialog dialog, String[] bottomButtonNames, boolean topFirst)
    {
        super(container, dialog, bottomButtonNames, topFirst);
    }

    public PanelDialogBase(Container container, Dialog dialog, String[] topButtonNames, String[] bottomButtonNames, boolean topFirst)
    {
        super(container, dialog, topButtonNames, bottomButtonNames, topFirst);
    }

    /**
     * Creates the border panels and places the button panels in them.
     */
    protected void buildDialog()
    {
        centerPanel = GUIFactory.createPanel();
        eastPanel = GUIFactory.createPanel();
        westPanel = GUIFactory.createPanel();
        southPanel = GUIFactory.createPanel();
        northPanel = GUIFactory.createPanel();

        centerPanel.setLayout(new BorderLayout(10, 10));

        // Must run before placement; the button panels already hold their buttons because build
        // adds them before calling buildDialog.
        layoutPanels();

        if (isTopFirst())
        {
            // Either button panel may be null when it has no buttons; the addTo methods then skip
            // it.
            addToSouth(getTopPanel());
            addToEastWithConstraint(getBottomPanel(), BorderLayout.NORTH);
        }
        else
        {
            addToEastWithConstraint(getTopPanel(), BorderLayout.NORTH);
            addToSouth(getBottomPanel());
        }

        // Replaces any layout the container had; the five panels are added to it last.
        getContainer().setLayout(new BorderLayout(0, 0));

        getContainer().add((Component) centerPanel, BorderLayout.CENTER);
        getContainer().add((Component) southPanel, BorderLayout.SOUTH);
        getContainer().add((Component) northPanel, BorderLayout.NORTH);
        getContainer().add((Component) eastPanel, BorderLayout.EAST);
        getContainer().add((Component) westPanel, BorderLayout.WEST);
    }

    protected CPanel getCenterPanel()
    {
        return centerPanel;
    }

    protected CPanel getEastPanel()
    {
        return eastPanel;
    }

    protected CPanel getSouthPanel()
    {
        return southPanel;
    }

    protected CPanel getNorthPanel()
    {
        return northPanel;
    }

    protected CPanel getWestPanel()
    {
        return westPanel;
    }

    protected void addToCenter(CComponent component)
    {
        if (component == null)
        {
            return;
        }

        centerPanel.add((Component) component);
    }

    protected void addToCenterWithConstraint(CComponent component, Object constraint)
    {
        if (component == null)
        {
            return;
        }

        centerPanel.add((Component) component, constraint);
    }

    protected void addToEast(CComponent component)
    {
        // Uses CENTER, which differs from the NORTH constraint buildDialog uses for the east
        // button panel.
        addToEastWithConstraint(component, BorderLayout.CENTER);
    }

    protected void addToEastWithConstraint(CComponent component, Object constraint)
    {
        if (component == null)
        {
            return;
        }

        eastPanel.add((Component) component, constraint);
    }

    protected void addToSouth(CComponent component)
    {
        if (component == null)
        {
            return;
        }

        southPanel.add((Component) component);
    }

    protected void addToNorth(CComponent component)
    {
        if (component == null)
        {
            return;
        }

        northPanel.add((Component) component);
    }

}
