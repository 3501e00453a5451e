/*
 * Measures surface area on a 3D view: the user picks faces or whole entities, and the page shows
 * their area in a read-only, unit-aware field, optionally summing several picks. A pick arrives
 * through onSelection, which may first offer a popup of the picked entity and its surface-type
 * ancestors; a popup choice or a plain pick then reaches addEntity. addEntity updates the measured
 * list, changes the shown total through applyArea and computeArea, and broadcasts the page state
 * as a MeasureInfo. updateOnRemoteEvent and snapPoint apply a MeasureInfo from elsewhere back onto
 * the controls. The running total lives only in areaValueBinding, so each applyArea call adds to
 * or subtracts from whatever value it already holds.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.smaction.dialogs.units.UnitValueField;
import com.melsanor.smaction.dialogs.units.UnitComboBinding;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A MeasurePage whose entries are SurfaceMeasurement objects; it also listens to the units combo
 * so a unit change is applied and broadcast.
 */
public class MeasureSurfacePage extends MeasurePage implements ItemListener
{
   /**
    * Inset in pixels on each side of the empty border built in buildPanel.
    */
   private static final int BORDER_PADDING = 10;
   private Container surfaceContainer;
   private CCheckBox cumulativeCheck;
   /**
    * Ties the units combo to the unit codes in Constants.LENGTHUNITS_LIST; clear saves its current
    * unit to the profile.
    */
   private UnitComboBinding areaUnitBinding;
   /**
    * Holds the displayed area, which also serves as the running total that applyArea reads back
    * when the cumulative box is ticked.
    */
   private UnitValueField areaValueBinding;
   private CLabel unitsLabel;
   private CComboBox unitsCombo;
   private CTextField areaField;
   private CRadioButton faceSurfaceRadio;
   private CRadioButton entitySurfaceRadio;
   /**
    * initControls gives this an empty menu, so getPopupMenu has one before the first pick;
    * onSelection replaces it with each menu it shows.
    */
   private CPopupMenu popupMenu;
   private static final int MODE_ONE = 1;
   private static final int MODE_TWO = 2;
   private static final int MODE_THREE = 3;
   private static final int MODE_FOUR = 4;
   private static final int MODE_FIVE = 5;
   
   
   public MeasureSurfacePage(VueBasicDialog dialog)
   {
      super(dialog);
      initControls();
      buildPanel();
   }
   
   
   @Override
   public boolean setSnapOptions(short[] options)
   {
      // A non-null options array first broadcasts the current page state, then the call goes to
      // the four-argument overload.
      if (options != null)
      {
         notifyMeasureEvent(buildMeasureInfo());
      }
      return setSnapOptions(options, false, (byte) 1, 0);
   }


   @Override
   public void onSelection(RayTraceOptions options, boolean skipPopup)
   {
      // A null options argument ends the call without reaching the base class.
      if (options == null)
      {
         return;
      }
      if (!skipPopup)
      {
         VueEntity entity = pickEntity(options);
         // The popup appears only for an entity that is not type 7 and that is already covered by
         // a measurement, either itself or through an ancestor.
         if ((entity != null) && (entity.getType() != 7)
            && (findMeasure(entity, true) != null))
         {
            popupMenu = buildPopupMenu(entity);
            PAN_CtlPoint location = options.getCenter(null);
            // The menu opens 5 pixels up and left of the pick centre; the return keeps the base
            // class from also handling this pick.
            popupMenu.show(getViewer().getClientArea(), (int) location.x - 5,
               (int) location.y - 5);
            return;
         }
      }
      super.onSelection(options, skipPopup);
   }

   protected void initControls()
   {
      CButtonGroup radioGroup = GUIFactory.createButtonGroup();
      entitySurfaceRadio = createRadioButton("ENTITY_SURFACE", radioGroup, this);

      faceSurfaceRadio = createRadioButton("FACE_SURFACE", radioGroup, this);
      // The snap mode comes from the profile, and face snapping is used when the key is absent.
      if (getProfile().getBoolean("Options", "SURFACE_ENTITY_SNAP", false))
         entitySurfaceRadio.setSelected(true);
      else
         faceSurfaceRadio.setSelected(true);

      areaField = GUIFactory.createTextField();

      areaValueBinding = new UnitValueField(areaField, 3, getCalibration(), getPrecision(),
         getModelUnit());
      getUnitManager().addUnitField(areaValueBinding);
      areaValueBinding.setSupportedUnits(getSupportedUnits());
      unitsLabel = createLabel("UNITS_");

      int[] areaUnits = Constants.LENGTHUNITS_LIST;
      unitsCombo = GUIFactory.createComboBox();
      ((Component) unitsCombo).getAccessibleContext()
         .setAccessibleName(getString("UNITS_"));

      unitsCombo.setMaximumRowCount(4);

      // The area binding and this combo binding are both built with 3 as their second argument, so
      // they work with the same unit kind.
      areaUnitBinding = new UnitComboBinding(unitsCombo, 3, areaUnits,
         getUnitManager(), getModelUnit());

      // The starting unit comes from MEASUREMENTUNITS, and 1 is used when the key is absent.
      int units = getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
      areaUnitBinding.setUnit(units);

      // The listener is added after setUnit, so the starting unit is never handled by
      // itemStateChanged.
      unitsCombo.addItemListener(this);

      cumulativeCheck = createCheckBox("CUMULATIVE");

      popupMenu = GUIFactory.createPopupMenu();
   }

   public void buildPanel()
   {
      // Puts the snapping-mode group on top and the measured-surface group below; the lower group
      // holds the area field with the cumulative box, next to the units label and combo.
      CPanel snappingPanel = GUIFactory.createPanel(new StackLayout(
         1, 3, 5, 5));

      snappingPanel.setBorder(GUIFactory
         .createTitledBorder(getString("SM_SNAPPING_MODE")));
      snappingPanel.add((Component) faceSurfaceRadio);
      snappingPanel.add((Component) entitySurfaceRadio);
      faceSurfaceRadio.addActionListener(this);
      entitySurfaceRadio.addActionListener(this);

      CPanel measurePanel = GUIFactory.createPanel(new StackLayout(
         1, 3, 5, 5));

      measurePanel.setBorder(null);
      // The area is computed from the model, so the user cannot type into this field.
      areaField.setEditable(false);
      ((Component) areaField).getAccessibleContext().setAccessibleName(
         getString("MEASURED_SURFACE"));
      areaField.setColumns(10);
      measurePanel.add((Component) areaField);
      measurePanel.add((Component) cumulativeCheck);

      CPanel unitsPanel = GUIFactory.createPanel(new StackLayout(
         2, 3, 5, 5));

      unitsPanel.setBorder(null);
      unitsPanel.add((Component) unitsLabel);
      unitsPanel.add((Component) unitsCombo);

      CPanel mainDisplayPanel = GUIFactory.createPanel(new StackLayout(
         2, 3, 5, 5));
      mainDisplayPanel.setBorder(GUIFactory.createTitledBorder(getString("MEASURED_SURFACE")));
      mainDisplayPanel.add((Component) measurePanel);
      mainDisplayPanel.add((Component) unitsPanel);

      CPanel panel = getPanel();
      panel.setLayout(new StackLayout(1, 3, 5,
            5));
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING)));
      panel.setBorder(null);
      panel.setName(getTitle());
      panel.add((Component) snappingPanel);
      panel.add((Component) mainDisplayPanel);
   }

   @Override
   public short[] getCurrentTypes()
   {
      // The returned one-element array carries 4 when face snapping is chosen and 5 otherwise.
      int mode = faceSurfaceRadio.isSelected() ? MODE_FOUR : MODE_FIVE;
      short[] currentTypes =
      {(short) mode};
      return currentTypes;
   }


   @Override
   public void updateSnapOptions()
   {
      // A read-only page keeps snapping off instead of refreshing its snap options.
      if (isReadOnly())
         enableSnapping(false);
      else
         super.updateSnapOptions();
   }

   @Override
   public void actionPerformed(ActionEvent event)
   {
      Object eventSource = event.getSource();
      // Switching between the two radios changes the result of getCurrentTypes, so the snap
      // options must be rebuilt.
      if ((eventSource == entitySurfaceRadio)
         || (eventSource == faceSurfaceRadio))
      {
         updateSnapOptions();
      }
      else if ((eventSource instanceof CMenuItem)
         && ((CMenuItem) eventSource).getName().startsWith("000"))
      {
         // the menu item name encodes how many parents to walk up
         int index = new Integer(((CMenuItem) eventSource).getName())
            .intValue();
         VueEntity entity;
         entity = pickEntity(getLastRayTraceOptions());
         // For an item named "0002" the index is 2, so the loop moves from the picked entity to
         // its grandparent; it stops early if an ancestor is null.
         while ((entity != null) && (index-- > 0))
         {
            entity = entity.getParent();
         }
         if (entity != null)
         {
            addEntity(new SurfaceMeasurement(entity, null), true);
            addEntity(new SurfaceMeasurement(entity, null), false);
         }
      }
      else
      {
         super.actionPerformed(event);
      }
   }

   @Override
   public void onEntityChanged()
   {
      // Acts only after an area computation has failed: it clears the error, turns snapping back
      // on and retries the newest entry.
      if (hasError())
      {
         setError(false);
         enableSnapping(true);
         applyArea(getEntity(getEntityCount() - 1), 1);
         notifyMeasureEvent(buildMeasureInfo());
      }
   }

   @Override
   public int addEntity(SurfaceMeasurement surface, boolean toggle)
   {
      // Returns the entry count after the change; a null measurement or a null entity leaves the
      // list as it was.
      VueEntity entity = surface == null ? null : surface.getEntity();
      if (entity == null)
      {
         Messages.error("Failed to compute surface area: Invalid surface");
         return getEntityCount();
      }
      
      if (!cumulativeCheck.isSelected())
      {
         // Without cumulative mode the list is emptied first, so it holds at most the new entry.
         clear(false);
      }
      else
      {
         VueEntity subEntity;
         SurfaceMeasurement surfaceMeasure = findMeasure(
            entity, true);
         // A toggled pick of a covered entity removes the covering entry, which may be an ancestor
         // that findMeasure found, and subtracts that entry's area.
         if (surfaceMeasure != null && toggle)
         {
            removeEntity(indexOfMeasure(surfaceMeasure));
            int count = getEntityCount();
            // When no entries remain, the total is set straight to zero instead of being reduced.
            if (count == 0)
               areaValueBinding.setValue(0.0, getModelUnit(), getPrecision());
            else
               applyArea(surfaceMeasure, -1);
            notifyMeasureEvent(buildMeasureInfo());
            return count;
         }
         else
         {
            // drop measured surfaces that lie inside the newly selected entity
            for (int i = getEntityCount() - 1; i >= 0; i--)
            {
               surfaceMeasure = getEntity(i);
               subEntity = surfaceMeasure.getEntity();
               while (subEntity != null)
               {
                  if (subEntity == entity)
                  {
                     removeEntity(i);
                     applyArea(surfaceMeasure, -1);
                  }
                  subEntity = subEntity.getParent();
               }
            }
            // If an ancestor of the new entity is still measured, its area already includes this
            // one, so nothing is added.
            if (findMeasure(entity, true) != null)
            {
               notifyMeasureEvent(buildMeasureInfo());
               return getEntityCount();
            }
         }
      }

      super.addEntity(surface, toggle);

      highlightEntity(entity);
      // The base addEntity appends, so the last entry is the new one, and its area is added to the
      // total.
      applyArea(getEntity(getEntityCount() - 1), 1);
      
      notifyMeasureEvent(buildMeasureInfo());
      return getEntityCount();
   }

   /**
    * Packs the combo index under key 2, the cumulative flag as 1 or 0 under key 3, the selection
    * paths under key 4 only when there are any, and the area in model units under key 5;
    * updateOnRemoteEvent reads the same keys back.
    */
   private MeasureInfo buildMeasureInfo()
   {
      MeasureInfo eventInfo = new MeasureInfo(
         1,
         4);
      
      eventInfo.addInfo(2,
         new Integer(unitsCombo.getSelectedIndex()));
      
      eventInfo.addInfo(3,
         new Integer(cumulativeCheck.isSelected() ? 1 : 0));
      
      int[][] measurements = getSelectionPaths();
      
      if (measurements.length > 0)
         eventInfo.addInfo(4, measurements);
      
      double value = areaValueBinding.getValue(getModelUnit());

      eventInfo.addInfo(5, new Double(value));
      
      return eventInfo;
   }

   @Override
   public void updateOnRemoteEvent(MeasureInfo eventInfo)
   {
      unitsCombo.setSelectedIndex(((Integer) eventInfo.getInfo(
         2)).intValue());
         
      cumulativeCheck.setSelected(((Integer) eventInfo.getInfo(
         3)).intValue() == 1);
         
      // The area arrives in model units, as buildMeasureInfo sends it, and is shown at the local
      // precision.
      Double value = (Double) eventInfo.getInfo(5);
      areaValueBinding.setValue(value.doubleValue(), getModelUnit(), getPrecision());
      
      int[][] measurements = (int[][]) eventInfo.getInfo(
         4);
         
      setSelectionPaths(measurements);
   }

   @Override
   protected void setCalibration(double calibrationFactor)
   {
      // Turns the general calibration factor into one for the area binding, using the same 3 that
      // the area binding was built with.
      areaValueBinding.setCalibrationFactor(Units.getCalibrationFactor(3,
         calibrationFactor));
   }

   @Override
   public void reset()
   {
      super.reset();
      notifyMeasureEvent(new MeasureInfo(1,
         3));
   }

   @Override
   public void clear(boolean notifyRemote)
   {
      // Every clear also saves the snap mode and the area unit to the profile; other pages hear of
      // it only when notifyRemote is true.
      areaValueBinding.clear();
      super.clear(notifyRemote);
      getProfile().addBoolean("Options", "SURFACE_ENTITY_SNAP",
         entitySurfaceRadio.isSelected());
      getProfile().addInteger("SMView", "AREA_UNIT", areaUnitBinding.getUnit());
      if (notifyRemote)
         notifyMeasureEvent(new MeasureInfo(1,
            3));
   }

   private boolean isModelEntity(VueEntity entity)
   {
      // An entity counts as part of the model when it, or its direct parent, has ID -1.
      return (entity.getID() == -1)
         || ((entity.getParent() != null) && (entity.getParent().getID() == -1));
   }

   private double computeArea(SurfaceMeasurement surface)
   {
      // -1 marks a failed computation, which applyArea checks for. Model entities are measured by
      // their shaded face area through sectioning, and other entities through mass properties.
      double value = -1;
      if (isModelEntity(surface.getEntity()))
      {
         VueModel model = (VueModel) getVueView()
            .getVueEntity();
         value = model.getSectioning().getShadedFaceArea(surface.getEntity());
      }
      else
      {
         VueEntity item = surface.getEntity();
         VueMassProperties massProperties = getVueView()
            .getMassProperties(new VueEntity[]
         {item});
         if (massProperties != null)
         {
            massProperties.setSheetLogic(1);
            massProperties.setMeshLogic(1);
            value = massProperties.getArea();
            int errorCode = massProperties.getErrors();
            // Error bit 4 from the mass properties marks the area as failed, even when a value was
            // returned.
            if ((errorCode & 4) != 0)
               value = -1;
         }
      }
      return value;
   }

   /**
    * A multiplier of 1 adds the surface's area and -1 subtracts it. Example: cumulative mode, a
    * shown total of 10.0 and a surface of 2.5 with -1 gives 7.5. The -1 calls come only from the
    * cumulative branch of addEntity; without cumulative mode the field shows this surface's area
    * alone.
    */
   private void applyArea(SurfaceMeasurement surface, int multiplier)
   {
      if (surface == null)
         return;
      double value = computeArea(surface);
      if (value == -1)
      {
         // After a failure, snapping stays off until onEntityChanged retries the newest entry.
         setError(true);
         enableSnapping(false);
      }
      else
      {
         double total = value * multiplier;
         if (cumulativeCheck.isSelected())
         {
            total += areaValueBinding.getValue(getModelUnit());
         }
         areaValueBinding.setValue(total, getModelUnit(), getPrecision());
      }
   }

   protected void resetState()
   {
      clear(false);
      new MeasureInfo(1,
         3);
   }

   public void update(MeasureInfo eventInfo)
   {
      // Copies only the units index and the cumulative flag, which snapPoint needs before it
      // snaps.
      unitsCombo.setSelectedIndex(((Integer) eventInfo
         .getInfo(2)).intValue());
      cumulativeCheck.setSelected(((Integer) eventInfo
         .getInfo(3)).intValue() == 1);
   }

   @Override
   public void snapPoint(MeasureInfo eventInfo)
   {
      update(eventInfo);
      // Key 1 holds a world-space point; it is turned into client coordinates so the snap tool can
      // snap there as if the user had clicked.
      PAN_CtlPoint location = (PAN_CtlPoint) eventInfo
         .getInfo(1);
      PAN_CtlPoint clientCoords = getVueView().worldToClient(location,
         location);
      getSnapTool().snapPoint((int) clientCoords.x, (int) clientCoords.y, true);
   }

   @Override
   public boolean isSnapping()
   {
      // A read-only page always reports snapping as on, while enableSnapping never turns snapping
      // on for it.
      return isReadOnly() ? true : super.isSnapping();
   }

   @Override
   public void enableSnapping(boolean enabled)
   {
      super.enableSnapping(enabled && !isReadOnly());
   }

   /**
    * Compares by equals. With searchParents set, it also climbs the ancestors, so a measured
    * ancestor covers all its descendants. It returns null on a null entity or an empty list.
    */
   private SurfaceMeasurement findMeasure(VueEntity entity,
      boolean searchParents)
   {
      if (entity == null || getEntityCount() == 0)
         return null;
      SurfaceMeasurement surfaceMeasurementcurrent;
      VueEntity subEntity;
      for (int i = 0; i < getEntityCount(); i++)
      {
         surfaceMeasurementcurrent = getEntity(i);
         subEntity = surfaceMeasurementcurrent.getEntity();
         if (entity.equals(subEntity))
         {
            return surfaceMeasurementcurrent;
         }
      }
      // Each recursive step moves up one parent; the null check at the top ends the climb with
      // null once the root has been passed.
      if (searchParents)
         return findMeasure(entity.getParent(), true);
      return null;
   }

   /**
    * Returns the first entry whose entity equals the key's entity, or -1 when the key is null or
    * has no match.
    */
   private int indexOfMeasure(SurfaceMeasurement key)
   {
      SurfaceMeasurement surfaceMeasurementcurrent;
      for (int i = 0; (key != null) && (i < getEntityCount()); i++)
      {
         surfaceMeasurementcurrent = getEntity(i);
         if (key.getEntity().equals(surfaceMeasurementcurrent.getEntity()))
            return i;
      }
      return -1;
   }

   /**
    * Types 2, 3 and 4 are the only ones that buildPopupMenu lists.
    */
   private boolean isSurfaceType(VueEntity item)
   {
      switch (item.getType())
      {
         case 2:
         case 3:
         case 4:
            return true;
         default:
            return false;
      }
   }

   protected CPopupMenu getPopupMenu()
   {
      return popupMenu;
   }

   /**
    * Makes one item for the picked entity and one for each ancestor above it, stopping at the
    * first entity that is not a surface type. Items are named "0000", "0001" and so on, which
    * gives actionPerformed the number of parent steps to take. Entries that are measured
    * themselves are shown in bold, two points larger, or in bold 14-point Dialog when the item has
    * no font.
    */
   private CPopupMenu buildPopupMenu(VueEntity entity)
   {
      CPopupMenu popUp = GUIFactory.createPopupMenu();
      int offset = 0;
      while ((entity != null) && isSurfaceType(entity))
      {
         CMenuItem measureSurfaceMenuItem = GUIFactory
            .createMenuItem();
         measureSurfaceMenuItem.setName("000"
            + Integer.toString(offset++));
         measureSurfaceMenuItem.setText(entity.toString());
         measureSurfaceMenuItem.addActionListener(this);
         if (findMeasure(entity, false) != null)
         {
            Font font = measureSurfaceMenuItem.getFont();
            if (font == null)
               font = new Font("Dialog", Font.BOLD, 14);
            else
               font = new Font(font.getName(), Font.BOLD, font.getSize() + 2);
            measureSurfaceMenuItem.setFont(font);
         }
         popUp.add(measureSurfaceMenuItem);
         entity = entity.getParent();
      }
      return popUp;
   }

   @Override
   public String getTitle()
   {
      return getString("SURFACE");
   }

   @Override
   public void setReadOnly(boolean readOnly)
   {
      // Besides the base behaviour, every user control on this page is locked while read-only.
      super.setReadOnly(readOnly);
      cumulativeCheck.setEnabled(!readOnly);
      unitsCombo.setEnabled(!readOnly);
      faceSurfaceRadio.setEnabled(!readOnly);
      entitySurfaceRadio.setEnabled(!readOnly);
   }

   @Override
   public void itemStateChanged(ItemEvent event)
   {
      if (event.getSource() == unitsCombo)
      {
         // The new unit is passed on first; the change is broadcast only when there are
         // measurements, and a failure is reported rather than thrown.
         if (areaUnitBinding != null)
            setMeasureUnit(areaUnitBinding.getUnit());
         if (getEntityCount() > 0)
            try
            {
               notifyMeasureEvent(buildMeasureInfo());
            }
            catch (Exception ex)
            {
               Messages.error("Failed to create measure info", ex);
            }
      }
   }


   @Override
   public void updateLengthUnitFromProfile()
   {
      // Reloads the area unit from the profile's current unit setting.
      areaUnitBinding.setUnit(getProfileUnit());
   }
}
