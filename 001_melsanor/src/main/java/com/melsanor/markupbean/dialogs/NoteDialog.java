/*
 * Shows a modal, fixed 400 by 400 note editor built around a rich-text pane, with File, Edit and
 * Font menus, and carries the note's name, author and keywords alongside the RTF content. The
 * constructor creates the pane before the menus, because initMenus asks that pane for its menu
 * items. The File menu's item opens note information, and the Edit menu gains a Find item. Callers
 * load and read content through setRtf and getRtf.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

public class NoteDialog extends MarkupDialog implements ActionListener {

    CRTFEditorPane textArea;
    private Frame owner;
    private CMenu[] menus;

    String m_name;
    String m_author;
    String m_keywords;

    static final long serialVersionUID = -7388567255186649214L;

    public NoteDialog(Frame _owner, String name, String author, String keywords) {
        // localize is static because it is called inside super(...), where no instance method can
        // be used yet.
        super(_owner, NoteDialog.localize("NOTE"));

        owner = _owner;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setModal(true);

        setSize(400, 400);
        textArea = GUIFactory.createRTFEditorPane();
        Component actualComponent = (Component) textArea;
        // The pane is wrapped in a new scroll pane only when it reports it is not scrolled
        // already.
        if (!textArea.isScrolled()) {
            CScrollPane m_scrollPane = GUIFactory.createScrollPane();
            m_scrollPane.setViewportView(actualComponent);
            actualComponent = (Component) m_scrollPane;
        }
        getContentPane().add(actualComponent);
        // This must run after textArea is assigned, since createMenu calls
        // textArea.createMenuItem.
        initMenus();
        m_name = name;
        m_author = author;
        m_keywords = keywords;
        // The dialog has no cancel button, so the result starts as true.
        setResult(true);
    }

    public void setReadOnly(boolean flag) {
        // Only true has an effect: it disables all three menus and editing, and false re-enables
        // nothing.
        if (flag) {
            for (int ii = 0; ii < menus.length; ii++) {
                menus[ii].setEnabled(false);
            }
            textArea.setEditable(false);
        }
    }

    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        // menus stays null until initMenus runs, hence the check; hiding the dialog also hides
        // each menu.
        if (!isVisible && (menus != null)) {
            for (int ii = 0; ii < menus.length; ii++) {
                menus[ii].setVisible(false);
            }
        }
    }

    public final static String localize(String key) {
        String result = Resources.loadMrkDialogString(key);
        if (result == null) {
            result = key;
        }

        return result;
    }

    private CMenu createMenu(String menuTitle, String[] menuItemTitles) {
        CMenu menu = GUIFactory.createMenu();
        menu.setText(localize(menuTitle));
        for (int i = 0; i < menuItemTitles.length; i++) {
            // The raw key goes to the editor pane, which creates the item; only the displayed text
            // is localized.
            CMenuItem item = textArea.createMenuItem(menuItemTitles[i]);
            item.setText(localize(menuItemTitles[i]));
            menu.add(item);
        }
        return (menu);
    }

    private void initMenus() {
        CMenuBar menuBar = GUIFactory.createMenuBar();
        menus = new CMenu[3];
        menus[0] = createMenu("FILE", new String[]{"INFORMATION_DOTS"});
        // Note Information ... menu
        ((CMenuItem) menus[0].getMenuComponents()[0]).addActionListener(new NoteInformationAction(this));
        menus[1] = createMenu("EDIT", new String[]{"CUT", "COPY", "PASTE"});

        CMenuItem findItem = GUIFactory.createMenuItem();
        findItem.setText(NoteDialog.localize("FIND_DOTS"));
        findItem.addActionListener(new TextSearchAction(this));
        menus[1].add(findItem);

        menus[2] = createMenu("FONT", new String[]{"BOLD", "UNDERLINE", "ITALIC"});
        for (int i = 0; i < menus.length; i++) {
            menuBar.add(menus[i]);
        }
        this.setCMenuBar(menuBar);
    }

    public void actionPerformed(ActionEvent e) {
    }

    public byte[] getRtf() {
        return (textArea.getRTF());
    }

    public void setRtf(byte[] rtf) {
        // Null becomes an empty byte array, so the editor always receives an array.
        if (rtf == null) {
            rtf = new byte[0];
        }
        textArea.setRTF(rtf);
    }

    public String getNoteName() {
        return m_name;
    }

    public String getAuthor() {
        return m_author;
    }

    public String getKeywords() {
        return m_keywords;
    }

}
