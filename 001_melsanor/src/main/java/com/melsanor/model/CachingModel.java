/*
 * Presents a page as a 2D entity model: almost every model query is forwarded to an entity model
 * built over this page, which owns the entities, definitions, selection and storage. Loader output
 * enters through start, where page data goes to the superclass and entity lists are loaded under a
 * private lock whose waiters are then woken. Each constructor calls cancel to apply the viewer
 * profile's highlight and snap settings before use. Embedded pages take highlight, type visibility
 * and type names from their parent model. The class also maps layer ids to physical-layer indexes
 * and splits a storage amount between the delegate and the superclass.
 */
package com.melsanor.model;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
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
import com.melsanor.jvue2d.impl.EntityModel;
import com.melsanor.util.EntityHandle;
import com.melsanor.util.Interruptable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.view.HighlightRenderer;
import com.melsanor.view.RenderTarget;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CachingModel extends EnhancedCmfPage implements Vue2DModel {

  /**
   * Monitor guarding entity-list loading in start; lockOf hands it out so that code waiting on it
   * is woken by the notifyAll there.
   */
  private final Object lock = new Object();
  /**
   * Receives nearly every model call; it is created with this page, so it can call back into it.
   */
  private EntityModel delegate;

  CachingModel(Page parent, ImageLoader loader, boolean showProgress) {
    super(parent, loader, showProgress);
    delegate = new EntityModelAdapter(this);
    // Applies the profile's settings and clears selection, so the page, document and viewer bean
    // must already be reachable from the superclass constructor.
    cancel();
  }

  CachingModel(CachingModel parent, ImageLoader loader) {
    super(parent, loader);
    delegate = new EntityModelAdapter(this);
    // For an embedded page, getHighlight resolves to the parent, so this call also resets the
    // parent's highlight mode and color.
    cancel();
  }

  @Override
  public void cancel() {
    EcadConfiguration config = new EcadConfiguration();
    config.setProfile(getPage().getDocument().getVueBean().getProfile());

    // A selection-highlight setting of 1 leaves the color null; any other value uses the
    // configured selection color.
    boolean isColorHighlight = (config.getSelectionHighlight() == 1);
    int highlightMode = config.getHighlightMode();
    getHighlight().setMode(highlightMode);
    Color color = (isColorHighlight ? null : new Color(config.getSelectionColor()));
    getHighlight().setColor(color);

    getSelector().setSnapRadius(config.getSnapRadius());
    getSelector().setSnapLimit(config.getSnapLimit());

    // Clearing happens after the new settings are in place, so later highlighting uses them.
    delegate.clearSelectionAndHighlight();
  }

  void loadData(byte[] data) {
    delegate.loadDefinitions(data);
  }

  @Override
  public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator e) {
    return delegate.enumEntityDefinitions(e);
  }

  @Override
  public Enumeration getEntityDefinitions() {
    return delegate.getEntityDefinitions();
  }

  @Override
  public Vue2DEntityDefinition getEntityDefinition(String type) {
    return delegate.getEntityDefinition(type);
  }

  @Override
  public boolean enumEntities(Vue2DEntityEnumerator e) {
    return delegate.enumEntities(e);
  }

  @Override
  public Enumeration getEntities(String type) {
    return delegate.getEntities(type);
  }

  @Override
  public Vue2DEntity getEntity(String type, String name) {
    return delegate.getEntity(type, name);
  }

  @Override
  public Vue2DEntity getEntity(int handle) {
    return delegate.getEntity(handle);
  }

  @Override
  public Vue2DSelector getSelector() {
    return delegate.getSelector();
  }

  @Override
  public Vue2DHighlight getHighlight() {
    // Embedded pages use the parent's highlight.
    CachingModel parent = (CachingModel) getParent();
    // Note: if parent is null, this model's own highlight is used
    return (parent != null ? parent : this).delegate.getHighlight();
  }

  @Override
  public Vue2DSnap getSnap() {
    return delegate.getSnap();
  }

  @Override
  public Vue2DDesignRuleChecker getDesignRuleChecker() {
    return delegate.getDesignRuleChecker();
  }

  @Override
  public void releaseCachedData(int packageId) {
    delegate.releaseCachedData( packageId);
  }

  @Override
  public Vue2DCustomEntities getCustomEntities() {
    return delegate.getCustomEntities();
  }

  public Vec2DLoader getLoader() {
    // Throws ClassCastException if the page was given a loader that is not a Vec2DLoader.
    return (Vec2DLoader) super.getLoader();
  }

  public int getPageNumber() {
    return delegate.getPageNumber();
  }

  /**
   * Handles an object delivered by the loader, then refreshes.
   */
  public void start(Object o, Interruptable interruptable, boolean done) {
    if (o instanceof EntityLoadResult) {
      EntityLoadResult res = (EntityLoadResult) o;
      if (res != null) {
        // Type 1 is page data for the superclass and type 2 carries entity lists; any other type
        // is ignored apart from the refresh below.
        switch (res.getType()) {
        case 1:
          super.start(res, interruptable, done);
          break;

        case 2:
          // critical section
          synchronized (getLock()) {
            delegate.loadEntityLists(res.getEntityLists());
            // notifyAll must run while holding the monitor, and it runs only after the lists are
            // fully loaded, so woken threads see complete lists.
            getLock().notifyAll();
          }
          break;
        }
      }
    } else {
      super.start(o, interruptable, done);
    }

    notifyLoaded();  // refresh regardless of the object's type
  }

  private Object getLock() {
    return lock;
  }

  public RenderTarget getViewHost() {
    // A new renderer is built on every call; none is kept.
    return new HighlightRenderer();
  }

  public double getMinAcuteAngle(String netName) {
    return delegate.getMinAcuteAngle(netName);
  }

  public void setEntityAttributes(String[] entityTypes, Hashtable[] attrTables) {
    delegate.setEntityAttributes(entityTypes, attrTables);
  }

  public void forceEntityListLoad(String[] entityTypes) {
    delegate.forceEntityListLoad(entityTypes);
  }

  public void suspend() {
    super.suspend();
    // The delegate is reset after the superclass suspends.
    delegate.reset();
  }

  public void interrupt() {
    // The delegate's storage is cleared before the superclass handles the interrupt.
    delegate.clearStorage();
    super.interrupt();
  }

  public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance request) {
    return delegate.getMinimumDistance(request);
  }

  public boolean[] getFilterFlags() {
    // An embedded page reports its parent's visibility flags, matching the type names from
    // getEntityTypeNames.
    CachingModel parent = (CachingModel) getParent();
    // Note: if parent is null, this model's own flags are used
    return (parent != null ? parent : this).delegate.getTypeVisibility();
  }

  public String[] getEntityTypeNames() {
    CachingModel parent = (CachingModel) getParent();
    // Note: if parent is null, this model's own names are used
    return (parent != null ? parent : this).delegate.getTypeNames();
  }

  /**
   * Fills in each hit whose handle is valid: the type name comes from the type index inside the
   * handle, so typeNames must cover every index in use; the entity name is taken from the entity;
   * a missing hit point is taken from the entity's Location attribute.
   */
  protected Pan2DHitInfo[] postProcessHits(String[] typeNames, Pan2DHitInfo[] hits) {
    PAN_CtlFileInfo info = getPage().getDocument().getVueBean().getFileInfo();
    PAN_CtlPoint offset = info.getInsertion().offset;
    PAN_CtlPoint scale = info.getInsertion().scale;

    for (int i = 0; i < hits.length; i++) {
      int handle = hits[i].getHandle();
      if (EntityHandle.isValid(handle)) {
        int index = EntityHandle.getType(handle);
        hits[i].setEntityType(typeNames[index]);

        Vue2DEntity entity = getEntity(handle);
        if (entity != null) {
          hits[i].setEntityName(entity.getName());

          if (hits[i].getHitPoint() == null) {
            Object obj = entity.getAttribute("Location");
            if ((obj != null) && (obj instanceof PAN_CtlPoint)) {
              // A new point built from the attribute is adjusted, not the attribute object, then
              // it is scaled before it is offset by the file's insertion.
              PAN_CtlPoint location = new PAN_CtlPoint((PAN_CtlPoint) obj);
              if (scale != null) {
                location.scale(scale);
              }
              if (offset != null) {
                location.translate(offset);
              }
              hits[i].setHitPoint(location);
              // A hit point taken from Location is marked with snapping type 0.
              hits[i].setSnappingType(0);
            }
          }
        }
      }
    }

    return hits;
  }

  /**
   * Returns the delegate's cached map if it has one; otherwise it maps each layer id to a
   * physical-layer index and caches the result.
   */
  protected LongHashtable getHandleMap() {

    LongHashtable result = delegate.getEntityHandles();
    if (result != null) {
      return result;
    }

    Enumeration e1 = delegate.getEntities("LAYER");
    Enumeration e2 = delegate.getEntities("Physical Layer");

    // Without Physical Layer entities, indexes follow the order in which physical-layer names
    // first appear on the layers.
    if (e2 == null && e1 != null) {
      // no "Physical Layer" entities, so build from the layers' attributes
      result = buildLayerIdMap(e1);
      delegate.setEntityHandles(result);
      return result;

    } else {
      result = new LongHashtable();
      if (e1 == null || e2 == null) {
        // When there are no LAYER entities, an empty map is returned without being cached, so the
        // next call builds it again.
        return result;
      }

      Vector pl = new Vector();
      while (e2.hasMoreElements()) {
        Vue2DEntity pe = (Vue2DEntity) e2.nextElement();
        pl.addElement(pe.getDisplayName());
      }

      // Here a layer's index is the position of its physical layer's display name in the Physical
      // Layer enumeration; layers naming an unknown physical layer get no entry.
      while (e1.hasMoreElements()) {
        Vue2DEntity le = (Vue2DEntity) e1.nextElement();
        String plname = (String) le.getAttribute("Physical Layer");

        if (plname != null) {
          for (int i = 0; i < pl.size(); i++) {
            if (plname.equals(pl.elementAt(i))) {
              // Layers not found by findLayerId are all stored under key -1, so the last such
              // layer wins.
              result.put(findLayerId(le.getName()), i);
            }
          }
        }
      }

      delegate.setEntityHandles(result);
      return result;
    }
  }

  /**
   * Given layers A on top, B on bot and C on top, this yields A to 0, B to 1 and C to 0; a missing
   * or blank attribute adds no entry.
   */
  private LongHashtable buildLayerIdMap(Enumeration e) {
    Vector pl = new Vector();
    LongHashtable result = new LongHashtable();
    String plname;
    boolean found;

    while (e.hasMoreElements()) {
      Vue2DEntity entity = (Vue2DEntity) e.nextElement();
      plname = (String) entity.getAttribute("Physical Layer");
      if (plname == null || plname.trim().equals("")) {
        // Physical Layer attribute is not set; do not create map entry
        continue;
      }

      found = false;
      int i;
      for (i = 0; i < pl.size(); i++) {
        if (((String) pl.elementAt(i)).equals(plname)) {
          found = true;
          result.put(findLayerId(entity.getName()), i);
        }
      }

      if (!found) {
        pl.addElement(plname);
        result.put(findLayerId(entity.getName()), i);
      }
    }
    return result;
  }

  /**
   * Searches the page's layer state by exact name and returns -1 when there is no state, no match
   * or any exception.
   */
  private long findLayerId(String layerName) {
    try {
      PAN_LAYER[] layers = getPage().getImageState().getLayersState();
      if (layers == null) {
        return -1;
      }

      long handle = -1;
      for (int i = 0; i < layers.length; i++) {
        if (layers[i].getName().equals(layerName)) {
          handle = layers[i].getID();
          break;
        }
      }

      return handle;

    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * An amount of -1 empties both stores completely and returns Long.MAX_VALUE.
   */
  protected long lookupCmfValue(long amount) {
    if (amount == -1) {
      delegate.readStorage(Long.MAX_VALUE);
      super.lookupCmfValue(Long.MAX_VALUE);
      return Long.MAX_VALUE;
    }

    long cSize = delegate.getStorageUsed();
    long cValue = delegate.getStorageSize();
    long mSize = super.getMinHandle();
    long mValue = super.getMaxHandle();

    // Each store's ratio of size to use; with cSize 100, cValue 300, mSize 50 and mValue 100, r1
    // is 3, r2 is 2 and answer1 becomes 100.
    double r1 = ( cSize > 0 ? (double)cValue/(double)cSize : 0 );
    double r2 = (double)mValue/(double)mSize;

    long answer1 = 0;
    long answer2 = 0;

    if( r1 > r2 ){
      answer1 += (long)( cSize * ( r1 - r2 ));
    }
    else if( r2 > r1 ){
      answer2 += (long)( mSize * ( r2 - r1 ));
    }

    // If one store's excess covers the request, only that store is read; the return value is still
    // the excess, so an amount of 60 in the example returns 100.
    if( answer1 > amount ){
      delegate.readStorage( amount );
      delegate.writeStorage( cValue - amount );
    }
    else if( answer2 > amount ){
      super.lookupCmfValue( amount );
      super.setCmfValue( mValue - amount );
    }
    else{
      // Otherwise the amount is added in proportion to use: an amount of 200 gives k of about
      // 1.33, answer1 233 and answer2 66, so the delegate is left with 67, the superclass with 34,
      // and 299 is returned.
      double k = (double) amount/( cSize + mSize );
      answer1 += (long)( cSize * k );
      answer2 += (long)( mSize * k );

      delegate.readStorage( answer1 );
      delegate.writeStorage( cValue - answer1 );
      super.lookupCmfValue( answer2 );
      super.setCmfValue( mValue - answer2 );
    }

    return ( answer1 + answer2 );
  }

  /**
   * Reads end minus start ranges for entities start up to end of one type, flipping Y on each; if
   * the fetch fails, null is returned, and if reading fails partway, the array is returned with
   * nulls in the unread slots.
   */
  private PAN_CtlRange[] readExtents(String type, int start, int end) {
    PAN_CtlRange[] result = null;
    try {
      ByteArrayInputStream stream =
          new ByteArrayInputStream( getPage().getDocument().getFileControl().fileGetExtentsForEntityRange(type, start, end));
      ConvertedInputStream icsb = new ConvertedInputStream( stream, true, true );
      PAN_CtlRange range;
      result = new PAN_CtlRange[end - start];
      for( int i = 0; i < result.length; i++ ){
        range = icsb.readRange();
        range.swapY();
        result[i] = range;
      }
    } catch( Exception ex ){
      Messages.error( "Error getting extents for type=" + type + " range [" + start + ", " + end + "]", ex );
    }

    return result;
  }

  private double fetchMinAcuteAngle(String netName) {
    double angle = -1;
    try {
      // On a remote failure the error is logged at debug level and -1 is returned.
      angle = getPage().getDocument().getFileControl().fileGetMinAcuteAngle(netName);
    } catch (VueRemoteException ex) {
      String msg = "Failed to get min acute angle of net: " + netName;
      Messages.debugMsg(msg, ex);
    }

    return angle;
  }

  // package-private accessors
  static Vec2DLoader loaderOf(CachingModel source) {
    // These static helpers give other classes in this package access to private members of a given
    // model.
    return source.getLoader();
  }

  static PAN_CtlRange[] readExtentsOf(CachingModel source, String type, int start, int end) {
    return source.readExtents(type, start, end);
  }

  static double minAcuteAngleOf(CachingModel source, String netName) {
    return source.fetchMinAcuteAngle(netName);
  }

  static Object lockOf(CachingModel source) {
    // The monitor returned here is the one notified in start once entity lists are loaded.
    return source.getLock();
  }

}
