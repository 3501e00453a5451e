/*
 * Shows the file properties of the first selected entity as a two-column name and value table.
 * getPage makes an empty container. update() and attribute-change model events call
 * refreshFromSelection, which picks the entity, loads its attributes and queues a swap of the
 * table panel onto the UI thread. Column widths are static and shared by every instance.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class FilePropertiesPage
{
	private static final int DEFAULT_NAME_WIDTH = 150;
	private static final int DEFAULT_VALUE_WIDTH = 775;
	/**
	 * Static and not final, so every page instance shares them; they are read each time a table is
	 * built.
	 */
	private static int nameColumnWidth = DEFAULT_NAME_WIDTH;
	private static int valueColumnWidth = DEFAULT_VALUE_WIDTH;

	private Object[] columnTitles = null;
	private VueBasicDialog dialog;
	private EntityFilter entityFilter = null;
	private CPanel mainPanel = null;
	private CPanel tablePanel = null;
	private CTable table = null;
		
	public FilePropertiesPage(VueBasicDialog dialog)
	{
		super();
		this.dialog = dialog;
		
		columnTitles = new Object[] { this.dialog.getString("NAME"),
									 this.dialog.getString("VALUE") };
	}
	
	public CPanel getPage()
	{
		// A new empty panel on each call. Tables are added to it only later by the queued refresh,
		// so a refresh before getPage shows nothing.
		mainPanel = GUIFactory.createPanel(new BorderLayout());
		mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
		return mainPanel;
	}

	private void refreshFromSelection()
	{
		// Without a 3D controller there is no selection to read, so the refresh stops.
		if (getVueBean().getController().get3DController() == null) {
			return;
		}
		
		VueEntity[] entities = getSelectedEntities();
		// Only the first entity is shown. An empty filtered array leaves the old table as it is.
		final VueEntity target = entities.length > 0 ? entities[0] : null;
		
		if (target == null) {
			return;
		}
		
		// Attributes are loaded before the panel is built from them.
		getVueBean().getController().get3DController().ensureEntityAttributes(new VueEntity[] { target });

		// Build the entity panel on the UI thread
		Runnable r = new Runnable() {
			public void run()
			{
				// Removing the old table panel before adding the new one keeps only one table
				// showing, and validate lays the panel out again.
				if (mainPanel != null) {
					if (tablePanel != null) {
						mainPanel.remove(tablePanel);
					}
					tablePanel = createEntityPanel(target);
					mainPanel.add(tablePanel, BorderLayout.CENTER);
					mainPanel.validate();
				}
			}
		};
		
		// The swap runs later, with the target captured as final, so the entity picked at refresh
		// time is the one shown.
		GUIFactory.getUtilities().invokeLater(r);
	}

	private VueEntity[] getSelectedEntities()
	{
		VueEntity[] entities = getVueBean().getController()
										   .get3DController().getSelector().get();
		// This does the same selection and filtering as ExtentsPage: the root entity is used when
		// nothing is selected, and a filter can drop every entity.
		if (entities == null)
		{
			entities = new VueEntity[] {
				getVueBean().getController().get3DController().getVueEntity() };
		}
		else if (entityFilter != null)
		{
			EntityFilter filter = entityFilter;
			Vector vEntities = new Vector(entities.length);
			for (int i = 0;  i < entities.length;  i++) {
				if (filter.ok(entities[i])) {
					vEntities.addElement(entities[i]);
				}
			}
			// The array is copied only when the filter dropped something; if all pass, the same
			// array is kept.
			if (vEntities.size() != entities.length)
			{
				entities = new VueEntity[vEntities.size()];
				vEntities.copyInto(entities);
			}
		}
		return entities;
	}
	
	private VueBean getVueBean()
	{
		return dialog.getFrame().getActiveBean();
	}
	
	public void update()
	{
		refreshFromSelection();
	}
	
	public void onModelEvent(VueModelEvent evt)
	{
		// Only attribute changes trigger a refresh, and every other event type is ignored.
		switch(evt.getType())
		{
		case VueModelEvent.ONENTITYATTRIBUTE:
			refreshFromSelection();
			break;
		default:
			break;
		}
	}
	
	public void setEntityFilter(EntityFilter filter)
	{
		entityFilter = filter;
	}
	
	private CPanel createEntityPanel(VueEntity entity)
	{
		CPanel panel = GUIFactory.createPanel(new BorderLayout(10,10));
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10,10,10,10)));
		Property[] properties = getFileProperties(entity);
		int propCount = properties.length;
		CLabel entityLabel = null;
		
		// With no properties, the panel shows only a label built from the entity's string followed
		// by " has no file properties."
		if (propCount == 0)
		{
			StringBuffer buf = new StringBuffer(entity.toString());
			buf.append(" has no file properties.");
			entityLabel = GUIFactory.createLabel(buf.toString());
		}
		else
		{
			// The model receives this page along with the titles and properties, and the table
			// uses the shared static column widths.
			PropertyTableModel model = new PropertyTableModel(this, columnTitles, properties);
			
			table = GUIFactory.createTable();
			table.setModel(model);
			// set column sizes
			table.setPreferredColumnWidth(0, nameColumnWidth);
			table.setPreferredColumnWidth(1, valueColumnWidth);
			table.setAutoResizeMode(0);
			table.setColumnReorderingAllowed(true);
			table.setRowSelectionAllowed(true);
			table.setColumnTitles(columnTitles);
			
			CScrollPane scroller = GUIFactory.createScrollPane();
			scroller.setOpaque(true);
			scroller.setViewportView(table);
			panel.add(scroller, BorderLayout.CENTER);

			StringBuffer buf = new StringBuffer(entity.toString());
			buf.append(":");
			entityLabel = GUIFactory.createLabel(buf.toString());
		}
		panel.add(entityLabel, BorderLayout.NORTH);
		return panel;
	}

	private Property[] getFileProperties(VueEntity entity)
	{
		// Starts empty, so an entity with no attributes, or no file-properties attribute, yields
		// zero properties.
		Property[] properties = new Property[0];
		VueEntityAttributes attrs = entity.getEntityAttributes();
		if (attrs != null) {
			Object maybeProperties =
				attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES);
			if (maybeProperties != null) {
				// The attribute is cast to a Map. Each key and value becomes trimmed text, in the
				// map's iteration order.
				Map propMap = (Map)maybeProperties;
				properties = new Property[propMap.size()];
				int propIndex = 0;
				Set entries = propMap.entrySet();
				for (Iterator iter = entries.iterator();  iter.hasNext();  ) {
					Map.Entry entry = (Map.Entry)iter.next();
					properties[propIndex++] =
						new Property(entry.getKey().toString().trim(), entry.getValue().toString().trim());
				}
			}
		}
		return properties;
	}

  /**
   * These give same-package code the current table panel and table. Both are null until a panel is
   * built, and table is set only when an entity had properties.
   */
  static CPanel getTablePanel(FilePropertiesPage owner) {
    return owner.tablePanel;
  }

  static CTable getTable(FilePropertiesPage owner) {
    return owner.table;
  }
}
