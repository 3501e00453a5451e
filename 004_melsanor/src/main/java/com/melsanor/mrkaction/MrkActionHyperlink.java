/*
 * Handles the hyperlink menu, whose five choices are edit, break, fire, list and history, and
 * keeps each choice enabled or disabled as file and markup events arrive. Selection events and
 * dialogs lead to followHyperlink. That method checks collaboration control and queues a job that
 * saves modified markups before fireHyperlink opens the target. fireHyperlink opens the target in
 * this viewer, in a new viewer frame, in the applet's browser context, or through the desktop.
 * History entries come from collectHyperlinkDocs: this frame's hyperlink files first, then each
 * parent frame's document. choiceAction turns a history index back into either a DocID to go back
 * to or a parent frame to return to.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.HyperlinkHistoryDialog;
import com.melsanor.mrkaction.dialogs.HyperlinkListDialog;
import com.melsanor.util.DesktopLauncher;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.applet.AppletContext;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Hyperlink menu action: edit, break, fire, list and history.
 */
public class MrkActionHyperlink extends MrkActionMultiMenu {
    
    /**
     * Index order must match the CHOICE_ constants and choiceResourceKeys, because
     * updateChoiceStates and choiceAction compare choices by range (Edit, Break, Fire below List,
     * and all of them below History).
     */
    private static final String[] choiceLabels = {"Edit", "Break", "Fire", "List", "History"};
                                                   
    private static final int CHOICE_EDIT = 0;

    private static final int CHOICE_BREAK = 1;

    private static final int CHOICE_FIRE = 2;

    private static final int CHOICE_LIST = 3;

    private static final int CHOICE_HISTORY = 4;
    
    private static final String[] choiceResourceKeys = {"HYPERLINK_EDIT", "HYPERLINK_BREAK", "HYPERLINK_FIRE", "HYPERLINK_LIST",
        "HYPERLINK_HISTORY"};  
    
    // the hyperlink entity className.
    public static final String hyperlinkClassName = "com.melsanor.markupbean.MarkupHyperlink";
    
    // whether this action is used as a stand alone action menu.
    private boolean standalone = false;
    /**
     * Resolved by reflection so this class still loads and runs where java.awt.Desktop is absent;
     * it stays null then, and openWithDesktop falls back to DesktopLauncher.
     */
    private static Class desktopClass = null;

    static {
        // The lookup is only attempted when JavaVendor reports Java 6; otherwise desktopClass
        // stays null.
        if (JavaVendor.isJava6())
        {		
            try 
            {
                desktopClass = Class.forName("java.awt.Desktop");
            } 
            catch (ClassNotFoundException e) 
            {
                Messages.debugMsg("java Desktop functionality not supported.");
            }
        }
    }
    
    /**
     * If this class is used as stand alone actioin menu.
     */
    public MrkActionHyperlink() 
    {
        // Delegates with null command and key, then marks the instance standalone; only a
        // standalone instance follows hyperlinks from markup event 2.
        this(null,null);
        standalone=true;
    }
    
    public MrkActionHyperlink(String actionCommand, String keyName)
    {
        this(actionCommand,keyName,choiceResourceKeys,choiceLabels);
    }
    
    /**
     * Custruct a mrkActionHyperlink.
     */
    public MrkActionHyperlink(String actionCommand, String keyName, String[] choiceResourceKeys,
            String[] choiceLabels) 
    {
        super(actionCommand, keyName, choiceResourceKeys, choiceLabels);
        
        setCheckboxes(false);
        setMarkupListener(true);
    }
    
    /**
     * Follow up a hyperlink.
     */
    private void followHyperlink(final Hyperlink hyperlink) 
    {
        CollaborationBean collabBean = getPerformer().getCollaborationBean();

        // In a collaboration session, only the controller may follow a link; other participants
        // get a warning and nothing is fired.
        if (collabBean != null && collabBean.isInSession() && !collabBean.isController())
        {
            GUIFactory.createOptionPane().showMessageDialog(getFrame(), 
                    loadDialogText("ERROR_NON_CONTROLLER_FOLLOW_HYPERLINK"), 
                    loadDialogText("HYPERLINK"), 
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // cansider hyperlink: (1)local file (2)remote url, (3)url specific to open in browser 
        DocID docID = hyperlink.getDocID();
        // Only applet-opened links, links with no DocID, and DocIDs whose name parses as a URL are
        // fired. A DocID naming a plain local path is refused with a warning.
        if (hyperlink.isOpenUrlInApplet() || docID == null || isUrl(docID.getDocName()))
        {
            // Runs on the root job group. Modified markups are saved first, so no save-changes
            // prompt appears, and the link fires only if that save reports success. A null DocID
            // reaches fireHyperlink and ends in its "not established" warning.
            getPerformer().getRootJobGroup().add(new Job("Fire Hyperlink") {
                public void doWork()
                {
                    // Save changes to preven save modifications dialog box. 
                    if (getFrame().getVueController().saveModifiedMarkups())
                    {
                        fireHyperlink(hyperlink, true);
                    }
                }
            });
        }
        else
        {
            GUIFactory.createOptionPane().showMessageDialog(
                    getFrame(),
                    loadDialogText("ERROR_HYPERLINK_CANNOT_OPEN_LOCAL_FILE_IN_BROWSER"), 
                    loadDialogText("HYPERLINK"), 
                    JOptionPane.WARNING_MESSAGE);
        }
    }
    
    
    private boolean isUrl(String str)
    {
        boolean isUrl = false;
        
        try 
        {
            new URL(str);
            isUrl = true;
        } 
        catch (MalformedURLException e) {}
        
        return isUrl;
    }
    
    /**
     * Dialog related text.
     */
    private String loadDialogText(String textTag) {
        // Falls back to the tag itself when no resource string exists, so a dialog shows the key
        // rather than null.
        String text = Resources.loadDialogString(textTag);
        if (text == null) {
            text = textTag;
        }
        return text;
    }
        
    /**
     * Fire hyperlink.
     *      If openWithDefaultBrowser is false, the attached file is opened with the
     * default application.  Otherwise the linked document is opened in the applet
     * (same or new window) or shown through the applet context or the default browser.
     */
    void fireHyperlink(Hyperlink hyperlink, boolean openWithDefaultBrowser) 
    {
        // When openWithDefaultBrowser is false, none of the DocID logic runs; only the attachment
        // path is used.
        if(!openWithDefaultBrowser)
        {
            openWithDesktop(hyperlink);
			return;
        }
        
        DocID docID;
        if (hyperlink.isEmbeded())
        {
			// For an embedded link, the attachment path is turned into a document URL and given
			// the link's file name for display.
			docID = new DocID(PathUtil.toDocUrl(hyperlink.getAttachement()));
			docID.setDisplayName(getHyperlinkName(hyperlink));
        }
        else 
        	docID = hyperlink.getDocID();
        
        if (docID == null)
        {
            showWarningMessage(localizedString("HYPERLINK_NOT_ESTABLISHED"));
            return;
        }
        boolean openUrlInApplet = hyperlink.isOpenUrlInApplet();
        boolean openNewWindow = hyperlink.isOpenNewWindow();
        if (openUrlInApplet)
        {
	        // A failure to build the new frame is logged, and the current view is left as it was.
	        if (openNewWindow)
	        { 
	            try 
	            {
	              new VueFrame(getFrame(), docID);
	            } catch (Exception e) 
	            {
					Messages.msg("Firing hyperlink in a new window failed.", e);
	            }
	        }       
	        else
	        {
	            // Records the current document in history before replacing it, so it can be
	            // returned to later.
	            getFrame().addHistoryEntry();
	            getPerformer().setFile(docID);
	        }
        }
        else
        {
            String urlStr = docID.getOriginalUrl();
            if (PathUtil.hasFilePrefix(urlStr))
            {
                urlStr = "file://" + urlStr.substring(9);
            }
            
            URL url;
            AppletContext ac = null;
            try 
            {
                url = new URL(urlStr);
            } 
            catch (MalformedURLException e) 
            {
                showWarningMessage(localizedString("MALFORMED_URL"));
                return;
            }
            
            // related with a applet context.
            try
            {
                // Any exception here, including having no applet, leaves ac null, so the URL
                // string goes to DesktopLauncher instead.
                ac=getFrame().getApplet().getAppletContext();
            }
            catch(Exception e){}
            
           	if (ac != null) 
            {
                // "_blank" asks the applet context to show the document in a new browser window;
                // otherwise it replaces the current page.
                if (openNewWindow)
	                ac.showDocument(url, "_blank");
                else
                    ac.showDocument(url);
            } 
            else 
            {
				DesktopLauncher.openUrl(urlStr);
            }
        }
    }
    
    private String getHyperlinkName(Hyperlink hyperlink)
    {
        // Takes the file-name part of the link's DocID name; used as the display name of embedded
        // attachments.
        return Util.getFileName(hyperlink.getDocID().getDocName());  
    }
    
    private Vector getHyperlinkEntities()
    {
        return getMarkupBean().selectAllMarkupsEntities(hyperlinkClassName);
    }

    private void showHyperlinkDialog()
    {
        // The dialog opens only when at least one hyperlink entity exists, and a link is followed
        // only if the dialog was accepted with a non-null selection.
        Vector vct = getHyperlinkEntities();
        if (vct.size() > 0)
        {
            HyperlinkListDialog dialog = new HyperlinkListDialog(getFrame());
            dialog.setHyperlinks(vct);
            dialog.setViewLocked(isInClbModeAndViewLocked());
            dialog.show();
            if (dialog.getResult())
            {
                Hyperlink hyperlink = dialog.getSelectedHyperlink();
                if (hyperlink != null) 
                    followHyperlink(hyperlink);
            }
        }
    }
    
    /**
     * Order matters: this frame's hyperlink files come first, then the DocIDs of parent frames
     * from nearest to farthest, skipping null ones. History indexes in choiceAction refer to this
     * order.
     */
    private Vector collectHyperlinkDocs()
    {
        Vector vct = new Vector();
        
        // related with frame that may have hyperlink files 
        VueFrame frame = getFrame();
        DocID[] docIDs = frame.getHyperlinkFiles();
        
        if (docIDs != null) 
        {
            for (int i = 0; i < docIDs.length; i++) 
            {
    			vct.addElement(docIDs[i]);
            }
        }
               
        // travel related parent frame
        while (frame.getParentFrame() != null) 
        {
            frame = frame.getParentFrame();
            DocID docID = frame.getActiveView().getVueBean()
    				.getDocID();
            if (docID != null)
				vct.addElement(docID);
        }
        
        return vct;
    }
    
    private String[] getHyperlinkDocNames()
    {
        Vector hyperlinkDocs = collectHyperlinkDocs();
        String[] names = new String[hyperlinkDocs.size()];
        for (int i = 0; i < hyperlinkDocs.size(); i++) 
        {
            names[i] = ((DocID) hyperlinkDocs.elementAt(i)).getDocName();
        }
        return names;
    }
    
    /**
     * Walks up from frame until it reaches the frame whose parent is child. It expects child to be
     * an ancestor of frame.
     */
    private VueFrame findAncestorBelow(VueFrame frame, VueFrame child) 
    {
        VueFrame parent = frame.getParentFrame();
        if (parent != child) 
        {
            return findAncestorBelow(parent, child);
        } 
        else 
        {
            return frame;
        }
    }

    /**
     * Detaches the whole branch above clicked that leads to activeFrame, then brings clicked to
     * the front.
     */
    private void closeFramesAbove(VueFrame activeFrame, VueFrame clicked) {
        VueFrame child = findAncestorBelow(activeFrame, clicked);
        clicked.removeChildFrame(child);
        clicked.toFront();
    }

    /**
     * Action method.
     */
    public void choiceAction(int choice) 
    {
        // Every choice but History needs a markup bean; History only needs the frame.
        if (choice < CHOICE_HISTORY && getMarkupBean() == null) 
        {
            return;
        }
        
        MarkupBean markupBean = getMarkupBean();
        MarkupEntity entity = markupBean == null ? null
                : markupBean.selectionGetEntity();
        switch (choice) 
        {
        case CHOICE_EDIT:
            getMarkupBean().selectionEdit();
            break;
        case CHOICE_LIST:
            showHyperlinkDialog();
            break;
        case CHOICE_BREAK:
            // Break removes the selected entity only when it is a Hyperlink; other selections are
            // ignored.
            if (entity != null && (entity instanceof Hyperlink)) 
            {
                getMarkupBean().removeMarkupEntity(entity);
            }
            break;
        case CHOICE_FIRE:
            if (entity != null && (entity instanceof Hyperlink)) 
            {
                followHyperlink((Hyperlink)entity);
                break;
            }
            break;
        case CHOICE_HISTORY:
            HyperlinkHistoryDialog dialog = new HyperlinkHistoryDialog(getFrame());
            dialog.setListData(getHyperlinkDocNames());
            dialog.show();
            if (dialog.getResult())
            {
                VueFrame frame = getFrame();
                int index = dialog.getSelectedIndex();
                DocID[] hyperlinkFiles = frame.getHyperlinkFiles();
                int fileCount = hyperlinkFiles == null ? 0 : hyperlinkFiles.length;
                // Example with two hyperlink files: index 1 leaves clickedParent null and goes
                // back to collected DocID 1, and index 3 starts at frame and climbs two parents.
                VueFrame clickedParent = index < fileCount ? null : frame;
                // Entries below fileCount are hyperlink files; for later entries this climbs
                // index-fileCount+1 parents, so the first parent entry reaches the direct parent.
                // A null result means a hyperlink file was selected, and it is looked up in the
                // collected DocIDs instead.
                int i = -1;
                while (i < index - fileCount && clickedParent != null)
                {
                    clickedParent = clickedParent.getParentFrame();
                    i++;
                }
                // Also reached when the parent chain runs out before the climb finishes.
                if (clickedParent == null) 
                {
                    // Selected non clb join doc id.  Either pop up a new one or switched to it.
                    getFrame().addHistoryEntry();
                    getFrame().goBackTo((DocID) collectHyperlinkDocs().elementAt(index));
                }
                else
                {
                    closeFramesAbove(frame, clickedParent);
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Returns false for anything that is not a Hyperlink, and for embedded (attachment)
     * hyperlinks.
     */
    private boolean isNonEmbeddedHyperlink(MarkupEntity entity)
    {
        boolean allowedEntity = false;
        if (entity instanceof Hyperlink)
            allowedEntity = !((Hyperlink)entity).isEmbeded();
        return allowedEntity;
    }
    
    private void updateChoiceStates()
    {
        MarkupBean markupBean = getMarkupBean();
        // Without a bean, Edit, Break, Fire and List are disabled; History is left as it was.
        if (markupBean == null) 
        {
            for (int i = 0; i < CHOICE_HISTORY; i++) 
            {
                setEnabledChoice(i, false);
            }
            return;
        }
        MarkupEntity entity = markupBean.selectionGetEntity();
        
        // enable hyperlink operation by judging if selection is hyperlink entity.
        boolean enabled = entity != null?isNonEmbeddedHyperlink(entity):false;
        
        // Covers Edit, Break and Fire, which all need a selected non-embedded hyperlink.
        for (int i = 0; i < CHOICE_LIST; i++) 
        {
        	CollaborationBean clb;
            if (i == CHOICE_FIRE && (clb = getPerformer().getCollaborationBean())!=null 
                    && clb.isInSession())
            {
                // CollaborationBean check:
                //    Disable "fire" if current user is not the controller and view is locked.
                setEnabledChoice(i,enabled
                        && (clb.isController() || !clb.isViewLocked()));
            }
            else
            {
                setEnabledChoice(i, enabled);
            }
        }
        
        // judge by existance of hyperlink entity at joined hyperlink list.
        Vector entities = markupBean == null?null:getHyperlinkEntities();
        // List depends only on whether any hyperlink entity exists, not on the selection.
        setEnabledChoice(CHOICE_LIST, entities != null && entities.size() > 0);
    }
    
    /**
     * On the view life-cycle and enabling of menu.
     */
    public void onFileEvent(VueEvent event) 
    {
        super.onFileEvent(event);
        switch (event.getEvent()) 
        {
        case 18:
            // On file event 18 the whole action is enabled and the choices are recomputed. History
            // is enabled only when at least one history DocID exists.
            setEnabled(true);
            updateChoiceStates();
            // specific case for Hyperlink list.
            setEnabledChoice(CHOICE_HISTORY, collectHyperlinkDocs().size() > 0);
            break;
        default:
            break;
        }
    }
    
    /**
     * On markup event. 
     */
    public void onMarkupEvent(MarkupEvent event)
    {
        switch (event.getEvent()) 
        {
        case 2:
            if (standalone && event.getParameter() instanceof Hyperlink)
            {
                Hyperlink hyperlink = (Hyperlink)event.getParameter();
                // embedded hyperlinks (attachments) are not followed here.
                if (!hyperlink.isEmbeded())
                {
                    followHyperlink(hyperlink);
                }
            }
            break;
            
        // These markup events only refresh which choices are enabled.
        case 3:
        case 4:
        case 5:
        case 10:
        case 22:
            updateChoiceStates();
            break;

        default:
            break;
        }
        
    }
    
    private void openWithDesktop(Hyperlink hyperlink)
    {  
        File hyperlinkFile = new File(hyperlink.getAttachement());
        
        if (desktopClass != null)
        {
            // using java desktop api to open link for default application        
            try {
                // Calls Desktop.getDesktop().open(file) by reflection. Any failure, including an
                // unsupported desktop, falls through to DesktopLauncher.
                Method m = desktopClass.getMethod("getDesktop", (Class[])null);
                Object desktop = m.invoke(null, (Object[])null);
                m = desktopClass.getMethod("open", hyperlinkFile.getClass());
                m.invoke(desktop, hyperlinkFile);
                return;
            } catch (Exception e) {
                Messages.debugMsg("java Desktop functionality not supported.");
            }
        }
        
        // otherwise open the linked (attachment) file with the default application through DesktopLauncher.
        try
        {
			DesktopLauncher.openFile(hyperlinkFile);
        } catch (IOException e1) {
			// An IOException from the launcher is reported as an error; it is not rethrown.
			Messages.error("Failed to open file: " + hyperlinkFile.getPath(), e1);
        }
    }
}
