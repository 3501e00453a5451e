/*
 * Shows the options and category configuration dialogs from a menu action, applies the accepted
 * settings to every open view, and preloads the options dialog during idle time. The first
 * addViewToContext call schedules an idle task; that task removes itself and builds an
 * OptionsDialog on the GUI thread. choiceAction cancels that task, refreshes the shared
 * Configuration, and shows one of two dialogs that edit a copy of it. If the user accepts, a
 * queued Job runs applyConfiguration, which compares the copy with the current configuration,
 * pushes each difference to the beans and controllers, and then makes the copy current.
 * onFileEvent separately reapplies the stored 3D settings from the profile.
 */
package com.melsanor.vueaction;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.Cancelable;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.dialogs.CategoryDialog;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.dialogs.EcadOptionsPage;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.smaction.dialogs.SMOptionsPage;
import com.melsanor.util.AppEnvironment;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.util.WindowsDesktop;
import com.melsanor.vueaction.dialogs.DesktopCompositionDialog;
import com.melsanor.vueaction.dialogs.ColorOptionsPage;
import com.melsanor.vueaction.dialogs.DisplayOptionsPage;
import com.melsanor.vueaction.dialogs.EcadGeneralOptionsPage;
import com.melsanor.vueaction.dialogs.FontOptionsPage;
import com.melsanor.vueaction.dialogs.GeneralOptionsPage;
import com.melsanor.vueaction.dialogs.OptionsDialog;
import com.melsanor.vueaction.dialogs.OptionsPage;
import com.melsanor.vueaction.dialogs.ViewOptionsPage;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.BeanView;
import com.melsanor.vueframe.IdleTask;
import com.melsanor.vueframe.IdleTaskHandler;
import com.melsanor.vueframe.ViewWrapper;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Menu action whose field configuration is the baseline that every accepted dialog result is
 * compared against, so it must be loaded before any dialog copies it.
 */
public class VueActionOptionsConfiguration extends VueActionMultiMenu {
  
        /**
         * Holds the currently applied settings. It stays null until loadConfiguration first runs
         * and is replaced by the accepted copy at the end of applyConfiguration, so the dialogs
         * must not be built before loadConfiguration.
         */
        private Configuration configuration = null;
    /**
     * Static, so it is shared by every instance: only the first addViewToContext call in any
     * instance schedules the preload task. The shown code never resets it.
     */
    private static boolean idleTaskAdded = false;
    /**
     * The pending preload task. It is null before scheduling and after removeIdleTask has run.
     */
    private IdleTask idleTask = null;

    private static final String[] menuKeys = {"OPTIONS_CONFIGURATION"};
        private static final int NO_INDEX = -1;

    /**
     * Registers the single menu key with the multi-menu base class and turns off checkbox and
     * exclusive-selection handling for its items.
     */
    public VueActionOptionsConfiguration() {
        super(null, null, menuKeys, null);
                
        setItemView((byte)0, 1);
        setCheckboxes(false);
        setExclusion(false);
    }

    /**
     * Enables the action for each added view. The flag is set before the handler is checked, so if
     * no IdleTaskHandler is available the preload is never scheduled and no later call retries it.
     */
    public void addViewToContext(Object view, String id) {
        super.addViewToContext(view, id);
        setEnabled(true);
        if(!idleTaskAdded) {
            idleTaskAdded = true;
            Messages.debugMsg("Add configuration dialog loading idle task");
            IdleTaskHandler idleTaskHandler = getIdleTaskHandler();
            if(idleTaskHandler != null) {
                idleTask = createIdleTask();
                idleTaskHandler.addTask(idleTask);
            }
        }
    }

    /**
     * Copies the field into a local before removing the task, then clears the field whether or not
     * a handler was found. A second call only sets an already-null field to null again.
     */
    final void removeIdleTask() {
        IdleTask idleTask = this.idleTask;
        if(idleTask != null) {
            IdleTaskHandler idleTaskHandler = getIdleTaskHandler();
            if(idleTaskHandler != null) {
                idleTaskHandler.removeTask(idleTask);
            }
        }
        this.idleTask = null;
    }
    /**
     * Builds the one-shot preload task. The dialog it constructs is neither shown nor kept, so its
     * only effect is whatever work OptionsDialog construction does ahead of the first real use.
     */
    private IdleTask createIdleTask() {
        return new IdleTask() {
            @Override
            public void execute(Cancelable stopFlag) {
                // The task unregisters itself first, so it runs at most once even if the handler
                // would otherwise repeat it.
                removeIdleTask();
                if (getProfile() == null) {
                    return;
                }   
                // Dialog construction is posted to the GUI utilities' invokeLater instead of
                // running on the idle-task thread.
                GUIFactory.createUtilities().invokeLater(new Runnable() {
                            public void run() {
                        // Preload the options dialog
                        new OptionsDialog(getFrame());
                    }                  
                });
            }
        };
    }   

    /**
     * The finally block drops the preload task even when the base class throws while removing the
     * view.
     */
    public void removeViewFromContext(Object view) {
        try {
            super.removeViewFromContext(view);
        } finally {
            removeIdleTask();
        }
    }

    /**
     * The Configuration is created only once, with the heavyweight flag taken from the performer
     * at that moment. The profile is reattached on every call, so each dialog starts from the
     * performer's current profile.
     */
    private void loadConfiguration() {
        if (configuration == null) {
            configuration = new Configuration(true, true);
            configuration.getSMConfiguration().setHeavyWeight(
                getPerformer().isClientAreaHeavyWeight());
        }
        configuration.setProfile(getPerformer().getProfile());    
    }

    /** Multi-choice menu action. The first item opens the category dialog. */
    public void choiceAction(int index) {
        // Cancels any pending preload before the user's own dialog is built, so both do not
        // construct dialogs at the same time. It also loads the configuration that the dialogs
        // copy.
        removeIdleTask();
        loadConfiguration();

        // Index 0 opens the category dialog. Any other index falls through to the tabbed
        // OptionsDialog built below.
        if (index == 0) {
            showCategoryDialog();
            return;
        }

        // Show the option pages
        OptionsDialog optionsDialog = new OptionsDialog(getFrame());

        // Add general options page
        GeneralOptionsPage generalOptions =
            new GeneralOptionsPage(optionsDialog);
        // Every page edits this copy rather than the live configuration. A cancelled dialog
        // therefore leaves configuration untouched, and applyConfiguration can diff old against
        // new.
        final Configuration configCopy = new Configuration(configuration);
        generalOptions.setConfiguration(configCopy);
        generalOptions.setReadOnly(isInClbModeAndViewLocked());
        try // no file info is available when no document is loaded
        {   
            generalOptions.setFileType(getPerformer().getFileInfo().getType());
        }catch(Exception e){}
        optionsDialog.addPage(generalOptions);
        // Add SolidMesh options pages
        if (getFrame().getProduct().supports3d()
            || getFrame().getProduct().supports3dAndEcad()) {
            // For dynamic loading of SolidMesh/SolidView SM Options page
            try {
                // The SM page is loaded by reflection from a class name built by concatenation. If
                // the class is missing or any constructor or setter call fails, the Throwable
                // handler only logs a message and the dialog is shown without that page.
                Class clazz = Class.forName("com.melsanor." +
                        "smaction.dialogs.SMOptions");
                // The constructor and the setters are looked up by exact parameter types, so the
                // page class must declare a (VueBasicDialog) constructor,
                // setConfiguration(SMConfiguration) and setReadOnly(boolean).
                Object view = clazz.getConstructor(new Class[]{VueBasicDialog.class}).newInstance(new Object[] {optionsDialog});
                // Set properties
                clazz.getMethod("setConfiguration", new Class[]{SMConfiguration.class}).invoke(view, new Object[]{configCopy.getSMConfiguration()});
                // The read-only flag is boxed to Boolean because Method.invoke takes an Object
                // array.
                clazz.getMethod("setReadOnly", new Class[]{boolean.class}).invoke(view, new Object[]{isInClbModeAndViewLocked() ? Boolean.TRUE : Boolean.FALSE});



                // Add to dialog
                optionsDialog.addPageSelected((OptionsPage)view, getPerformer().is3dPage());
            } catch (Throwable t) {
                Messages.msg("3D not supported. ");
            }
        }
        // Records whether the reflective Ecad page was added, so the built-in
        // EcadGeneralOptionsPage below is not added as a second Ecad page.
        boolean ecadPageShown = false;        
        if (getFrame().getProduct().supports3dAndEcad()) {
            try {                
                // Dynamic loading of the Ecad Options page
                Class clazz = Class.forName("com.melsanor.ecadaction.dialogs.EcadOptions");
                Object view = clazz.getConstructor(new Class[]{VueBasicDialog.class}).newInstance(new Object[] {optionsDialog});
                // Set properties
                clazz.getMethod("setConfiguration", new Class[]{EcadConfiguration.class}).invoke(view, new Object[]{configCopy.getEcadConfiguration()});
                clazz.getMethod("setReadOnly", new Class[]{boolean.class}).invoke(view, new Object[]{isInClbModeAndViewLocked() ? Boolean.TRUE : Boolean.FALSE});
                // Add to dialog
                optionsDialog.addPageSelected((OptionsPage)view, getPerformer().isEcadPage());
                ecadPageShown = true;

            } catch (Throwable t) {
                Messages.msg("Ecad not supported. ");
            }
        }
        // The fallback page is used when the reflective load failed, or when the product supports
        // Ecad but not 3D-with-Ecad.
        if (!ecadPageShown && getFrame().getProduct().supportsEcad()) {
                EcadGeneralOptionsPage ecadPage = new EcadGeneralOptionsPage(optionsDialog);
                ecadPage.setEcadConfiguration(configCopy.getEcadConfiguration());
                ecadPage.setReadOnly(isInClbModeAndViewLocked());
                optionsDialog.addPage(ecadPage);

        }

        // Display Dialog
        optionsDialog.show();
        // Only an accepted dialog proceeds. On cancel the edited copy is simply dropped.
        if (optionsDialog.getResult()) {
            // Get views that have to be updated
            Vector vector = new Vector();
            ViewWrapper wrapper;
            BeanView beanView;
            Object comp;
            // Collects the beans to update from the frame's views. A ViewWrapper contributes both
            // of its beans and a BeanView one; any other component is skipped. For example, two
            // wrappers and one bean view give five beans.
            Enumeration views = getFrame().getViews().elements();
            while (views.hasMoreElements()) {
                comp = views.nextElement();
                if (comp instanceof ViewWrapper) {
                    wrapper = (ViewWrapper) comp;
                    vector.addElement(wrapper.getFirstBean());
                    vector.addElement(wrapper.getSecondBean());
                }  else if (comp instanceof BeanView) {
                    beanView = (BeanView) comp;
                    vector.addElement(beanView.getBean());
                }
            }

            // Copies the beans into an array so the job works on the set of views present when the
            // dialog closed.
            final VueBean[] beans = new VueBean[vector.size()];
            vector.copyInto(beans);
            // Create job to perform update
            final Configuration configCopy_f = configCopy;
            // Exceptions from applying are printed and swallowed. Because configuration is
            // reassigned only on the last line of applyConfiguration, a failure part-way leaves
            // the old baseline in place.
            Job job = new Job("Configuration") {
                public void doWork() {
                    try {
                        applyConfiguration(configCopy_f, beans);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // The update is handed to the performer's root job group instead of running inside
            // this menu callback.
            getPerformer().getRootJobGroup().add(job);
        }
    }

    /**Show the category dialog box*/
    private void showCategoryDialog(){
            // The same loaded icon is passed for the first two icon slots and the third is left
            // null.
            CategoryDialog dialog = new CategoryDialog(getFrame(), "CONFIG", "CATEGORY");
            
            CIcon bigIcon = IconCache.loadIcon("tools_in_config_dialog_box.png");
            
            dialog.setIcons(bigIcon,bigIcon , null);
            // A single copy is shared by all pages, so settings that several pages touch stay
            // consistent within one dialog session.
            final Configuration configCopy = new Configuration(configuration);
            boolean isReadOnly = isInClbModeAndViewLocked();
            
            //Display Pages
            Vector pages = new Vector();
            DisplayOptionsPage displayPage =new DisplayOptionsPage(dialog);
            
            displayPage.setConfiguration(configCopy);
            displayPage.setReadOnly(isReadOnly);
            pages.addElement(displayPage);
            
            //Font Options Page
            FontOptionsPage fontPage = new FontOptionsPage(dialog);
            
            fontPage.setConfiguration(configCopy);
            fontPage.setReadOnly(isReadOnly);
            pages.addElement(fontPage);
            
            // SM Options Page
            if (AppEnvironment.getInstance().supports3d() ||
                                 AppEnvironment.getInstance().supports3dAndEcad()) {
                final SMOptionsPage page = new SMOptionsPage(dialog);
                // The application's heavyweight setting is normalised before comparison. For
                // example " AUTO " becomes "auto" and enables the heavyweight option, while any
                // other value disables it.
                final String heavyWeight =
                                getFrame().getApp().getHeavyWeight().toLowerCase().trim();
                                final boolean autoShowNativePmi = "auto".equals(heavyWeight);
                page.enableHeavyWeight(autoShowNativePmi);
                page.setConfiguration(configCopy);
                page.setReadOnly(isReadOnly);
                pages.addElement(page);
            }
            
            // Ecad Options Page
            if (AppEnvironment.getInstance().supports3dAndEcad()) {

                EcadOptionsPage ecadPage = new EcadOptionsPage(dialog);
                ecadPage.setConfiguration(configCopy);
                ecadPage.setReadOnly(isReadOnly);
                pages.addElement(ecadPage);
            }
                                               
            // View Options Page
            ViewOptionsPage viewPage = new ViewOptionsPage(dialog);
            viewPage.setConfiguration(configCopy);
            viewPage.setReadOnly(isReadOnly);
            pages.addElement(viewPage);

            //Color Options Page
            ColorOptionsPage colorPage = new ColorOptionsPage(dialog);
            colorPage.setConfiguration(configCopy);
            colorPage.setReadOnly(isReadOnly);
            pages.addElement(colorPage);
            
            // Provide the dialog with the pages
            DialogPage[] dialogPages = new DialogPage[pages.size()];
            pages.copyInto(dialogPages);
            // Pages must be set before the page preference is looked up, since that search runs
            // over the same array.
            dialog.setPages(dialogPages);
            
            // Set the current option page if a preference was set.
            String currentOptionPage =
                                getPerformer().getProfile().getString("Options", "CURRENTOPTIONPAGE", "");
            if (!currentOptionPage.equals("")) {
                DialogPage page = findPageByTitle(dialogPages, currentOptionPage);
                if (page!=null) dialog.setCurrentPage(page);
            }
            // Show dialog
            dialog.show();
            // Accepting stores the title of the page then showing, which is what the lookup above
            // reads back next time.
            if (dialog.getResult()) {
                // Store the page title as a preference for the next time the
                // user comes into the options dialog.
                DialogPage currentPage = dialog.getCurrentPage();
                getPerformer().getProfile().addString("Options", "CURRENTOPTIONPAGE", currentPage.getTitle());
    
                // Get views that have to be updated
                Vector vector = new Vector();
                ViewWrapper wrapper;
                BeanView beanView;
                Object comp;
                Enumeration views = getFrame().getViews().elements();
                while (views.hasMoreElements()) {
                                                comp = views.nextElement();
                                                if (comp instanceof ViewWrapper) {
                                                                wrapper = (ViewWrapper) comp;
                                                                vector.addElement(wrapper.getFirstBean());
                                                                vector.addElement(wrapper.getSecondBean());
                                                } else if (comp instanceof BeanView) {
                                                                beanView = (BeanView) comp;
                                                                vector.addElement(beanView.getBean());
                                                }
                }
    
                final VueBean[] beans = new VueBean[vector.size()];
                vector.copyInto(beans);
    
                // Create job to perform update
                Job job = new Job("Configuration") {
                                public void doWork() {
                                                try {
                                                                applyConfiguration(configCopy, beans);
                                                } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                }
                                }
                };
                getPerformer().getRootJobGroup().add(job);
            }                    
    }

    
    /**
     * Depth-first, pre-order search by exact title equality. A page's children are searched before
     * its later siblings, the first match wins, null children arrays are skipped, and null is
     * returned when nothing matches.
     */
    private DialogPage findPageByTitle(DialogPage[] pages, String title) {
        DialogPage foundPage = null;
                for (int i=0; i<pages.length; i++) {
                    if (pages[i].getTitle().equals(title)) {
                            foundPage = pages[i];
                            break;
                    } else {
                            DialogPage[] children = pages[i].getChildren();
                            if (children!=null) foundPage = findPageByTitle(children, title);
                    }
                    // Stops the outer loop as soon as a recursive search below a page has found
                    // the match.
                    if (foundPage != null) break;
                }
                return foundPage;
    }
       
    /**
     * Must run after loadConfiguration, because it dereferences the configuration field. Every
     * comparison below reads the old baseline, which is replaced only at the very end.
     */
    private void applyConfiguration(Configuration newConfiguration,
        VueBean[] beans) {
        // With equal configurations nothing is pushed to the views and no profile is written.
        if (configuration.equals(newConfiguration)) {
            return;
        }

        // Read once: it decides whether SM settings reach the 3D VueSettings and whether the 2D
        // regeneration or repaint at the end runs at all.
        boolean is3dPage = getPerformer().is3dPage();

        boolean updateSmProfile = false;
        boolean updateEcadProfile = false;
        boolean ecadChanged = false;
        boolean checkVueSettings = false;
        boolean checkBaseFont = false;
        boolean checkBgColor = false;

        // Check application settings
        SMConfiguration smConfiguration =
            newConfiguration.getSMConfiguration();
        EcadConfiguration ecadConfiguration = newConfiguration.getEcadConfiguration();
        BackgroundColorConfiguration backColorConfig =
            newConfiguration.getBackColorConfiguration();

        // These difference flags are computed against the old configuration. Together they decide
        // whether listeners get the options-changed event.
        updateSmProfile = !configuration.
            hasSameSMConfiguration(smConfiguration);
        ecadChanged = !configuration.
            hasSameEcadConfiguration(ecadConfiguration);

        checkVueSettings = !configuration.
            hasSameVectorConfig(newConfiguration);
        checkBaseFont = !configuration.
            hasSameBaseFontConfig(newConfiguration);
        checkBgColor = !configuration.
            hasSameBgColorConfiguration(backColorConfig);

        if (updateSmProfile) {
            updateSmProfile = true;

            // SM changes are applied to the live 3D settings only on a 3D page. Otherwise they
            // reach only the profile written afterwards.
            if (is3dPage) {
                applyVueSettings(smConfiguration);
            }
        }
        
        boolean forceRegeneration = false;
        // Regeneration is full unless the base-font branch below turns it into a partial one.
        boolean isFullRegeneration = true;
        boolean forceRepaint = false;

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
        // With no file info the type stays 0, which matches none of the type-specific branches
        // below.
        int type = 0;  // stays 0 when no file info is available
        if (fileInfo != null) {
            type = fileInfo.getType();
        }
        
        // Update background color
        Color oldColor = configuration.getBackColorConfiguration().
            getColorForFile(fileInfo);
        Color newColor = newConfiguration.getBackColorConfiguration().
            getColorForFile(fileInfo);
        if (!oldColor.equals(newColor)) {
            forceRepaint = true;

            VueBean bean;
            for (int i=0; i<beans.length; i++) {
                bean = beans[i];
                bean.setBackground(newColor);
                bean.repaint();
            }
        }

        // When the flag toggles, each bean gets the same fixed mode mask together with the new
        // flag, so one call both enables and disables.
        boolean forceToBlackEnabled = newConfiguration.isForceToBlackEnabled();
        if (forceToBlackEnabled != configuration.isForceToBlackEnabled()) {
            forceRepaint = true;
            VueBean bean;
            for (int i=0; i<beans.length; i++) {
                bean = beans[i];
                // If forceToBlackEnabled enable the modes, else disable
                bean.enableModes(8388864, forceToBlackEnabled);
            }
        }

        boolean lookAheadEnabled =
            newConfiguration.isLookAheadEnabled();
        // A look-ahead change is only passed to the beans and requests no repaint.
        if (lookAheadEnabled != configuration.isLookAheadEnabled()) {
            VueBean bean;
            for (int i=0; i<beans.length; i++) {
                bean = beans[i];
                bean.setLookAheadEnabled(lookAheadEnabled);
            }
        }

        // An anti-aliasing change needs no bean call; it only requests the cache clear and redraw
        // at the end.
        if (newConfiguration.getDisabledAntiAliasing() != configuration.getDisabledAntiAliasing()) {
            forceRepaint = true;
        }
    
        if (!configuration.hasSameBaseFontConfig(newConfiguration)) {
            VueBean bean;
            for (int i=0; i<beans.length; i++) {
                bean = beans[i];
                bean.setBaseFont(newConfiguration.getMappedBaseFont());
            }
            // For file types 4, 5 and 6 a font change asks for a partial regeneration. For
            // example, type 5 gives regenerate(false). Later branches may set forceRegeneration
            // again but never restore a full regeneration.
            if((type == 5) || (type == 4)|| 
               (type == 6)) {
               forceRegeneration = true;
               isFullRegeneration = false;
            }
        }

        // Apply changed display options to vector files
        if (type == 2) {
            // Only the low seven option bits are compared. For example, old 0x85 and new 0x05 both
            // mask to 0x05, so nothing is applied or regenerated.
            if ((configuration.getOptions() & 0x7F) != (newConfiguration.getOptions() & 0x7F)) {
                int options = newConfiguration.getOptions();
                // XOR with 0xFFFF gives the complement within the low 16 bits. For example,
                // options 0x0005 gives disable 0xFFFA, so each of those bits is either enabled or
                // disabled.
                int disable = options ^ 0xFFFF;
                VueBean bean;
                for (int i=0; i<beans.length; i++) {
                    bean = beans[i];
                    bean.enableOptions(options, disable);
                }
                forceRegeneration = true;
            }            
        } else if (type == 1) {
            int rasterProperty = newConfiguration.getRasterProperty();
            int currentRasterProperty = configuration.getRasterProperty();
            // A raster property change resets the zoom: a new value of 1 fits the page, and any
            // other value sets zoom to 100.
            if (rasterProperty != currentRasterProperty) {
                if (rasterProperty != 1) {
                    getPerformer().setZoom(100.0);
                } else {
                    getPerformer().getController().zoomFit();
                }
            }
        }
        if (ecadChanged) {
        // Any Ecad change marks the Ecad profile for storage. The detailed comparisons below run
        // only when the current page is an Ecad page.
        updateEcadProfile = true;
        if (getPerformer().isEcadPage()) {
            // A change in hole visibility needs regeneration, while the fill and line-cap changes
            // below only need a repaint.
            int current = configuration.getEcadConfiguration().getPlatedHoleVisibility();
            int newVal = newConfiguration.getEcadConfiguration().getPlatedHoleVisibility();
            if (current != newVal)
                forceRegeneration = true;

            current = configuration.getEcadConfiguration().getNonPlatedHoleVisibility();
            newVal = newConfiguration.getEcadConfiguration().getNonPlatedHoleVisibility();
            if (current != newVal)
                forceRegeneration = true;

            
            current = configuration.getEcadConfiguration().getPadFilling();
            newVal = newConfiguration.getEcadConfiguration().getPadFilling();
            if (current != newVal)
                forceRepaint = true;            

            current = configuration.getEcadConfiguration().getLineCapsJoins();
            newVal = newConfiguration.getEcadConfiguration().getLineCapsJoins();
            if (current != newVal)
                forceRepaint = true;
                // Hole color changes only need a repaint
                int plateHoleOldColor = configuration.getEcadConfiguration().getPlatedHoleColor();
                int plateHoleNewColor = newConfiguration.getEcadConfiguration().getPlatedHoleColor();
                boolean plateHoleNative = configuration.getEcadConfiguration().useNativePlatedHoleColor();
                boolean plateHoleNativeNew = newConfiguration.getEcadConfiguration().useNativePlatedHoleColor();
                if ((plateHoleNative != plateHoleNativeNew) || ((!plateHoleNative && !plateHoleNativeNew) && (plateHoleOldColor != plateHoleNewColor)))
                        forceRepaint = true;
                
                int notPlateHoleOldColor = configuration.getEcadConfiguration().getNonPlatedHoleColor();
                int notPlateHoleNewColor = newConfiguration.getEcadConfiguration().getNonPlatedHoleColor();
                boolean notPlateHoleNative = configuration.getEcadConfiguration().useNativeNonPlatedHoleColor();
                boolean notPlateHoleNativeNew = newConfiguration.getEcadConfiguration().useNativeNonPlatedHoleColor();
                if ((notPlateHoleNative != notPlateHoleNativeNew) || ( (!notPlateHoleNative && !notPlateHoleNativeNew) && (notPlateHoleOldColor != notPlateHoleNewColor)) )
                        forceRepaint = true;
                
            current = configuration.getEcadConfiguration().getGlobalTransparency();
            if (newConfiguration.getEcadConfiguration().getGlobalTransparency() !=
                current) {
                forceRepaint = true;
            }
            //update selection/highlight            
            // done dynamically with the highlighter
            Vue2DController controller2d = getPerformer().getController().get2DController();
            boolean doHighlight = false;
            int oldSelectColor = configuration.getEcadConfiguration().getSelectionColor();
            int newSelectColor = newConfiguration.getEcadConfiguration().getSelectionColor();
            int oldSelectMode = configuration.getEcadConfiguration().getSelectionHighlight();
            int newSelectMode = newConfiguration.getEcadConfiguration().getSelectionHighlight();
            // Both dim levels stay at -1 unless the new selection mode is 1, so later comparisons
            // treat them as equal in every other mode.
            double oldDimLevel = -1;
            double newDimLevel = -1;
            
            if (newSelectMode == 1) { //dim mode
                //set dim mode and level
                oldDimLevel = configuration.getEcadConfiguration().getUnselectedDimlevel();
                newDimLevel = newConfiguration.getEcadConfiguration().getUnselectedDimlevel();
                if (oldDimLevel != newDimLevel) {
                    controller2d.getHighlight().setUnselectedDimLevel(newDimLevel);
                }
            }
            
            // Reload the highlighted objects when the selection mode,
            // the selection color or the dim level changed
            if (oldSelectMode != newSelectMode) {
                doHighlight = true;
                if (newSelectMode == 1) 
                    controller2d.getHighlight().setColor(null);
                else
                    controller2d.getHighlight().setColor(new Color(newSelectColor));
                
            } else if (newSelectMode == 1) {
                if (oldDimLevel != newDimLevel) {
                    doHighlight = true;                    
                }                
            } else if (oldSelectColor != newSelectColor) {
                controller2d.getHighlight().setColor(new Color(newSelectColor));
                doHighlight = true;
            }
            // Apply a changed highlight mode
            int oldHighlightMode = configuration.getEcadConfiguration().getHighlightMode();
            int newHighlightMode = newConfiguration.getEcadConfiguration().getHighlightMode();
            if (oldHighlightMode != newHighlightMode) {
                controller2d.getHighlight().setMode(newHighlightMode);
                doHighlight = true;
            }

            // Stores the Ecad profile at once when any selection or highlight setting changed.
            // Every path that sets doHighlight also meets this condition.
            if ((oldSelectMode != newSelectMode) || (oldSelectColor != newSelectColor) ||
                (oldDimLevel != newDimLevel) || (oldHighlightMode != newHighlightMode)) {
                    getPerformer().getProfile().add(newConfiguration.getEcadConfiguration().getProfile());
            }
            
            //change the snap radius on the selector controller
            controller2d.getSelector().setSnapRadius(newConfiguration.getEcadConfiguration().getSnapRadius());
            if (doHighlight) {
                // The current selection is read and then reapplied to the highlighter. When the
                // old mode was 0, the highlight is cleared first.
                Vue2DEntity[] objs = controller2d.getSelector().get();
                if (oldSelectMode == 0) {
                    controller2d.getHighlight().set(null); //means deselect all 
                }
                // Cleared because the Ecad profile was already written above, so the combined
                // profile write after this block skips the Ecad part.
                updateEcadProfile = false;
                controller2d.getHighlight().set(objs);
            }
            // Every bean's client area is repainted after any Ecad change on an Ecad page; the
            // viewer highlight is refreshed only when the highlight was reloaded.
            for (int i=0; i<beans.length; i++) {
                VueBean bean = beans[i];
                if (doHighlight) {
                    // viewer's highlight 
                    bean.getViewer().updateHighlight();
                }
                bean.getClientArea().repaint(100);
            }                
        }
    }
        
        // Store configuration settings
        getPerformer().getProfile().add(newConfiguration.getProfile(updateEcadProfile, updateSmProfile));

   // Listeners are notified only when one of the five difference flags is set. Each bean sends the
   // event with the new Configuration as its value.
   if (updateSmProfile || ecadChanged || checkVueSettings || checkBaseFont || checkBgColor) {

            // Notify listeners of the configuration change
            for (int i = 0; i < beans.length; i++) {
                VueBean bean = beans[i];

                // Include the Configuration object as the value - so listeners can update with the latest config information
                bean.notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ON2DOPTIONSCHANGED, newConfiguration);

            }
        }

        // Only 2D pages are regenerated or redrawn here. Regeneration takes precedence and uses
        // the full or partial choice made above; otherwise the viewer cache is cleared before the
        // redraw so stale rendering is not reused.
        if (forceRegeneration || forceRepaint) {
            if (!is3dPage) { 
                VueBean bean;
                for (int i=0; i<beans.length; i++) {
                    bean = beans[i];
                    if(forceRegeneration) {
                        bean.regenerate(isFullRegeneration);
                    } else {
                        // Redraw without regenerating
                        bean.getViewer().clearCache();
                        bean.getViewer().redraw();
                    }
                }
            }
        }

        // Update configuration
        configuration = newConfiguration;
    }

    // Applies the stored 3D settings when a 3D file is opened.
    public void onFileEvent(final VueEvent event) {
        switch (event.getEvent()) {
            // Acts only on event code 18 and only while a 3D page is showing. Desktop composition
            // is handled on Vista-based or Windows 7 and later systems before the settings are
            // applied.
            case 18:                                
                                if (getPerformer().is3dPage()) {
                    
                    if(JavaVendor.isVistaBased() || JavaVendor.isWindows7OrLater()) {
                        disableAeroComposition();
                    }
                    // Reads a fresh SMConfiguration from the profile instead of using the
                    // configuration field, so this works even before any dialog has loaded it. The
                    // settings are applied only if setProfile reports success.
                    SMConfiguration smConfig = new SMConfiguration();
                    if(smConfig.setProfile(getProfile())){
                      applyVueSettings(smConfig);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    private void disableAeroComposition() {
              // Does nothing unless the client area is heavyweight.
              if(!getPerformer().isClientAreaHeavyWeight()) return;
              boolean turnOffAero = getPerformer().getProfile().getBoolean("Options", "TURN_OFF_AERO_COLOR_SCHEME", true);
              boolean showAeroDialog = getPerformer().getProfile().getBoolean("Options", "SHOW_DESKTOP_COMPOSITION_DIALOG", true);
              // Both profile options default to true. When the dialog option is on, the user
              // decides and the turn-off option is not consulted. When only the turn-off option is
              // on, composition is disabled without asking, and when both are off nothing happens.
              if(!showAeroDialog && !turnOffAero){
                      return;
              }
              try{
                      // The native helper is initialised from a library fetched through the
                      // controller's server file loader. Composition is changed only if init
                      // succeeds and composition is currently enabled, and any Throwable from the
                      // native calls is only logged.
                      if(WindowsDesktop.init(getPerformer().getController().getServerFileLoader(WindowsDesktop.getLibraryName()))
                              && WindowsDesktop.isCompositionEnabled()){
                              if(showAeroDialog){
                                      DesktopCompositionDialog dialog = new DesktopCompositionDialog(getFrame());
                                      dialog.show();
                                      if(dialog.getResult())
                                              WindowsDesktop.setCompositionEnabled(false);
                              }else{
                                      WindowsDesktop.setCompositionEnabled(false);
                              }
                      }
              }catch(Throwable e){
                      Messages.msg("Failed to disable Windows desktop composition", e);
              }
   }

    /** Initializes vueobjects with vue configuration settings */
    private void applyVueSettings(SMConfiguration config) {
        // Copies the SM options into the 3D controller's VueSettings. Each colour read from the
        // colour profile by slot index becomes a Color only when Util.isRGB accepts it; otherwise
        // null is set.
        VueSettings vueSettings = getPerformer().getController().
            get3DController().getSettings();

        vueSettings.setOptionShowAxes(config.isAxesShow());
        vueSettings.setOptionBackFaceCulling(config.isBackFaceRemoval());
        vueSettings.setOptionLineStyle(config.isLineStyleEnabled());
        vueSettings.setOptionDynamicDisplayMode(config.getDynRendering());
        vueSettings.setOptionSmoothShading(config.isSmoothShading());

        int backgroundColor = config.getColorProfile().getColor(
            0);
        vueSettings.setOptionBackgroundColor(
            Util.isRGB(backgroundColor)
            ? new Color(backgroundColor)
            : null);

        int sectionEdge = config.getColorProfile().getColor(
            3);
        vueSettings.setOptionSectionEdgeColor(
            Util.isRGB(sectionEdge)
            ? new Color(sectionEdge)
            : null);

        int sectionHatch = config.getColorProfile().getColor(
            4);
        vueSettings.setOptionSectionFillHatchColor(
            Util.isRGB(sectionHatch)
            ? new Color(sectionHatch)
            : null);

        // -1 leaves the section fill transparent
        int sectionFill = config.getColorProfile().getColor(
            5);
        // The section fill also treats -1 as no colour before the RGB check.
        vueSettings.setOptionSectionFillColor(
            sectionFill != -1 && Util.isRGB(sectionFill)
            ? new Color(sectionFill)
            : null);

        int defaultForeground = config.getColorProfile().getColor(
            1);
        vueSettings.setOptionDefaultForegroundColor(
            Util.isRGB(defaultForeground)
            ? new Color(defaultForeground)
            : null);
        
        vueSettings.setPmiTextRenderingStyle(config.getPmiRenderingStyle());       

    }

}
