/*
 * Lays out a ButtonDialog's main panel as a BorderLayout with 7-pixel gaps. A center panel always
 * exists, and four edge panels are created and added only when first requested, so an unused edge
 * takes no space. buildDialog creates the center panel, lets the subclass fill it through
 * initComponents, then places the primary and secondary components on the bottom and right edges
 * in the order isPrimaryAtBottom selects.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;

public abstract class PanelDialog extends ButtonDialog {
    /**
     * Created in buildDialog; getCenterPanel returns null before that runs.
     */
    private CPanel centerPanel = null;
    private CPanel afterPanel = null;
    private CPanel beforePanel = null;
    private CPanel lastPanel = null;
    private CPanel firstPanel = null;

    public PanelDialog(Container owner, Dialog dialog) {
        this(owner, dialog, null, true);
    }

    public PanelDialog(Container owner, Dialog dialog, boolean modal) {
        this(owner, dialog, null, modal);
    }

    public PanelDialog(Container owner, Dialog dialog, String[] buttons, boolean modal) {
        super(owner, dialog, buttons, modal);
    }

    public PanelDialog(Container owner, Dialog dialog, String[] buttons, String[] windowsSpecificButtons, boolean modal) {
        super(owner, dialog, buttons, windowsSpecificButtons, modal);
    }

    @Override
    protected void buildDialog() {
        getMainPanel().setLayout(new BorderLayout(7, 7));

        centerPanel = GUIFactory.createPanel(new BorderLayout());
        getMainPanel().add(centerPanel, BorderLayout.CENTER);
        initComponents();
        // With primary at bottom, the primary goes in the last (PAGE_END) panel and the secondary
        // at the top of the after (LINE_END) panel; otherwise the two swap places. A null
        // component is skipped, so its edge panel is not created.
        if (isPrimaryAtBottom()) {
            addToLastPanel(getPrimaryComponent());
            addToAfterPanel(getSecondaryComponent(), BorderLayout.PAGE_START);
        } else {
            addToAfterPanel(getPrimaryComponent(), BorderLayout.PAGE_START);
            addToLastPanel(getSecondaryComponent());
        }
    }

    protected CPanel getCenterPanel() {
        return centerPanel;
    }

    /**
     * Each edge getter builds its panel on the first call and adds it to the matching main-panel
     * region; later calls return the same panel.
     */
    protected CPanel getAfterPanel() {
        if (afterPanel == null) {
            afterPanel = GUIFactory.createPanel(new BorderLayout());
            getMainPanel().add(afterPanel, BorderLayout.LINE_END);
        }
        return afterPanel;
    }

    protected CPanel getLastPanel() {
        if (lastPanel == null) {
            lastPanel = GUIFactory.createPanel(new BorderLayout());
            getMainPanel().add(lastPanel, BorderLayout.PAGE_END);
        }
        return lastPanel;
    }

    protected CPanel getFirstPanel() {
        if (firstPanel == null) {
            firstPanel = GUIFactory.createPanel(new BorderLayout());
            getMainPanel().add(firstPanel, BorderLayout.PAGE_START);
        }
        return firstPanel;
    }

    protected CPanel getBeforePanel() {
        if (beforePanel == null) {
            beforePanel = GUIFactory.createPanel(new BorderLayout());
            getMainPanel().add(beforePanel, BorderLayout.LINE_START);
        }
        return beforePanel;
    }

    /**
     * Without constraints the component goes to the center of the center panel's BorderLayout,
     * where only the last component added is laid out.
     */
    protected void addToCenterPanel(CComponent component) {
        if (component != null) {
            getCenterPanel().add(component);
        }
    }

    protected void addToCenterPanel(CComponent component, Object constraints) {
        if (component != null) {
            getCenterPanel().add(component, constraints);
        }
    }

    protected void addToAfterPanel(CComponent component) {
        addToAfterPanel(component, BorderLayout.CENTER);
    }

    /**
     * The null check comes before getAfterPanel, so a null component never creates the after
     * panel.
     */
    protected void addToAfterPanel(CComponent component, Object constraints) {
        if (component != null) {
            getAfterPanel().add(component, constraints);
        }
    }

    /**
     * These single-argument adds also target the center of each edge panel's BorderLayout, so only
     * the last component added to a given edge is laid out.
     */
    protected void addToBeforePanel(CComponent component) {
        if (component != null) {
            getBeforePanel().add(component);
        }
    }

    protected void addToLastPanel(CComponent component) {
        if (component != null) {
            getLastPanel().add(component);
        }
    }

    protected void addToFirstPanel(CComponent component) {
        if (component != null) {
            getFirstPanel().add(component);
        }
    }
}
