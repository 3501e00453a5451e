package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.MessageFormat;

/** This dialog is shown while the document is being printed.
 *  It contains a "Cancel" button which stops printing.
 */
public class PrintPageDialog extends VueBasicDialog {
    /**
     * Shown while printing. The only button is Cancel, which stops the print job through
     * printController.
     */
    private PrintController printController = null;
    private CButton actionButton = null;
    private CTextField pageField = null;
    private CLabel pageCountLabel = null;
    /** The label displayed at the top. */
    private CLabel titleLabel;
    /** This is the page number textfield text. */
    private String pageNumberText = null;
    /** Format for the page number label. */
    private String pageMessageFormat = null;

    private static final String[] BUTTON_LABELS = {"CANCEL"};
    
    /** Constructor. */
    public PrintPageDialog(VueFrame owner, PrintController printController,
            boolean printingMessage, String pageNumberMessage) {
        super(owner, "PRINT", BUTTON_LABELS, null, true);
        this.printController = printController;
        this.pageNumberText = pageNumberMessage;
        
        pageMessageFormat = Resources.loadDialogString("PAGE_N");
        
        setResizable(false);
        // printingMessage decides whether the dialog blocks the owner window.
        setModal(printingMessage);
        initFields();

        // right aligned false
        setButtonsRightAligned(false);
    } //end PrintPageDialog


    /** Initializes the fields. */
    protected void initFields() {
        pageField = GUIFactory.createTextField(pageNumberText);
        pageField.setEnabled(false);
        pageField.setEditable(false);
        // The field is read-only and only displays pageNumberText. It is made three times the
        // default text field width.
        pageField.setColumns(3 * GUIFactory.getDefaultTextFieldWidth());
        titleLabel = createLabel("PRINTDOC");
        
        // Starts with page 1 so the label already has text before the first updatePageLabel call.
        pageCountLabel = GUIFactory.createLabel(formatPageText(1));
    } //end initFields


    /** Builds the dialog. */
    protected void buildDialog() {
        super.buildDialog();
        
        //get the dialog title
        StringBuffer titleBuffer = Resources.loadStringBuffer("PRINT", getBundleName());
        setTitle((titleBuffer != null) 
            ? Resources.nextPart(titleBuffer) 
            : null);

        // use a stack layout
        CPanel customPanel = GUIFactory.createPanel(new StackLayout(1, 5, 7, 7));
        CPanel pageNumberPanel = GUIFactory.createPanel(new BorderLayout(6, 6));
        pageNumberPanel.add((Component) titleLabel, BorderLayout.NORTH);
        pageNumberPanel.add((Component) pageField, BorderLayout.CENTER);
        customPanel.add((Component) pageNumberPanel);

        pageCountLabel.setCHorizontalAlignment(1);
        customPanel.add((Component) pageCountLabel);
        addCenterComponent(customPanel);
    } //end buildDialog

    /** Returns the formatted page text for the current page number. */
    private String formatPageText(int pageNumber) {
        // The number is passed as a String so MessageFormat applies no locale grouping. Page 1000
        // shows as "1000", not "1,000".
        Object[] arguments = {Integer.toString(pageNumber)};
        return MessageFormat.format(pageMessageFormat, arguments);
    } //end formatPageText

    /** Updates the label for the current page. */
    public void updatePageLabel(int pageNumber) {
        String message = formatPageText(pageNumber);
        // The text is formatted here, but the label is changed later through invokeLater on the UI
        // thread. This lets printing code call this method from any thread.
        GUIFactory.createUtilities().invokeLater(new PageLabelUpdater(this, message));
    } //end updatePageLabel

    /** Called when button is clicked. Only button is "Cancel". */
    public void buttonAction(int action) {
        if (action == 0) {
            // close the dialog, then cancel printing
            close();
            printController.cancel();
        } //endif cancel
    } //end buttonAction

    /** Used by PageLabelUpdater. */
    static CLabel getPageCountLabel(PrintPageDialog pnd) {
        return pnd.pageCountLabel;
    } //end getPageCountLabel
} //end class file
