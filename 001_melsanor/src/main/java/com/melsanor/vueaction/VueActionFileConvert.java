package com.melsanor.vueaction;

import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.ConvertDialog;
import com.melsanor.vueaction.dialogs.ConversionProgressDialog;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.io.File;
import java.text.MessageFormat;

/**
 * Creates a convert dialog used to obtain the options for converting the
 * current document to a new location. Subclasses may override the conversion
 * itself.
 */
public class VueActionFileConvert extends VueActionMultiMenu {
    private static final String menuKey = "FILE_CONVERT"; //$NON-NLS-1$

    /**
     * public constructor
     */
    public VueActionFileConvert() {
        this(menuKey);
    }

    /**
     * protected constructor
     * 
     * @param menuKey
     *            The menu key
     */
    protected VueActionFileConvert(String menuKey) {
        super(menuKey);
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }

    /**
     * Subclasses must implement for MultiMenu. Starts the conversion through
     * asyncAction.
     * 
     * @param choiceNdx
     *            The index of the chosen menu item
     */
    public void choiceAction(int choiceNdx) {
        asyncAction();
    }

    /**
     * Shows the convert dialog and converts the current document with the
     * chosen options.
     */
    protected void doAsyncAction() {
        PAN_Format formats[] = getPerformer().getConvertFormats();

        // get package renditions
        String renditionModules[] = null; // module names
        Property propRendition = getPerformer().getProperty("CSI_Renditions");// const
        if (propRendition != null) {
            renditionModules = propRendition.getValues();
        }

        ConvertDialog convDialog;
        PAN_CtlFileInfo fileInfo;
        PAN_CtlRange selRange;
        PAN_CtlRange dispRange;

        boolean result = false;

        // Create the convert dialog
        convDialog = new ConvertDialog(getFrame(), "CONVERT"); //$NON-NLS-1$

        fileInfo = getPerformer().getFileInfo();
        selRange = getPerformer().getPageSizeEx();
        // Type-5 files take the selection range from the file info instead of from the bean's page
        // size.
        if (fileInfo.getType() == 5) {
            selRange = fileInfo.getPageSize();
        }

        // restore doc_name (loaded from filename.ext) to filename
        if (fileInfo != null) {
            String docName = fileInfo.getDocName();
            if (docName != null && docName.length() > 0) {
                fileInfo.setFileName(docName);
            }
        }

        // Init the ConvertDialogs display range selector
        dispRange = getPerformer().getViewExtents();

        // Set the fileInfo
        convDialog.setFileInfo(fileInfo);

        // Set the selection range
        convDialog.setSelectionRange(selRange);

        // Set the display range
        convDialog.setDisplayRange(dispRange);
        convDialog.setCurrentPage(getPerformer().getPage());

        // Set the output formats supported for this file
        convDialog.setFormats(formats);

        // Pass package rendition modules
        convDialog.setRenditionModules(renditionModules);

        // make the ConvertDialog visible
        releaseActionLock();

        convDialog.show();

        // See if the OK button was pressed
        result = convDialog.getResult();

        VueBean bean = getPerformer();
        ConvertOptions options;

        if (result) {
            // Get the ConvertDialog's options
            options = convDialog.getOptions();

            // The overwrite prompt applies only to file output; renditions skip it. Any answer
            // other than 0 (yes) cancels the conversion.
            if (!options.isRendition()) {
                File outputFile = new File(options.getFileName());

                if (outputFile.exists()) {
                    // Output file already exists...
                    String msg = MessageFormat.format(Resources.loadDialogString("OVERWRITE_OUTPUT_FILE"), new Object[] { options.getFileName() }); //$NON-NLS-1$
                    String title = Resources.loadDialogString("WARNING"); //$NON-NLS-1$
                    int result_ovr = GUIFactory.createOptionPane().showConfirmDialog(bean, msg, title, 0);
                    if (result_ovr != 0) // not yes
                    {
                        return; // cancel conversion.
                    }
                }
            }

            if (options instanceof ConvertOptions2D) {

                // See if markup on, if so, upload the annotations
                if (bean.isMarkupModeEnabled() && bean.isMarkupVisible()) {
                    MarkupBean markupBean = bean.getMarkupBean();
                    markupBean.setProperty("HARD_LINE_BREAKS", Boolean.TRUE); //$NON-NLS-1$

                    try {
                        Property[] annotations = bean.uploadMarkups();
                        ((ConvertOptions2D) options).setProperties(annotations);
                    } finally {
                        markupBean.setProperty("HARD_LINE_BREAKS", null); //$NON-NLS-1$
                    }
                }

                // see if overlays are supported
                Overlay[] overlays = bean.getOverlays();
                if (overlays != null && overlays.length > 0) {
                    int num = overlays.length;
                    OverlayInfo[] overlayInfos = new OverlayInfo[num];
                    for (int i = 0; i < num; i++) {
                        overlayInfos[i] = overlays[i].getOverlayInfo();
                    }

                    ((ConvertOptions2D) options).setOverlays(overlayInfos);
                }

                // Invert the Y axis of the input range
                int fileType = bean.getFileType();
                // Type-2 input ranges have their Y axis flipped before conversion.
                if (fileType == 2) {
                    PAN_CtlRange inputRange = ((ConvertOptions2D) options).getInputRange();
                    inputRange.swapY();
                    ((ConvertOptions2D) options).setInputRange(inputRange);
                }

                // Mode flag 256 follows the FORCETOBLACK profile option and is explicitly cleared
                // when that option is off, so the dialog's own choice is overridden.
                boolean bForceToBlack_Ini = bean.getProfile().getBoolean("Options", "FORCETOBLACK", false); //$NON-NLS-1$ //$NON-NLS-2$
                // set/reset black & white conversion from the Force to Black flag

                if (bForceToBlack_Ini) {
                    ((ConvertOptions2D) options).enableMode(256);

                } else {
                    ((ConvertOptions2D) options).disableMode(256);
                }
            }

            ConversionProgressDialog statusDialog = new ConversionProgressDialog(getFrame(), fileInfo.getFileName(), options.getFileName());

            // The progress dialog is passed in as the cancel handle, so the conversion can be
            // cancelled from it.
            options.setCancelable(statusDialog);
            statusDialog.show();

            // Finally launch the convert (do a convert to fileName)
            boolean successful = false;
            try {
                convert(options);
                successful = true;
            } catch (Exception e) {
                Messages.error("Unexpected exception while converting file", e);
            } finally {

                // The progress dialog is closed on both success and failure. An error message is
                // shown only when convert threw.
                if (statusDialog.isVisible()) {
                    statusDialog.close();
                }
                if (!successful) {
                    showErrorMessage(Resources.loadDialogString("CONVERT_FAILED"), Resources.loadDialogString("ERROR"));
                }
            }
        }
    }

    /**
     * performs call to convert.
     * 
     * @param options
     *            The options to be used in the convert
     */
    protected void convert(ConvertOptions options) {
        getPerformer().convert(options);
    }

    /**
     * Function to see if getEnabled must be updated after File menu operation.
     * If a resource is closed or another opened, status must be checked.
     * 
     * @param event
     *            The event that triggered this method
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.VueActionMultiMenu#setEnabledByCurrentState()
     */
    @Override
    protected void setEnabledByCurrentState() {
        if (!getProduct().isBasicConversionSupported() || isInClbModeAndViewLocked() || getPerformer().getFileInfo() == null) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }
}
