package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.mrkaction.dialogs.MarkupInfoDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.UrlParsing;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.text.MessageFormat;
import javax.swing.JOptionPane;

public class MarkupUtils {
    public static final String EXPORT_OPTION = "EXPORT";
    public static final String FORMAT_OPTION = "FORMAT";
    public static final String IMPORT_OPTION = "IMPORT";
    public static final String BROWSE_OPTION = "BROWSE";

    public static final String SHOW_PREVIOUS_VERSIONS = "ShowPreviousVersions";
    public static final String ALLOW_DELETE = "AllowDelete";
    public static final String ALLOW_NEW = "AllowNew";
    public static final String ALLOW_IMPORT = "AllowImport";
    public static final String ALLOW_EXPORT = "AllowExport";
    public static final String ALLOW_BROWSE = "AllowBrowse";
    public static final String ALLOW_NEW_LAYERS = "AllowNewLayers";
    public static final String ALLOW_MODIFY_LAYERS = "AllowModifyLayers";

    /**
     * A markup id may not contain this separator.
     */
    private static final String MARKUP_ID_SEPARATOR = ",";

    public static final boolean isNewAllowed(Property markupProperty) {
        return getGuiOption(markupProperty, ALLOW_NEW, true);
    }

    public static final String getDocName(Property markupProperty) {
        return getPropertyValue(markupProperty, "CSI_DocName");
    }

    public static final String getPropertyValue(Property markupProperty, String propertyName) {
        String result = null;
        try {
            // Any failure while reading, such as a null property, gives null rather than an
            // exception.
            result = markupProperty.getSinglePropertyValue(propertyName);
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Return whether a markup is read only
     * @return true if read only
     */
    public static boolean isReadOnly(Property markupProperty) {
        String value = getPropertyValue(markupProperty, "CSI_DocReadOnly");
        // Absent or unreadable values count as writable; case is ignored.
        return "true".equalsIgnoreCase(value);
    }

    /**
     * return the current markup property
     * @param VueBean
     * @return Property
     */
    public static Property getCurrentMarkup(VueBean vueBean) {
        return vueBean.getMarkupProperty(false, false);
    }

    /**
     * Return the GUI property
     * @param vueBean
     * @return
     */
    public static Property getGuiProperty(VueBean vueBean) {
        Property markupProperty = getCurrentMarkup(vueBean);
        if (markupProperty != null) {
            Property[] guiProps = markupProperty.getChildrenWithName("GUI");
            // Only one GUI child is accepted; none or several give null.
            if (guiProps != null && guiProps.length == 1) {
                return guiProps[0];
            }
        }
        return null;
    }

    /**
     * Return a display option of the markup property, false if it cannot be read.
     * @param markupProperty The markup property
     * @param option The option to check
     * @return true if the option for the markup is on
     */
    public static boolean getDisplayOption(Property markupProperty, String option) {
        return getGuiOption(markupProperty, option, false);
    }

    /**
     * Return a specific display option
     * @param markupProperty
     * @return
     */
    public static boolean getGuiOption(Property markupProperty, String option, boolean defaultResult) {

        boolean result = defaultResult;
        try {
            Property[] markupProperties = markupProperty.getChildrenWithName("GUI");
            // Only the first GUI child is read; a missing one falls back to the default through
            // the caught exception.
            Property guiProperty = markupProperties[0];
            result = getDisplayOptionValue(guiProperty, option, defaultResult);
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Evaluate the disply options found in a Property with the name of the option
     * specified
     * @param guiProps Property to evaluate
     * @param option option name
     * @param defaultResult default result
     * @return the value of the option if it is present, otherwise the
     * defaultResult
     */
    public static boolean getDisplayOptionValue(Property guiProperty, String option, boolean defaultResult) {
        boolean result = defaultResult;
        try {
            Property[] displayOptions = guiProperty.getChildrenWithName("DisplayOptions");
            Property displayOption = displayOptions[0];
            Property[] graphicOption = displayOption.getChildrenWithName(option);
            // Any value other than "true", ignoring case, reads as false; a missing option keeps
            // the default.
            result = new Boolean(graphicOption[0].getValue()).booleanValue();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * convert a Property 
     * @param VueBean
     * @param currentMarkup Property
     * @return Property
     */
    public static Property prepareMarkupProperty(VueBean vueBean, Property currentMarkup) {
        if (currentMarkup == null) {
            return null;
        }
        Property[] childProperties = currentMarkup.getChildren();
        if (childProperties == null) {
            return null;
        }

        Property child;
        for (int i = 0; i < childProperties.length; i++) {
            child = childProperties[i];
            if (child.getName().equals("MarkupID")) {
                String markupID = child.getValue();
                // now make sure that this markupID does not contain 
                // commas
                if (markupID != null && markupID.indexOf(MARKUP_ID_SEPARATOR) > 0) {
                    Messages.msg("No commas allowed in markup id");
                    showErrorMessage(vueBean, "NO_COMMA_IN_MARKUP_NAME");
                    return null;
                }

                if (markupID == null || markupID.trim().equals("")) {
                    break;
                }
                // The MarkupID child is replaced in place by a CSI_DocName built from the document
                // base name, e.g. "part" and id "rev1" give "part.rev1". Only the first MarkupID
                // is handled.
                childProperties[i] = new Property("CSI_DocName", getDocNameFromBean(vueBean) + "." + markupID);
                break;

            }
        }

        // Read after the replacement above, so a valid MarkupID supplies the name checked here.
        String docName = getDocName(currentMarkup);
        if (docName == null || docName.trim().equals("")) {
            Messages.msg("No doc name specified");
            showErrorMessage(vueBean, "SPECIFY_NAME");
            return null;
        }
        return currentMarkup;
    }

    /**
     * prepare the Property for a markup overwrite
     * @param vueBean
     * @param currentMarkup
     * @return Boolean
     */
    public static Boolean confirmOverwrite(VueBean vueBean, Property currentMarkup) {

        // before we send the result back, we should check to make sure there is
        // no conflict concerning markups
        if (vueBean.markupExists(currentMarkup)) {
            String docName = getDocName(currentMarkup);

            MarkupPolicy mp = vueBean.getController().getMarkupPolicy(false);
            if (mp != null) {
                if (!mp.isActionAllowed("SaveExistingMarkup", docName)) {
                    showFormattedMessage(vueBean, "ERROR_MARKUP_OVERWRITE", new String[]{docName});
                    return null;
                }
            }
            if (!confirmOverwriteDialog(vueBean, docName)) {

                return null;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * get the doc name from the VueBean
     * @param vueBean
     * @return String
     */
    private static String getDocNameFromBean(VueBean vueBean) {
        String file = "";
        try {

            file = vueBean.getFile();
            if (UrlParsing.isArchiveFile(file)) {
                file = vueBean.getFileInfo().getDocName();
            }
            if (vueBean.getDocID().isPackageFile()) {
                file = vueBean.getDocID().getDocName();
            }
            // parse it out
            int ix = file.lastIndexOf("\\");
            if (ix == -1) {
                ix = file.lastIndexOf("/");
            }
            file = file.substring(ix + 1);
            int dot = file.lastIndexOf(".");
            if (dot != -1) {
                file = file.substring(0, dot);
            }
        } catch (Exception e) {
        }
        return file;
    }

    private static boolean confirmOverwriteDialog(VueBean vueBean, String markupName) {
        return MarkupUtils.confirmYesNo(vueBean, "OVERWRITE_MARKUP", markupName);
    }

    /**
     * show a yes/no dialog box, returning true or false if yes or no are chosen
     * @param parent
     * @param messageName
     * @param insertText
     * @return boolean
     */
    public static boolean confirmYesNo(Component parent, String messageName, String insertText) {
        String yes = MarkupUtils.getDialogString("YES");
        String no = MarkupUtils.getDialogString("NO");

        StringBuffer overwriteDialog = MarkupUtils.getDialogStringBuffer(messageName);
        Object[] buttons = new Object[2];
        buttons[0] = yes;
        buttons[1] = no;

        // The resource text is split by Resources.nextPart with the inserted text between the two
        // parts.
        int result = MarkupUtils.showOptionDialog(parent, Resources.nextPart(overwriteDialog) + insertText
                + Resources.nextPart(overwriteDialog), "JVue", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);

        // 0 is the first option, yes; closing the dialog counts as no.
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the string at the given index from the Frame string resources
     * @param index
     * @return String
     */
    public static String getFrameString(String index) {
        String result = Resources.loadFrameString(index);
        if (result == null) {
            result = index;
        }
        return result;
    }

    /**
     * Return the string at the given index from the Dialog string resources
     * @param index
     * @return String
     */
    public static String getDialogString(String index) {
        String result = Resources.loadDialogString(index);
        if (result == null) {
            result = index;
        }
        return result;
    }

    public static StringBuffer getDialogStringBuffer(String index) {
        StringBuffer result = Resources.loadDialogStringBuffer(index);
        if (result == null) {
            result = new StringBuffer();
        }
        return result;
    }

    /**
     * UI error message, non-formatted 
     * @param messageName
     */
    private static void showErrorMessage(Component parent, String messageName) {
        showFormattedMessage(parent, messageName, (Object[]) null);
    }

    /**
     * UI error message, formatted
     * @param messageName
     */
    private static void showFormattedMessage(Component parent, String messageName, Object[] formatParameters) {
        String title = getFrameString("JVUE_SHORTNAME");
        String errorMsg = getDialogString(messageName);
        // getDialogString already falls back to the key, so errorMsg is not null here.
        if (errorMsg == null) {
            errorMsg = messageName;
        }
        if (formatParameters != null) {
            errorMsg = new MessageFormat(errorMsg).format(formatParameters);
        }
        showMessage(parent, errorMsg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Show a message to the user
     * @param parentComponent Component
     * @param messageName Object
     * @param title String
     * @param messageType int
     */
    public static void showMessage(Component parentComponent, Object messageName,
            String title, int messageType) {
        GUIFactory.createOptionPane().showMessageDialog(parentComponent, messageName, title, messageType);
    }

    /**
     * form a dialog box with a custom icon
     * @param parent
     * @param message
     * @param title
     * @param optionType
     * @param messageType
     * @param custom
     * @param options
     * @param initial
     * @return
     */
    public static int showOptionDialog(Component parent,
            Object message, String title, int optionType, int messageType, CIcon custom,
            Object[] options, Object initial) {
        return GUIFactory.createOptionPane().showOptionDialog(parent,
                message, title, optionType, messageType, custom,
                options, initial);
    }

    /**
     * Post an error message to the user and log the server error
     */
    public static void reportServerError(VueBean vueBean, Property markupProperty) {
        String error = vueBean.getServerControl().sessionGetLastError();

        if (error == null) {
            return;
        }

        Messages.error(error);
        String errorMsg = null;
        // Errors starting with "PERM" show the permission message; all others the write-file
        // message.
        if (error.startsWith("PERM")) {
            errorMsg = Resources.loadFrameString("ERROR_PERMDENIED");
        } else {
            errorMsg = Resources.loadFrameString("ERROR_WRITEFILE");
        }
        MessageFormat mf = new MessageFormat(errorMsg);
        String docName = getDocName(markupProperty);
        // A null doc name shows as "null" in the message.
        Object[] o = new Object[]{"" + docName};
        String result = mf.format(o);
        String title = Resources.loadFrameString("ERROR_ERROR");
        showMessage(vueBean, result, title, JOptionPane.ERROR_MESSAGE);
        return;
    }

    /** 
     * show the MarkupInfoDialog with the markup information 
     * add the properties and other items to them
     */
    public static Property editMarkupInfo(VueFrame frame, Markup markup,
            String markupInfo, Property linkedPropertyInfo) {
        return editMarkupInfo(frame, markup, markupInfo, linkedPropertyInfo,
                false);
    }

    /** 
     * show the MarkupInfoDialog with the markup information 
     * add the properties and other items to them
     */
    static Property editMarkupInfo(VueFrame frame, Markup markup,
            String markupInfo, Property linkedPropertyInfo,
            boolean showExportBrowse) {
        MarkupInfoDialog dialog = new MarkupInfoDialog(frame, markupInfo);

        boolean hasExport = false;
        // With no linked property, export and accept are on and browse is off; otherwise the
        // options come from the property, browse defaulting off.
        boolean hasAccept = true;
        boolean hasBrowse;
        if (linkedPropertyInfo == null) {
            hasExport = true;
            hasAccept = true;
            hasBrowse = false;
        } else {

            hasExport = getDisplayOptionValue(linkedPropertyInfo,
                    ALLOW_EXPORT, true);
            hasAccept = getDisplayOptionValue(linkedPropertyInfo,
                    ALLOW_NEW, true);
            hasBrowse = getDisplayOptionValue(linkedPropertyInfo,
                    ALLOW_BROWSE, false);
        }

        VueBean vb = frame.getActiveBean();

        boolean packageFile = vb.getDocID().isPackageFile();

        dialog.setHasExport(hasExport);
        dialog.setHasAccept(hasAccept);
        dialog.setHasBrowse(hasBrowse);
        dialog.applyProperty(linkedPropertyInfo);

        // now check if a password property was set
        if (MarkupInfoDialog.getPasswordProperty(linkedPropertyInfo) != null && packageFile) {
            dialog.setHasPassword(true);
        }
        dialog.setInfoValues(markup.getMarkupInformation());
        dialog.setInfoPanelVisible(dialog.usesDefaultElements()
                || linkedPropertyInfo == null);
        if (showExportBrowse) {
            dialog.chooseExportFile();
        } else {
            dialog.show();
        }
        if (dialog.getResult()) {
            String[] strings = dialog.getInfoValues();

            // Any difference, including null or a change in length, marks the markup modified;
            // arrays that match leave the flag as it is.
            if (differentStringArrays(strings, markup.getMarkupInformation())) {
                Messages.debugMsg(100, "Information differs from previous");
                // at this point we can't tell if the property values were changed
                // so we have to assume they were changed
                markup.setModified(true);
            }

            markup.setMarkupInformation(strings);
            return dialog.buildMarkupProperty();
        } else {
            return null;
        }
    }

    /**
     * determine whether the String arrays are different,
     * or have different entities, or are different in length,
     * @param first the first String array
     * @param second the second String array
     * @return
     */
    private static boolean differentStringArrays(String[] first,
            String[] second) {
        Messages.debugMsg(100, "differentStringArrays(" + first + ", " + second + ")");
        if (first == null || second == null || first.length != second.length) {
            return true;
        }

        for (int i = 0; i < first.length; i++) {
            String s1 = first[i];
            String s2 = second[i];
            // Two null entries at the same index count as equal.
            if (s1 == null || s2 == null) {
                if (s1 != s2) {
                    return true;
                }
            } // both s1 and s2 are defined
            else {
                if (!s1.equals(s2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 
     * markup is supported for all file types; file types 3 to 6 need
     * office markups enabled in the profile
     */
    public static boolean supportsMarkup(VueBean vueBean) {
        int fileType = vueBean.getFileType();
        boolean result = false;
        // Types 3 to 6 depend on the EnableOfficeMarkups profile option, defaulting on; all other
        // types always allow markup.
        if (fileType == 5
                || fileType == 4
                || fileType == 3
                || fileType == 6) {
            result = vueBean.getProfile().getBoolean("Options",
                    "EnableOfficeMarkups", true);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * return true if a markup exists and can be saved
     * @return boolean
     */
    public static boolean canSaveMarkup(Markup markupContainer, MarkupPolicy markupPolicy,
            VueBean vueBean) {
        // Needs a modified, writable markup; with no policy, this alone decides.
        boolean result = markupContainer != null && markupContainer.isModified() && !markupContainer.isReadOnly();

        if (result && markupPolicy != null) {
            String markupName = markupContainer.getName();
            if (markupExists(markupName, vueBean.getMarkupProperty())) {
                result = markupPolicy.isActionAllowed("SaveExistingMarkup", markupName);
            } else {
                result = markupPolicy.isActionAllowed("SaveNewMarkup", markupName);
            }
            // a package file must be a writeable local file
            DocID docID = vueBean.getDocID();
            if (docID.isPackageFile()) {
                // The writable local file check can only turn the result off, never on.
                if (!vueBean.getController().isWriteableLocalFile(docID.getOriginalUrl())) {
                    result = false;
                }
            }
        }
        return result;
    }

    /** 
     * return true if a mark up exists in the vueBean
     * @return boolean
     */
    private static boolean markupExists(String markupName,
            Property mainMarkupProperty) {
        Property[] markupProperties = mainMarkupProperty.getChildrenWithName("Markup");
        boolean result = false;
        if (markupProperties != null) {
            for (int i = 0; i < markupProperties.length; i++) {
                Property markup = markupProperties[i];
                String existingMarkupName = getDocName(markup);
                // A markup with no doc name is skipped, since getDocName returns null.
                if (existingMarkupName != null && existingMarkupName.equals(markupName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
}
