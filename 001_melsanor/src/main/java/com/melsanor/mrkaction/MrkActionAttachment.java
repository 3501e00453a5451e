package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/***
 * <p>Generic markup attachment action class.  This action class opens
 * attachments associated with hyperlinks.</p>
 */


public class MrkActionAttachment extends MrkActionHyperlink {

    // the choices for the menu(s)
    private static final int ACTION_OPEN = 0;
    /**
     * These values are the menu indices and must match the order of ACTION_NAMES and
     * ACTION_LABEL_KEYS.
     */
    private static final int ACTION_OPEN_WITH_AUTOVUE = 1;
    private static final int ACTION_OPEN_WITH_APP = 2;
    private static final int ACTION_SAVE_AS = 3;

    // the keys and labels for the menu items
    private static final String ACTION_NAMES[] = { "Open",
                                                   "OpenWithAutovue",
                                                   "OpenWithApp",
                                                   "SaveAs" };
    private static final String ACTION_LABEL_KEYS[] = { "MARKUP_ATTACHMENT_OPEN",
                                                        "MARKUP_ATTACHMENT_OPEN_WITH_AUTOVUE",
                                                        "MARKUP_ATTACHMENT_OPEN_WITH_APP",
                                                        "MARKUP_ATTACHMENT_SAVE_AS" };


    /***
     * <p>The constructor for a generic markup attachment action class.</p>
     */
    public MrkActionAttachment() {
        this(null, null);
    }

    public MrkActionAttachment(String keyName, String helpKey) {
        super(keyName, helpKey, ACTION_LABEL_KEYS, ACTION_NAMES);
    }


    /***
     * <p>Opens the attachment of the selected hyperlink with autovue or an
     * associated application, or else saves it to a specified path.</p>
     * 
     * @param choice the menu choice
     */
    public void choiceAction(int choice) {
        MarkupBean markupBean = getMarkupBean();
        if (markupBean == null) { return; }
        MarkupEntity entity = markupBean.selectionGetEntity();
        // The action runs only when the selected entity is an embedded hyperlink.
        if (!isEmbeddedHyperlink(entity)) { return; }
        Hyperlink hyperlink = (Hyperlink) entity;
        switch (choice) {
            case ACTION_OPEN: {
                // Plain Open follows the viewer choice stored on the hyperlink.
                openAttachment(hyperlink, hyperlink.isOpenWithAutovue());
                break;
            }
            case ACTION_OPEN_WITH_AUTOVUE: {
                openAttachment(hyperlink, true);
                break;
            }
            case ACTION_OPEN_WITH_APP: {
                openAttachment(hyperlink, false);
                break;
            }
            case ACTION_SAVE_AS: {
                saveAttachmentAs(hyperlink);
                break;
            }
        }
    }


    /***
     * <p>Calls the viewer to open the attachment using a set page job.</p>
     *
     * @param hyperlink the hyperlink that has the attachment
     * @param useAutovue whether or not to open with autovue or an associated application
     */
    private void openAttachment(Hyperlink hyperlink, boolean useAutovue) {
        // guard against non-controller opening when in session
        CollaborationBean collaborationBean = getPerformer().getCollaborationBean();
        // Outside a collaboration session, or as the controller, the attachment can be opened. A
        // non-controller in a session gets a warning instead.
        if (collaborationBean == null || !collaborationBean.isInSession() || 
            collaborationBean.isController()) 
        {
            getPerformer().getRootJobGroup().add(new SetPageJob(this, "Open Attachment", 
                    useAutovue, hyperlink));
        } else {
            GUIFactory.createOptionPane().showMessageDialog(getFrame(), 
              loadLocalizedString("ERROR_NON_CONTROLLER_OPEN_ATTACHMENT"),
              loadLocalizedString("OPEN_ATTACHMENT"), 2);
        }
    }


    /***
     * <p>Load a resource string.</p>
     *
     * @param resourceKey the key of the resource to load
     */
    private String loadLocalizedString(String resourceKey) {
        String localizedString = Resources.loadDialogString(resourceKey);
        // If no localized text is found, the key itself is shown.
        return localizedString == null ? resourceKey : localizedString;
    }


    /***
     * <p>Returns whether or not the entity is an embedded hyperlink.</p>
     *
     * @return whether or not the entity is an embedded hyperlink
     */
    private boolean isEmbeddedHyperlink(MarkupEntity entity) {
        return entity instanceof Hyperlink && ((Hyperlink)entity).isEmbeded();
    }


    /***
     * <p>Returns whether or not there is an attachment file associated with the
     * hyperlink.</p>
     *
     * @return whether or not the attachment is valid
     */
    private boolean hasAttachment(MarkupEntity entity) {
        if (!isEmbeddedHyperlink(entity)) { return false; }
        String attachment = ((Hyperlink)entity).getAttachement();
        // A null or empty attachment path counts as having no attachment.
        return attachment != null && !attachment.equals("");
    }


    /***
     * <p>Saves the specified attachment in a directory specified by the user.</p>
     *
     * @param hyperlink the hyperlink that holds the attachment
     */
    private void saveAttachmentAs(Hyperlink hyperlink) {
        File attachmentFile = new File(hyperlink.getAttachement());
        // Check that the attachment still exists on disk before asking the user where to save it.
        if (!attachmentFile.exists()) {
            showErrorMessage(localizeString("NO_ATTACHMENT"), localizeString("ERROR_ERROR"));
            return;
        }
        FileDialog fileDialog = new FileDialog(
                                      getFrame().getOwnerFrame(),
                                      Resources.loadDialogStringBuffer("SAVEAS").toString(),
                                      FileDialog.SAVE);
        fileDialog.setModal(true);
        fileDialog.setFile(attachmentFile.getName());
        fileDialog.show();
        // A null file name means the user cancelled the dialog.
        if (fileDialog.getFile() != null) {
            // The directory returned by FileDialog already ends with a separator, so the name is
            // appended directly.
            StringBuffer fileName = new StringBuffer().append(fileDialog.getDirectory());
            fileName.append(fileDialog.getFile());
            try {
                int bytesRead;
                BufferedInputStream bufferedInputStream = new BufferedInputStream(
                                                                new FileInputStream(attachmentFile));
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                                                                    new FileOutputStream(
                                                                            fileName.toString()));
                // The file is copied in 128 KB chunks until read reports end of stream.
                byte data[] = new byte[128 * 1024];
                while ((bytesRead = bufferedInputStream.read(data)) > 0) {
                    bufferedOutputStream.write(data, 0, bytesRead);
                }
                // The streams are closed only when the copy succeeds. If an IOException occurs,
                // the error is only logged.
                bufferedInputStream.close();
                bufferedOutputStream.close();
            } catch (IOException ioe) {
                Messages.msg("Unable to save as attachment!", ioe);
            }
        }
    }


    /***
     * <p>Perform the necessary event work when file events are sent.</p>
     * 
     * @param event the file event parameters
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
                setEnabled(true);
                updateEnabledState();
                break;
        }        
    }


    /***
     * <p>Perform the necessary event work when Markup events are sent.</p>
     * 
     * @param event the Markup event parameters
     */
    public void onMarkupEvent(MarkupEvent event) {
        switch (event.getEvent()) {
            case MarkupEvent.ONENTITYADDED:
                // FALL THROUGH
            case MarkupEvent.ONSELECTIONCHANGED:
                // FALL THROUGH
            case 5:
                // FALL THROUGH
            case MarkupEvent.ONACTIVEMARKUPCHANGED:
                // FALL THROUGH
            case MarkupEvent.ONENTITIESEXCHANGED:
                // These selection and change events can add or remove an attachment from the
                // current selection.
                updateEnabledState();
                break;
            case MarkupEvent.ONFIRED:
                // Opening a hyperlink opens its attachment only when the hyperlink is embedded.
                if (event.getParameter() instanceof Hyperlink) {
                    Hyperlink hyperlink = (Hyperlink) event.getParameter();
                    if (hyperlink.isEmbeded()) {
                        openAttachment(hyperlink, hyperlink.isOpenWithAutovue());
                    }
                }
                break;
        }
    }


    /***
     * <p>Set the enabled status according to hyperlink current state.</p>
     */
    private void updateEnabledState() {
        MarkupBean markupBean = getMarkupBean();
        if (markupBean == null) { return; }
        setEnabled(hasAttachment(markupBean.selectionGetEntity()));
    }

}
