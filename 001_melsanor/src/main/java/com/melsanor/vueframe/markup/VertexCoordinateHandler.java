package com.melsanor.vueframe.markup;

import com.melsanor.core.Constants;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.markupbean.EntityFilter2;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.MarkupMeasure;
import com.melsanor.markupbean.MeasureSpec;
import com.melsanor.markupbean.Vertex3DSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
*
*
* This class will handle the coordinate system concept associated with vertexes.
*
* Right now, only measure tools capable of tracing vertexes will have coordinate management. 
*
*/      
public class VertexCoordinateHandler implements EntityFilter2, MarkupEventListener, VueModelListener, VueMarkupListener {

    //--------------------------------------------------------------------------
    private VueFrame frame;
    /**
     * Id of the default coordinate system. Stored ids below zero are mapped to it, and a newly
     * added 3D vertex is rewritten only when the active system differs from it.
     */
    private static final int DEFAULT_SYSTEM_ID = 0;
    
    /**
     * One key with two uses. On each entity it holds the system id as integer user data. On the
     * markup it holds a Hashtable from page number (Integer) to CoordinateSystemSet.
     */
    private static final String USER_COORD_SYS_KEY = "UserCoordSys";
    
    /**
     * constant for string pattern in decimal format; at this point it is built for N decimal digits -
     * format character is '#' for digit, '0' for zero
     */
    private static final String DIGITS_PATTERN = "#0.##################";

    //--------------------------------------------------------------------------
    /**
    * Constructor
    */
   public VertexCoordinateHandler(VueFrame frame){
   	   super();
   	   this.frame = frame;
       // Each listener added here is removed again under event 12001 in onMarkupEvent(VueEvent).
       // Keep the two lists matched.
       frame.getMarkupBroadcaster().addMarkupEventListener(this);
       frame.getVueBroadcaster().addModelListener(this);
       frame.getVueBroadcaster().addMarkupListener(this);
   }       
   
 /**
	 * Shows the coordinate dialog for the given vertex measure entity and
	 * returns whether the dialog was confirmed.
	 */
   public boolean accept(MarkupEntity ent) {
      MarkupMeasure ment = (MarkupMeasure)ent;
      int coordId = ent.getUserDataInteger(USER_COORD_SYS_KEY);  
      if (coordId < 0)	// negative value means default system
         coordId = DEFAULT_SYSTEM_ID;
      // The system list for the dialog comes from the markup's per-page sets. Without such a
      // Hashtable the dialog is not shown and false is returned.
      Object obj = ent.getMarkupLayer().getMarkup().getUserData(USER_COORD_SYS_KEY);
      if (obj != null && obj instanceof Hashtable) {
         Hashtable tableSet = (Hashtable)obj;
         // Hashtable lookup uses Integer equality, so page keys must be stored as Integer.
         CoordinateSystemSet coordSysSet = (CoordinateSystemSet)tableSet.get(new Integer(ent.getPage()));
         if (coordSysSet != null)
            return showVertexDialog(ment, coordId, coordSysSet.getSystems());
      }
      return false;
   }
   
   /**
    * invoked by VueFrame.
    * we just want to do some clean up work when Vue Frame is closing.
    * We don't want to receive any request anymore and remove all listeners.
    */
   public void onMarkupEvent(VueEvent event) {
      int eventId = event.getEvent();
      switch (eventId) {
      // Leaves all three broadcasters joined in the constructor, so the handler stops receiving
      // the events it registered for.
      case 12001:
         frame.getMarkupBroadcaster().removeMarkupEventListener(this);
         frame.getVueBroadcaster().removeMarkupListener(this);
         frame.getVueBroadcaster().removeModelListener(this);
         break;
      }
   }
   
   /**
    * on 3D pages only: converts a newly added 3D vertex to the active coordinate
    * system, and converts the vertex entities of a given markup.
    */
   public void onMarkupEvent(MarkupEvent event){
      // Nothing is done off 3D pages, including the markup conversion under event 23.
      if (! frame.getActiveBean().is3dPage())
         return;
      switch(event.getEvent()) {
      case MarkupEvent.ONMARKUPLOADED:
         Markup m = (Markup)event.getParameter();
         if (m != null)
            convertMarkup(m);
         break;
      case MarkupEvent.ONENTITYADDED:
         // we check for coordinate system when adding 3D vertex
         MarkupEntityImpl e = (MarkupEntityImpl)event.getParameter();
         // The match is on the exact class name, so a subclass of Vertex3DSpec is not converted
         // here. The instanceof test in convertEntityToSystem does accept subclasses.
         if (e.getFullEntitySpec().getClass().getName().equals("com.melsanor.markupbean.Vertex3DSpec")) {
            VueBean bean = frame.getActiveBean();
            VueCoordinateSystem coordinateSystem = bean.getController().get3DController().getCoordinateSystem();
            // Vertices added while the default system is active are left as they are.
            if (coordinateSystem.getActiveSystem().getID() != DEFAULT_SYSTEM_ID) {
               convertEntityToSystem(e, coordinateSystem.getActiveSystem());
               // After a rewrite, action mode 'A' becomes 'S'. Any other mode is left unchanged.
               if ( bean.getMarkupBean().getActionMode() == 'A')
                  bean.getMarkupBean().setActionMode('S');
            }
         }
         break;
      }
   }
   
   /**
    * converts the vertex entities of the active markup to their coordinate systems
    */
   public void onModelEvent(VueModelEvent event) {
      if (event.getType() == VueModelEvent.ONCOORDINATESYSTEMCHANGED) {
    	  convertActiveMarkup();
      }
   }
   
   private boolean showVertexDialog(MarkupMeasure measure, int coordId, CoordinateSystem sysList[]) {
      Vertex3DSpec gspec = (Vertex3DSpec)measure.getFullEntitySpec();
      PAN_CtlPolygon poly = gspec.getPolygon();
      // With no points there is nothing to show, so it returns false without opening the dialog.
      if (poly.npoints < 1) {
         return false;
      }

       MarkupBean mbean = frame.getActiveBean().getMarkupBean();
       CoordinateVertexDialog dlg = new CoordinateVertexDialog(
                                    frame.getOwnerFrame(), "VERTEX",
                                    sysList, coordId);
       dlg.setOwner(mbean.getGraphicsSource());
       dlg.lockControls(measure.isReadOnly());
       dlg.setUnit(gspec.getUnit());
       dlg.setBaseUnit(getUnits());
       dlg.setDisplaysUnit(gspec.isDisplayingUnit());
       dlg.setSelectedFont(gspec.getFont());
       // Only the first polygon point is shown and formatted. Any further points are ignored.
       dlg.setPoint(new PAN_CtlPoint(poly.points[0]));
       dlg.show();
       
       // A read-only measure can be confirmed but its spec is never changed. The return value
       // still reports the confirmation.
       if (dlg.getResult() && !measure.isReadOnly()) {
         // update entity value
         CoordinateSystem system = dlg.getSelectedSystem();
         String value = formatCoordinate(gspec.getPolygon().points[0], system,
               dlg.getUnit(), getUnits(), dlg.isDisplaysUnit(), gspec.getMarkup().getCalibration(),
               getDecimalPattern());
         Vertex3DSpec newSpec = new Vertex3DSpec(new MeasureSpec(gspec, gspec.getPolygon(), value,
               dlg.getUnit(), dlg.isDisplaysUnit()));
         newSpec.setFont(dlg.getSelectedFont());
         // Called on the class, so the chosen unit becomes the default for later measures, not
         // just this one.
         MarkupMeasure.setDefaultUnit(dlg.getUnit());
         // This entity is edited in place. Automatic conversions instead go through replaceEntity,
         // which exchanges a copy via the markup bean.
         applyEntitySpec(measure, newSpec, system.getID());
       }
       
       return dlg.getResult();
     
   }
   
   private void convertActiveMarkup() {
      MarkupBean mbean = frame.getActiveBean().getMarkupBean();
      if (mbean == null || mbean.getActiveMarkup() == null)
         return;
      convertMarkup(mbean.getActiveMarkup());
   }
   
   private void convertMarkup(Markup markup) {
      MarkupLayer layers[] = markup.getLayers();
      for (int l=0; l<layers.length; l++) {
         MarkupEntity entities[] = layers[l].getEntities();
         for (int e=0; e<entities.length; e++) {
            MarkupEntityImpl entity = (MarkupEntityImpl)entities[e];
            byte b[] = entity.getUserData(USER_COORD_SYS_KEY);
            // Only entities that already carry a non-empty system id are converted. Vertices never
            // given a system keep their text.
            if (b != null && b.length > 0) {
               convertEntity(entity);
            }
         }
      }
   }
   
   private void convertEntity(MarkupEntityImpl entity) {
      CoordinateSystem sys = null;
      int id = entity.getUserDataInteger(USER_COORD_SYS_KEY);  
      if (id < 0)	// negative value means default system
         id = DEFAULT_SYSTEM_ID;
      // Stored per-page systems are tried first. If the id is not found there, the default system
      // from the live 3D controller is used, not the stored id.
      sys = findSystemForPage(entity.getMarkup(), entity.getPage(), id);
      if (sys == null)
         sys = findCoordinateSystem(DEFAULT_SYSTEM_ID);
      convertEntityToSystem(entity, sys);
   }
   
   private void convertEntityToSystem(MarkupEntityImpl entity, CoordinateSystem sys) {

      MarkupEntitySpec gspec = entity.getFullEntitySpec();
      // Non-vertex specs are skipped, so convertMarkup may pass any entity that has the key.
      if (gspec == null || !(gspec instanceof Vertex3DSpec))
         return;
      Vertex3DSpec vspec = (Vertex3DSpec)gspec;
      String value = formatCoordinate(vspec.getPolygon().points[0], sys,
            vspec.getUnit(), frame.getActiveBean().getFileInfo().getInsertion().units,
            vspec.isDisplayingUnit(), vspec.getMarkup().getCalibration(),
            getDecimalPattern());
      Vertex3DSpec newSpec = new Vertex3DSpec(new MeasureSpec(vspec, vspec.getPolygon(), value, vspec.getUnit(), vspec.isDisplayingUnit()));
      replaceEntity(entity, newSpec, sys.getID());
      
   }
   
   private void replaceEntity(MarkupEntityImpl oldEntity, Vertex3DSpec newSpec, int sysId) {
        // A copy replaces the old entity through the markup bean. Selecting it and then clearing
        // the selection leaves nothing selected.
        MarkupEntityImpl newEntity = oldEntity.copyEntity();
        newEntity.setEntitySpec(newSpec);
        newEntity.setUserDataInteger(USER_COORD_SYS_KEY, sysId);
        MarkupBean mbean = frame.getActiveBean().getMarkupBean();
        mbean.exchangeMarkupEntity(oldEntity, newEntity, false);
        mbean.selectionSetEntity(newEntity);
        mbean.selectionClear();
	}
   
   private void applyEntitySpec(MarkupEntityImpl entity, Vertex3DSpec newSpec, int sysId) {
      entity.setEntitySpec(newSpec);
      entity.setUserDataInteger(USER_COORD_SYS_KEY, sysId);
   }
   
   /**
    * Reads the controller's live systems, unlike findSystemForPage, which reads the sets stored on
    * the markup.
    */
   private CoordinateSystem findCoordinateSystem(int sysId) {
      return frame.getActiveBean().getController().get3DController().getCoordinateSystem().get(sysId);
   }
   /**
    * searches for coord sys model for specified page.
    */
   private CoordinateSystem findSystemForPage(Markup markup, int pageId, int sysId) {
       Object obj = markup.getUserData(USER_COORD_SYS_KEY);
       if (obj != null && obj instanceof Hashtable) {
           Hashtable tableSet = (Hashtable)obj;
           CoordinateSystemSet coordSysSet = (CoordinateSystemSet)tableSet.get(new Integer(pageId));
           if (coordSysSet != null) {
               CoordinateSystem systems[] = coordSysSet.getSystems();
               for (int i=0; i<systems.length; i++) {
            	   if (systems[i].getID() == sysId) {
            		   return systems[i];
            	   }
               }
           }
       }
       return null;
   }
   
   /**
    * returns formatted coordinate string.
    * 
    * @param src source coordinate
    * @param system given coord sys or null for world coord
    * @param units corresponding units
    * @param origUnits original units, if converting
    * @param showUnit flag indicating we should show the units as well.
    * @param calibration the markup's calibration
    * @param pattern string pattern for decimal format
    * @return the formatted coordinate
    */
   public static String formatCoordinate(PAN_CtlPoint src,
         CoordinateSystem system, int units, int origUnits, boolean showUnit,
         double calibration, String pattern)
   {
      // reflect change to 3d space.
      PAN_CtlPoint coord = new PAN_CtlPoint(src);
      // A null system leaves the point in world coordinates. The transform runs before unit
      // conversion, and both run before the snap to zero.
      if (system != null)
         coord = CoordinateSystem.getCoordinate(coord, null, coord, system); // take
                                                                                 // to
                                                                                 // CAD
                                                                                 // 3d
                                                                                 // coord
                                                                                 // sys
      coord = convertPoint(coord, units, origUnits, calibration);
      
      // apply precision format
      if (Math.abs(coord.x) < .0001)
         coord.x = 0;
      // As for x, magnitudes below 0.0001 become 0, so rounding noise such as -0.00000003 does not
      // print as "-0".
      if (Math.abs(coord.y) < .0001)
         coord.y = 0;
      if (Math.abs(coord.z) < .0001)
         coord.z = 0;
      DecimalFormat df = new DecimalFormat(pattern);
      StringBuffer lengthText = new StringBuffer();
      // Result looks like "(1.5, 0, -2)". When a label is found it is appended with no space, as
      // "(1.5, 0, -2)(name)".
      lengthText.append("(");
      lengthText.append(df.format(coord.x));
      lengthText.append(", ");
      lengthText.append(df.format(coord.y));
      lengthText.append(", ");
      lengthText.append(df.format(coord.z));
      lengthText.append(")");

      if (showUnit) {
         String unitname = null;
         try {
            // Units 65535 get no label. Any exception in the lookup, such as an index outside
            // Constants.UNITS, is swallowed and the label is left off.
            if (units != 65535) {
               String unitKey = Constants.UNITS[1][units];
               String bundleName = "com.melsanor.markupbean.resources.MrkDialog";

               // first, try a direct match on the unitname
               unitname = Resources.loadString("UNIT_" + unitKey, bundleName);

               // if not found, try prepending "MEASURE_"
               if (unitname == null) {
                  unitname = Resources.loadString("MEASURE_"
                        + unitKey, bundleName);
               }
            }
         } catch (Exception e) {
            // unit not found
         }
         if (unitname != null) {
            lengthText.append("(");
            lengthText.append(unitname.toLowerCase());
            lengthText.append(")");
         }
      }
      return lengthText.toString();
   }
   
   /**
    * converts given point
    * 
    * @param pos original point
    * @param toUnit unit to convert to relative to file units
    * @param origUnits units that were used
    * @param calibration the markup's calibration
    * @return converted point
    */
   private static PAN_CtlPoint convertPoint(PAN_CtlPoint pos, int toUnit,
         int origUnits, double calibration)
   {
      pos.x = convertValue(pos.x, toUnit, origUnits, calibration);
      pos.y = convertValue(pos.y, toUnit, origUnits, calibration);
      pos.z = convertValue(pos.z, toUnit, origUnits, calibration);
      return pos;
   }
   
   private static double convertValue(double val, int toUnit, int origUnits, double calibration) {
       double factor = 1;
       // factor = calibration (or 1 when it is 0) / conversion(origUnits) * conversion(toUnit).
       // With calibration 0 and factors 2 and 10, value 3 becomes 3 / 2 * 10 = 15.
       if (calibration != 0)
          factor = calibration; // calibration holds 1/units factor as one has to
                                // multiply by units factor
       try {
          // Units 65535 skip the division. A failed lookup is logged and the division is skipped.
          // The toUnit lookup below has no catch, so its exceptions reach the caller.
          if (origUnits != 65535)
            factor /= Util.getConversionFactor(origUnits);
       } catch (Exception e) {
            // we shouldn't be here
            Messages.error("Unable to get base file units");
       }
       factor *= Util.getConversionFactor(toUnit);
       return (val*factor);
   }


   private String getDecimalPattern()
   {
      // The digit count comes from the profile and defaults to 6.
      int decimalDigits = frame.getActiveBean().getProfile().getInteger("Options", "DigitsNumber", 6);
      String retVal = DIGITS_PATTERN;
      // Keeps "#0." plus N '#' characters, so 6 gives "#0.######". Only N from 1 to 17 passes.
      // Anything else, 18 included, gives "#0.####".
      if (decimalDigits > 0 && decimalDigits + 3 < retVal.length()) {
         retVal = retVal.substring(0, decimalDigits + 3);
      } else retVal = "#0.####";
      return retVal;
   }
   
   /**
    * retrieves file units. Used when showing the vertex dialog.
    * @return file units
    */
   private int getUnits() {
      return frame.getActiveBean().getFileInfo().getInsertion().units;
   }
}
