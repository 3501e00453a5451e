package com.melsanor.vuebean;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.model.DocumentControl;
import com.melsanor.model.LoadContext;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.util.Messages;
import com.melsanor.util.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Vue2DController class provides an API to interact with the current Vue file.
 */
public class Vue2DController {

    /** Reference to the parent controller from which the VueBean is obtained */
    private final VueBeanController beanController;

    private static final String currentLayerSetKey = "_CURRENT_LAYERSET_";
    private static final String currentLayerSetNameKey = "_CURRENT_LAYERSET_NAME_";
    private static final String layerModifiersKey = "LAYERMODIFIERS";
    private static final String layerSetModifiersKey = "LAYERSETMODIFIERS";

    /**
     * Creates a new Vue2DController
     * @param beanController owning parent
     */
    Vue2DController(VueBeanController beanController) {
        if (beanController == null) {
            throw new IllegalArgumentException("NULL VueBeanController");
        }
        this.beanController = beanController;
    }

    /**
     * Enumerates all of the current Entity definitions. 
     *
     * @param enumerator Vue2DEntityDefinitionEnumerator with callback implementation.
     * @return true if full list is enumerated.
     */
    public boolean enumEntityDefinitions(
        Vue2DEntityDefinitionEnumerator enumerator) {
        return getCurrentModel().enumEntityDefinitions(enumerator);
    }

    
    /**
     * Returns an Enumeration of the current Entity definition objects.
     * @return Enumeration of Vue2DEntityDefinition objects loaded.
     */
    public Enumeration getEntityDefinitions() {
        return getCurrentModel().getEntityDefinitions();
    }

    /**
     * Returns an EntityDefinition object that specifies the entity definition with the name defName.
     *
     * @param defName the name of the entity definition to return the object for.
     * @return the entity definition.
     */
    public Vue2DEntityDefinition getEntityDefinition(String defName) {
        return getCurrentModel().getEntityDefinition(defName);
    }

    /**
     * Enumerates all of the current entities. 
     *
     * @param enumerator Vue2DEntityEnumerator with callback implementation.
     * @return true if full list is enumerated.
     */
    public boolean enumEntities(Vue2DEntityEnumerator enumerator) {
        return getCurrentModel().enumEntities(enumerator);
    }

    /**
     * Returns an Enumeration of the current entities of the specified type.
     * @param defName the definition name of the entities.
     * @return Enumeration of Vue2DEntity objects.
     */
    public Enumeration getEntities(String defName) {
        return getCurrentModel().getEntities(defName);
    }

    /**
     * Returns an entity based on the specified index.
     * @param index index of the entity.
     * @return the Vue2DEntity object that matched.
     */
    public Vue2DEntity getEntity(int index) {
        return getCurrentModel().getEntity(index);
    }


    /**
     * Returns an entity based on the specified entity definition name entity type
     * and entity id search.
     * @param defName the definition name (type of entity) to search.
     * @param id entity id to search.
     * @return the Vue2DEntity object that matched.
     */
    public Vue2DEntity getEntity(String defName, String id) {
        return getCurrentModel().getEntity(defName, id);
    }

    /**
     * Returns the Vue2DSelector controller.
     * @return Vue2DSelector for current model.
     */
    public Vue2DSelector getSelector() {
        return getCurrentModel().getSelector();
    }


    /**
     * Returns the Vue2DHighlight controller.
     * @return Vue2DHighlight for current model.
     */
    public Vue2DHighlight getHighlight() {
        return getCurrentModel().getHighlight();
    }

    /** Get the Snap object.
     * @return Vue2DSnap for current model.
     */
    public Vue2DSnap getSnap() {
        return getCurrentModel().getSnap();
    }

    /**
     * Get the Vue2DDesignRuleChecker controller.
     * @return Vue2DDesignRuleChecker for current model.
     */
    public Vue2DDesignRuleChecker getDesignRuleChecker() {
        return getCurrentModel().getDesignRuleChecker();
    }

    public final void simplifyModel(PAN_CtlReleaseData pPage) {
        try {
            getVueBean().getDocument().simplifyModel(pPage);
        }
        catch(VueRemoteException e) {
            Messages.error("Exception while simplifying model.", e);
        }
    }

    /**
     * Returns a layer set.
     * @param name name of layer set
     * @return LayerSet with current definitions.
     */
    public LayerSet getLayerSet(String name) {
       
        Vue2DEntity entity = getCurrentModel().getEntity("LAYERSET", name);
        if (entity == null) {
            return null;
        }

        String layerModifiers   = (String)entity.getAttribute(layerModifiersKey);
        String layerSetModifiers   = (String)entity.getAttribute(layerSetModifiersKey);

        // Parse the layer modifiers to an array of PAN_LAYER objects.
        PAN_LAYER[] layers = parseLayers(layerModifiers);

        // Defaults
        int layerSetType = 1;
        PAN_CtlRange range = null;
        int flip = -1; // -1 means none specified

        // Parse the layer set modifiers, if present
        if (layerSetModifiers != null) {
            // The modifier text is lower-cased before parsing, so keys and values such as
            // "Partial" or "XY" match the lower-case literals compared below.
            Map attributes = StringUtil.parseAttributes(layerSetModifiers.toLowerCase());
        
            String type = (String)attributes.get("layersettype");
            // Any layersettype other than "partial", including a missing one, keeps the default
            // type 1 (full).
            if ("partial".equals(type)) {
                layerSetType = 2;
            }

            String flipS = (String)attributes.get("flip");
            if (flipS != null) {
                // An unrecognised flip value leaves flip at -1, which applyLayerSet treats as "do
                // not change the flip".
                if (flipS.equals("none")) flip = 0;
                else if (flipS.equals("x")) flip = 1;
                else if (flipS.equals("y")) flip = 2;
                else if (flipS.equals("xy")) flip = 3;
            }       

            String extents = (String)attributes.get("range");
            if (extents != null) {
                StringTokenizer st = new StringTokenizer(extents, ",");
                // Exactly four comma-separated numbers are required, read in the order left, top,
                // right, bottom; any other count aborts the whole lookup with an exception.
                if (st.countTokens() != 4) {
                    throw new IllegalArgumentException("Wrong layer set extents format");
                }
                
                double left = Double.parseDouble(st.nextToken());
                double top = Double.parseDouble(st.nextToken());
                double right = Double.parseDouble(st.nextToken());
                double bottom = Double.parseDouble(st.nextToken());
                // The constructor takes the values in the order left, bottom, right, top, so the
                // text "0,10,20,5" yields left 0, bottom 5, right 20, top 10.
                range = new PAN_CtlRange(left, bottom, right, top);
            }                
        }

        return new LayerSet(name, layers, layerSetType, range, flip);
    }

    /**
     * Get the Custom Entity controller.
     * @return Vue2DCustomEntities controller.
     */
    public Vue2DCustomEntities getCustomEntities() {
        return getCurrentModel().getCustomEntities();
    }

    /**
     * Returns the name of the custom layer set that is currently set for this document.
     * @return Custom layer set string, or null if none is set.
     */
    public String getCurrentLayerSet() {
        Vue2DEntity entity = getCustomEntities().getEntity("LAYERSET", currentLayerSetKey);

        if (entity == null) {
            return null;
        }

        return (String)entity.getAttribute(currentLayerSetNameKey);
    }

    /**
     * Sets the name of the current custom layer set for this document.
     * @param name name of custom layer set.
     */
    public void setCurrentLayerSet(String name) {
        Vue2DCustomEntities customEntities = getCustomEntities();
        Hashtable entityAttributes = new Hashtable(1);
        entityAttributes.put(currentLayerSetNameKey, name);
        // The marker is stored under a fixed key, so each call replaces the previously recorded
        // current layer set name.
        customEntities.addEntity("LAYERSET", currentLayerSetKey, entityAttributes);
    }

    /**
     * Adds a custom layer set for this document.
     * @param name name of new layer set.
     * @param layers array of layers to include in set.
     */
    public void addCustomLayerSet(String name, PAN_LAYER[] layers) {
        String layerModifiers = formatLayers(layers);

        Hashtable entityAttributes = new Hashtable();
        entityAttributes.put(layerModifiersKey, layerModifiers);
        getCustomEntities().addEntity("LAYERSET", name, entityAttributes);
    }

    /**
     * Removes a custom layer set from this document.
     * @param name name of layerset to remove.
     */
    public void removeCustomLayerSet(String name) {
        getCustomEntities().removeEntity("LAYERSET", name);
    }

    /**
     * Gets a custom layer set from this document.
     * @param name name of layerset to get.
     * @return LayerSet.
     */
    public LayerSet getCustomLayerSet(String name) {
        // The current layer set marker is not a custom layer set
        if (currentLayerSetKey.equals(name)) {
            return null;
        }
        
        Vue2DEntity entity = getCustomEntities().getEntity("LAYERSET", name);
        
        LayerSet layerSet = null;

        if (entity != null) {
            String layerModifiers = (String)entity.getAttribute(layerModifiersKey);
            PAN_LAYER[] layers = parseLayers(layerModifiers);
            layerSet = new LayerSet(name, layers);
        }
        
        return layerSet;
    }
        
        
    /**
     * Apply a layerset to the current document.
     * @param layerSet layerSet to apply.
     */
    public void applyLayerSet(LayerSet layerSet) {        
        PAN_LAYER[] layers = layerSet.getLayers();
  
        if (layers != null) {
            // A full layer set replaces every layer state; a partial one only edits the current
            // states and writes them back only when applyPartialSettings reports a change.
            if (!layerSet.isPartial()) {
                getVueBean().setLayersState(layers);
            }
            else {
                // Get the current settings
                PAN_LAYER[] layersState = getVueBean().getLayersState();
                // Apply the partial settings
                if (layerSet.applyPartialSettings(layersState)) {
                    getVueBean().setLayersState(layersState);
                }
            }
        }
        
        PAN_CtlRange range = layerSet.getExtents();
         
        if (range != null) {
            getVueBean().setViewExtents(range);
        }
        
        // Flip is applied only when the set specified one; -1 means unspecified.
        if (layerSet.getFlip() != -1) {
            getVueBean().setFlip(layerSet.getFlip());
        }        
    }


    /** parse layer modifiers into layers array */
    private PAN_LAYER[] parseLayers(String layerModifiers) {
        // Array of PAN_LAYER objects
        Vector layers = new Vector(); 

        // Gather all of the layers and store in layerModifiers 
        StringTokenizer st = new StringTokenizer(layerModifiers, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            PAN_LAYER layer = parseLayer(line);
            if (layer == null) {
                // A single unresolvable line makes the whole result null rather than a shorter
                // array; applyLayerSet then skips the layer step entirely.
                return null;
            }

            layers.addElement(layer);
        }
        
        // Convert back to an array and return
        PAN_LAYER[] layersArr = new PAN_LAYER[layers.size()];
        layers.copyInto(layersArr);
        return layersArr;
    }
            


    /**
     * Parses an individual layer string
     *        (<name>TAB[[V=T|F][,P=T|F][,C=###]][TAB])
     */
    private PAN_LAYER parseLayer  (String line) {
        boolean printable;
        int state, colour;
 
        String name = null;

        StringTokenizer st = new StringTokenizer(line, "\t");
        if (st.hasMoreTokens()) {
            name = st.nextToken();
        }

        // Get current state of layer 
        Vue2DEntity entity = getEntity("LAYER", name);
        
        if (entity == null) {
            // A name that is not a known LAYER entity, or an empty line with no name, yields null
            // and causes parseLayers to discard the whole set.
            return null;
        }

        // State: 1 = on, 0 = off, 2 = toggle
        state = ((Boolean)entity.getAttribute("VISIBILITY")).booleanValue() ? 1 : 0;
        printable = ((Boolean)entity.getAttribute("PRINTABLE")).booleanValue();
        colour = ((Integer)entity.getAttribute("COLOUR")).intValue();

        // Modify current state if needed
        if (st.hasMoreTokens()) {            
            StringTokenizer layerMods = new StringTokenizer(st.nextToken(), "=,");
            while (layerMods.hasMoreTokens()) {
                String type = layerMods.nextToken();
                // Modifiers come in type/data pairs; a type with no following value makes
                // nextToken throw NoSuchElementException.
                String data = layerMods.nextToken();

                if (type.equals("V")) { // Visibility modifier
                    if (data.equalsIgnoreCase("Toggle")) { // Toggled
                        // State 2 asks for a toggle of the layer's visibility, and only the word
                        // "Toggle" (any case) selects it.
                        state = 2;
                    } else {
                        // Any value other than "T", including "t", turns the layer off.
                        state = data.equals("T") ? 1 : 0;
                    }
                } else if (type.equals("P")) { // Printable modifier
                    printable = data.equals("T");
                } else if (type.equals("C")) {
                    // The colour is parsed as a long and then truncated to int, so values above
                    // the int range wrap instead of failing.
                    colour = new Long(data).intValue();
                } 
            }
        }

        // Create PAN_LAYER for above data
        PAN_LAYER layer = new PAN_LAYER(0, null, 0, 0, 0);
        
        layer.setName (name);
        // The id is taken from the live layer state by name; -1 means no matching layer was found
        // or no state is available.
        layer.setID(findLayerId(layer));
        layer.setState(state);
        layer.setPrintable(printable);
        layer.setColor(colour);
        
        return layer;
    }
        
    /** Matches layer name and id */
    private long findLayerId(PAN_LAYER layer) {
        PAN_LAYER[] layersState = getVueBean().getLayersState();

        if (layersState != null) {
            long id = -1;

            for (int i = 0; i < layersState.length; i++){
                if (layer.getName().equals(layersState[i].getName())) { // Match found?
                    id = layersState[i].getID(); 
                    break;
                }
            }
            return id;
        } else {
            return -1;
        }
    }
    /**
     * Formats an array of PAN_LAYER objects to a string of the format:
     * LAYER[[TAB][V=T|F][,P=T|F][,C=###]][TAB]\n
     */
    private String formatLayers(PAN_LAYER[] layers) {
        String layerModifiers = "";
        
        for (int i=0; i < layers.length; i++) {
            layerModifiers += formatLayer(layers[i]) + "\n";
        }
        
        return layerModifiers;
    }

    /**
     * Formats a single PAN_LAYER to a string of the format:
     * LAYER[TAB][V=T|F][,P=T|F][,C=###]
     */
    private String formatLayer(PAN_LAYER layer) {
        String layerModifiers = "";
        String name = layer.getName();
        // Only state 1 is written as visible; a toggle state (2) is saved as V=F, so toggles do
        // not survive a save and reload.
        boolean v = layer.getState() == 1;
        boolean p = layer.isPrintable();
        long c = layer.getColor();

        layerModifiers = name + "\t";
        layerModifiers += "V=" + (v ? "T" : "F") + ",";
        layerModifiers += "P=" + (p ? "T" : "F") + ",";
        // The colour is written in decimal, which matches the C= parser in parseLayer.
        layerModifiers += "C=" + c;

        return layerModifiers;
    }

    /**
     * Returns the minimum distance between two entities.
     * @param std Vec2DMinimumDistance object specifieng details of entities.
     * @return a new object containing the results of the process.
     */
    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance std) {
        return getCurrentModel().getMinimumDistance(std);
    }

    /**
    * Returns the minimum acute angle between two vectors, a cable and a vector or two cables.
    * @param sExpression expression containing two vectors or cables.
    * @return minimum acute angle between two vectors, a cable and a vector or two cables.
    */
    public double getMinAcuteAngle(String  sExpression) {
        return getCurrentModel().getMinAcuteAngle(sExpression);
    }

    public void setEntityAttributes(String[] entityType, Hashtable[] entityAttributes) {
        getCurrentModel().setEntityAttributes(entityType, entityAttributes);
    }

    public void forceEntityListLoad(String[] definitionNames) {
        try {
            getCurrentModel().forceEntityListLoad(definitionNames);
        }
        catch(IllegalStateException e) {
            // An IllegalStateException means the current page has no 2D model; the document is
            // restored and the load is not retried.
            this.beanController.notifyAndRestoreDoc(null);
        }
    }

    // =================== Private Helpers =====================
    /**
     * Get the current Vue2DModel from the current page.
     * @returns the Vue2DModel if the current page contains one or throws an IllegalStateException.
     */
    private Vue2DModel getCurrentModel() {
        LoadContext context = getVueBean().getDocument().getCurrentPage().getModel();
        // Any page whose model is not a Vue2DModel causes an IllegalStateException, which several
        // public callers catch to restore the document.
        if (context != null && context instanceof Vue2DModel) {
            return (Vue2DModel)context;
        }
        throw new IllegalStateException("Current page is not 2D");
    }
    
    /**
     * Get the Vue2DModel for the specified page.
     * @param pageNum the number of the page to get the Vue2DModel of.
     * @return the Vue2DModel of the specified page.
     */
    Vue2DModel getPageModel(int pageNum) {
        // The current page is served directly from the live model, bypassing the page cache.
        if (pageNum == getVueBean().getPage()) {
            return getCurrentModel();
        }
        VueDocument document = getVueBean().getDocument();
        
        // If the page is not cached, wait until it is fully loaded.
        if (document.getCachedPage(pageNum) == null) {
            try {
                document.loadPage(pageNum);
                // Loading a page that is not cached is blocking; if it fails, the document is
                // restored and the lookup below may return null.
                document.getCachedPage(pageNum).triggerLoad(false);
            }
            catch(VueRemoteException e) {
                Messages.error("Page load error", e);
                getVueBean().getController().notifyAndRestoreDoc(e);
            }
        }
        
        // Other pages.
        Page page = document.getCachedPage(pageNum);
        if (page != null) {
            return (Vue2DModel)page.getModel();
        }
        return null;
    }
    
    /**
     * Get the current VueBean object.
     * @return the VueBean of the current document
     */
    private final VueBean getVueBean() {
        return beanController.getVueBean();
    }
    
    /**
     * Get the DocumentControl object of the current document.
     * @return the DocumentControl object 
     */
    private final DocumentControl getFileModel() {
        return getVueBean().getDocument().getFileControl();
    }
    

    public void releaseCachedData(int nBufferValue) {
        getCurrentModel().releaseCachedData(nBufferValue);
    }
    
    public DRCViolation[] getDRCViolationDetails(DRCViolation[] violations){
        try {
            // A null input returns null without contacting the server; a remote failure is logged
            // and also returns null.
            return (violations != null ? getFileModel().fileGetDRCViolationDetails(violations) : null);
        }
        catch(VueRemoteException e) {
            Messages.error("Exception while get violation entities.", e);
        }
        return null;
    }
    
    public DRCViolation[] getDesignRuleViolations(DRCRequest parameters, TaskProgressListener callback) {
        // Two attempts are made: after the first IllegalStateException the document is restored
        // and the query is retried once; a second failure returns null.
        for (int i = 0; i < 2; i++) {
            try {
                return getDesignRuleChecker().getViolations(parameters, callback);
            }
            catch(IllegalStateException e) {
                this.beanController.notifyAndRestoreDoc(null);
            }
        }
        return null;
    }

    /** 
     * Highlights the specified entities in the current page. 
     *
     * @param entitiesToShow an array of entities to highlight.
     */
    public void setHighlight(Vec2DShowEntity[] entitiesToShow) {
        try {
            getFileModel().fileSetHighlight(entitiesToShow);
        }
        catch (Exception e){
            // Highlight failures are ignored
        }
    }

    public boolean exportBOM(String filename, String format, String[] attributes, boolean useServer, Object[] vecResults_IN) {
        if (filename == null || filename.trim().equals("")) {
            return false;
        }
        
        if (format == null || format.trim().equals("")) {
            return false;
        }

        format = format.toLowerCase();
        if (!(format.equals("pdx") || format.equals("csv"))) {
            Messages.error("Unrecognized export format");
            return false;
        }
        
        if ((attributes == null) || (attributes.length == 0)) {
            return false;
        }
        
        Object[] bom = vecResults_IN;
        // A caller-supplied result is exported as is; the BOM is built only when none is given.
        if (bom == null) {
            if (useServer) {
                bom = generateBOM(attributes, true);
            }
            else {
                bom = buildBOM(attributes);
            }
        }

        // Only the server path can return null here, after a remote failure; the local build
        // always returns an array.
        if (bom == null) {
            Messages.error("Cannot generate bill of material.");
            return false;
        }
        
        PrintWriter out = null;
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            Writer writer = null;
            ZipOutputStream zos = null;

            // If it is pdx, then the stream must be zipped.
            if (format.equals("pdx")) {
                zos = new ZipOutputStream(fos);
                ZipEntry zipEntry = new ZipEntry("pdx.xml");
                zos.putNextEntry(zipEntry);
                writer = new OutputStreamWriter(zos);
            }
            else { // csv
                writer = new OutputStreamWriter(fos);
            }
            writer = new BufferedWriter(writer);
            out = new PrintWriter(writer);
            if (format.equals("pdx")) {
                writePdx(bom, out, attributes);
            }
            else {
                writeCsv(bom, out, attributes);
            }
            if (zos != null) {
                // The zip entry is closed before the writer so the entry data is complete before
                // closing the stream finishes the archive.
                zos.closeEntry();
            }
            // Closing the PrintWriter also closes the buffered writer, the zip stream and the file
            // stream below it.
            out.close();
        }
        catch (IOException ioe) {
            Messages.error("Exception while export EDA bill of material.", ioe);
            if (out != null) {
                out.close();
            }
            return false;
        }
        return true;
    }

    /**
     * Build the bill of material without using the server.
     * @param attrNames array containing the attribute names to use when building and comparing groups.
     * @return array of Object arrays of the form <combined attrs>, <array of RefDes> 
     */
    private Object[] buildBOM(String[] attrNames) {
        // Get a vector of Component Instance
        Enumeration entities = getEntities("Component Instance");
        Vector groups = new Vector();
        boolean exported; // Set when the entity has a value for any of the attributes

        while (entities.hasMoreElements()) {
            Vue2DEntity entity = (Vue2DEntity)entities.nextElement();
            
            //  Check to see if any of the element being exported has a value
            exported = false;
            for (int i = 0; i < attrNames.length; i++) {
                Object attr = entity.getResolvedAttribute(attrNames[i]);
                // Components are included only if at least one requested attribute is non-null and
                // non-empty; fully blank components are left out of the BOM.
                if ((attr == null) || (attr.toString().equals(""))) {
                    continue;
                }
                else {
                    exported = true;
                    break;
                }
            }    
            
            if (exported) {
                groupEntity(groups, entity, attrNames);
            }
        }
        // Now loop thru the groups and summerize each group.
        Object[] bom = new Object[groups.size()];
        for (int i = 0; i < bom.length; i++) {
            Vector group = (Vector) groups.elementAt(i);
            Object[] report = summarizeGroup(group, attrNames);
            bom[i] = report;
        }
        return bom;
    }
    
    /**
     * Helper function for buildBOM.
     * This function will add element into groups based on the attributes specifying in 
     * attrNames. If no proper group exist, it will create a new group and store the 
     * element in it and add it to groups. Otherwise, it will add the element to the 
     * existing group (after checking for duplicate entry).
     * @param groups vector containing vector of grouped entities
     * @param entity element to be grouped
     * @param attrNames array of attribute names to use when comparing 
     * for grouping. 
     */
    private void groupEntity(Vector groups, Vue2DEntity entity, String[] attrNames) {
        boolean added = false;
        for (int i = 0; i < groups.size(); i++) {
            Vector group = (Vector) groups.elementAt(i);
            Vue2DEntity sample = (Vue2DEntity) group.elementAt(0);
            // Each group is matched against its first member, so grouping relies on attribute
            // equality being consistent across all members.
            if (sameAttributes(sample, entity, attrNames)) {

                // Add entity if it is not already added.
                // (This is possible due duplicate refdes).
                boolean dup = false;
                for (int k = 0; k < group.size(); k++) {
                    Vue2DEntity dupEntity = (Vue2DEntity) group.elementAt(k);
                    if (sameRefDes(entity, dupEntity)) {
                        dup = true;
                        break;
                    }
                }
                // A component whose RefDes already appears in the matching group is not counted
                // again, and the item quantity drops accordingly.
                if (!dup) group.addElement(entity);
                added = true;
                break;
            } 
        }
        if (!added) { // New group
            Vector newGroup = new Vector();
            newGroup.addElement(entity);
            groups.addElement(newGroup);
        }
    }

    /**
     * This function will check to see if the two entities have the same value 
     * associated with each attribute name given.
     * @param e1 first entity to check
     * @param e2 second entity to check
     * @param attrNames names of attribute to compare 
     * @return true is the two entities have the same values for the attributes 
     * else false.
     */
    private boolean sameAttributes(Vue2DEntity e1, Vue2DEntity e2, String[] attrNames) {
        for (int i = 0; i < attrNames.length; i++) {
            if (!e1.hasSameAttribute(e2, attrNames[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Helper function for groupEntity(). It checks to see if the e1 has the same
     * RefDes as e2. 
     * @param e1 entity object to check
     * @param e2 entity object to check
     * @return true if they have the same RefDes else false.
     */
    private boolean sameRefDes(Vue2DEntity e1, Vue2DEntity e2) {
        Object o1 = e1.getResolvedAttribute("RefDes");
        Object o2 = e2.getResolvedAttribute("RefDes");
        // Two missing RefDes values count as equal, so only one component without a RefDes is kept
        // per group.
        if (o1 == null && o2 == null) {
            return true;
        }
        else if (o1 == null || o2 == null) {
            return false;
        }
        else {
            return o1.toString().equals(o2.toString());
        }
    }
    
    /**
     * Helper function for buildBOM.
     * This function will summerize a group into an Object array of two elements.
     * Element one contains the union of the attributes specified in attrName.
     * Element two contains an array of RefDes. (Used to store the report 
     * information for buildBOM()).
     * @param group vector containing vector of Vue2DEntity.
     * @param attrNames array of attribute names. 
     * @return an array of Objects storing the summerized group information.
     */
    private Object[] summarizeGroup(Vector group, String[] attrNames) {
        Object[] summerizeGroup = new Object[2];
        Object[] summerize = new Object[attrNames.length];
        Vue2DEntity sample = (Vue2DEntity) group.elementAt(0);
        for (int i = 0; i < attrNames.length; i++) {
            // The group's attribute values come from its first member; the others are equal for
            // these attributes by construction.
            Object attr = sample.getResolvedAttribute(attrNames[i]);
            summerize[i] = attr;
        }
        summerizeGroup[0] = summerize;
        String[] refdesCol = new String[group.size()];
        for (int i = 0; i < group.size(); i++) {
            Vue2DEntity e = (Vue2DEntity) group.elementAt(i);
            // This cast fails if RefDes resolves to a non-String value.
            refdesCol[i] = (String) e.getResolvedAttribute("RefDes");
        }
        summerizeGroup[1] = refdesCol;
        return summerizeGroup;
    }


    private static String padNumber(int n, int width) {
        String number = String.valueOf(n);
        while (number.length() < width) {
            // Numbers already wider than the width are left unchanged; for example, padNumber(7,
            // 4) gives "0007" and padNumber(12345, 4) gives "12345".
            number = "0" + number;
        }
        return number;
    }
    
    private static String randomDocumentId() {
        // This produces five random four-digit blocks joined by dashes, for example
        // "0421-9980-0003-5512-7777"; the value is not checked for uniqueness.
        String result = padNumber((int)(Math.random() * 10000f), 4); 
        result += "-" + padNumber((int)(Math.random() * 10000f), 4);
        result += "-" + padNumber((int)(Math.random() * 10000f), 4);
        result += "-" + padNumber((int)(Math.random() * 10000f), 4);
        result += "-" + padNumber((int)(Math.random() * 10000f), 4);
        return result;
    }
    
    private static String formatDateTime(Calendar cal) {
        String result = padNumber(cal.get(Calendar.YEAR), 4); 
        // Calendar months start at 0, so one is added to give 1 to 12.
        result += "-" + padNumber(cal.get(Calendar.MONTH) + 1, 2);
        result += "-" + padNumber(cal.get(Calendar.DATE), 2); 
        result += " " + padNumber(cal.get(Calendar.HOUR_OF_DAY), 2);
        result += ":" + padNumber(cal.get(Calendar.MINUTE), 2);
        result += ":" + padNumber(cal.get(Calendar.SECOND), 2);
        return result;
    }
    
    private static String randomItemId() {
        String result = padNumber((int)(Math.random() * 100f), 2); 
        result += "-" + padNumber((int)(Math.random() * 10000f), 4);
        return result;
    }

    private static String randomUniqueItemId() {
        String result = "ITEM.";
        // The result starts with "ITEM.-" and is followed by 8 and then 7 padded random digits,
        // for example "ITEM.-00012345" plus "0006789".
        result += "-" + padNumber((int)(Math.random() * 100000000f), 8);
        result += padNumber((int)(Math.random() * 10000000f), 7);
        return result;
    }

    /** Escapes a value for use inside a quoted XML attribute. */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // The ampersand must be replaced first; otherwise the ampersands added by the later
        // replacements would be escaped again.
        text = text.replace("&", "&amp;");
        text = text.replace("<", "&lt;");
        text = text.replace(">", "&gt;");
        text = text.replace("'", "&apos;");
        return text.replace("\"", "&quot;");
    }

    private String downloadDtd() {
        String dtd = null;
        try {
            byte[] pdxDtd = getVueBean().getServerControl().sessionDownloadServerFile("pdx.dtd", null);
            dtd = new String(pdxDtd);
        }
        catch(VueRemoteException e) {
            Messages.error("Failed to download pdx.dtd from server", e);
        }
        return dtd;
    }
    
    private void writePdx(Object[] bom, PrintWriter out, String attrNames[]) {
        int indent = 0;

        // Values for attributes.
        Object[] values = null;
        writeLine(out, "<?xml version='1.0'?>", indent);
        String pdxDtd = downloadDtd();
        if (pdxDtd != null) {
            // The downloaded DTD text goes right after the XML declaration; if the download fails,
            // it is left out and the export still goes ahead.
            out.print(pdxDtd);
        }
        writeLine(out, "<?pdx_version 1.0?>", indent);
        writeLine(out, "<ProductDataeXchangePackage", indent);
        indent+=2;
        Calendar cal = Calendar.getInstance();
        String now = formatDateTime(cal);
        writeLine(out, "thisDocumentGenerationDateTime='" + now + "'", indent);
        writeLine(out, "thisDocumentModificationDateTime='" + now + "'", indent);
        writeLine(out, "thisDocumentIdentifier='" + randomDocumentId() + "'>", indent);
        writeLine(out, "<Items>", indent);
        indent+=2;
        writeLine(out, "<Item isTopLevel='Yes'", indent);
        indent+=2;
        writeLine(out, "itemIdentifier='" + randomItemId() + "'", indent);
        writeLine(out, "itemUniqueIdentifier='" + randomUniqueItemId() + "'>", indent);
        writeLine(out, "<BillOfMaterial>", indent);
        indent+=2;
        
        // Here we generate the random numbers for each line items for later use.
        Hashtable itemIds = new Hashtable();
        Hashtable itemUniqueIds = new Hashtable();
        for (int i = 0; i < bom.length; i++) {
            Object[] reportEntry = (Object[]) bom[i];
            Object[] refdes = (Object[]) reportEntry[1];
            // The ids are generated once per BOM line and stored by index, so the
            // BillOfMaterialItem and the matching non-top-level Item share the same identifiers.
            String id = randomItemId();
            String uniqId = randomUniqueItemId();
            itemIds.put(new Integer(i), id);
            itemUniqueIds.put(new Integer(i), uniqId);
            
            writeLine(out, "<BillOfMaterialItem", indent);
            indent+=2;
            writeLine(out, "billOfMaterialItemIdentifier='" + id + "'", indent);
            writeLine(out, "billOfMaterialItemUniqueIdentifier='" + uniqId + "'", indent);
            writeLine(out, "itemQuantity='" + refdes.length + "'>", indent);
            writeLine(out, "<ReferenceDesignators>", indent);
            indent+=2; 
            Object refdesName;
            for (int j = 0; j < refdes.length; j++) {
                refdesName = refdes[j];
                writeLine(out, "<ReferenceDesignator referenceDesignatorName='" + escapeXml(refdesName)  + "'/>", indent);
            }
            indent-=2;
            writeLine(out, "</ReferenceDesignators>", indent);
            indent-=2;
            writeLine(out, "</BillOfMaterialItem>", indent);
        }
        
        indent-=2;
        writeLine(out, "</BillOfMaterial>", indent);
        indent-=2;
        writeLine(out, "</Item>", indent);
        for (int i = 0; i < bom.length; i++) {
            Object[] reportEntry = (Object[]) bom[i];
            
            values = (Object[]) reportEntry[0];
            
            writeLine(out, "<Item isTopLevel='No'", indent);
            indent+=2;
            String id = (String) itemIds.get(new Integer(i));
            String uniqId = (String) itemUniqueIds.get(new Integer(i));
            writeLine(out, "itemIdentifier='" + id + "'", indent);
            writeLine(out, "itemUniqueIdentifier='" + uniqId + "'", indent);
            String desc = "";
            for (int j = 0; j < attrNames.length; j++) {
                String value = (values[j] != null ? values[j].toString() : "");
                if (value.length() > 0) {
                    // A separator is added before every non-empty value except the first
                    // attribute, so a blank first attribute makes the description begin with ", ".
                    if (j > 0) {
                        desc += ", ";
                    }
                    desc += value;
                }
            }
            
            writeLine(out, "description='" + escapeXml(desc) + "'>", indent);
            writeLine(out, "<AdditionalAttributes groupLabel='Melsanor'>", indent);
            indent+=2;
            String name;
            for (int j = 0; j < attrNames.length; j++) {
                name = attrNames[j]; 
                writeLine(out, "<AdditionalAttribute name='" + escapeXml(name) + "' " + "value='" + escapeXml(values[j] != null ? values[j] : "") + "'/>", indent);
            }
            indent-=2;
            writeLine(out, "</AdditionalAttributes>", indent);
            indent-=2;
            writeLine(out, "</Item>", indent);
        }
        indent-=2;
        writeLine(out, "</Items>", indent);
        indent-=2;
        writeLine(out, "</ProductDataeXchangePackage>", indent);
        out.flush();
    }

    private void writeLine(PrintWriter out, String s, int indent) {
        for (int i = 0; i < indent; i++) {
            // Indentation uses one space per unit; callers change it in steps of 2.
            s = " " + s;
        }
        out.println(s);
    }
    
    private void writeCsv(Object[] bom, PrintWriter out, String[] attrNames) {
        String header = "Count,";
        for (int i = 0; i < attrNames.length; i++) {
            header += attrNames[i] + ",";
        }
        header += "RefDes";
        out.println(header);
        for (int i = 0; i < bom.length; i++) {
            Object[] reportEntry = (Object[]) bom[i];
            Object[] values = (Object[]) reportEntry[0];
            Object[] refdes = (Object[]) reportEntry[1];
            // The first column is the item count, that is, the number of RefDes values in the
            // group, which matches the "Count" header.
            String line = refdes.length + ",";
            for (int j = 0; j < values.length; j++) {
                if (values[j] != null) {
                    // Point values are written as "(x)(y)" so that they take one column without
                    // commas.
                    if (values[j] instanceof PAN_CtlPoint) {
                        PAN_CtlPoint pt = (PAN_CtlPoint) values[j];
                        line += "(" + pt.x + ")" + "(" + pt.y + "),";
                    }
                    else {
                        if (values[j].toString().indexOf(',') != -1) {
                            // Values that contain a comma are enclosed in double quotes; embedded
                            // quotes are not escaped.
                            line += "\"" + values[j] + "\",";
                        }
                        else {
                            line += values[j] + ",";
                        }
                    }
                }
                else {
                    line += ",";
                }
            }
            for (int j = 0; j < refdes.length; j++) {
                if (refdes[j] != null) {
                    // RefDes values share the last column, separated by spaces; a null skips its
                    // entry but can still leave a trailing space.
                    line += refdes[j] + (j == (refdes.length - 1) ? "" : " ");
                }
            }
            out.println(line);
        }
        out.flush();
    }

    /**
     * Queries the server for the attributes that may be used in the bill of material.
     *
     * @param varFilter filter flag passed to the server
     * @returns an array of objects storing the results, or null on error
     */
    public Object[] getBOMAttributes(boolean varFilter) {
        Object[] vecResults_OUT = null;          
        try {
            vecResults_OUT = getFileModel().fileGetBOMAttributes(varFilter, null);
        }
        catch (VueRemoteException ve){
            // On a remote failure the document is restored and null is returned.
            this.beanController.notifyAndRestoreDoc(ve);
        }
        return vecResults_OUT;
    }
   
    public Object[] generateBOM(String[] attributes, boolean useServer) {
        if (!useServer) {
            return buildBOM(attributes);
        }
        Object[] vecResults_OUT = null;          
        try {
            vecResults_OUT = getFileModel().fileGetBOM(attributes, useServer, null);
            if (vecResults_OUT == null){
                // A null server reply is turned into an empty array so that a successful empty
                // result can be told apart from a failure, which returns null.
                vecResults_OUT = new Object[0];
            }
        }
        catch (VueRemoteException ve){
            this.beanController.notifyAndRestoreDoc(ve);
        }
        return vecResults_OUT;
    }

    public Enumeration getEntityDefinitions(int page) {
        return getPageModel(page).getEntityDefinitions();
    }


    
    public Enumeration getDesignEntityDefinitions() {
        int[] pages = getCurrDesignSchPages();
        return new Vue2DEntityDefinitionEnumeration(this,pages);
    }


    
    public Vue2DEntityDefinition getDesignEntityDefinition(String defName) {
        Vue2DEntityDefinition definition = null;
        int[] pages = getCurrDesignSchPages();
        for (int i = 0; pages != null && i < pages.length; i++) {
            definition = getPageModel(pages[i]).getEntityDefinition(defName);
            if (definition != null) {
                break;
            }
        }
        return definition;
    }


    
    public boolean enumDesignEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) {
        int[] pages = getCurrDesignSchPages();
        boolean completed = true;
        for (int i = 0; pages != null && i < pages.length; i++) {
            Vue2DModel model = getPageModel(pages[i]);
            // The result is true only if every page was enumerated fully; later pages are still
            // enumerated after one returns false.
            completed &= model.enumEntityDefinitions(enumerator);
        }
        return completed;
    }


    
    public Enumeration getDesignEntities(String defName) {
        int[] pages = getCurrDesignSchPages();
        return new Vue2DFilteredEnumeration (this, pages,defName);

    }


    // Note: this method may return null when the entity list is still loading
    Enumeration getEntitiesOnPage(int page, String defName) {
        Vue2DModel model = getPageModel(page);
        
        if (model.getEntityDefinition(defName) != null) {
            if (page == getVueBean().getPage()) {
                // The current page goes through getEntities, which resolves the live model of the
                // displayed page.
                return getEntities(defName);
            }
            Enumeration elements = model.getEntities(defName);
            // A null list means the entities of this non-current page are not loaded yet, so a
            // background load is started and null is returned for now.
            if (elements == null) {
                // Trigger the download of this page in the background
                getVueBean().getDocument().getCachedPage(page).triggerLoad(false);
            }            
            return elements;
        }
        return null;
    }


    public void forceEntityListLoad(int page, String[] definitionNames) {
        if (getVueBean().getPage() == page) {
            forceEntityListLoad(definitionNames);
        }
        else {
            Vue2DModel model = getPageModel(page);
            boolean loaded = true;
            for (int i = 0; i < definitionNames.length; i++) {
                if (model.getEntityDefinition(definitionNames[i]) != null) {
                    // Definitions absent from this page are ignored; only definitions that exist
                    // but have no loaded entity list trigger a background load.
                    if (model.getEntities(definitionNames[i]) == null) {
                        loaded = false;
                    }
                }
            }
            if (!loaded) {
                // Trigger the download of this page in the background
                getVueBean().getDocument().getCachedPage(page).triggerLoad(false);
            }
        }
    }
    

    public boolean enumDesignEntities(Vue2DEntityEnumerator enumerator) {
        int[] pages = getCurrDesignSchPages();
        boolean completed = true;
        for (int i = 0; pages != null && i < pages.length; i++) {
            Vue2DModel model = getPageModel(pages[i]);
            int currentPage = getVueBean().getPage();
            if (pages[i] == currentPage) {
                completed &= enumEntities(enumerator);
            }
            else {
                boolean done = model.enumEntities(enumerator);
                // An incomplete enumeration of another page starts a background load, and the
                // overall result becomes false.
                if (!done) {
                    // Trigger the download of this page in the background
                    getVueBean().getDocument().getCachedPage(pages[i]).triggerLoad(false);
                }
                completed &= done;
            }
        }
        return completed;
    }
    
    public int[] getCurrDesignSchPages() {
        int page = getVueBean().getPage();
        EDADesignInfo info = getVueBean().getDocument().getDesignInfo();
        // With no design information there are no design pages; the Design* lookup methods treat
        // a null result as no pages.
        if (info == null) {
            return null;
        }
        Enumeration en = info.getDesigns();
        int[] pages = null;
        while (en.hasMoreElements()) {
            EDADesignInfo.Design design = (EDADesignInfo.Design) en.nextElement();
            int[] schPages = design.getSchematicPages();
            if (schPages != null) {
                for (int i = 0; i < schPages.length; i++) {
                    // The pages chosen are those of the design whose schematic pages include the
                    // current page; when several designs match, the last one wins.
                    if (schPages[i] == page) {
                        pages = schPages;
                        break;
                    }
                }
            }
        }
        return pages;
    }

    // Accessors used by the design enumerations
    static Vue2DModel getPageModel(Vue2DController controller, int page) {
        return controller.getPageModel(page);
    }

    static Enumeration getEntitiesOnPage(Vue2DController controller, int page, String defName) {
        return controller.getEntitiesOnPage(page, defName);
    }
}
