package com.melsanor.markupbean.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.HyperlinkSupport;
import com.melsanor.util.FileBrowser;
import com.melsanor.util.FileLoader;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;

/**
 * HyperlinkEstablishDialog.java -- Hyperlink Establishment Dialog box. If you
 * need to use the interface, create a new instance of this class and call the
 * getResult method to tell if you're okay to go.
 */
public class HyperlinkEstablishDialog extends MarkupDialog implements HyperlinkSupport, ActionListener,
        ItemListener {
    /**
     * Divisor that turns a byte length into megabytes (1024 * 1024), compared against m_maxSize in
     * validateEmbeddedFile.
     */
    private static final int ONE_MEGABYTE = 1048576;

    /** Link type names. */
    private static final String[] linkTypeNames = new String[5];

    /**
     * Sized in initTexts: 3 entries for attachments, 4 for other links; the combo box is built
     * from this array, so updateOpenURLinCombo can only select strings that were put in it.
     */
    private String[] openURLinString; // open URL in names

    // ///////////////////////
    // Link specific members
    private boolean openWithAutovue = true;

    /**
     * Together with openURLinNewWindow this picks one of the four "open URL in" entries; both are
     * forced true when the associated application is chosen.
     */
    private boolean openURLinApplet = true;

    private boolean openURLinNewWindow = true;

    // ////////////
    // File browser
    /**
     * browser.
     */
    private FileBrowser m_browser = null;

    /**
     * Loads files.
     */
    private FileLoader m_fileLoader = null;

    /** Name of the embedded file or "". */
    private String m_embededFile = "";

    /** Max embedded file size allowed or 0 for no limit. */
    private double m_maxSize = 0; // mega bytes.

    // Dialog components
    /** link name label component. */
    private CLabel linkNameLabel = GUIFactory.createLabel();

    /** link name text field component. */
    private CTextField linkNameTextField = GUIFactory.createTextField();

    /** link type combo box. */
    private CComboBox linkToCombo = null;

    /** open URL in combo box. */
    private CComboBox openURLinCombo = null;

    /** link type label. */
    private CLabel linkToLabel = GUIFactory.createLabel();

    /** open URL in label. */
    private CLabel openURLinLabel = GUIFactory.createLabel();

    /** data file text field. */
    private CTextField urlTextField = GUIFactory.createTextField();

    /** data file label. */
    private CLabel dataFileLabel = GUIFactory.createLabel();

    /** description text area. */
    private CTextArea descriptionTextArea = GUIFactory.createTextArea();

    /** description label. */
    private String descriptionLabel;

    /** OK button. */
    private CButton okButton = GUIFactory.createButton();

    /** Cancel button. */
    private CButton cancelButton = GUIFactory.createButton();

    /** Browse button. */
    private CButton browseButton = GUIFactory.createButton();

    private CButtonGroup openGroup = GUIFactory.createButtonGroup();

    private CRadioButton appletRadio = GUIFactory.createRadioButton();

    private CRadioButton windowRadio = GUIFactory.createRadioButton();

    /**
     * Value 5 marks a file attachment; it drives the title, the open choices and whether OK
     * validates an embedded file. Set in the constructor before initTexts and buildLayout read it.
     */
    private int m_linkType;

    /**
     * True only when editing an attachment; the URL field and Browse button are then disabled and
     * get no listeners.
     */
    private boolean m_disableUrlUpdate;

    private DocID m_docID = null;

    static final long serialVersionUID = -7520647576252269755L;

    /**
     * Constructor for the dialog.
     * 
     * @param owner
     *            Frame
     */
    public HyperlinkEstablishDialog(Frame owner, boolean editStretegy, int linkType) {
        // m_linkType must be set before anything calls isAttachLink, since the title, texts and
        // layout all depend on it.
        super(owner);
        m_linkType = linkType;
        m_disableUrlUpdate = editStretegy && isAttachLink();

        String title;
        if (isAttachLink()) {
            title = Resources.loadFrameString("HYPERLINK_ATTACH_FILE_TITLE");
        } else if (editStretegy) {
            title = Resources.loadFrameString("HYPERLINK_EDIT_TITLE");
        } else {
            title = Resources.loadFrameString("HYPERLINK_ESTABLISH_TITLE");
        }
        if (title != null) {
            setTitle(title);
        }
        // Texts must exist before buildLayout, which builds the combo boxes from linkTypeNames and
        // openURLinString and the titled border from descriptionLabel.
        initTexts();
        setVisible(false);

        buildLayout();
        pack();
    }

    /** Link type 5 is a file attachment. */
    private boolean isAttachLink() {
        return m_linkType == 5;
    }

    private void initTexts() {
        Dimension labelSize;

        labelSize = new Dimension(95, 20);
        // Setup the dialog components
        // an appropriated string from resource bundle.
        String str = Resources.loadMrkDialogString("LINK_NAME");
        if (str != null) {
            linkNameLabel.setText(str);
        }
        linkNameLabel.setForeground(Color.black);
        linkNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        linkNameLabel.setPreferredSize(new Dimension(70, 20));

        // linkTypeNames is static, so every new dialog overwrites the shared entries; it is
        // rebuilt here on each construction before buildLayout copies it into the combo box.
        linkTypeNames[0] = Resources.loadMrkDialogString("DATA_FILE");
        linkTypeNames[1] = Resources.loadMrkDialogString("APPLICATION");
        linkTypeNames[2] = Resources.loadMrkDialogString("AUTOVUE_SCRIPT");
        linkTypeNames[3] = Resources.loadMrkDialogString("DDE_SERVER");
        linkTypeNames[4] = Resources.loadMrkDialogString("DLL_FUNCTION");

        // get string from resource bundle.
        str = Resources.loadMrkDialogString("LINK_TO");
        if (str != null) {
            linkToLabel.setText(str);
        }
        linkToLabel.setForeground(Color.black);
        linkToLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        linkToLabel.setPreferredSize(labelSize);

        // get string from resource bundle
        str = Resources.loadMrkDialogString("URL");
        if (str != null) {
            dataFileLabel.setText(str);
        }
        dataFileLabel.setForeground(Color.black);
        dataFileLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        dataFileLabel.setPreferredSize(labelSize);

        str = Resources.loadMrkDialogString("OPEN_URL_IN");
        if (str != null) {
            openURLinLabel.setText(str);
        }
        openURLinLabel.setForeground(Color.black);
        openURLinLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        openURLinLabel.setPreferredSize(labelSize);

        // attachments get 3 choices, other links 4
        openURLinString = new String[isAttachLink() ? 3 : 4];

        openURLinString[0] = Resources.loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW");
        openURLinString[1] = Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW");
        if (isAttachLink()) {
            openURLinString[2] = Resources.loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP");
        } else {
            openURLinString[2] = Resources.loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW");
            openURLinString[3] = Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_BROWSER_WINDOW");
        }

        // get string from resource bundle
        str = Resources.loadMrkDialogString("OK");
        if (str != null) {
            okButton.setText(str);
        }
        okButton.setActionCommand("OK");
        okButton.setFont(new Font("Dialog", Font.PLAIN, 12));

        // get string from resource bundle
        str = Resources.loadMrkDialogString("CANCEL");
        if (str != null) {
            cancelButton.setText(str);
        }
        cancelButton.setActionCommand("Cancel");
        cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12));

        // get String from resource bundle
        str = Resources.loadMrkDialogString("BROWSE");
        if (str != null) {
            browseButton.setText(str);
        }
        browseButton.setActionCommand("Browse");
        browseButton.setFont(new Font("Dialog", Font.PLAIN, 12));

        // get String from resource bundle
        str = Resources.loadMrkDialogString("DESCRIPTION");
        if (str != null) {
            descriptionLabel = new String(str);
        }
    }

    private void buildLayout() {
        // Start wit the overall container.
        CPanel container = GUIFactory.createPanel(new StackLayout());
        Insets margin = new Insets(5, 5, 5, 5);
        container.setBorder(GUIFactory.createEmptyBorder(margin));
        getContentPane().add((Component) container);

        // Start with top of container.
        CPanel linkNamePanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        linkNamePanel.setBorder(null);
        linkNamePanel.add(linkNameLabel, BorderLayout.WEST);
        linkNamePanel.add(linkNameTextField, BorderLayout.CENTER);

        CPanel descriptionPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        descriptionPanel.setBorder(null);
        // Make a title border to identify the text area
        descriptionPanel.setBorder(GUIFactory.createTitledBorder(descriptionLabel));
        // Make a scroll pane for the text area.
        CScrollPane descriptionScrollPane = GUIFactory.createScrollPane(descriptionTextArea);
        // Set the preferred size of the text area.
        descriptionScrollPane.setPreferredSize(new Dimension(360, 180));
        descriptionPanel.add(descriptionScrollPane, BorderLayout.CENTER);
        
        CPanel nameAndDescription = GUIFactory.createPanel(new BorderLayout(5, 5));
        nameAndDescription.setBorder(GUIFactory.createEmptyBorder(margin));
        nameAndDescription.add(linkNamePanel, BorderLayout.NORTH);
        nameAndDescription.add(descriptionPanel, BorderLayout.CENTER);

        // Starting on the button panel near the top of the container.
        CPanel buttonPanel = GUIFactory.createPanel();
        buttonPanel.setBorder(GUIFactory.createEmptyBorder(margin));
        buttonPanel.setLayout(new StackLayout(1, 0, 5, 5, true));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // The Container - top Panel
        CPanel topPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        topPanel.setBorder(null);
        topPanel.add(nameAndDescription, BorderLayout.CENTER);
        topPanel.add(buttonPanel, BorderLayout.EAST);

        // URL label and text field.
        CPanel datafieldPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        datafieldPanel.setBorder(null);
        datafieldPanel.add(dataFileLabel, BorderLayout.WEST);
        urlTextField.setPreferredSize(new Dimension(200, 20));        
        datafieldPanel.add(urlTextField, BorderLayout.CENTER);

        CPanel textPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        textPanel.setBorder(null);
        textPanel.add(datafieldPanel, BorderLayout.CENTER);
        textPanel.add(browseButton, BorderLayout.EAST);
        
        // create combo box for link type drop-down
        // (Application, Autovue Script, etc.)
        CPanel typePanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        typePanel.setBorder(null);
        linkToCombo = GUIFactory.createComboBox(linkTypeNames);
        linkToCombo.addItemListener(this);
        typePanel.add(linkToLabel, BorderLayout.WEST);
        typePanel.add(linkToCombo, BorderLayout.CENTER);

        // Create the combo box for "Open URL In".
        CPanel openPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        openPanel.setBorder(null);
        openURLinCombo = GUIFactory.createComboBox(openURLinString);
        openURLinCombo.addItemListener(this);
        openPanel.add(openURLinLabel, BorderLayout.WEST);
        openPanel.add(openURLinCombo, BorderLayout.CENTER);

        // Stack the URL row and the "open url in" row.
        CPanel urlPanel = GUIFactory.createPanel(new GridLayout(3, 1, 5, 5));
        urlPanel.setBorder(null);
        urlPanel.add(textPanel);
        urlPanel.add(openPanel);
                
        CPanel bbPanel = GUIFactory.createPanel();
        bbPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 5, 0, 5)));
        bbPanel.setLayout(new StackLayout(1, 5, 5, 5, true));
        // browseButton was already added to textPanel; adding it here moves it, because an AWT
        // component has only one parent.
        bbPanel.add(browseButton);
        CPanel browsePanel = GUIFactory.createPanel();
        browsePanel.setLayout(new GridLayout(3, 1));
        browsePanel.setBorder(null);
        browsePanel.add(bbPanel);

        // Put the combo boxes on their own panel.
        CPanel botLeftPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        botLeftPanel.setBorder(null);
        botLeftPanel.add(urlPanel, BorderLayout.CENTER);
        botLeftPanel.add(browsePanel, BorderLayout.EAST);

        // add the top and bottom of the dialog to the container.
        container.add(topPanel);
        container.add(botLeftPanel);

        // add listeners to the buttons
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // When editing an attachment, the URL and Browse controls stay disabled and never get
        // listeners, so the attached file can't change.
        if (m_disableUrlUpdate) {
            // When editing an attachment, the URL and attached file can't be
            // changed.
            browseButton.setEnabled(false);
            urlTextField.setEnabled(false);
        } else {
            browseButton.addActionListener(this);
            urlTextField.addActionListener(this);
        }
    }

    /** Set the read only flag. */
    public void setReadOnly(boolean readOnly) {
        // This only locks the controls; passing false does not re-enable them. OK stays enabled so
        // the dialog can still be closed.
        if (readOnly) {
            linkNameTextField.setEditable(false);
            descriptionTextArea.setEditable(false);
            linkToCombo.setEnabled(false);
            openURLinCombo.setEnabled(false);
            urlTextField.setEditable(false);
            cancelButton.setEnabled(false);
            browseButton.setEnabled(false);
        }
    }

    /** Returns the entered name. */
    public String getLinkName() {
        return linkNameTextField.getText();
    }

    /** Set the link name. */
    public void setLinkName(String linkName) {
        linkNameTextField.setText(linkName);
    }

    /** Get link description. */
    public String getDescription() {
        return descriptionTextArea.getText();
    }

    /** Set the link description. */
    public void setDescription(String description) {
        descriptionTextArea.setText(description);
    }

    /** Get link type. */
    public int getLinkType() {
        return m_linkType;
    }

    /** Set link type. */
    public void setLinkType(int linkType) {
        m_linkType = linkType;
    }

    /** Returns the linked docID. */
    public DocID getDocID() {
        return m_docID;
    }

    /** Set the new linked docID. */
    public void setDocID(DocID docID) {
        m_docID = docID;
        // A null docID clears the field instead of showing a stale name.
        urlTextField.setText(m_docID != null ? m_docID.getDocName() : "");
    }

    // ////////////////////////////////
    // Entered data gathering routines.
    // ////////////////////////////

    /** returns if hyperlink created should be opened with autovue. */
    public boolean isOpenWithAutovue() {
        return openWithAutovue;
    }

    /** sets if hyperlink created should be opened with autovue. */
    public void setOpenWithAutovue(boolean openWA) {
        openWithAutovue = openWA;
        updateOpenURLinCombo();
    }

    /** returns if the URL should be opened in an applet window. */
    public boolean isOpenURLinApplet() {
        return openURLinApplet;
    }

    public void setOpenURLinApplet(boolean openA) {

        openURLinApplet = openA;
        updateOpenURLinCombo();
    }

    /**
     * returns if the URL should be opened in a new window.
     */
    public boolean isOpenURLinNewWindow() {
        return openURLinNewWindow;
    }

    /** sets if the URL should be opened in a new window. */
    public void setOpenURLinNewWindow(boolean openNW) {
        openURLinNewWindow = openNW;
        updateOpenURLinCombo();
    }

    /**
     * Finds the entry by its localized text, so the strings must match those loaded in initTexts.
     * Browser-window choices are absent for attachments, and the associated-app choice is absent
     * for other links; selecting a missing string leaves the selection unchanged.
     */
    private final void updateOpenURLinCombo() {
    	Resources.getBundleName();
    	if (openWithAutovue) {
            if (openURLinApplet) {
                if (openURLinNewWindow) {
                    openURLinCombo.setSelectedItem(Resources.loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW"));
                } else {
                    openURLinCombo.setSelectedItem(Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW"));
                }
            } else {
                if (openURLinNewWindow) {
                    openURLinCombo.setSelectedItem(Resources.loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW"));
                } else {
                    openURLinCombo.setSelectedItem(Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_BROWSER_WINDOW"));
                }
            }
        } else {
            openURLinCombo.setSelectedItem(Resources.loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP"));
        }
    }

    // ///////////////////
    // Listener methods.
    // /////////////////
    /**
     * Handle the action events for this dialog.
     * 
     * @param event
     *            The Action event received.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // If it comes from my text fields or OK button,
        if ((source == urlTextField) || (source == okButton)) {
            // A new DocID is made only when the typed text differs from the current doc name, so
            // an unchanged name keeps the DocID that was set through setDocID.
            String fieldValue = urlTextField.getText();
            if (m_docID == null || !fieldValue.equals(m_docID.getDocName())) {
                m_docID = new DocID(fieldValue);
            }
            if (isAttachLink()) {
                // On a failed check the dialog stays open with no result set, so the user can
                // correct the file.
                if (validateEmbeddedFile(m_docID)) {
                    // Connected file is valid.
                    setResult(true);
                } else {
                    // Connected file is not valid. Ignore the action.
                    return;
                }
            } else {
                setResult(true);
            }
            close();
        } else if (source == cancelButton) {
            close();
        } else if (source == browseButton) {
            // run() is called directly, not start(), so browsing happens on the calling thread and
            // blocks until it returns.
            new HyperlinkBrowseThread(this).run();
        }
    }

    /**
     * Handle the item events for the combo boxes in this dialog.
     * 
     * @param event
     *            The item event received.
     */
    public void itemStateChanged(ItemEvent event) {
        // must be linkTypecombo and selected is "DATA FILE"
        if (event.getSource() == linkToCombo) {
            Object o = event.getItem();
            String itemValue = null;
            if (o instanceof String) {
                itemValue = (String) o;
            }
            String dataFile = Resources.loadMrkDialogString("DATA_FILE");
            // Only the data-file link type allows typing a URL; every other type, or a non-String
            // item, makes the field read-only.
            if ((itemValue != null) && itemValue.equals(dataFile)) {
                urlTextField.setEditable(true);
            } else {
                urlTextField.setEditable(false);
            }
        }
        // must be openURLinCombo
        if (event.getSource() == openURLinCombo) {
        	Resources.getBundleName();
        	
            // The selected entry is compared by its localized text. It is assumed non-null here;
            // an empty selection would throw.
            String selected = (String) openURLinCombo.getCSelectedItem();

            // Any entry other than the associated application counts as opening with the viewer;
            // the two flags below are then decoded from which of the four strings matched.
            openWithAutovue = !selected.equals(Resources.loadMrkDialogString("OPEN_WITH_ASSOCIATED_APP"));
            if (openWithAutovue) {
                if (selected.equals(Resources.loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW"))
                        || selected.equals(Resources.loadMrkDialogString("OPEN_URL_IN_CURRENT_APPLET_WINDOW"))) {
                    openURLinApplet = true;
                } else {
                    openURLinApplet = false;
                }

                if (selected.equals(Resources.loadMrkDialogString("OPEN_URL_IN_NEW_APPLET_WINDOW"))
                        || selected.equals(Resources.loadMrkDialogString("OPEN_URL_IN_NEW_BROWSER_WINDOW"))) {
                    openURLinNewWindow = true;
                } else {
                    openURLinNewWindow = false;
                }
            } else {
                // With the associated application both flags are set to true; they carry no
                // meaning in this case.
                openURLinApplet = true;
                openURLinNewWindow = true;
            }
        }
    }

    /**
     * Sets the browser object.
     * 
     * @param browser
     *            The browser object.
     */
    public void setFileBrowser(FileBrowser browser) {
        m_browser = browser;
    }

    /**
     * Returns a file browser object.
     * 
     * @return The file browser object.
     */
    public FileBrowser getFileBrowser() {
        return m_browser;
    }

    /** Sets the object used for loading the files. */
    public void setFileLoader(FileLoader loader) {
        m_fileLoader = loader;
    }

    /** @return The file loader object. */
    public FileLoader getFileLoader() {
        return m_fileLoader;
    }

    /** Returns the name of last embedded file. */
    public String getEmbeddedFile() {
        return m_embededFile;
    }

    /**
     * Sets the maximum size of embedded file.
     * 
     * @param maxMB
     *            The size in megabytes.
     */
    public void setMaxSize(double maxMB) {
        m_maxSize = maxMB;
    }

    /**
     * @param docID
     *            The file to check and embed.
     * @return true if the file was saved and is not too big.
     */
    private boolean validateEmbeddedFile(DocID docID) {
        String error = null;
        try {
            InputStream in = getFileLoader().getInputStream(docID);
            if (in != null) {
                try {
                    // Save file to a temp directory.
                    File tmpFile = writeTempFile(in, docID);
                    if (tmpFile == null) {
                        // Unable to save temp file?
                        error = "FILE_NOT_FOUND";
                    } else if (m_maxSize > 0 && (tmpFile.length() / (double) ONE_MEGABYTE) > m_maxSize) {
                        // Validate maximum file size.
                        MessageFormat format = new MessageFormat(localize("FILE_TOO_BIG"));
                        // Sizes are shown in KB: the actual size is bytes / 1024, and the limit is
                        // megabytes * 1024, so 2.5 MB shows as 2560.0.
                        error = format.format(new String[] {
                                NumberFormat.getNumberInstance().format(tmpFile.length() / 1024.0), localize("KBYTES"),
                                String.valueOf(m_maxSize * 1024.0), localize("KBYTES") });
                    }
                } finally {
                    // The input stream is closed even when the temp write throws; the IOException
                    // is still caught below.
                    in.close();
                }
            } else {
                error = "FILE_NOT_FOUND";
            }
        } catch (IOException exc) {
            Messages.msg("Unable to save attachement!", exc);
            error = "FILE_NOT_FOUND";
        }
        if (error != null) {
            Component parent = getFrame();
            String message = localize(error);
            // The title goes through localize as a key; an unknown key falls back to the title
            // text itself.
            String title = localize(this.getTitle());
            // 2 is the message type passed to the option pane.
            GUIFactory.createOptionPane().showMessageDialog(parent, message, title, 2);
            return false;
        } else {
            return true;
        }

    }

    /**
     * @param in
     *            Stream that contains the embbeded data.
     * @param docID
     *            The use to generate a temp filename
     * @return Temp file name for the embedded file or null if no file was spesified
     *         for embedding.
     * @throws IOException
     */
    private File writeTempFile(InputStream in, DocID docID) throws IOException {
        // The temp file is named from the doc name; its path is kept in m_embededFile even if the
        // later copy fails partway.
        File tmpFile = LibraryLoader.createTempFile(docID.getDocName());
        if (tmpFile != null) {
            m_embededFile = tmpFile.getPath();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
                byte[] buf = new byte[128 * 1024];
                int read = 0;
                int total = 0;
                // A read that returns 0 also ends the copy, not only end of stream (-1).
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    total += read;
                }
            } finally {
                out.close();
            }
        } else {
            m_embededFile = "";
        }
        return tmpFile;
    }

    /** @return The localized string from the resource bundle. */
    private String localize(String id) {
        // A missing resource falls back to the key itself, so callers never get null.
        String local = Resources.loadMrkDialogString(id);
        if (local == null) {
            local = id;
        }
        return local;
    }
}
