package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.ViewState;
import com.melsanor.core.LayerSet;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.SignOffSpec;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.ActiveMarkupDialog;
import com.melsanor.mrkaction.dialogs.ConsolidateMarkupsDialog;
import com.melsanor.mrkaction.dialogs.MarkupOpenDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.MarkupUtils;
import com.melsanor.vueframe.markup.CoordinateSystemSet;
import com.melsanor.vueframe.markup.LayerSetList;
import com.melsanor.vueframe.markup.ViewStateTable;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Menu for markup file operations on active markup - this version handles
 * multiple separate markup items within the markup container, and presents a
 * selector in the toolbar
 */
public class MrkActionFileMarkup extends MrkActionMultiMenuWithCombo
    implements MarkupHost
{
  /** Profile key storing whether the consolidated markup is opened as active. */
  public static final String    CONSOLIDATE_OPENASACTIVE_KEY  = "CONSOLIDATE_OPENASACTIVE";

  /** The combo box used to select a different markup as active. */
  private MrkActionMarkupsCombo markupsCombo                  = null;

  /**
   * Localized label loaded in the constructor from the "ZERO" resource; it starts empty so it is
   * never null before construction finishes.
   */
  private String                zeroLabel                     = "";

  /**
   * enumeration for top level choices - note ordering is relevant
   */
  private static final int      CHOICE_NEW_MARKUP             = 0;

  /**
   * The CHOICE_* values are indexes into choiceResourceKeys and choiceLabels, so a new choice must
   * be added at the same position in both arrays.
   */
  private static final int      CHOICE_FILE_OPEN              = 1;

  private static final int      CHOICE_FILE_SAVE              = 2;

  private static final int      CHOICE_SAVE_AS                = 3;

  private static final int      CHOICE_SAVE_ALL               = 4;

  private static final int      CHOICE_SET_ACTIVE             = 5;

  private static final int      CHOICE_CONSOLIDATE            = 6;

  private static final int      CHOICE_INFORMATION            = 7;

  private static final int      CHOICE_EXIT                   = 8;

  private static final int      CHOICE_IMPORT                 = 9;

  private static final int      CHOICE_EXPORT                 = 10;

  private static final int      CHOICE_EXIT_RMB               = 11;

  /**
   * Resource keys in CHOICE_* order; both arrays must keep the same length and order, or menu
   * entries will map to the wrong action.
   */
  private static final String[] choiceResourceKeys            =
                                                              { "NEW_MARKUP", "FILE_OPEN", "FILE_SAVE",
                                                                  "MARKUP_SAVE_AS", "MARKUP_SAVE_ALL",
                                                                  "FILE_SETACTIVE", "FILE_CONSOLIDATE",
                                                                  "FILE_INFORMATION", "FILE_EXIT_MARKUP",
                                                                  "FILE_IMPORT_MARKUP", "FILE_EXPORT_MARKUP",
                                                                  "FILE_EXIT_MARKUP_RMB" };

  private static final String[] choiceLabels                  =
                                                              { "New", "Open", "Save", "Save As", "Save All",
                                                                  "Set Active", "Consolidate", "Information", "Exit",
                                                                  "Import", "Export", "ExitRMB" };

  private static final String   MARKUP_INFO_KEY               = "MARKUP_INFO";

  // user data keys copied into a consolidated markup
  private static final String   VIEW_STATE_KEY                = "ViewState";
  
  private static final String   USER_COORD_SYS_KEY            = "UserCoordSys";
  
  private static final String   USER_LAYERSET_KEY             = "UserLayerset";

  /**
   * constructor
   */
  public MrkActionFileMarkup()
  {
    // The resource keys and fallback labels go to the menu in CHOICE_* order.
    super(null, null, choiceResourceKeys, choiceLabels);
    setCheckboxes(false);
    zeroLabel = loadResourceString("ZERO");
    this.markupsCombo = new MrkActionMarkupsCombo();
    setComboAction(markupsCombo);
    setComboForced(false);
    // Collaboration, model and view listeners are enabled so the on*Event handlers below can
    // re-evaluate which choices are enabled.
    this.setCollaborationEventListener(true);
    this.setModelListener(true);
    setViewListener(true);
  }

  private Property getMarkupRoot()
  {
    // With both flags false this only reads the current root; opening a file passes true first to
    // initialize the host.
    return getPerformer().getMarkupProperty(false, false);
  }

  private Property getGuiProperty()
  {
    Property markupRoot = getMarkupRoot();
    if (markupRoot != null)
    {
      // A GUI node is used only when exactly one exists; none, or more than one, yields null.
      Property[] guiArray = markupRoot.getChildrenWithName("GUI");
      if (guiArray != null)
      {
        if (guiArray.length == 1)
        {
          return guiArray[0];
        }
      }
    }
    return null;
  }

  private GUIElement[] getEditElements()
  {
    Property guiRoot = getGuiProperty();

    if (guiRoot != null)
    {
      Property[] editArray = guiRoot.getChildrenWithName("Edit");
      if (editArray != null && editArray.length == 1)
      {
        Property[] editProps = editArray[0].getChildren();

        // The array matches the child count, and children that are not GUIElement leave null
        // slots, so callers must skip nulls.
        GUIElement[] editGUIElements = new GUIElement[editProps.length];

        for (int i = 0; i < editProps.length; i++)
        {
          if (editProps[i] instanceof GUIElement)
          {
            editGUIElements[i] = (GUIElement) editProps[i];
          }
        }
        return editGUIElements;
      }
    }
    return null;
  }

  /**
   * perform the menu or button action for the specified choice
   * 
   * @param choice
   */
  public void choiceAction(int choice)
  {
    switch (choice)
    {
      case CHOICE_NEW_MARKUP:
        createMarkup();
        break;

      case CHOICE_FILE_OPEN:
      {
        // initialize the markup host before opening the markup dialog
        getPerformer().getMarkupProperty(true, false);
        openMarkup();
        getPerformer().repaint();

        break;
      }

      case CHOICE_FILE_SAVE:
      {
        if (saveMarkup(getMarkupBean().getActiveMarkup()))
        {
          refreshMarkupProperty();
        }
        break;
      }

      case CHOICE_SAVE_AS:
      {
        if (saveMarkupToProperty(getMarkupBean().getActiveMarkup(), null))
        {
          refreshMarkupProperty();
        }
        break;
      }

      case CHOICE_SAVE_ALL:
      {
        // Each save may change the active markup, so the original is remembered and restored after
        // the loop.
        Markup currentActive = getMarkupBean().getActiveMarkup();
        Markup[] currentMarkups = getMarkupBean().getMarkups();
        MarkupPolicy markupPolicy = getPerformer().getController().getMarkupPolicy(false);
        for (int i = 0; i < currentMarkups.length; i++)
        {
          // Markups the policy or state forbids saving are skipped silently, not reported.
          if (MarkupUtils.canSaveMarkup(currentMarkups[i], markupPolicy, getPerformer()))
          {
            saveMarkup(currentMarkups[i]);
          }
        }
        getMarkupBean().setActiveMarkup(currentActive);
        refreshMarkupProperty();
        break;
      }

      case CHOICE_SET_ACTIVE:
      {
        ActiveMarkupDialog dlg = new ActiveMarkupDialog(getFrame());
        dlg.setMarkups(getMarkupBean().getMarkups(), getMarkupBean().getActiveMarkup());
        dlg.show();
        if (dlg.isConfirmed() && dlg.getSelectedMarkup() != null)
        {
          getMarkupBean().setActiveMarkup(dlg.getSelectedMarkup());
        }
        // force notification of MarkupChanged even if active is unchanged
        getMarkupBean().notifyMarkupChanged();
        break;
      }

      case CHOICE_CONSOLIDATE:
      {
        consolidateMarkups();
        refreshMarkupProperty();
        break;
      }

      case CHOICE_INFORMATION:
      {
        Markup currentMarkup = getMarkupBean().getActiveMarkup();
        MarkupUtils.editMarkupInfo(getFrame(), currentMarkup, MARKUP_INFO_KEY, null);
        // Event type 24 carries the edited markup and is sent before the generic markup-changed
        // notice.
        MarkupEvent e = new MarkupEvent(getMarkupBean(), MarkupEvent.ONMARKUPINFO, currentMarkup);
        MarkupBroadcaster bc = getMarkupBean().getMarkupBroadcaster();
        if (bc != null)
        {
          bc.notifyListeners(e);
        }
        getMarkupBean().notifyMarkupChanged();
        break;
      }

      case CHOICE_EXIT:
      // The context-menu exit does the same as the menu exit; only the label differs.
      case CHOICE_EXIT_RMB:
        exitMarkup();
        break;

      case CHOICE_IMPORT:
        importMarkupDialog();
        getPerformer().repaint();
        break;

      case CHOICE_EXPORT:
        if (exportMarkup(getMarkupBean().getActiveMarkup()))
        {
          refreshMarkupProperty();
        }
        break;
    }
  }

  /**
   * create a new markup
   */
  public void createMarkup()
  {
    getFrame().getController().createMarkup(getPerformer());
  }

  /**
   * provides a static method to handle a dialog displaying a list of markups
   * from the vue markup properties
   * 
   * @param frame user interface context: vueframe
   * @param host markup host, could be the document controller
   * @param markupRoot markup property which is the preference markuphost markup
   *          root of open documents (all markups)
   * @return the selected markups and the active markup, null if cancelled
   */
  public static Object[] getSelectedMarkups(VueFrame frame, MarkupHost host, Property markupRoot)
  {
    // Passing false shows the dialog for browsing; the import path passes true instead.
    return showMarkupOpenDialog(frame, host, markupRoot, false);
  }

  /**
   * will show the markup open dialog
   * 
   * @param frame user interface context: vueframe
   * @param host markup host, could be the document controller
   * @param markupRoot markup property which is the preference markuphost markup
   *          root of open documents (all markups)
   * @param b true indicates want to be able to immediately import markups
   * @return an array of objects: Property[] and Property depending on user
   *         action, as returned by dialog
   */
  private static Object[] showMarkupOpenDialog(VueFrame frame, MarkupHost host, Property markupRoot, boolean b)
  {
    MarkupOpenDialog dialog = new MarkupOpenDialog(frame, host);

    // the delete option is set from the markup root options
    dialog.setAllowDelete(MarkupUtils.getDisplayOption(markupRoot, "AllowDelete"));
    // option to show previous markup versions or not
    dialog.setShowRevision(MarkupUtils.getDisplayOption(markupRoot, "ShowPreviousVersions"));

    // and import option is configurable
    dialog.setAllowImport(MarkupUtils.getGuiOption(markupRoot, "AllowImport", true));
    // the file browsing option is configurable
    dialog.setAllowBrowse(MarkupUtils.getGuiOption(markupRoot, "AllowBrowse", false));
    
    // "New" is offered only when the user may write markups and a package file can be written
    // locally.
    dialog.setAllowNew(canWriteMarkup(frame.getActiveBean(), markupRoot));

    Property allMarkups = buildMarkupsProperty(frame.getActiveBean(), markupRoot);

    dialog.loadMarkups(allMarkups);
    // In import mode the file chooser opens at once instead of the list dialog.
    if (b)
    {
      dialog.chooseImportFile();
    }
    else
    {
      dialog.show();
    }

    // A cancelled dialog returns null, which openSelectedMarkups treats as "do nothing".
    if (!dialog.isConfirmed()) { return null; }

    // Element 0 is a Property[] of selected markups and element 1 is the active markup Property;
    // openSelectedMarkups casts them in that order.
    return new Object[] { dialog.getSelectedMarkups(), dialog.getActiveMarkup() };
  }

  private final boolean isMarkupServiceAvailable()
  {
    return this.getFrame().getController().isMarkupAvailable();
  }

  /**
   * implementation of menu Open/Import markup.
   */
  private void openMarkup()
  {
    // first check if markup service has been initiated
    if (isMarkupServiceAvailable())
    {
      // in markup collaboration session, prompt for option to open in shared mode
      if (this.isInCollaborationSession())
      {
        MarkupOpenDialog markupDialog = new MarkupOpenDialog(this.getFrame(), this);
        
        // retrieve the markup gui options
        Property markupRoot = this.getMarkupRoot();
        markupDialog.setShowRevision(MarkupUtils.getDisplayOption(markupRoot, "ShowPreviousVersions"));
        markupDialog.setAllowImport(MarkupUtils.getGuiOption(markupRoot, "AllowImport", true));
        markupDialog.setAllowBrowse(MarkupUtils.getGuiOption(markupRoot, "AllowBrowse", false));
        
        // In a session only one markup can be opened, which is why only markups[0] is used below.
        markupDialog.setAllowMultipleSelection(false);
        markupDialog.setShowSessionChkBox(true);
        markupDialog.loadMarkups(buildMarkupsProperty(this.getFrame().getActiveBean(),markupRoot));
        
        //now show the dialog
        markupDialog.show();
        
        if (markupDialog.isConfirmed())
        {
          Property[] markups = markupDialog.getSelectedMarkups();
          if (markups != null && markups.length > 0)
          {
            Property selected = markups[0];
            
            // when not opened as shared, ask whether to merge into the host layers
            if (selected != null)
            {
              boolean open4CLB = markupDialog.isSessionMarkup();
              // A markup not opened as shared gets merged into the host's layers, so the user must
              // confirm first; declining aborts the whole open.
              if (!open4CLB)
              {
                String docName = MarkupUtils.getDocName(selected);
                String message = MessageFormat.format(Resources.loadDialogString("CLB_MERGELAYERSMSG"),new String[]{docName});
                boolean continueMerging = this.confirmMerge(message);
                if (!continueMerging)
                {
                  return;
                }
              }
              this.getFrame().getController().openMarkupInSession(selected, open4CLB);
            }
          }
        }
      }
      else
      {
        // When the user cancels, the selection is null and openSelectedMarkups returns without
        // clearing anything.
        openSelectedMarkups(getSelectedMarkups(getFrame(), this, getMarkupRoot()));
      }
    }
  }

  /**
   * build the set of various markup-related properties containing the GUI
   * parameters and the markups
   * 
   * @param markupRoot root markup property
   * @return just the specified markup items as a property
   */
  private static Property buildMarkupsProperty(VueBean bean, Property markupRoot)
  {
    // if markup policy has been configured, then check if opening is allowed
    MarkupPolicy policy = bean.getController().getMarkupPolicy(false);

    // With no policy configured the unfiltered root is returned as is, including any non-GUI,
    // non-Markup children.
    if (policy == null) { return markupRoot; }
    Property[] guiProps = markupRoot.getChildrenWithName("GUI");

    Property[] markupProps = markupRoot.getChildrenWithName("Markup");
    // GUI children are copied first, so the dialog still receives its options after markups are
    // filtered out.
    ArrayList propArray = new ArrayList();
    if (guiProps != null)
    {
      for (int i = 0; i < guiProps.length; i++)
      {
        propArray.add(guiProps[i]);
      }
    }

    if (markupProps != null)
    {
      // need to restrict set by open markup policy criteria
      for (int i = 0; i < markupProps.length; i++)
      {
        // restrict open markup
        if (policy.isActionAllowed("OpenMarkup",
                markupProps[i].getSinglePropertyValue("CSI_DocName")))
        {
          propArray.add(markupProps[i]);
        }
      }
    }

    // The result is a new detached property; the original root is not changed.
    return new Property("CSI_Markups", (String[]) null, (Property[]) propArray
            .toArray(new Property[propArray.size()]));
  }

  private static boolean canSaveNewMarkup(VueBean bean, Property markupProperty)
  {     
    boolean can = canWriteMarkup(bean, markupProperty);
   
    if (can)
    {
      // check roles policy to see if create of new markup allowed
      MarkupPolicy policy = bean.getController().getMarkupPolicy(false);
      if (policy != null)
      {
        // An empty string is passed because creating a new markup has no document name to check.
        can = policy.isActionAllowed("SaveNewMarkup", "");
      }
    }

    return can;
  }

  private static boolean canWriteMarkup(VueBean bean, Property markupProperty)
  {
    // user gui policy to see if user is viewer only
    boolean can = MarkupUtils.isNewAllowed(markupProperty);

    // if file based, we need to check if a write is available
    if (can)
    {
      DocID currID = bean.getDocID();
      if (currID != null)
      {

        // Only package files need the local-write check; other documents rely on the GUI policy
        // alone.
        if (currID.isPackageFile())
        {
          if (!bean.getController().isWriteableLocalFile(currID.getOriginalUrl()))
          {
            // package file cannot be written locally
            can = false;
          }
        }
      }
    }
    return can;
  }

  /**
   * will prompt the user through a dialog with filter for file types, selection
   * and another markup properties dialog to select markups for this file
   */
  private void importMarkupDialog()
  {
    // first check if markup has been initiated
    if (isMarkupServiceAvailable())
    {
      Object[] choices = showMarkupOpenDialog(getFrame(), this, getMarkupRoot(), true);
      openSelectedMarkups(choices);
    }

  }

  public Property deleteMarkups(Component comp, Property[] markupArray, boolean refresh)
  {
    // This calls the static overload; the user is asked to confirm each markup before the bean is
    // notified and the state refreshed.
    deleteMarkups(comp, this.getPerformer(), markupArray);
    getMarkupBean().notifyMarkupChanged();
    return refreshMarkupState(refresh);
  }

  public Property getMarkupProperty(boolean refresh)
  {
    return getPerformer().getMarkupProperty(refresh);
  }

  /**
   * deletes markups, asking the user to confirm each one
   * 
   * @param comp popup parent
   * @param vuebean bean where the markups are stored
   * @param markupItems markup items to be deleted
   */
  public static void deleteMarkups(Component comp, VueBean vuebean, Property[] markupItems)
  {
    // A null or empty array does nothing.
    if (markupItems == null || markupItems.length <= 0) { return; }
    for (int i = 0; i < markupItems.length; i++)
    {
      String docName = null;
      try
      {
        // A markup whose name can't be read is skipped instead of aborting the loop.
        docName = markupItems[i].getSinglePropertyValue("CSI_DocName");
      }
      catch (Exception ex)
      {
        docName = null;
      }
      if (docName != null)
      {
        if (MarkupUtils.confirmYesNo(comp, "DELETE_MARKUP", docName))
        {
          Messages.debugMsg(10, "Deleting markup " + docName);
          if (!vuebean.deleteMarkup(markupItems[i]))
          {
            Messages.msg("Failed to delete markup " + docName);
            // The first failed delete stops the loop, so later markups are left in place even when
            // the user would confirm them.
            break;
          }
        }
      }
    }
  }

  /**
   * open the selected markups, or create a new one if none were selected
   * 
   * @param selections choices from the dialog box
   */
  private void openSelectedMarkups(Object[] selections)
  {
    if (selections == null) { return; }

    // Child frames are closed and all markups cleared only after a selection is confirmed, so
    // cancelling keeps the current state.
    getFrame().closeChildFrames();
    getMarkupBean().clearAll();

    // selection properties need to be added to document
    Property[] applyMarkups = (Property[]) selections[0];

    // An accepted dialog with nothing selected creates a new blank markup.
    if (applyMarkups.length == 0)
    {
      createMarkup();
    }
    else
    {
      Property activeMarkup = (Property) selections[1];
      getFrame().getController().openMarkups(applyMarkups, activeMarkup, true);
    }
  }

  /**
   * Refresh the MarkupHost data and the knowledge of available Markup
   * properties
   * 
   * @return Property the new markup root Property for the document
   */

  private Property refreshMarkupProperty()
  {
    return refreshMarkupState(false);
  }

  /**
   * Refreshes the markup state of the application.
   * 
   * @param refresh true to reload the markup property after refreshing
   */
  private Property refreshMarkupState(boolean refresh)
  {
    // The root is read before the combo update so the combo sees the current markups; refresh=true
    // reloads it afterwards and returns that result.
    Property root = getPerformer().getMarkupProperty();
    // update the markup choices in the combo
    markupsCombo.updateMarkups();
    if (refresh) { return getPerformer().getMarkupProperty(true); }
    return root;
  }

  /**
   * gets a property by name from a bean property and trap exceptions
   * 
   * @param inputProp bean property
   * @param propName property name
   * @return value, or null if none
   */
  private String getPropertyValue(Property inputProp, String propName)
  {
    try
    {
      return inputProp.getSinglePropertyValue(propName);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * gets doc name from a property
   * 
   * @param inputProp input property
   * @return document name
   */
  private String getDocName(Property inputProp)
  {
    return getPropertyValue(inputProp, "CSI_DocName");
  }

  /**
   * interprets the a property to check if read only
   * 
   * @param inputProp property
   * @return true if the word in the property is 'true' interpreted as a
   *         boolean, false otherwise
   */
  private boolean isReadOnly(Property inputProp)
  {
    String value = getPropertyValue(inputProp, "CSI_DocReadOnly");
    // Only a case-insensitive "true" means read-only; null or any other value gives false.
    return "true".equalsIgnoreCase(value);
  }

  /**
   * Consolidate the active markup entities into one new active markup.
   */
  private void consolidateMarkups() {
    // Determine the configuration for the markup consolidation location and how
    // to open the new markup upon completion.
    final String prefSection = "Markup Options";
    // Same key as CONSOLIDATE_OPENASACTIVE_KEY; the stored choice defaults to true the first time.
    final String openPref = "CONSOLIDATE_OPENASACTIVE";
    boolean OpenAsactive = getProfile().getBoolean(prefSection, openPref, true);

    // Use a dialog to gather location and confirm configuration from user.
    final ConsolidateMarkupsDialog dlg = new ConsolidateMarkupsDialog(getFrame());
    dlg.setModal(true);
    dlg.setOpenAsActive(OpenAsactive);

    // Taken before the dialog and before the consolidated markup is created, so the hide loop
    // below covers only the source markups.
    Markup markups[] = getMarkupBean().getMarkups();
    Property dlgGuiProp = getGuiProperty();
    dlg.applyProperty(dlgGuiProp);
    if (dlgGuiProp != null)
    {
      // The type is set only when a GUI property exists to hold it.
      dlg.setCustomDefault("CSI_MarkupType", "consolidated");
    }

    dlg.setMarkups(getMarkupBean().getMarkups());
    // Remembered so it can be restored when the consolidated markup is not kept active.
    Markup activeMarkup = getMarkupBean().getActiveMarkup();
    dlg.show();

    if (dlg.isConfirmed()) {
      final Property mrkProp = toMarkupProperty(dlg.getMarkupProperty());

      final MarkupLayer[] layers = dlg.getSelectedLayers();
      if (layers != null && layers.length > 0 && mrkProp != null)
      {
        Markup markup = getMarkupBean().createMarkup();
        for (int i = 0; i < layers.length; i++)
        {
          // Each layer copy is attached to the new markup before reindexing; the source markup
          // name is passed so entities from different sources stay distinct.
          MarkupLayer layer = layers[i].copy(markup);
          markup.addLayer(layer);
          layer.reIndexEntities(layers[i].getMarkup().getName());
          // View states, coordinate systems and layer sets are copied per source layer, because
          // each source markup has its own user-data tables.
          this.copyLayerState(layers[i].getMarkup(), layer);
        }
        // Sign-off entities are removed before saving, so the consolidated file never includes
        // them.
        this.removeSignOffEntities(markup);
        //save the new markup to the specified property
        if (!saveMarkupToProperty(markup, mrkProp))
        {
          //some failure occured
          //remove new markup from the markup bean
          getMarkupBean().deleteMarkup(markup);
          // After a failed save the new markup has already been removed from the bean, and the
          // preference is not updated.
          Messages.debugMsg("Could not write output file for consolidation.");
          MarkupUtils.showMessage(getPerformer(), Resources.loadDialogString("SAVE_FAILURE"), Resources
                  .loadFrameString("JVUE_SHORTNAME"), JOptionPane.ERROR_MESSAGE);
          return;
        }
        //depending on users option we leave the markup active or not
        boolean openAsActiveValue;
        switch (dlg.getConsolidateAction())
        {
          // Action 3 keeps the consolidated markup active and hides every source markup; any other
          // action discards it in memory after saving and restores the previous active markup.
          case 3:
            openAsActiveValue = true;
            for(int i = 0; i < markups.length; i++)
            {
               markups[i].setVisible(false);
            }
            notifyConsolidationChanged(openAsActiveValue);
            // markup visibility has changed
            getMarkupBean().repaint();
            break;
          default: 
             openAsActiveValue = false;
            // set output markup not to be active
            getMarkupBean().deleteMarkup(markup);
            getMarkupBean().setActiveMarkup(activeMarkup);
            notifyConsolidationChanged(openAsActiveValue);
        }
        // Whatever was chosen becomes the default for the next consolidation.
        WIN_INIENTRY openPrefEntry = new WIN_INIENTRY(prefSection, openPref, openAsActiveValue);
        getProfile().add(openPrefEntry);
      }
    }
  }
  
  private void notifyConsolidationChanged(boolean openAsActive)
  {
    // Event type 26 carries the open-as-active flag boxed as a Boolean.
    MarkupEvent evt = new MarkupEvent(getMarkupBean(), MarkupEvent.ONCONSOLIDATEMARKUP, new Boolean(openAsActive));
    // No null check here, unlike CHOICE_INFORMATION; a missing broadcaster would throw.
    getMarkupBean().getMarkupBroadcaster().notifyListeners(evt);
  }
  
  private void copyLayerState(Markup srcMarkup, MarkupLayer layer)
  {
    copyViewState(srcMarkup,layer);
    copyCoordSystems(srcMarkup,layer);
    // Layer sets are merged into the whole target markup, not the layer, so several sources add to
    // one table.
    copyLayersets(srcMarkup, layer.getMarkup());
  }
  
  private void copyViewState(Markup srcMarkup, MarkupLayer layer)
  {
    // The target table is shared by all layers copied into the same markup, so it is created only
    // once.
    ViewStateTable vst = (ViewStateTable) layer.getMarkup().getUserData(VIEW_STATE_KEY);
    if (vst == null)
    {
      vst = new ViewStateTable();
      layer.getMarkup().setUserData(VIEW_STATE_KEY, vst);
    }
    Messages.debugMsg("Copying ViewState information from " + srcMarkup + " to " + layer);
    ViewStateTable origVST = (ViewStateTable) srcMarkup.getUserData(VIEW_STATE_KEY);
    if (origVST != null)
    {
      // Map each of the states from the one in the original layers.
      MarkupEntity[] ents = layer.getEntities();
      for (int i = 0; i < ents.length; i++)
      {
        // Each entity's view-state ID is mapped from the source table to a state in the target
        // table, and the entity is renumbered to that ID.
        ViewState stateID = origVST.getState(ents[i].getUserDataInteger(VIEW_STATE_KEY));
        int newID = vst.addState(stateID);
        ents[i].setUserDataInteger(VIEW_STATE_KEY, newID);
      }
      // Also save the current active state.
      vst.putState(origVST.getCurrentState());
      
      // And save the imported files.
      int[] pages = origVST.getPages();
      // Imported files are copied page by page; a page with no files is skipped.
      for (int j = 0; j < pages.length; j++)
      {
        PAN_CtlImportFile[] impFiles = origVST.getImportedFiles(pages[j]);
        if (impFiles != null)
        {
          for (int k = 0; k < impFiles.length; k++)
          {
            vst.addImportedFile(pages[j], impFiles[k]);
          }
        }
      }
    }
  }
  
  private void copyCoordSystems(Markup srcMarkup, MarkupLayer layer)
  {
    Hashtable coordSys = (Hashtable) layer.getMarkup().getUserData(USER_COORD_SYS_KEY);
    if (coordSys == null)
    {
      coordSys = new Hashtable();
      layer.getMarkup().setUserData(USER_COORD_SYS_KEY, coordSys);
    }
    Messages.debugMsg("Copying ViewState information from " + srcMarkup + " to " + layer);
    Hashtable origCS = (Hashtable) srcMarkup.getUserData(USER_COORD_SYS_KEY);
    if (origCS != null)
    {
      // A replacement ID counter shared across all entities of this layer, starting at 1.
      int newId = 1;
      // Map each entity's coordinate system from the original per-page sets.
      MarkupEntity[] ents = layer.getEntities();
      for (int i = 0; i < ents.length; i++)
      {
        int csType = ents[i].getUserDataInteger(USER_COORD_SYS_KEY);
        final int page = ents[i].getPage();
        // Coordinate systems are kept per page, keyed by an Integer page number.
        CoordinateSystemSet origCSList = (CoordinateSystemSet) origCS.get(new Integer(page));
        if (origCSList != null)
        {
          CoordinateSystemSet csSet = (CoordinateSystemSet) coordSys.get(new Integer(page));
          if (csSet == null)
          {
            csSet = new CoordinateSystemSet(page);
            coordSys.put(new Integer(page), csSet);
          }
          CoordinateSystem[] cs = origCSList.getSystems();
          // Find the system corresponding to this type and add it to the new set.
          for (int k = 0; k < cs.length; k++)
          {
            if (csType == cs[k].getID())
            {
              // The original ID is tried first, so entities keep their ID when there is no clash
              // in the target set.
              CoordinateSystem sys = new CoordinateSystem(cs[k]);
              boolean added = csSet.addSystem(sys);
              // retry with a new id until the set accepts the system
              while (!added)
              {
                sys = new CoordinateSystem(newId++,cs[k]);
                added = csSet.addSystem(sys);
              }
              ents[i].setUserDataInteger(USER_COORD_SYS_KEY,sys.getID());
              csSet.setType(sys.getID());
            }
          }
        }
      }
    }    
  }

  private void copyLayersets(Markup srcMarkup, Markup targetMarkup)
  {
    Hashtable origLayersets = (Hashtable) targetMarkup.getUserData(USER_LAYERSET_KEY);
    if (origLayersets == null)
    {
      // A new table is stored only when the source has layer sets, in the setUserData call below.
      origLayersets = new Hashtable();
    }
    Messages.debugMsg("Copying LayerSet information from " + srcMarkup + " to " + targetMarkup);
    Hashtable ls = (Hashtable) srcMarkup.getUserData(USER_LAYERSET_KEY);
    if (ls != null)
    {
      // Merge each layer set list of the source into the target by key.
      Enumeration keys = ls.keys();
      while (keys.hasMoreElements())
      {
        Integer key = (Integer) keys.nextElement();
        LayerSetList lsList = (LayerSetList) ls.get(key);
        if (lsList != null)
        {
          LayerSetList origLsList = (LayerSetList) origLayersets.get(key);
          if (origLsList == null)
          {
            origLsList = new LayerSetList(lsList.getName());
            origLayersets.put(key, origLsList);
          }
          for(int i=0; i<lsList.size(); i++)
          {
            LayerSet orig = (LayerSet) lsList.elementAt(i);
            // check to see if this already exists in origLsList
            boolean putNew = false;
            for(int j=0; j<origLsList.size(); j++)
            {
              LayerSet prev = (LayerSet) origLsList.elementAt(j);
              // Layer sets are matched by name; a name already present in the target keeps the
              // target's version, and the source one is dropped.
              if (orig.getName().equals(prev.getName()))
              {
                putNew = true;
                break;
              }
            }
            if (!putNew)
            {
              // A copy is stored so the target never shares LayerSet objects with the source.
              LayerSet save = new LayerSet(orig);
              origLsList.addElement(save);
            }
          }
        }
      }
      targetMarkup.setUserData(USER_LAYERSET_KEY, origLayersets);
    }
  }

  /**
   * close and exits markup
   */
  private void exitMarkup()
  {
    getFrame().getController().setMarkupMode(false);
  }

  /**
   * Convert a property with no path or parentage into a markup property
   * 
   * @param prop Property with attribute values which are markup-related
   * @return the markup property that is specified by the values in the property
   */
  private Property toMarkupProperty(Property prop)
  {
    return MarkupUtils.prepareMarkupProperty(this.getPerformer(), prop);
  }

  /**
   * normal interface for call to save the target markup, using the original
   * markup property if one exists
   * 
   * @param srcMarkup source markup
   * @return true if successfully saved false otherwise
   */
  public boolean saveMarkup(Markup srcMarkup)
  {
    // A markup never saved has no property, so Save behaves like Save As with no target.
    if (srcMarkup.getProperty() == null)
    {
      // without a property the markup has to be saved to a new one
      return saveMarkupToProperty(srcMarkup, null);
    }

    return getFrame().getController().saveMarkup(getPerformer(), srcMarkup);
  }

  /**
   * saves the source markup to the given markup property
   * 
   * @param source source markup
   * @param markupProperty target property to which to save the property
   * @return true if successfully saved false otherwise
   */
  private boolean saveMarkupToProperty(Markup source, Property markupProperty)
  {
    return getFrame().getController().saveMarkup(getPerformer(), source, markupProperty);
  }

  /**
   * export a source markup
   * 
   * @param source markup to export
   * @return true if successfully exported false otherwise
   */
  private boolean exportMarkup(Markup source)
  {
    return getFrame().getController().exportMarkup(getPerformer(), source);
  }

  private int countModifiedMarkups()
  {
    Markup[] markups = getMarkupBean().getMarkups();
    int count = 0;
    for (int i = 0; i < markups.length; i++)
    {
      if (markups[i].isModified())
      {
        count++;
      }
    }

    return count;
  }

  public void viewActivated()
  {
    super.viewActivated();
    MarkupBean mb = getMarkupBean();
    boolean multipleMarkups = false;
    boolean isSession = isInClbSession();
    // In a collaboration session New is always off, whatever the write rights.
    boolean canNew = (isSession) ? false : canWriteMarkup(getPerformer(), getMarkupRoot());
    if (mb != null)
    {
      Markup[] markups = this.getMarkupBean().getMarkups();
      multipleMarkups = (markups != null && markups.length > 1);
    }
    // new and consolidate are only available if can write simple markup
    // set choice must be > 1 markup
    // exit can use only when not in session
    setEnabledChoice(CHOICE_NEW_MARKUP, canNew);
    // Consolidate needs write rights and at least two markups; with one markup there is nothing to
    // merge.
    setEnabledChoice(CHOICE_CONSOLIDATE, canNew && multipleMarkups);
    setEnabledChoice(CHOICE_SET_ACTIVE, multipleMarkups);
    // set to only available when is NOT in clb
    setEnabledChoice(CHOICE_EXIT, !isSession);
    setEnabledChoice(CHOICE_EXIT_RMB, !isSession);

    this.updateEnabledChoices();
  }

  /**
   * update choices for possible save states of all or active markups
   */
  private void updateEnabledChoices()
  {
    // disable save choices if currently no markups
    boolean saveEnabled = false;
    boolean saveAllEnabled = false;
    MarkupBean bean = getMarkupBean();
    if (bean != null)
    {
      MarkupPolicy markupPolicy = getPerformer().getController().getMarkupPolicy(false);
      Markup[] markups = bean.getMarkups();
      Markup active = this.getMarkupBean().getActiveMarkup();
      // Save All is enabled when at least one markup can be saved, not only when all of them can.
      saveAllEnabled = (markups != null && markups.length > 0);

      if (saveAllEnabled)
      {
        saveAllEnabled = false;
        for (int i = 0; i < markups.length; i++)
        {
          if (MarkupUtils.canSaveMarkup(markups[i], markupPolicy, this.getPerformer()))
          {
            saveAllEnabled = true;
            break;
          }
        }
      }

      saveEnabled = MarkupUtils.canSaveMarkup(active, markupPolicy, this.getPerformer());
    }

    setEnabledChoice(CHOICE_SAVE_ALL, saveAllEnabled);
    setEnabledChoice(CHOICE_FILE_SAVE, saveEnabled);
    this.setEnabledByCurrentState();
  }

  /**
   * will check if update is for a markup change and enable/disable controls
   * accordingly
   * 
   * @param evt markup event
   */
  public void onMarkupEvent(MarkupEvent evt)
  {
    if (this.getMarkupBean() == null) { return; }

    switch (evt.getEvent())
    {
      // Event types 8, 10, 11 and 12 change the markup list, so the combo and the count-based
      // choices are recomputed; every event then refreshes the save choices.
      case MarkupEvent.ONCREATEMARKUP:
      case MarkupEvent.ONACTIVEMARKUPCHANGED:
      case MarkupEvent.ONMARKUPSAVED:
      case MarkupEvent.ONMARKUPCHANGED:
      {
        markupsCombo.updateMarkups();
        Markup[] markups = this.getMarkupBean().getMarkups();
        boolean multipleMarkups = (markups != null && markups.length > 1);
        setEnabledChoice(CHOICE_CONSOLIDATE, this.canWriteMarkup(this.getPerformer(), this.getMarkupRoot()) && multipleMarkups);
        setEnabledChoice(CHOICE_SET_ACTIVE, multipleMarkups);
        
        break;
      }
      default:
    }

    updateEnabledChoices();
  }

  public void onModelEvent(VueModelEvent evt)
  {
    switch (evt.getType())
    {
      case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
      case VueModelEvent.ONUSERVIEWSCHANGED:
        setEnabledByCurrentState();
        break;

      default:
    }
  }

  protected int getFeature()
  {
    return 14;
  }

  protected void onConflictOpPerforming(int opType)
  {
    // All choices that would create or switch markups are disabled while a conflicting operation
    // runs; onConflictOpPerformed enables them again.
    setEnabledChoice(CHOICE_NEW_MARKUP, false);
    setEnabledChoice(CHOICE_CONSOLIDATE, false);
    setEnabledChoice(CHOICE_SET_ACTIVE, false);
    setEnabledChoice(CHOICE_FILE_OPEN, false);
  }

  protected void onConflictOpPerformed(int opType)
  {

    // this may be called before a markup bean is available
    MarkupBean bean = getMarkupBean();
    if (bean != null)
    {
      Markup[] markups = bean.getMarkups();
      boolean multipleMarkups = (markups != null && markups.length > 1);
      boolean canWrite = this.canWriteMarkup(this.getPerformer(), this.getMarkupRoot());
      setEnabledChoice(CHOICE_NEW_MARKUP, canWrite);
      setEnabledChoice(CHOICE_CONSOLIDATE, canWrite && multipleMarkups);
      setEnabledChoice(CHOICE_SET_ACTIVE, multipleMarkups);
      this.setEnabledByCurrentState();
    }

  }

  public void onViewEvent(VueEvent evt)
  {

    // Event 3023 is handled here and does not reach super; all other view events go to super.
    if (evt.getEvent() == VueEvent.ONLAYERSCHANGED && getMarkupBean() != null)
    {
      setEnabledByCurrentState();
    }
    else
    {
      // fall thru to super
      super.onViewEvent(evt);
    }
  }

  /**
   * @return true iff in collaboration session
   */
  private boolean isInCollaborationSession()
  {
    CollaborationBean clb = this.getPerformer().getCollaborationBean();
    return (clb != null && clb.isInSession());
  }

  protected void setEnabledByCurrentState()
  {
    CollaborationBean clb = getPerformer().getCollaborationBean();
    // check whether the active markup can be saved
    boolean active = false;
    if (getMarkupBean() != null)
    {
      MarkupPolicy markupPolicy = getPerformer().getController().getMarkupPolicy(false);
      active = MarkupUtils.canSaveMarkup(this.getMarkupBean().getActiveMarkup(), markupPolicy, getPerformer());
    }
    // In a session only the host may open, save, save as, or edit information; Save also needs the
    // active markup to be saveable.
    if (clb != null && clb.isInSession())
    {
      boolean host = clb.isHost();
      setEnabledChoice(CHOICE_FILE_OPEN, host);
      setEnabledChoice(CHOICE_FILE_SAVE, host && active);
      setEnabledChoice(CHOICE_SAVE_AS, host);
      setEnabledChoice(CHOICE_INFORMATION, host);
    }
    else
    {
      Property markupRoot = this.getMarkupRoot();
      VueBean vuebean = this.getPerformer();
      boolean canNew = canWriteMarkup(vuebean, markupRoot);
      boolean hasMarkupBean = (this.getMarkupBean() != null);

      setEnabledChoice(CHOICE_FILE_OPEN,true);
      setEnabledChoice(CHOICE_NEW_MARKUP, canNew);
      setEnabledChoice(CHOICE_FILE_SAVE, active);
      // Save As needs both the policy's "SaveNewMarkup" permission and a markup bean.
      boolean saveAs = (canSaveNewMarkup(vuebean, markupRoot))?hasMarkupBean:false;
      setEnabledChoice(CHOICE_SAVE_AS, saveAs);
      setEnabledChoice(CHOICE_INFORMATION, hasMarkupBean);
      setEnabledChoice(CHOICE_EXIT, hasMarkupBean);
      setEnabledChoice(CHOICE_EXIT_RMB, hasMarkupBean);
    }
  }

  public void onCollaborationEvent(CollaborationEvent evt)
  {
    switch (evt.getEvent())
    {
      // Collaboration events 6, 7 and 15 change session or host status, which decides the enabled
      // choices.
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONLEAVESESSION:
      case CollaborationEvent.ONASSIGNHOST:
        setEnabledByCurrentState();
        break;
      default:
    }
  }

  /**
   * used in the implementation of open in collaboration mode to prompt for a
   * confirmation of merging into the host user's layers
   * 
   * @param message
   * @return true if user confirm ok to merge, false otherwise
   */
  private boolean confirmMerge(String message)
  {
    int res = GUIFactory.createOptionPane().showConfirmDialog(getPerformersGraphicSource(), message,
        Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.YES_NO_OPTION);
    return res == JOptionPane.YES_OPTION;
  }

  /**
   * @param config configuration Property
   * @return property
   */
  public Property getProperty(Property config)
  {
    return getPerformer().getController().getProperty(config);
  }

  /**
   * @param path property path
   * @return property
   */
  public Property getProperty(String path)
  {
    return getPerformer().getController().getProperty(path);
  }

  private void removeSignOffEntities(Markup markup)
  {
    MarkupLayer[] layers = markup.getLayers();
    // getEntities is read once per layer before removal starts, so removing entities does not
    // change the array being iterated.
    for(int i = 0; i < layers.length; i++)
    {
      MarkupEntity[] entities = layers[i].getEntities();
      for(int j = 0; j < entities.length; j++)
      {
         if(isSignOffEntity(entities[j]))
         {
           getMarkupBean().removeMarkupEntity(entities[j]);
         }
      }
    }
  }
  
  /**
   * Returns true if entity is an instance of MarkupEntityImpl and the
   * full entity spec is an instance of SignOffSpec
   * @param entity The input MarkupEntity to check
   * @return true if entity is an instance of MarkupEntityImpl and the
   * full entity spec is an instance of SignOffSpec and false otherwise.
   */
  private boolean isSignOffEntity(MarkupEntity entity)
  {
    // Only MarkupEntityImpl exposes the full spec; other entity types never count as sign-off
    // entities.
    if((entity instanceof MarkupEntityImpl) && (((MarkupEntityImpl)entity).getFullEntitySpec() instanceof SignOffSpec))
    {
      return true;
    }
    return false;
  }
}
