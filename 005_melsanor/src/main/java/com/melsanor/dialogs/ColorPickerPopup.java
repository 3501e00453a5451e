package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Popup showing a palette of colors to pick from, with a button that opens a
 * dialog for choosing a custom color.
 */
public class ColorPickerPopup implements ComponentListener, FocusListener, KeyListener {
    /**
     * The list of colors to display in the Popup. If no list is specified, a
     * default one is used.
     */
    private Color[] colors = null;

    /**
     * This is the Popup that we will use to display the color places
     */
    private CPopup popup = null;

    /**
     * The component that we are showing the Popup for.
     */
    private Component component = null;

    /**
     * The panel used to display the color options
     */
    private Component panel = null;

    /**
     * The parent of this popup, used to display the CDialog
     */
    private Window owner = null;

    /**
     * The currently selected RGB color
     */
    private Color selectedColor = null;

    /**
     * The color to initially display in the color dialog, used to set a custom
     * color
     */
    private Color initialColor = null;

    /**
     * A Listener for when a user selects a color
     */
    private ColorChosenListener listener = null;

    /**
     * If a button is added in the top row
     */
    private CButton headerButton = null;

    /**
     * List of actual items displayed in the panel organized in two dimensions
     */
    private Vector rows = null;

    /**
     * The currently selected column
     */
    private Integer columnIndex = 0;

    /**
     * The currently selected row
     */
    private Integer rowIndex = 0;

    /**
     * The number of columns
     */
    private Integer columnCount = 0;

    /**
     * The number of rows
     */
    private Integer rowCount = 0;

    /**
     * The component that is currently chosen
     */
    private Object selectedItem = null;

    /**
     * Constructor
     * 
     * @param owner
     *            the window that owns the custom color dialog
     * @param component
     *            the component the popup is shown for
     */
    public ColorPickerPopup(Window owner, Component component) {

        // Set the local variables
        this.owner = owner;
        this.component = component;
    }

    /**
     * Adds a button to use as the header in the menu.
     * 
     * @param header
     *            the button to show above the colors
     */
    public void setHeaderButton(CButton header) {

        // Set the local variable
        headerButton = header;
    }

    /**
     * This sets the listener for a color being chosen.
     * 
     * @param listener
     *            the listener to add to us for when the user selects a color
     */
    public void setListener(ColorChosenListener listener) {

        // Set the local variable
        this.listener = listener;
    }

    /**
     * This sets the list of colors to display in the popup. If no list sets,
     * then the default list of colors is used.
     * 
     * @param colors
     *            an array of Colors to display in the popup
     */
    public void setColors(Color[] colors) {

        // Set the currently displayed array of colors
        this.colors = colors;
    }

    /**
     * This returns the currently displayed list of colors
     * 
     * @return the currently displayed colors of this popup
     */
    public Color[] getColors() {

        // Return the currently displayed color list
        return colors;
    }

    /**
     * This returns the default color list
     * 
     * @return the default colors
     */
    public Color[] defaultColors() {

        // Return a list of RGB colors
        return new Color[] {
                Color.white,
                Color.yellow,
                Color.red,
                Color.pink,
                Color.orange,
                Color.magenta,
                Color.green,
                new Color(0, 128, 0),
                Color.gray,
                Color.darkGray,
                Color.cyan,
                Color.blue,
                Color.black,
                new Color(0, 0, 128),
                new Color(128, 0, 0),
                new Color(128, 128, 0),
                new Color(123, 104, 238),
                new Color(128, 0, 128),
                new Color(0, 128, 128),
                new Color(192, 192, 192)};
    }

    /**
     * This returns the selected color from the last dialog execution.
     * 
     * @return the color last chosen
     */
    public Color getSelectedColor() {

        // Return the last chosen color
        return selectedColor;
    }

    /**
     * This brings up this Popup menu at the specified coordinates relative to
     * the component.
     * 
     * @param x
     *            the x location of the popup relative to the component
     * @param y
     *            the y location of the popup relative to the component
     */
    public void showPopup(int x, int y) {

        // If the popup is not showing
        if (popup == null) {

            // Get the position of the component on screen
            Point offset = component.getLocationOnScreen();

            // Set the popup
            popup = GUIFactory.createPopup(component, buildPanel(), x + offset.x,
                    y + offset.y);

            // Add this as a listener for keyboard and focus
            component.addKeyListener(this);
            // Keys and focus loss are taken from the component the popup belongs to, since that
            // component keeps the focus.
            component.addFocusListener(this);

            // Loop through all the parent components
            Component comp = component;
            // Walks up to the nearest VueDialog or to the top of the tree, so a click on any
            // ancestor closes the popup.
            while (comp.getParent() != null && !(comp instanceof VueDialog)) {

                // Get the parent of our component
                comp = comp.getParent();

                // Add us as a listener of the component so when we click
                // outside the components, we can close the menu
                comp.addMouseListener(mouseCloser);
            }

            // Add a listener to the top component so changes to it hide the menu
            comp.addComponentListener(this);

            // Show the popup
            popup.show();
        }
    }

    /**
     * Hides the popup and listeners if the popup is displayed, else does
     * nothing since the popup is not displayed
     */
    public void hidePopup() {

        // Check for the popup
        if (popup != null) {

            // Remove this as a listener from the component shown for
            component.removeKeyListener(this);
            component.removeFocusListener(this);

            // Loop through all the parent components
            Component comp = component;
            // The walk must be the same one showPopup made, so every listener that was added is
            // removed.
            while (comp.getParent() != null && !(comp instanceof VueDialog)) {

                // Get the parent of our component
                comp = comp.getParent();

                // Remove us as a listener of the component
                comp.removeMouseListener(mouseCloser);
            }

            // Remove the listener that hids us for this dialog
            comp.removeComponentListener(this);

            // Hide the popup, and set to null so no one can see it
            popup.hide();
            // Clearing the popup lets showPopup build a new one; while it is set, calling
            // showPopup again does nothing.
            popup = null;
        }
    }

    /**
     * This closes the menu because we clicked outside of it
     */
    private MouseListener mouseCloser = new MouseAdapter() {

        /**
         * Hide the menu because we clicked outside of it
         * 
         * @param e
         *            the event that called this method
         */
        @Override
        public void mouseClicked(MouseEvent e) {

            // Hide the popup
            hidePopup();
        }
    };

    /**
     * This creates the panel that this class is using to display its color
     * information
     */
    private Component buildPanel() {

        // Variable Declaration
        CLabel label = null;
        FormLayout layout;
        PanelBuilder builder;
        CellConstraints cc;
        int linesPerAction = 2;
        CButton button;
        Color[] colorList;
        final int columnCount = 5;
        int rowCount;

        // Get the sytem colors
        Color color = GUIFactory.createPanel().getBackground();
        Color light = GUIFactory.getButtonHighlightColor();
        Color dark = GUIFactory.getButtonDarkShadowColor();

        // Create the layout to use, with enough rows for the header, the colors and the button
        int rowPairs = Math.max(8, ((colors != null ? colors : defaultColors()).length + columnCount - 1) / columnCount + 4);
        StringBuilder rowSpec = new StringBuilder("1dlu, pref");
        for (int p = 1; p < rowPairs; p++) {
            rowSpec.append(", 1dlu, pref");
        }
        layout = new FormLayout(
                "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu",
                rowSpec.toString());

        // Create the builder
        builder = new PanelBuilder(layout);

        // Sout a border around this dialog
        builder.setBorder((Border) GUIFactory.createBevelBorder(BevelBorder.RAISED,
                light, dark));

        // Get the color list to display
        colorList = (colors != null ? colors : defaultColors());

        // Create the constraints to use
        cc = new CellConstraints();

        // Default to no header
        int start = 0;

        // If we have a header
        if (headerButton != null) {

            // Add the header to our panel and create a divider
            builder.add((Component) headerButton, cc.xyw(2, 2, 9));
            // A divider fills the row below the header, and the color rows then start 4 grid rows
            // lower.
            builder.addSeparator("", cc.xyw(1, 4, 11));

            // Set the start position
            start = 4;
        }

        // Rounds up so a partial last row still counts, e.g. 20 colors give 4 rows and 22 colors
        // give 5.
        rowCount = colorList.length / columnCount + ((colorList.length % columnCount) != 0 ? 1 : 0);
        // Stores the sizes in the fields so keyPressed can clamp the row and column indexes
        // against them.
        this.columnCount = columnCount;
        this.rowCount = rowCount;

        rows = new Vector(rowCount);

        // Labels are collected per row so updateSelection can look one up by row and then by
        // column.
        Vector currentRow = new Vector(columnCount);
        // Loop through and display all the colors
        for (int i = 0; i < colorList.length; i++) {

            // Create the label with a icon
            label = createLabel(colorList[i], color.darker());

            final CLabel selectedLabel = label;

            int col = i % columnCount;
            int row = i / columnCount;

            // Add a MouseListener to this color swatch
            label.addMouseListener(new MouseAdapter() {

                /**
                 * The user moused over a Color so mark it highlighted
                 */
                @Override
                public void mouseEntered(MouseEvent me) {
                    // Mark it highlighted
                    ((BorderColorIcon) selectedLabel.getCIcon())
                            .setHighlighted(true);

                    // Hovering sets the same selectedItem that keyboard moves set, so Enter then
                    // accepts the swatch under the mouse.
                    selectedItem = selectedLabel;

                    // Draw it
                    selectedLabel.repaint();
                }

                /**
                 * The user dragged off, so unmark the label
                 */
                @Override
                public void mouseExited(MouseEvent me) {
                    // Unmark it highlighted
                    ((BorderColorIcon) selectedLabel.getCIcon())
                            .setHighlighted(false);

                    // Clearing the selection when the mouse leaves means Enter does nothing until
                    // the arrow keys or the mouse choose an item again.
                    selectedItem = null;

                    // Draw it
                    selectedLabel.repaint();
                }

                /**
                 * The user clicked it, so set it as the color
                 */
                @Override
                public void mouseClicked(MouseEvent me) {
                    // Accept the selection
                    acceptSelection();
                }
            });

            // Add the label to the panel
            builder.add((Component) label, cc.xy(2 * (i % columnCount) + 2, linesPerAction * (i / columnCount) + linesPerAction + start));

            currentRow.add(label);

            // A row is added to rows when it fills up; a partial last row is added after the loop.
            if (col == columnCount - 1) {
                rows.add(currentRow);

                currentRow = new Vector(columnCount);
            }
        }

        if (!currentRow.isEmpty()) {
            rows.add(currentRow);
        }

        // Add a divider above the Custom button
        builder.addSeparator("", cc.xyw(1, linesPerAction * rowCount + 2 + start, 11));

        // Create a Custom button
        button = GUIFactory.createButton(Resources.loadString("CUSTOM_",
                "VueDialog"));
        // Add an ActionListener
        button.addActionListener(new ActionListener() {

            /**
             * The user clicked the custom button, open the dialog
             */
            @Override
            public void actionPerformed(ActionEvent e) {

                // Open the dialog
                openChooser();
            }
        });

        // Add the button
        builder.add((Component) button, cc.xyw(2, linesPerAction * rowCount + 4 + start, 9));
        // The Custom button goes in as the last entry of rows, after the color rows, so moving
        // down past the colors selects it; updateSelection tells it apart from a row by its type.
        rows.add(button);
        // Get the panel from this builder
        panel = builder.getPanel();

        // Return the panel
        return panel;
    }

    /**
     * The creates the color Label for this color
     * 
     * @param swatch
     *            the color shown by the label
     * @param border
     *            the color of the swatch edge
     */
    protected CLabel createLabel(Color swatch, Color border) {

        // Create a label
        CLabel label = GUIFactory.createLabel();

        BorderColorIcon colorIcon;

        // Create the icon
        colorIcon = new BorderColorIcon(swatch, border);

        // Set the icon on the label
        label.setIcon(colorIcon);

        // Set the tooltip
        label.setToolTipText(colorIcon.getName());

        // Return the new label
        return label;
    }

    /**
     * Moves the highlight to the item at the current row and column
     */
    protected void updateSelection() {

        // The old highlight is cleared first, so only one item is marked at a time, whether the
        // old item was a swatch or the button.
        if (selectedItem != null) {
            if (selectedItem instanceof CLabel) {
                ((BorderColorIcon) ((CLabel) selectedItem).getCIcon()).setHighlighted(false);
                ((CLabel) selectedItem).repaint();
            } else {
                ((CButton) selectedItem).setSelected(false);
                ((CButton) selectedItem).repaint();
            }
        }

        // rowIndex and columnIndex are used as they are, so both must be within the bounds that
        // keyPressed keeps.
        Object parent_object = rows.get(rowIndex);

        if (parent_object instanceof CButton) {
            selectedItem = (CButton) rows.get(rowIndex);
            ((CButton) selectedItem).setSelected(true);
            ((CButton) selectedItem).repaint();
        } else {
            Vector parent = (Vector) rows.get(rowIndex);
            if (columnIndex > parent.size() - 1) {
                columnIndex = parent.size() - 1;
            }
            // Holds the highlighted label so that Enter, Space or a click accepts its color.
            selectedItem = (CLabel) parent.get(columnIndex);
            ((BorderColorIcon) ((CLabel) selectedItem).getCIcon()).setHighlighted(true);
            ((JComponent) component).setToolTipText(((CLabel) selectedItem).getText());
            ((CLabel) selectedItem).repaint();
        }
    }

    /**
     * The user clicked on Custom item. Show the dialog
     */
    private void openChooser() {

        // Hide the Popup
        hidePopup();

        // Create the dialog
        ColorDialog dialog = new ColorDialog(((VueDialog) owner).getFrame());

        // If we have an initial color, set it
        if (initialColor != null) {

            // Set the color
            dialog.setColor(initialColor);
        }

        // Show the dialog
        dialog.show();

        // If the dialog was not cancelled
        if (dialog.getResult()) {

            // Set the selected color
            selectedColor = dialog.getColor();

            // Get the listener
            if (listener != null) {
                listener.onColorChosen(component, selectedColor);
            }
        }
    }

    /**
     * The color picker item was chosen, so tell the user
     */
    private void acceptSelection() {

        // Nothing is chosen when no item is selected. selectedItem must be a CLabel at this point;
        // keyPressed sends a selected button to openChooser instead.
        if (selectedItem != null) {
            BorderColorIcon swatch = (BorderColorIcon) ((CLabel) selectedItem).getCIcon();
            selectedColor = swatch.getFillColor();

            if (listener != null) {
                listener.onColorChosen(component, selectedColor);
            }
            // The listener is told first and the popup closes after it.
            hidePopup();
        }
    }

    /**
     * This implements the KeyListener: Enter or Space picks the selected item,
     * Escape closes this menu and the arrow keys move the selection
     * 
     * @param e
     *            the KeyEvent that called this method
     */
    public void keyPressed(KeyEvent e) {
        // Check the key
        switch (e.getKeyCode()) {

        // Enter or Space key
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE:
                // The event is consumed only when an item is selected, so the key otherwise
                // reaches the component as usual.
                if (selectedItem != null) {
                    if (selectedItem instanceof CLabel) {
                        acceptSelection();
                    } else {
                        openChooser();
                    }

                    e.consume();
                }
                break;
            case KeyEvent.VK_ESCAPE:

                // Hide the popup
                hidePopup();
                // Escape hides the popup but keeps the selection and the indexes.
                break;
            case KeyEvent.VK_LEFT:

                columnIndex--;

                if (columnIndex < 0) {
                    columnIndex = 0;
                }

                updateSelection();

                break;
            case KeyEvent.VK_RIGHT:

                columnIndex++;

                // The column is clamped against the full column count here, and against a shorter
                // last row in updateSelection.
                if (columnIndex > (columnCount - 1)) {
                    columnIndex = (columnCount - 1);
                }

                updateSelection();

                break;
            case KeyEvent.VK_UP:

                rowIndex--;

                if (rowIndex < 0) {
                    rowIndex = 0;
                }

                updateSelection();

                break;
            case KeyEvent.VK_DOWN:

                rowIndex++;

                // The limit is rowCount rather than rowCount - 1 because rows holds one more entry
                // than rowCount: the Custom button. With 20 colors, index 4 is the button.
                if (rowIndex > rowCount) {
                    rowIndex = rowCount;
                }

                updateSelection();

                break;
            default:
                System.out.println("keyPressed code: " + e.getKeyCode());
                break;
        }
    }

    /**
     * This is part of the KeyListener, but we don't care about this method
     * 
     * @param e
     *            the KeyEvent that called this method
     */
    public void keyReleased(KeyEvent e) {

        // Don't Care
    }

    /**
     * This is part of the KeyListener, but we don't care about this method
     * 
     * @param e
     *            the KeyEvent that called this method
     */
    public void keyTyped(KeyEvent e) {

        // Don't Care
    }

    /**
     * This is part of the FocusListener, but we don't care about this method
     * 
     * @param e
     *            the FocusEvent that called this method
     */
    public void focusGained(FocusEvent e) {

        // Don't Care
    }

    /**
     * This is part of the FocusListener, if we lose focus to something other
     * than a component inside our panel, we close the popup.
     * 
     * @param e
     *            the FocusEvent that called this method
     */
    public void focusLost(FocusEvent e) {

        // Hide the popup if we are not inside this popup
        if (!isInside(e.getOppositeComponent())) {
            // Focus moving into the popup panel does not close it; focus moving to no component at
            // all does.
            hidePopup();
        }
    }

    /**
     * Checks to see it the specified component is a child of our panel
     */
    private boolean isInside(Component child) {
        // Variable Declaration
        boolean isChild = false;

        // A missing component is not inside the panel
        if (child == null) {

            // Return that this is not a child since it does not exist
            return false;
        }

        // Get the next component in the ancestor branch
        child = child.getParent();

        // Loop through the parents of our child, if any match our panel, then
        // that component is within us
        for (; child != null; child = child.getParent()) {
            // Only ancestors are checked, starting from the parent, so the panel itself as the
            // opposite component counts as outside.
            if (child == panel) {
                isChild = true;
                break;
            }
        }

        // Return a boolean if this child is within us or not
        return isChild;
    }

    /**
     * This is part of the ComponentListener, and when a component is hidden in
     * our dialog, we close this menu
     * 
     * @param e
     *            the ComponentEvent that called this method
     */
    public void componentHidden(ComponentEvent e) {

        // Hide the menu
        hidePopup();
    }

    /**
     * This is part of the ComponentListener, and when a component moved in our
     * dialog, we close this menu
     * 
     * @param e
     *            the ComponentEvent that called this method
     */
    public void componentMoved(ComponentEvent e) {

        // Hide the menu
        hidePopup();
    }

    /**
     * This is part of the ComponentListener, and when a component resized in
     * our dialog, we close this menu
     * 
     * @param e
     *            the ComponentEvent that called this method
     */
    public void componentResized(ComponentEvent e) {

        // Hide the menu
        hidePopup();
    }

    /**
     * This is part of the ComponentListener, and when a component is shown in
     * our dialog, we close this menu
     * 
     * @param e
     *            the ComponentEvent that called this method
     */
    public void componentShown(ComponentEvent e) {

        // Hide the menu
        hidePopup();
    }

    /**
     * Sets the initial color shown in the custom color dialog
     * 
     * @param color
     *            the initial color to use
     */
    public void setInitialColor(Color color) {

        // Set our local variable
        initialColor = color;
    }

    /**
     * The Border Color icon that will be displayed in the color table
     */
    class BorderColorIcon implements CIcon {

        /**
         * The size of the swatch
         */
        private static final int SWATCH_SIZE = 14;

        /**
         * The size of the highlight
         */
        private static final int HIGHLIGHT_SIZE = SWATCH_SIZE;

        private boolean highlighted = false;

        /**
         * The color for the border of the swatch
         */
        private Color borderColor = null;

        /**
         * The color for the inside of the swatch
         */
        private Color fillColor = Color.black;

        /**
         * The name of this icon, used for the tooltip
         */
        private String name = null;

        /**
         * Constructor
         * 
         * @param fillColor
         *            the interior color of the swatch
         * @param borderColor
         *            the edge color of the swatch
         */
        public BorderColorIcon(Color fillColor, Color borderColor) {

            // Set the local variables
            this.fillColor = fillColor;
            this.borderColor = borderColor;

            // Set the name
            this.name = Resources.loadString("RGB_COLOR", "VueDialog")
                    + " "
                    + Resources.loadString("RGB_COLOR_RED", "VueDialog") + "="
                    + fillColor.getRed() + ", "
                    + Resources.loadString("RGB_COLOR_GREEN", "VueDialog")
                    + "=" + fillColor.getGreen() + ", "
                    + Resources.loadString("RGB_COLOR_BLUE", "VueDialog")
                    + "=" + fillColor.getBlue();
        }

        /**
         * This gets the fill color of this swatch so we can tell the user the
         * color they selected
         * 
         * @return the fill color
         */
        public Color getFillColor() {

            // Return the fill color
            return fillColor;
        }

        /**
         * Sets if this swatch is highlighted.
         * 
         * @param highlighted
         *            if this swatch is highlighted
         */
        public void setHighlighted(boolean highlighted) {

            // Set the local variable
            this.highlighted = highlighted;
        }

        /**
         * Returns the width of the icon.
         * 
         * @return the width
         */
        public int getIconWidth() {

            // Return the size of this icon
            return SWATCH_SIZE + 8;
        }

        /**
         * This sets our name to use for a tooltip
         * 
         * @param name
         *            the name of this icon
         */
        public void setName(String name) {

            // Set the local variable
            this.name = name;
        }

        /**
         * This returns the name of this icon
         * 
         * @return the name of this icon
         */
        public String getName() {

            // Return the name of this icon
            return name;
        }

        /**
         * Returns the height of the icon.
         * 
         * @return the height
         */
        public int getIconHeight() {

            // Return the size of this icon
            return SWATCH_SIZE + 8;
        }

        /**
         * Paints the <CODE>Icon</CODE> at the specified location.
         * 
         * @param c
         *            the component to which the <CODE>Icon</CODE> is painted
         * @param g
         *            the graphics the <CODE>Icon</CODE> is painted on
         * @param x
         *            the icon x position
         * @param y
         *            the icon y position
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {

            // Set the color
            g.setColor(borderColor);

            // Set the border
            g.drawRect(x + 3, y + 3, SWATCH_SIZE + 1, SWATCH_SIZE + 1);

            // If this item is highlighted
            if (highlighted) {

                // Get the active caption color
                Color highlight = GUIFactory.getActiveCaptionColor();

                g.setColor(highlight);

                // Draw the Icon
                g.drawRect(x, y, 21, 21);

                // Lighten the color
                highlight = highlight.brighter();

                // Draw it filled in
                g.setColor(new Color(highlight.getRed(),
                        highlight.getGreen(), highlight.getBlue(), 64));
                // The alpha of 64 lets the swatch show through the highlight, and the fill drawn
                // afterwards is not tinted.
                g.fillRect(x, y, 21, 21);
            }

            // Draw the fill in color
            g.setColor(fillColor);
            // The fill sits one pixel inside the 15x15 border drawn at offset 3, so the border
            // stays visible around it.
            g.fillRect(x + 4, y + 4, SWATCH_SIZE, SWATCH_SIZE);
        }
    }
}
