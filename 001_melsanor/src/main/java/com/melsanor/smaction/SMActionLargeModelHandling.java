/*
 * Provides a large-model profiling menu action that opens a report dialog listing each entity's
 * level-of-detail state and can dump that state as comma-separated text. Row values come from the
 * page model's StrategyManager: each entity is looked up in the render-state ViewTree, and its
 * ViewNode counters are formatted into rows whose order matches columnNames. Entity lists come
 * from the current selection expanded with descendants accepted by LargeModelAllFilter. The dialog
 * is held in one field that is created on the first menu choice, closed on the next, and cleared
 * when the dialog closes itself. Static package-level bridges let LargeModelReportDialog call the
 * private helpers.
 */
package com.melsanor.smaction;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.StrategyOptions;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

import java.io.PrintWriter;
import java.util.Vector;

public class SMActionLargeModelHandling extends VueActionMultiMenu
{
  /**
   * Read from the "ProfileLMH" option on each addViewToContext, defaulting to true; it gates both
   * the view context and the dialog refresh on model events.
   */
  private boolean profilingEnabled = false;

  /**
   * Null whenever no report dialog is open; choiceAction and onDialogClosing are the only places
   * that set it.
   */
  private LargeModelReportDialog largeModelDialog = null;
  
  /**
   * Column indices run consecutively from 0, matching both the positions in columnNames and the
   * order getRow fills values, so COLUMN_DISPLAY_LISTS is 14, the last slot of the 15-entry array.
   */
  private static final int COLUMN_NAME = 0;
  private static final int COLUMN_ID = COLUMN_NAME + 1;
  private static final int COLUMN_GID = COLUMN_ID + 1;
  private static final int COLUMN_TYPE = COLUMN_GID + 1;
  private static final int COLUMN_LEVEL = COLUMN_TYPE + 1;
  private static final int COLUMN_PRIORITY = COLUMN_LEVEL + 1;
  private static final int COLUMN_PREFERRED_RES = COLUMN_PRIORITY + 1;
  private static final int COLUMN_TARGET_RES = COLUMN_PREFERRED_RES + 1;
  private static final int COLUMN_CURRENT_RES = COLUMN_TARGET_RES + 1;
  private static final int COLUMN_LOADED_RES = COLUMN_CURRENT_RES + 1;
  private static final int COLUMN_MAX_RES = COLUMN_LOADED_RES + 1;
  private static final int COLUMN_MIN_RES = COLUMN_MAX_RES + 1;
  private static final int COLUMN_NUM_VERTICES = COLUMN_MIN_RES + 1;
  private static final int COLUMN_RESOLUTIONS = COLUMN_NUM_VERTICES + 1;
  private static final int COLUMN_DISPLAY_LISTS = COLUMN_RESOLUTIONS + 1;

  /**
   * Its length, 15, sizes every row array built by getRow.
   */
  private static final String[] columnNames = new String [] {
    "Name", "ID", "GID", "Type", "Level",
    "Priority", "Preferred Res", "Target Res", "Current Res", "Loaded Res",
    "Max Res", "Min Res", "Num Vertices", "Resolutions", "Display Lists"};

  
  public SMActionLargeModelHandling()
  {
    super(null, null, new String [] {"LMH_PROFILER"}, null);

    // Without this registration onModelEvent would not be called and an open dialog would not
    // refresh.
    setModelListener(true);
  }


  public void addViewToContext(Object context, String smdoc)
  {
    profilingEnabled = this.getProfile().getBoolean("Options", "ProfileLMH",true);
    // When profiling is off the superclass receives null instead of the caller's context; the
    // smdoc argument is never passed on.
    if(!profilingEnabled)
      context = null;

    super.addViewToContext(context, null);
  }


  public void removeViewFromContext(Object context)
  {
    // Uses the flag from the last addViewToContext so removal mirrors what was added.
    if(!profilingEnabled)
      context = null;

    super.removeViewFromContext(context);
  }


  /**
   * Acts as a toggle and ignores the choice value: the first call builds and shows the dialog, the
   * next closes it.
   */
  public void choiceAction(int choice)
  {
    if(largeModelDialog == null)
    {
      largeModelDialog = new LargeModelReportDialog(this, this.getFrame());
      // The listener is attached before showing so closing the dialog reaches onDialogClosing; the
      // dialog is then titled and filled with current data.
      addDialogListener(largeModelDialog);
      largeModelDialog.show();
      largeModelDialog.setTitle(Resources.loadString("AV_LONGNAME",
        "VueFrame"));
      LargeModelReportDialog.refreshDialog(largeModelDialog);
    }
    else
    {
      largeModelDialog.close();
      // Clearing the field makes the next choice create a fresh dialog instead of closing a stale
      // one.
      largeModelDialog = null;
    }
  }
  
  
  protected void onDialogClosing()
  {
    // Keeps the field in step when the user closes the dialog, so the next choice reopens it
    // rather than trying to close it.
    largeModelDialog = null;
  }


  public void onModelEvent(VueModelEvent mEvent)
  {
    // Refreshes only when profiling is on, a 3D page is shown, and the dialog exists and is
    // visible.
    if(profilingEnabled && getPerformer().is3dPage() &&
       largeModelDialog != null && largeModelDialog.isShowing())
      LargeModelReportDialog.refreshDialog(largeModelDialog);
  }


  /**
   * Returns one row per entity, but a zero-length array when the list is null, empty, or starts
   * with the page entity; the result is never null.
   */
  private Object [][] getRowsForEntities(VueEntity [] entities)
  {
    if(entities != null && entities.length > 0 && entities[0] == getPageEntity())
      entities = null;

    int rows = entities == null ? 0 : entities.length;

    Object [][] displayItems = new Object [rows][];

    for (int i = 0; i < rows; i++)
    {
      displayItems[i] = getRow(entities[i]);
    }
    return displayItems;
  }


  /**
   * Builds one row in column order from the entity and its ViewNode. Level reads like "  2 / 3"
   * (current level, strategy level), Priority is the distance cast to int so 12.9 becomes 12, and
   * the last two cells list levels 1 to 5, such as "10, 20, 0, 0, 0".
   */
  private Object [] getRow(VueEntity entity)
  {
    ViewTree renderState = getStrategy().getRenderState();
    StrategyOptions options = getStrategy().getOptions();
    ViewNode node = renderState.findNode(entity);

    Object [] values = new Object [columnNames.length];
    int col = 0;
    values[col++] = entity.toString();
    values[col++] = new Integer(entity.getID());
    // -1 stands for an entity with no geometry.
    values[col++] = entity.getGeometry() == null ? new Integer(-1) :
      new Integer(entity.getGeometry().getFlags());
    values[col++] = getEntityTypeName(entity);
    values[col++] = "  " +
                 new Integer(node.getCurrentLevel()) + " / " +
                 new Integer(node.getStrategyLevel());
    values[col++] = new Integer((int)node.getDistance());
    values[col++] = new Integer(node.getRequestedLevel());
    values[col++] = new Integer(node.getLastAppliedLevel());
    values[col++] = new Integer(node.getCount());
    values[col++] = new Integer(node.getTotalCount());
    values[col++] = new Integer(node.getPolygons());
    values[col++] = new Integer(node.getMaxPolygons());
    values[col++] = new Integer(getResolutionLevel(node));
    StringBuffer sb = new StringBuffer();
    for (int l = 1; l <= 5; l++)
    {
      if (l > 1) sb.append(", ");
      sb.append(node.getLevelMaxSize(l));
    }
    values[col++] = sb.toString();
    sb = new StringBuffer();
    for (int l = 1; l <= 5; l++)
    {
      if (l > 1) sb.append(", ");
      sb.append(node.getLevelRefCount(l));
    }
    values[col++] = sb.toString();
    return values;
  }


  /**
   * Returns a single cell by column index with the same values as getRow, except that Level has no
   * leading spaces; indices outside 0 to 14 give "?".
   */
  private Object getValueAt(VueEntity entity, int col)
  {
    ViewTree renderState = getStrategy().getRenderState();
    StrategyOptions options = getStrategy().getOptions();
    ViewNode node = renderState.findNode(entity);
    switch (col)
    {
      case COLUMN_NAME: return entity.toString();
      case COLUMN_ID: return new Integer(entity.getID());
      case COLUMN_GID: return entity.getGeometry() == null ? new Integer(-1) :
                                                        new Integer(entity.getGeometry().getFlags());
      case COLUMN_TYPE: return getEntityTypeName(entity);
      case COLUMN_LEVEL:
        return "" + new Integer(node.getCurrentLevel()) + " / " +
                    new Integer(node.getStrategyLevel());
      case COLUMN_PRIORITY: return new Integer((int)node.getDistance());
      case COLUMN_PREFERRED_RES: return new Integer(node.getRequestedLevel());
      case COLUMN_TARGET_RES: return new Integer(node.getLastAppliedLevel());
      case COLUMN_CURRENT_RES: return new Integer(node.getCount());
      case COLUMN_LOADED_RES: return new Integer(node.getTotalCount());
      case COLUMN_MAX_RES: return new Integer(node.getPolygons());
      case COLUMN_MIN_RES: return new Integer(node.getMaxPolygons());
      case COLUMN_NUM_VERTICES:
        return new Integer(getResolutionLevel(node));
      case COLUMN_RESOLUTIONS :
        StringBuffer sb = new StringBuffer();
        for (int l = 1; l <= 5; l++)
        {
          if (l > 1) sb.append(", ");
          sb.append(node.getLevelMaxSize(l));
        }
        return sb.toString();
      case COLUMN_DISPLAY_LISTS :
        sb = new StringBuffer();
        for (int l = 1; l <= 5; l++)
        {
          if (l > 1) sb.append(", ");
          sb.append(node.getLevelRefCount(l));
        }
        return sb.toString();
      default: return "?";
    }
  }


  /**
   * Writes the entity as CSV and, if asked, its subtree. For the page entity it prints a header
   * plus a summary line built from render-state totals and strategy options, then decrements row
   * so its first child receives the same row number the page was given.
   */
  private void writeEntity(VueEntity entity, PrintWriter out, boolean descendants, int row)
  {
    ViewTree renderState = getStrategy().getRenderState();
    StrategyOptions options = getStrategy().getOptions();
    if (entity == getPageEntity())
    {
      row --;
      out.println( "Name, ID, Type, PrefRes, CurRes, LoadedRes, MaxRes, " +
                   "Num Nodes, Loaded Nodes, Mesh Nodes, WireNodes, PMI Nodes, " +
                   "Frame Budget, Transfer Rate, Tri-Strip, Min Polys, Max Polys, " +
                   "MemMaxSize, MaxDownload, FrameRate");

      out.print("Page");
      out.print("," + getPageEntity().getID());
      out.print("," + getEntityTypeName(entity));
      out.print("," + renderState.getTotalSize());
      out.print("," + renderState.getPageTotal());
      out.print("," + renderState.getOtherCount());
      out.print("," + renderState.getType5Count());
      out.print("," + renderState.getType6Count() + renderState.getSelectedCount() + renderState.getRootNode());
      out.print("," + renderState.getTotalHits());
      out.print("," + renderState.getType6Count());
      out.print("," + renderState.getSelectedCount());
      out.print("," + renderState.getRootNode());
      out.print("," + options.getFreeMemoryBudget());
      out.print("," + options.getPmiLowPriority());
      out.print("," + options.getLevelOverride());
      out.print("," + options.getMinPolygonRequest());
      out.print("," + options.getMaxPolygonRequest());
      out.print("," + options.getMemoryMaxSize());
      out.print("," + options.getMaxDownloadTime());
      out.print("," + options.getPreferredFrameRate());

      out.println();
      out.println();
    }
    else
    {
      // The column header is repeated every 30 rows; called with row 0 for the page, the first
      // child gets row 0 and so prints the header first.
      if (row % 30 == 0)
      {
        out.println();
        out.println( "Name, ID, GID, Type, Level, Priority, PrefRes, TargtRes, CurRes, " +
                     "LoadRes, MaxRes, MinRes, Res1, Res2, Res3, Res4, Res5");
      }
      ViewNode node = renderState.findNode(entity);
      out.print(entity.toString());
      out.print("," + entity.getID());
      out.print("," + (entity.getGeometry() != null ? entity.getGeometry().getFlags() : -1));
      out.print("," + getEntityTypeName(entity));
      out.print("," + node.getCurrentLevel() + " of " + node.getStrategyLevel());
      out.print("," + (int)node.getDistance());
      out.print("," + node.getRequestedLevel());
      out.print("," + node.getLastAppliedLevel());
      out.print("," + node.getCount());
      out.print("," + node.getTotalCount());
      out.print("," + node.getPolygons());
      out.print("," + node.getMaxPolygons());
      // Each level yields "(refCount)   maxSize"; the ", " separators make the five entries land
      // in the Res1 to Res5 CSV columns.
      StringBuffer sb = new StringBuffer();
      for (int l = 1; l <= 5; l++)
      {
        if (l > 1) sb.append(", ");
        sb.append("("+node.getLevelRefCount(l) + ")   ");
        sb.append(node.getLevelMaxSize(l));
      }
      out.print("," + sb.toString());
      out.println();
    }

    // row is passed by value, so each child's descendants number on from that child's row while
    // siblings continue from this call's counter.
    if (!descendants || entity.getChildCount() <= 0) return;
    VueEntity [] children = entity.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      writeEntity(children[i], out, true, ++row);
    }
  }


  private Vue3DController getVue3DController()
  {
    return getPerformer().getController().get3DController();
  }

  /**
   * The page entity is the controller's root entity; getStrategy casts it to AbstractVueModel.
   */
  private VueEntity getPageEntity()
  {
    return getVue3DController().getVueEntity();
  }

  /**
   * Collects every selected entity plus its descendants accepted by LargeModelAllFilter, keeping
   * only entities with geometry when geometryOnly is set. Returns null if the selector returns
   * null and an empty array when nothing qualifies; an entity reached twice is added twice.
   */
  private VueEntity[] getSelectedEntities(boolean geometryOnly)
  {
    Vector v;

    Vue3DController vue3DController = getVue3DController();
    VueEntity[] entities = vue3DController.getSelector().get();
    if(entities != null)
    {
      v = new Vector();
      for(int i=0; i<entities.length; i++)
      {
        if(!geometryOnly || entities[i].getGeometry() != null)
          v.addElement(entities[i]);

        VueEntity[] descendants = entities[i].getDescendants(new LargeModelAllFilter(this));
        for(int j=0;  descendants != null && j<descendants.length; j++)
        {
          if(!geometryOnly || descendants[j].getGeometry() != null)
            v.addElement(descendants[j]);
        }
      }

      entities = new VueEntity[v.size()];
      v.copyInto(entities);
    }

    return(entities);
  }


  /**
   * Gives the geometry's count, or 0 when the node's entity has no geometry or it is empty.
   */
  private int getResolutionLevel(ViewNode node)
  {
    int result = 0;
    GeomEntity geom = node.getEntity().getGeometry();
    if (geom != null && !geom.isEmpty())
      result = geom.getCount();
    return result;
  }


  private StrategyManager getStrategy()
  {
    // Throws ClassCastException if the page entity is not an AbstractVueModel.
    return ((AbstractVueModel) getPageEntity()).getStrategyManager();
  }


  /**
   * Get the first selected entity.
   *
   * @return The entity
   */
  private VueEntity getSelectedEntity()
  {
    VueEntity entity;
    VueEntity []entities;

    entity = null;
    entities = getVue3DController().getSelector().get();
    // Falls back to the page entity when nothing is selected, so the result is non-null whenever
    // the page entity is.
    if(entities != null && entities.length > 0)
      entity = entities[0];
    else
      entity = getPageEntity();

    return(entity);
  }


  /**
   * Body labels join subtype and modeler type, so subtype 2 with SM type 1 gives
   * "Body-Solid-Parasolid"; unlisted types keep the default label.
   */
  private String getEntityTypeName(VueEntity entity)
  {
    String result = "Unkown";
    switch(entity.getType())
    {
      case VueEntity.TYPE_ASSEMBLY:
        result = "Assembly";
        break;

      case VueEntity.TYPE_PART:
        result = "Part";
        break;

      case VueEntity.TYPE_SHEET:
        result = "Sheet";
        break;

      case VueEntity.TYPE_BODY:
        result = "Body-" + getEntitySubTypeName(entity) + "-" +
                 getSMTypeName(entity);
        break;

      case VueEntity.TYPE_PMI:
        result = "PMI-" + getPmiTypeName(entity);
        break;

      case VueEntity.TYPE_WIRE:
        result = "Wire";
        break;

      case VueEntity.TYPE_FACE:
        result = "Face";
        break;

      case VueEntity.TYPE_EDGE:
        result = "Edge";
        break;

      case VueEntity.TYPE_VERTEX:
        result = "Vertex";
        break;

      default:
        break;
    }
    return(result);
  }

  private String getEntitySubTypeName(VueEntity entity)
  {
    // An unlisted subtype keeps its number in the label, such as "Unkown 7".
    String result = "Unkown " + entity.getSubType();
    switch(entity.getSubType())
    {
      case 1:
        result = "Wire";
        break;

      case 2:
        result = "Solid";
        break;

      case 3:
        result = "Sheet";
        break;

      default:
        break;
    }
    return(result);
  }


  private String getSMTypeName(VueEntity entity)
  {
    // Unlisted modeler types likewise carry their number, such as "Unkown 9".
    String result = "Unkown " + entity.getSMType();

    switch(entity.getSMType())
    {
      case 0:   result = "Acis";      break;
      case 1:   result = "Parasolid"; break;
      case 2:   result = "Mesh";      break;
      case 3:   result = "Acis15";    break;
      case 4:   result = "Pmi";       break;
      case 5:   result = "TSize";     break;
      default: break;
    }

    return(result);
  }

  /**
   * Protected so subclasses can relabel PMI subtypes; 13 to 15 and other unlisted values give
   * "Unknown".
   */
  protected String getPmiTypeName(VueEntity pmiEntity)
  {
    String result = "Unknown";
    
    switch (pmiEntity.getSubType())
    {
      case 1:    result = "Cs"; break;
      case 2:    result = "Datum feature symbol"; break;
      case 3:    result = "Datum target"; break;
      case 4:    result = "Dim"; break;
      case 5:    result = "Feature control frame"; break;
      case 6:    result = "Group"; break;
      case 7:    result = "Line weld"; break;
      case 8:    result = "Locator"; break;
      case 9:    result = "Note"; break;
      case 10:   result = "Ref geom"; break;
      case 11:   result = "Spot weld"; break;
      case 12:   result = "Surface finish"; break;
      case 16:   result = "Wire"; break;
    }
    
    return result;
  }


  /**
   * Like getSelectedEntities, but collects geometries and uses LargeModelAllFilter. It returns
   * null rather than an empty array when nothing has geometry.
   */
  private GeomEntity[] getSelectedGeometries()
  {
    Vector v;


    GeomEntity[] geometries = null;
    Vue3DController vue3DController = getVue3DController();
    VueEntity[] entities = vue3DController.getSelector().get();
    if(entities != null)
    {
      v = new Vector();
      for(int i=0; i<entities.length; i++)
      {
        if(entities[i].getGeometry() != null)
          v.addElement(entities[i].getGeometry());

        VueEntity[] descendants = entities[i].getDescendants(new LargeModelAllFilter(this));
        for(int j=0;  descendants != null && j<descendants.length; j++)
        {
          if(descendants[j].getGeometry() != null)
            v.addElement(descendants[j].getGeometry());
        }
      }

      // The array is created only when something was found, which is why an empty result comes
      // back as null.
      if(v.size() > 0)
      {
        geometries = new GeomEntity[v.size()];
        v.copyInto(geometries);
      }
    }

    return(geometries);
  }


  /**
   * Schedules an update for each selected geometry at getMaxResolution, always passing 1000000.0
   * and false; a null result from getSelectedGeometries schedules nothing.
   */
  private void applyResolutions()
  {
    GeomEntity [] geoms = getSelectedGeometries();
    for(int i=0; geoms != null && i<geoms.length; i++)
    {
      ((AbstractVueModel) getPageEntity()).scheduleGeometryUpdate(
        geoms[i], getMaxResolution(geoms[i]),1000000.0,false);
    }
  }

  /**
   * Tries the mesh point count first, then the geometry's own count, then the minimum polygon
   * request plus one, so with a minimum of 500 an empty geometry gets 501; a null geometry gives
   * 0.
   */
  public int getMaxResolution(GeomEntity geom)
  {
    if(geom == null)
      return(0);
    int res = 0;
    if (geom instanceof MeshEntity)
    {
      MeshEntity meshEntity = (MeshEntity) geom;
      TopologyCounts counts = meshEntity.getCounts();
      if (counts != null)
      {
        res = counts.getPointCount();
      }
    }
    if (res == 0)
    {
      res = geom.getCount();
    }
    if(res == 0)
      res = getStrategy().getOptions().getMinPolygonRequest() + 1;
    return(res);
  }

  /**
   * These static bridges let other classes in the package reach the private helpers through an
   * owner instance.
   */
  static VueEntity[] getSelectedEntities(SMActionLargeModelHandling owner, boolean geometryOnly)
  {
    return owner.getSelectedEntities(geometryOnly);
  }

  static StrategyManager getStrategy(SMActionLargeModelHandling owner)
  {
    return owner.getStrategy();
  }

  static VueEntity getPageEntity(SMActionLargeModelHandling owner)
  {
    return owner.getPageEntity();
  }

  static void applyResolutions(SMActionLargeModelHandling owner)
  {
    owner.applyResolutions();
  }

  static void writeEntity(SMActionLargeModelHandling owner, VueEntity entity, PrintWriter out, boolean descendants, int row)
  {
    owner.writeEntity(entity, out, descendants, row);
  }

  static Object [][] getRowsForEntities(SMActionLargeModelHandling owner, VueEntity [] entities)
  {
    return owner.getRowsForEntities(entities);
  }

  static String [] getColumnNames()
  {
    // Returns the shared array itself, so any change a caller makes alters the headers for every
    // later use.
    return columnNames;
  }
}
