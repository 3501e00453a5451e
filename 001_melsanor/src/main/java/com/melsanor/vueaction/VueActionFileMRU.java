/*
 * Keeps a recently opened documents list in a menu, backed by the frame's MRU model and the
 * profile's "Recent File List" section. The first menu context builds a placeholder item, reads
 * the list and label sizes, and replays stored entries into the model. When the model notifies
 * this observer with a DocID, update reorders, relabels or creates items in menuItems. Each
 * ONSETFILE event adds the current document to the model, writes the model back to the profile and
 * reinserts the items so the menu matches menuItems. Choosing an item reopens the document whose
 * DocID string is stored as that item's name.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MRUModel;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class VueActionFileMRU extends VueActionAbstractMenu implements Observer{
	
	/**
	 * Resource text shown while no document is listed; it is also the placeholder item's name,
	 * which addRecentDocument checks to decide whether the placeholder can be reused.
	 */
	private String placeholderName = "";
    /**
     * Menu items in display order, newest first; null until the first CMenu context and again
     * after removeViewFromContext. Each real item's name is a DocID string.
     */
    private Vector menuItems = null;
    /**
     * The menu most recently passed to addViewToContext; reorderMenuItems works on this menu only.
     */
    private CMenu menu = null;
    /**
     * Position of the first MRU item in menu, taken as the menu's item count just before the items
     * were appended.
     */
    private int insertIndex = 0;

    
    private final static int DEFAULT_LIST_SIZE = 4;
    private final static int DEFAULT_NAME_SIZE = 30;

    private final static String RECENT_SECTION = "Recent File List";
    private final static String FILE_SECTION = "File";
    private final static String LIST_SIZE_KEY = "ListSize";
    private final static String NAME_SIZE_KEY = "NameSize";

    /**
     * Maximum number of items, read from the profile on the first CMenu context and otherwise 4.
     */
    private int listSize = DEFAULT_LIST_SIZE;
    /**
     * Maximum label length handed to MRUModel.createShortName.
     */
    private int nameSize = DEFAULT_NAME_SIZE;

    private final static String DOCNAME_KEY = "Docname";
    /**
     * Profile keys are this prefix plus a 1-based index, such as "Doc ID1" for the first model
     * element written by saveRecentDocs.
     */
    private final static String DOC_ID_KEY = "Doc ID";
    
    
    public VueActionFileMRU(){
        loadPlaceholderName();
    }
    
    public void addViewToContext(Object context, String key) {
        if (context instanceof CMenu) {
            // The items, observer registration and replayed list are created once; later CMenu
            // contexts receive the same items.
            if (menuItems == null) {
                registerContext(context);
                menuItems = new Vector();
                // The observer is added before loadRecentDocs so that any notification the model
                // sends while entries are replayed reaches update and builds menu items.
                Util.getMRUModel(getFrame())
                        .addObserver(this);
                CMenuItem placeholder = GUIFactory.createMenuItem();

                listSize = getProfile().getInteger(RECENT_SECTION,
                        LIST_SIZE_KEY,
                        DEFAULT_LIST_SIZE);
                nameSize = getProfile().getInteger(RECENT_SECTION,
                        NAME_SIZE_KEY,
                        DEFAULT_NAME_SIZE);
                String shortString = MRUModel.createShortName(placeholderName,
                        nameSize);
                placeholder.setName(placeholderName);

                // The placeholder gets no action listener, so actionPerformed never sees its name,
                // which is not a DocID string.
                setupAbstractButton(placeholder, shortString, null, null);
                menuItems.addElement(placeholder);
                
                // Load recent doc list.
                loadRecentDocs();
            }
            menu = (CMenu)context;
            insertIndex = menu.getItemCount();
            addItemsToMenu();
        }
    }

    /**
     *  Load the placeholder text for the recent file item.
     */
    private void loadPlaceholderName() {
        placeholderName = loadResourceString("FILE_MRU");
    }

    /**
     * Unsubscribes from the model and detaches every item; with menuItems set to null, the next
     * CMenu context rebuilds the items and replays the profile entries.
     */
    public void removeViewFromContext(Object context) {
        if (context instanceof CMenu) {
            Util.getMRUModel(getFrame())
                   .deleteObserver(this);
            CMenuItem item = null;
            for (int i =0; i < menuItems.size(); i++) {
                item = (CMenuItem)menuItems.elementAt(i);
                item.removeActionListener(this);
                removeComponentFromContext(context, item);
            }
            menuItems = null;
            menu = null;
        }
    }

    /**
     * Applies to every item, the placeholder included, and expects menuItems to have been built by
     * addViewToContext.
     */
    protected void setEnabled(boolean value) {
        CMenuItem item = null;
        for (int i =0; i < menuItems.size(); i++) {
            item = (CMenuItem)menuItems.elementAt(i);
            item.setEnabled(value);
        }
    }
    
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (!(source instanceof CMenuItem)) {
            return;
        }
        // The item name carries the DocID string set by addRecentDocument; an empty name is
        // ignored.
        String docString = ((CMenuItem)source).getName();
        if (docString.equals("")) {
            return;
        }
        DocID id = DocID.parseDocID(docString);
        getFrame().getController()
               .openDocument(id, true, false);
    }
    
    public void onFileEvent(VueEvent evnt) {
        if (getPerformer() == null) {
            return;
        }

        switch (evnt.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            // The list is disabled on a compare bean and on a 3D page whose compare model has both
            // sets filled; otherwise it is enabled.
            boolean enabled = true;
            if (getPerformer() instanceof CompareVueBean) {
                enabled = false;
            }
            if (enabled && getPerformer().is3dPage()) {
                PAN_CtlCompareFile compFile = (PAN_CtlCompareFile) getPerformer().getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
                if (compFile != null && compFile.getFirstSet() != null && compFile.getSecondSet() != null) {
                    enabled = false;
                }
            }
            setEnabled(enabled);
            break;
        case VueEvent.ONSETFILE:
            DocID docID = getPerformer().getDocID();
            if (docID != null) {
                // The upload user is stripped from a new DocID built from the performer's, not
                // from the performer's own DocID.
                DocID docIDToSave = new DocID(docID);
                String url = docIDToSave.getOriginalUrl();
                url = stripUploadUser(url);
                docIDToSave.setOriginalUrl(url);
                MRUModel model = Util.getMRUModel(getFrame());
                model.addDocID(docIDToSave);
                // The profile is rewritten from the model after each addition, and
                // reorderMenuItems then brings the menu in line with menuItems, which update may
                // have changed.
                saveRecentDocs(model);
                reorderMenuItems();
            }
            break;
        }
    }

    private String stripUploadUser(String url) {
        if (!url.startsWith("upload://")) {
            return url;
        }
        String urlStripped = url.substring("upload://".length());
        urlStripped = urlStripped.substring(getPerformer().getUserStr()
                .length());
        return new StringBuffer().append("upload://")
                .append(urlStripped)
                .toString();
    }

    private void addItemsToMenu() {
        CMenuItem item = null;
        for (int i =0; i < menuItems.size(); i++) {
            item = (CMenuItem)menuItems.elementAt(i);
            menu.add(item);
        }
    }

    /**
     * Writes the model elements in enumeration order under Doc ID1, Doc ID2 and so on.
     */
    private void saveRecentDocs(MRUModel model) {
        Enumeration elements = model.elements();
        DocID doc = null;
        int i = 1;
        while (elements.hasMoreElements()) {
            doc = (DocID)elements.nextElement();
            getProfile().addString(RECENT_SECTION,
                    DOC_ID_KEY + i,
                    DocID.toDocIDString(doc));
            i++;
        }

    }

    /**
     * Removes each item and reinserts it at insertIndex + i, so the menu shows menuItems in vector
     * order; items newly created by addRecentDocument enter the menu this way.
     */
    private void reorderMenuItems() {
        CMenuItem item;
        for (int i = 0; i < menuItems.size(); i++) {
            item = (CMenuItem)menuItems.elementAt(i);
            menu.remove(item);
            menu.insert(item, insertIndex+i);
        }
    }

    private void loadRecentDocs() {
        // Reads from index listSize down to 1, so Doc ID1 is added to the model last. Because
        // addRecentDocument puts each new item first, that entry ends at the top when the model
        // reports every addition. Empty entries are skipped.
        for (int i = listSize; i > 0; i--) {
            String docString = getProfile().getString(RECENT_SECTION,
                    DOC_ID_KEY + i,
                    "");
            if (!docString.equals("")) {
                DocID doc = DocID.parseDocID(docString);
                Util.getMRUModel(getFrame())
                       .addDocID(doc);
            }
        }
    }

    private void addRecentDocument(DocID doc) {
        CMenuItem item = null;
        // No menu has been built yet, so there is nothing to update.
        if (menuItems == null) {
            return;
        }
        String url = doc.getOriginalUrl();
        String name = doc.getDocName();

        // A document that is already listed is moved to the front with its label unchanged.
        for (int i = 0; i < menuItems.size(); i++) {
            item = (CMenuItem)menuItems.elementAt(i);
            if (item.getName().equals(DocID.toDocIDString(doc))) {
                menuItems.removeElement(item);
                menuItems.insertElementAt(item, 0);
                return;
            }
            
        }
        // The label prefers the document name and falls back to the URL.
        if (name != null) {
            url = name;
        }
        String shortName = MRUModel.createShortName(url, nameSize);
        // With only the placeholder present, the placeholder becomes the first real item and gains
        // the action listener.
        if (menuItems.size() == 1) {
            item = (CMenuItem)menuItems.elementAt(0);
            if (item.getName().equals(placeholderName)) {
                item.setName(DocID.toDocIDString(doc));
                item.setText(shortName);
                item.addActionListener(this);
                return;                
            }
        }
        // When the list is full, the last (oldest) item is relabelled and moved to the front, so
        // the count never exceeds listSize. With listSize 4 and [A, B, C, D], adding E gives [E,
        // A, B, C] using D's item, which keeps its listener.
        if (menuItems.size() == listSize) {
            item = (CMenuItem)menuItems.elementAt(listSize-1);
            menuItems.removeElement(item);
            item.setName(DocID.toDocIDString(doc));
            item.setText(shortName);
            menuItems.insertElementAt(item, 0);
        } else {
            item = GUIFactory.createMenuItem();
            item.setText(shortName);
            item.setName(DocID.toDocIDString(doc));
            item.addActionListener(this);
            menuItems.insertElementAt(item, 0);            
        }
    }
    
    public void update(Observable observable, Object arg) {
        // Only notifications from this frame's MRU model with a DocID argument are handled.
        if (observable == Util.getMRUModel(getFrame())) {
            if (arg instanceof DocID) {
                addRecentDocument((DocID)arg);
            }
        }
    }

}
