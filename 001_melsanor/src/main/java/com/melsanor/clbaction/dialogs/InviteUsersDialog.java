/*
 * Builds a session's invitation list from a list of candidate users and a table of invited users,
 * each invited user having a layer color. setUsers fills two parallel vectors, users and
 * userNames, which back the list. Add moves the selected candidates into the UserTableModel, and
 * Remove moves a row back, although users whose ID is -1 are dropped rather than returned. Add New
 * builds a user through AddUserDialog, and Layer Color edits the selected row through
 * UserColorDialog. Colors come from a palette walked by colorIndex in nextColor. setColors must be
 * called before any add and setExistingUsers before Add New, because both arrays are read without
 * null checks; setDisplayOptions only has an effect if it is called before the dialog is built.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ListSelectionModel;

public class InviteUsersDialog extends VueBasicDialog {
    
    /**
     * Fallback palette, used when setColors receives null.
     */
    private static final Color[] defaultColors = MarkupColors.getDefaultColors();
    /**
     * buttonAction and applyDisplayOptions treat these buttons as indexes 2 to 5, after OK at 0
     * and Cancel at 1, so this order must not change.
     */
    private static final String[] optionKeys = new String[] { "CLB_ADD", "REMOVE", "CLB_ADD_NEW",
        "LAYER_COLOR" };
    private Color[] colors = null;
    private User[] existingUsers = null;
    
    /**
     * users and userNames are parallel: the same index refers to the same candidate, every add or
     * remove updates both, and list selection indexes map directly into users.
     */
    private Vector users = null;
    private Vector userNames = null;
    private UserTableModel userModel = null;
    private CList userList = null;
    private CTable table = null;
    private Property displayOptions = null;
    /**
     * Position of the next palette color; it is kept across calls and wraps modulo colors.length.
     */
    private int colorIndex = 0;
    
    public InviteUsersDialog(VueFrame parent) {
        super(parent, "CLB_INVITE");
    }
    
    protected void buildDialog() {
        super.buildDialog();
        addCenterComponent(createUsersPanel());
        // Options are applied only during construction, so setDisplayOptions has to come first.
        applyDisplayOptions();
    }
    
    private CPanel createUsersPanel() {
        CPanel panel = createTitledPanel("CLB_USERS");
        panel.setLayout(new StackLayout(3, 0, 6, 6));
        panel.add((Component) createLabel("CLB_ONLINE"));
        
        CLabel spaceLabel = GUIFactory.createLabel("");
        panel.add((Component) spaceLabel);
        
        panel.add((Component) createLabel("CLB_INVITED"));
        
        userList = GUIFactory.createList();
        userList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        CScrollPane scrollPane = GUIFactory.createScrollPane(userList);
        scrollPane.setPreferredSize(new Dimension(100, 130));
        panel.add((Component) scrollPane);
        panel.add((Component) buildButtonPanel());
        
        int[] columnIndexes = new int[] { 0, 1, 4 };
        userModel = new UserTableModel(columnIndexes);
        table = GUIFactory.createTable();
        table.setModel(userModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(0);
        int[] columnWidths = new int[] { 80, 60, 60 };
        for (int i = 0; i < columnWidths.length; i++) {
            table.setPreferredColumnWidth(i, columnWidths[i]);
        }
        CScrollPane scroll = GUIFactory.createScrollPane();
        scroll.setViewportView((Component) table);
        scroll.setPreferredSize(new Dimension(202, 130));
        panel.add((Component) scroll);
        return panel;
    }
    
    private CPanel buildButtonPanel() {
        CPanel buttonPanel = createPanel();
        layoutPanel(buttonPanel, false);
        for (int i = 0; i < optionKeys.length; i++) {
            addButtonToPanel(buttonPanel, createButton(optionKeys[i]));
        }
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout());
        mainPanel.add((Component) buttonPanel, BorderLayout.NORTH);
        return mainPanel;
    }
    
    private void applyDisplayOptions() {
        if (displayOptions == null) {
            return;
        }
        // Only a Property named "DisplayOptions" is honored. Its first four children are read by
        // position, and each one is applied only if its name matches: AllowAdd sets button 2,
        // AllowAddNew button 4, AllowRemove button 3 and AllowLayerColor button 5.
        if (!displayOptions.getName().equals("DisplayOptions")) {
            return;
        }
        
        Property[] properties = displayOptions.getChildren();
        CButton[] buttons = getButtons();
        if (properties[0].getName().equals("AllowAdd")) {
            buttons[2].setEnabled(toBoolean(properties[0].getValue()));
        }
        
        if (properties[1].getName().equals("AllowAddNew")) {
            buttons[4].setEnabled(toBoolean(properties[1].getValue()));
        }
        
        if (properties[2].getName().equals("AllowRemove")) {
            buttons[3].setEnabled(toBoolean(properties[2].getValue()));
        }
        
        if (properties[3].getName().equals("AllowLayerColor")) {
            buttons[5].setEnabled(toBoolean(properties[3].getValue()));
        }
    }
    
    private boolean toBoolean(String value) {
        // Only the exact string "true" enables a button; "TRUE" or any other value disables it,
        // and a null value throws.
        if (value.equals("true")) {
            return true;
        }
        
        return false;
    }
    
    public void setUsers(User[] list) {
        // construct() runs first so that userList and table exist before they are filled.
        construct();
        users = new Vector();
        userNames = new Vector();
        // A null array leaves both vectors empty, and updateEmptyState then disables the list and
        // the Add button.
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                users.addElement(list[i]);
                userNames.addElement(list[i].getDisplayName());
            }
        }
        refreshList();
        updateEmptyState();
        refreshTable();
    }
    
    private void updateEmptyState() {
        if (userNames != null) {
            if (userNames.size() < 1) {
                userList.setEnabled(false);
                getButtons()[2].setEnabled(false);
            }
        }
    }
    
    public void setExistingUsers(User[] list) {
        existingUsers = list;
    }
    
    public void setColors(Color[] list) {
        if (list == null) {
            colors = defaultColors;
        } else {
            colors = list;
        }
    }
    
    public void setDisplayOptions(Property properties) {
        displayOptions = properties;
    }
    
    public User[] getInvitedUsers() {
        return userModel.getUsers();
    }
    
    public void buttonAction(int index) {
        // A table row index of -1 means no row is selected; userRow then stays null, and Remove
        // and Layer Color do nothing.
        int row = table.getSelectedRow();
        UserRow userRow = null;
        if (row >= 0) {
            userRow = userModel.getRow(row);
        }
        
        // The limit counts users already online, rows already invited and the users being added.
        CollaborationSessionInfo sessionInfo = getBean().getCollaborationBean().getSessionInfo();
        int onlineUsers = sessionInfo.getUsers().length;
        int invitedUsers = userModel.getRowCount();
        int maxUsers = sessionInfo.getMaxUsers();
        
        switch (index) {
            case 0:
                setResult(true);
                close();
                break;
            case 1:
                setResult(false);
                close();
                break;
            case 2:
                int[] selectedIndexes = userList.getSelectedIndices();
                // Example: with 3 online, 2 invited and a maximum of 6, adding 2 selected users
                // gives 7, which is rejected with nothing moved, while adding 1 gives 6, which is
                // allowed.
                if (onlineUsers + invitedUsers + selectedIndexes.length > maxUsers) {
                    showFormattedMessage("ERROR_MAXUSERSREACHED", new String[] { maxUsers + "" });
                    return;
                }
                for (int i = 0; i < selectedIndexes.length; i++) {
                    // This relies on ascending selected indexes: each removal shifts later entries
                    // down by one, so subtracting i still points at the intended user. For a
                    // selection of {1, 3}, index 1 goes first, and the original index 3 is then at
                    // 3 - 1 = 2.
                    addUser((User) users.elementAt(selectedIndexes[i] - i));
                    users.removeElementAt(selectedIndexes[i] - i);
                    userNames.removeElementAt(selectedIndexes[i] - i);
                    refreshList();
                    refreshTable();
                }
                break;
            case 3:
                if (userRow != null) {
                    userModel.removeRow(userRow);
                    User user = userRow.getUser();
                    // Only users whose ID is not -1 go back into the candidate list; the others
                    // simply leave the table.
                    if (user.getID().getID() != -1L) {
                        users.addElement(user);
                        userNames.addElement(user.getDisplayName());
                        refreshList();
                    }
                    refreshTable();
                }
                break;
            case 4:
                if (onlineUsers + invitedUsers + 1 > maxUsers) {
                    showFormattedMessage("ERROR_MAXUSERSREACHED", new String[] { maxUsers + "" });
                    return;
                }
                // The dialog opens with the next palette color preselected; nextColor advances
                // colorIndex even if the dialog is cancelled.
                AddUserDialog dlg = new AddUserDialog(m_frame);
                Color nextColor = nextColor();
                dlg.setColor(nextColor);
                dlg.show();
                if (dlg.getResult()) {
                    User user = dlg.createUser();
                    if (user != null) {
                        // Duplicates are matched by display name, first against the table and then
                        // against existingUsers. On a match an error is shown and nothing is
                        // added.
                        if (isAlreadySelected(user)) {
                            String msg = getBundleString("CLB_USER_ALREADY_SELECTED");
                            String[] values = new String[] { user.getDisplayName() };
                            msg = new MessageFormat(msg).format(values);
                            showErrorMessage(msg);
                            break;
                        }
                        if (isAlreadyInvited(user)) {
                            String msg = getBundleString("CLB_USER_ALREADY_INVITED");
                            String[] values = new String[] { user.getDisplayName() };
                            msg = new MessageFormat(msg).format(values);
                            showErrorMessage(msg);
                            break;
                        }
                        // When a candidate in the list has the same display name, that candidate
                        // is moved into the table instead, and the user just built, with its
                        // chosen color and observer flag, is discarded.
                        int minIndex = indexOfUser(user);
                        if (minIndex < 0) {
                            addUser(user);
                            refreshTable();
                        } else {
                            addUser((User) users.elementAt(minIndex));
                            users.removeElementAt(minIndex);
                            userNames.removeElementAt(minIndex);
                            refreshList();
                            refreshTable();
                        }
                    }
                }
                break;
            case 5:
                if (userRow != null) {
                    UserColorDialog colorDlg = new UserColorDialog(m_frame);
                    // The row's color is exchanged with the color dialog as a Windows-format RGB
                    // value.
                    colorDlg.setWinColor(userRow.getColor());
                    colorDlg.show();
                    if (colorDlg.getResult()) {
                        userRow.setColorWithDefaultLabel(colorDlg.getWinColor());
                        refreshTable();
                    }
                }
                break;
        }
    }
    
    private boolean isAlreadySelected(User user) {
        User[] selected = getInvitedUsers();
        for (int i = 0; i < selected.length; i++) {
            if (user.getDisplayName().equals(selected[i].getDisplayName())) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean isAlreadyInvited(User user) {
        for (int i = 0; i < existingUsers.length; i++) {
            if (user.getDisplayName().equals(existingUsers[i].getDisplayName())) {
                return true;
            }
        }
        return false;
    }
    
    private int indexOfUser(User user) {
        for (int i = 0; i < users.size(); i++) {
            if (((User) users.elementAt(i)).getDisplayName().equals(user.getDisplayName())) {
                return i;
            }
        }
        return -1;
    }
    
    private Color nextColor() {
        Color color = null;
        User[] invitedUsers = getInvitedUsers();
        Color lastColor = null;
        // With no invited users yet, the current palette entry is used without any check against a
        // neighbor.
        if ((invitedUsers == null) || (invitedUsers.length == 0)) {
            color = colors[colorIndex];
        } else {
            // The last row's layer color is converted back from Windows RGB and compared with the
            // current palette entry, so that consecutive users get different colors. Example: with
            // 4 colors, colorIndex 3, and a last color equal to colors[3], colorIndex becomes 4,
            // colors[0] is returned, and colorIndex then ends as (4 + 1) % 4 = 1.
            PAN_LAYER layer = (PAN_LAYER) invitedUsers[invitedUsers.length - 1].getUserData();
            int rgb = (int) layer.getColor();
            lastColor = new Color(Util.winToJRGB(rgb));
            // skip the color the last invited user already has
            if (colors[colorIndex].equals(lastColor)) {
                // Increments colorIndex before taking the modulus; colorIndex is wrapped back into
                // range below.
                color = colors[(++colorIndex % colors.length)];
            } else {
                color = colors[colorIndex];
            }
        }
        // Advances colorIndex to the next palette entry, wrapping at the end of the palette.
        colorIndex = ((colorIndex + 1) % colors.length);
        return color;
    }
    
    private void refreshList() {
        // The list shows the userNames vector, so list indexes line up with users.
        this.userList.setListData(userNames);
    }
    
    private void addUser(User user) {
        // A user without user data gets a new layer carrying its ID, display name and the next
        // palette color. Users from AddUserDialog already have a layer, so they keep their color,
        // including -1.
        if (user.getUserData() == null) {
            Color color = nextColor();
            long rgb = Util.jToWinRGB(color);
            PAN_LAYER layer = new PAN_LAYER(user.getID().getID(), user.getDisplayName(), rgb, 1, 0);
            user.setUserData(layer);
        }
        UserRow row = new UserRow(user);
        userModel.addRow(row);
    }
    
    private void refreshTable() {
        // The model is set again and the layout is refreshed after each change, so that added or
        // removed rows show up in the table.
        table.setModel(userModel);
        table.invalidate();
        table.updateLayout();
    }
    
    private void showErrorMessage(String message) {
        GUIFactory.createOptionPane().showMessageDialog(getClientArea(), message, Resources.loadFrameString("JVUE_SHORTNAME"),
            0);
    }
    
}
