package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * One node of the scene tree. The type runs from 1 (sheet) to 9 (vertex); faces (7), edges (8) and
 * vertices (9) read transforms, highlight lists and area from their parent, so those types need a
 * SceneEntity parent.
 */
class SceneEntity implements VueEntity
{
	private int entityId = 0;
	private int type 	= 0;
	private int subType	= 0;
	private int smType	= -1;
	private VueEntity parent 		= null;
	private final Vector children 	= new Vector();

	private GeomEntity geometry 	= null;
	VueEntityInfo entityInfo 		= null;
	VueEntityAttributes entityAttributes = null;
	VueEntityTransform entityTransform = null;
	private VueAttributeModifiers attributeModifiers = null;

	private Vector highlights 		= new Vector();

	// If this is a part or face or edge that was sectioned we hold a sectioned version
	private SceneEntity wireSection = null;
	private SceneEntity shadedSection = null;
	private PAN_CtlPlane sectionPlane = null;
	
	private boolean valid = false;

	/**
	 * Throws IllegalArgumentException for a type outside 1..9, after logging it. Edges and faces
	 * get their own info object; every other type gets a bounding-box info, which
	 * updateBoundingBox and cloneFor later cast to.
	 */
	SceneEntity (int id, int type, VueEntity parent)
	{
		// valid types range from sheet (1) to vertex (9)
		if(type < 1 || type > 9)
		{
			IllegalArgumentException e = new IllegalArgumentException("Invalid entity type");
			Messages.error("Enable to create entity with type "+type, e);
			throw e;
		}
		this.entityId = id;
		this.type = type;
		this.parent = parent;

		// create default entity info
		switch (type) {
			case 8: // edge
				entityInfo = new EdgeInfo(this);
				break;
	
			case 7: // face
				entityInfo = new FaceInfo(this);
				break;
				
			default:
				entityInfo = new EntityBoundingBoxTransform(this);
				break;
		}
	}
	
	public int getType ()
	{
		return this.type;
	}

	public int getSubType()
	{
		return this.subType;
	}
	
	void setSubType(int type)
	{
		this.subType = type;
	}
	
	public int getSMType()
	{
		return this.smType;
	}
	
	void setSMType(int type)
	{
		this.smType = type;
	}

	public VueEntity getParent ()
	{
		return this.parent;
	}

	public VueEntity getAncestor(EntityFilter filter)
	{
		VueEntity ancestor = getParent();
		while (ancestor != null && !filter.ok(ancestor))
			ancestor = ancestor.getParent();
		return ancestor;
	}
	
	public int getChildCount ()
	{
		return children.size();
	}

	/* (non-Javadoc)
	 * @see com.melsanor.jvue3d.VueEntity#getChildren()
	 */
	public VueEntity[] getChildren() 
	{
		VueEntity entities[] = null;
		
		synchronized (children)
		{
			int count = getChildCount();
			if (count != 0)
			{
				entities = new VueEntity[count];
				children.copyInto(entities);
			}
		}
		return entities;
	}
	
	public VueEntity[] getDescendants(EntityFilter filter)
	{
		Vector e = new Vector();
		collectDescendants(filter, e);
		
		// copy vector to array
		int size = e.size();
		if (size == 0)
			return null;
		
		VueEntity ary[] = new VueEntity[size];
		e.copyInto(ary);
		
		return ary;
	}

	public VueEntityInfo getEntityInfo()
	{
		return this.entityInfo;
	}

	public VueEntityAttributes getEntityAttributes ()
	{
		return this.entityAttributes;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.jvue3d.VueEntity#getEntityTransform()
	 */
	public VueEntityTransform getEntityTransform() 
	{
		SceneEntity entity = this;
		
		switch (getType())
		{
			case 7: // face
			case 8: // edge
			case 9: // vertex
				// Topology entities use the transform of their parent.
				entity = (SceneEntity)getParent();
				break;
			
			default:
				break;
		}

		return entity.entityTransform;
	}
	
	/* (non-Javadoc)
	 * @see com.melsanor.jvue3d.VueEntity#getAttributeModifiers()
	 */
	public VueAttributeModifiers getAttributeModifiers() {
		return this.attributeModifiers;
	}
	
	public int getID ()
	{
		return this.entityId;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.jvue3d.VueEntity#getLayerIndex()
	 */
	public int getLayerIndex() 
	{
		Object value = null;
		
		VueEntityAttributes attributes = getEntityAttributes();
		if (attributes != null && (value = attributes.getPartAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX)) != null && value instanceof Integer)
		{
			return ((Integer)value).intValue();
		}

		return -1;
	}

	public GeomEntity getGeometry ()
	{
		return this.geometry;
	}

	MeshSlicer getSlicer()
	{
		// Null unless the geometry can slice itself.
		return (getGeometry() instanceof MeshSlicer) ? (MeshSlicer)getGeometry() : null;
	}

	boolean setGeometry (GeomEntity geometry)
	{
		this.geometry = geometry;
		return true;
	}

	void setEntityAttributes(VueEntityAttributes attributes)
	{
		this.entityAttributes = attributes;
	}

	void setEntityTransform(VueEntityTransform transform)
	{
		this.entityTransform = transform;
	}

	void setAttributeModifiers(VueAttributeModifiers modifiers)
	{
		this.attributeModifiers = modifiers;
	}


	void addChild (VueEntity child)
	{
		synchronized(children)
		{
			// The child must already name this entity as its parent. Duplicates are ignored.
			if(child == null || child.getParent() != this)
			{
				throw new IllegalArgumentException("Child is null or does not have parent properly defined");
			}

			if(children.indexOf(child) < 0)
				children.addElement(child);
							
			return;
		}
	}

	void addChildren(VueEntity[] children)
	{
		synchronized(this.children)
		{
			for(int i = 0; children != null && i < children.length; ++i)
			{
				if(children[i] != null)
					addChild(children[i]);
			}
		}
	}

	/**
	 * Unlike addChild, this skips the parent and duplicate checks, and a null array throws.
	 */
	void setChildren(VueEntity[] children)
	{
		synchronized(this.children)
		{
			this.children.removeAllElements();
			
			for(int i = 0; i < children.length; i++)
			{
				this.children.addElement(children[i]);
			}
		}
	}

	boolean removeChild (VueEntity child)
	{
		synchronized (children)
		{
			// Throws instead of returning false when the child belongs elsewhere.
			if (child == null || child.getParent() != this)
			{
				throw new IllegalArgumentException("Entityis null or does not belong here, unable to remove.");
		
			}
			boolean removed = children.removeElement(child);
			
			return removed;
		}
	}

	boolean removeChildren(VueEntity[] children)
	{
		boolean ok = true;
		
		synchronized (this.children)
		{
			for (int i = 0; children != null && i < children.length; ++i)
			{
				if (children[i] != null)
				{
					// Every child is still tried after a failure; the result is false if any
					// removal failed.
					ok = removeChild(children[i]) && ok;
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Add the specified highlights to this entity.
	 *
	 * @param options	the options specifying highlight details.
	 */
	void addHighlight(HighlightOptions options)
	{
		if (options == null)
			return;

		int found;
		HighlightOptions op;
		Vector other = null;
		SceneEntity entity = this;
		
		switch (getType())
		{
			case 7: // face
			case 8: // edge
			case 9: // vertex
				// Face, edge and vertex highlights are also added to the parent's list, so the
				// parent holds every highlight of its topology. removeHighlight and
				// clearHighlights take them back out of that list.
				other = ((SceneEntity)entity.getParent()).highlights;
				break;
			
			default:
				break;
		}

		// Search if highlight options have already bee set.
		found = highlights.size();
		// Walks backwards from the end; found ends at -1 when no stored option equals the given
		// one.
		while (found-- > 0 && !highlights.elementAt(found).equals(options))
			/* keep searching */;

		if (found < 0)
		{
			// A new highlight is stored only if its topological filter names this entity's type.
			// An equal one already stored only has its enabled flag synced.
			if (matchesHighlight(options))
			{
				op = new HighlightOptionsImpl(this, options);
				highlights.addElement(op);
				if (other != null)
					other.addElement(op);
			}
		} else
		{
			// Reset the enabled flag
			op = (HighlightOptions)highlights.elementAt(found);
			if (op.isEnabled() != options.isEnabled())
			{
				op.setEnabled(options.isEnabled());
			}
		}
		
		// The wire section mirrors only highlights whose filters are all edges or vertices,
		// because a section wire has no faces.
		if (getWireSection() != null)
		{
			if (allowsHighlight(options))
				getWireSection().addHighlight(options);
		}
	}

	private boolean matchesHighlight(HighlightOptions options)
	{
		boolean applicable = true;
		// If the geometry isn't topological then we'll let this one through.
		if (getGeometry() == null || (getGeometry().getKind() & 1) == 0)
			return true;
		int filters[] = options.getTopologicalFilter();
		// Without a topological filter the highlight applies.
		if (filters == null)
			return true;
		
		applicable = false;
		for (int count = 0; !applicable && count < filters.length; ++count)
		{
			// filter on type - only get highlights that this entity needs to pick from.
			applicable = filters[count] == getType();
		}

		return applicable;
	}
	
	/**
	 * Set the enabled state for the highlight options on this and children.
	 *
	 * @param	enabled		true to enable
	 * @param	reference	the highlight options matching the
	 *						details of the ones being changed.
	 *						Note that the level of highlight is 
	 *						controlled by the enabled flag while the
	 *						other options are used to match things.
	 */
	void setHighlightEnabled(boolean enabled, HighlightOptions reference)
	{
		HighlightOptions op;
		SceneEntity entity = this;
		int idx;
		
		switch (getType())
		{
			case 7: // face
			case 8: // edge
			case 9: // vertex
			{
				SceneEntity parent = (SceneEntity)entity.getParent();
				break;
			}
			
			default:
				break;
		}

		// Changes at most the first matching option whose enabled flag differs, then stops.
		for (idx = 0; idx < highlights.size(); ++idx)
		{
			op = (HighlightOptions)highlights.elementAt(idx);

			if (op.equals(reference) && op.isEnabled() != enabled)
			{
				op.setEnabled(enabled);
				break;
			}
		}

		if (getWireSection() != null)
			getWireSection().setHighlightEnabled(enabled, reference);
	}

	void removeHighlight(HighlightOptions options)
	{
		// The wire section is updated even when this entity held no such highlight.
		boolean found = highlights.removeElement(options);
		
		if (getWireSection() != null)
			getWireSection().removeHighlight(options);

		if (found == false)
			return;

		Object obj;
		SceneEntity entity = this;

		int type = getType();
		if (type == 9 || type == 8 || type == 7)
		{
			Vector fulllist =((SceneEntity)entity.getParent()).highlights; 
			// Walks backwards so that removeElementAt does not shift entries not yet visited. Only
			// parent entries equal to the options that list this entity are removed; sibling
			// copies stay.
			for (int i = fulllist.size() - 1; i >= 0; i--)
			{
				obj = fulllist.elementAt(i);
				if (options.equals(obj))
				{
					VueEntity entities[] = ((HighlightOptions)obj).getEntities();
					
					for (int j = 0; entities != null && j < entities.length; ++j)
					{
						if (this.equals(entities[j]) )
						{
							fulllist.removeElementAt(i);
							break;
						}
					}
				}
			}
		}
	}

	void clearHighlights ()
	{
		SceneEntity entity = this;
		int index = 0;

		// Get the vector containing all highlights.
		switch (getType())
		{
			case 7: // face
			case 8: // edge
			case 9: // vertex
				entity = (SceneEntity)entity.getParent();
				// The highlight list must be drained from the parent before it is emptied here.
				// After this switch entity is the parent; the loop below counts and visits this
				// entity's own children.
				for (Enumeration e = highlights.elements(); e.hasMoreElements(); )
					entity.highlights.removeElement(e.nextElement());
				break;
			
			default:
				break;
		}
		highlights.removeAllElements();
		for (index = 0; index < getChildCount(); ++index)
			getChild(index).clearHighlights();
		
		if (getWireSection() != null)
			getWireSection().clearHighlights();
	}
	
	HighlightOptions[] getHighlights()
	{
		HighlightOptions ary[] = null;

		if (highlights.size() > 0)
		{
			ary = new HighlightOptions[highlights.size()];
			highlights.copyInto(ary);
		}

		return ary;
	}

	boolean applySectioning(SectioningOptions section, Vector changed)
	{
		boolean ok = true;
		SceneEntity child;
		EntityAttributes attributes = (EntityAttributes)getEntityAttributes();
		// A null section clears sectioning over the whole subtree. Otherwise children are visited
		// only when the options ask to create a section.
		boolean recursive = (section == null || section.getOptionCreateSection());
		
		if (recursive)
		{
			for (int index = 0; index < getChildCount(); ++index)
			{
				child = getChild(index);
				// Once a child fails, ok is false and the && skips sectioning of the remaining
				// children.
				ok = ok && child.applySectioning(section, changed);
			}
		}

		// Get rid of existing sections
		if (section == null)
		{
			clearSections();
		}

		if (attributes.applyAttribute(VueEntityAttributes.ATTRIB_SECTION, section, false, false))
		{
			// Each changed entity is recorded once, even if it is reached again.
			if (changed != null && !changed.contains(this))
				changed.addElement(this);
		}
		
		return ok;
	}

	// Get rid of existing sections
	private void clearSections()
	{
		if (wireSection != null)
		{
			// Destroy the section.
			wireSection.getGeometry().clear();
			wireSection = null;
		}
		
		if (shadedSection != null)
		{
			// Destroy the section.
			shadedSection.getGeometry().clear();
			shadedSection = null;
		}
		
		sectionPlane = null;
	}

	// Compute the section plane taking into account assembly transforms
	private PAN_CtlPlane computeSectionPlane(SectioningOptions section)
	{
		PAN_CtlPlane plane = new PAN_CtlPlane(
			section.getPlaneOrigin(null), 
			section.getPlaneNormal(null));
		
		// The section plane is given in model space, so it is moved into this entity's local space
		// by the inverse of the complete transform. An identity or null transform leaves it
		// unchanged.
		HMatrix oldTransform = 	getEntityTransform().getCompleteTransform(null);

		if ((oldTransform != null) && !oldTransform.isIdentity())
		{
			// Transform the plane in the local coordinates
			plane.transform(oldTransform.invert());
		}
		
		return plane;
	}

	// Create an entity for one of the sections
	private SceneEntity createSectionEntity(GeomEntity section, String label)
	{
		if (section == null)
			return null;
		
		// section entities are bodies (4) without an id
		SceneEntity sectionEntity = 
			new SceneEntity(-1,
								4,
								this);
				
		sectionEntity.setGeometry(section);

		// Apply parent transform
		sectionEntity.setEntityTransform(getEntityTransform());
			
		EntityAttributes attributes = new EntityAttributes(sectionEntity);
		
		// Set the entity name
		attributes.setUserAttribute(VueEntityAttributes.ATTRIB_NAME, label); 

		// Set the entity attribute
		attributes.setUserAttribute(VueEntityAttributes.ATTRIB_COLOR,
								getRoot().getSettings().getOptionSectionEdgeColor());
			
		sectionEntity.setEntityAttributes(attributes);
		
		// Add highlights from original
		HighlightOptions highlights[] = getHighlights();
		
		int count = highlights == null ? 0 : highlights.length;
		HighlightOptions option;
		for (int index = 0; index < count; ++index)
		{
			option = highlights[index];
			if (allowsHighlight(option))
				sectionEntity.addHighlight(option);
		}
		
		return sectionEntity;
	}

	synchronized SceneEntity updateWireSection(SectioningOptions section, boolean force)
	{
		// Do nothing if not a tessellated entity or creating the wire section
		if ((section == null) || !section.isEnabled() || !section.getOptionShowEdges() || !(getGeometry() instanceof MeshEntity)) 
		{
			// Get rid of sections
			clearSections();
			return null;
		}
		
		PAN_CtlPlane newPlane = computeSectionPlane(section);
		// Rebuilds only when the local plane moved or force is set. It still clears both sections,
		// so a wire rebuild discards the shaded section and the reverse.
		if (force || !newPlane.equals(sectionPlane))
		{
			clearSections();
			sectionPlane = newPlane;
				
			// Now create the section wire		
			GeomEntity wires = ((MeshEntity)getGeometry()).getPlaneRange(sectionPlane);
			wireSection = createSectionEntity(wires, "SectionWire");
		}
			
		return wireSection;
	}
			
	synchronized SceneEntity updateShadedSection(SectioningOptions section, boolean force, TessellationSink	sink)
	{
		// Do nothing if not a tessellated entity or creating the shaded section
		if ((section == null) || !section.isEnabled() || !section.getOptionShowShadedSection() || !(getGeometry() instanceof MeshSlicer)) 
		{
			// Get rid of sections
			clearSections();
			return null;
		}
		
		PAN_CtlPlane newPlane = computeSectionPlane(section);
		if (force || !newPlane.equals(sectionPlane))
		{
			clearSections();
			sectionPlane = newPlane;
	
			// Now create the Shaded section
			GeomEntity shaded = ((MeshSlicer)getGeometry()).slice(sectionPlane, sink);
			shadedSection = createSectionEntity(shaded, "ShadedSection");
			// The event is fired only when a shaded section was rebuilt.
			fireSimpleEvent(VueModelEvent.ONENTITYSHADEDSECTION);
		}

		return shadedSection;
	}
			
	private double computeFaceArea(int faceId)
	{
		double area = 0;
		PAN_CtlPoint points[] = new PAN_CtlPoint[3];
		MeshEntity face = (MeshEntity)getGeometry();
		
		// Sums triangle areas as half the cross-product norm. For the points (0,0,0), (2,0,0) and
		// (0,3,0) this gives 6/2 = 3. The increment runs after each getFacePoints fills points.
		for (Enumerator e = face.getFaceEnumerator(faceId); e.hasNext(); area += points[1].offset(points[0]).cross(points[2].offset(points[0])).norm()/2.0)
		{
			face.getFacePoints(e.next(), points, null);
		}

		if (area > 0)
		{
			// Apply assembly transform scale
			double scale = getTransformScale();

			// Area scales with the square of the linear scale. At scale 2, an area of 3 becomes
			// 12.
			area = area * scale * scale;
		}
		return area;
	}

	public double getArea()
	{
		double area = 0.0;
		
		// Id -1 marks a section entity, whose area is its parent's. A face computes its own area
		// from the parent mesh. A sectioned entity reads the shaded section stored on its wire
		// section, and any other entity sums its children.
		if (getID() == -1)
		{
			if (getParent() != null)
			{
				area = ((SceneEntity)getParent()).getArea();
			}
		}
		else if (getType() == 7)
			{
			area = ((SceneEntity)getParent()).computeFaceArea(getID());
			}
		else if (wireSection != null && wireSection.shadedSection != null)
		{
			try
			{
				PAN_CtlPoint points[] = new PAN_CtlPoint[3];
				MeshEntity face = (MeshEntity)wireSection.shadedSection.getGeometry();

				for (Enumerator e = face.getVertexEnumerator(); e.hasNext(); area += points[1].offset(points[0]).cross(points[2].offset(points[0])).norm()/2.0)
				{
					face.getFacePoints(e.next(), points, null);
				}
				}
			catch (Exception e)
			{
				Messages.debugMsg("Exception while getting shaded face area "+e);
			}
				if (area > 0)
				{
					// Apply assembly transform scale
					double scale = getTransformScale();
	
					area = area * scale * scale;
				}
			}
		else
		{
			for (int idx = 0; idx < children.size(); ++idx)
		{
			area += ((SceneEntity)children.elementAt(idx)).getArea();
		}
		}
		
		return area;
	}


	synchronized SceneEntity getWireSection()
	{
		return this.wireSection;
	}
	
	
	synchronized SceneEntity getShadedSection()
	{
		return this.shadedSection;
	}

	void refresh()
	{
		updateBoundingBox(getRoot(),true,null);
	}

	/* Recomputes this entity's visible and full bounding boxes from the
	 * transformed bounding boxes of its visible children.
	 */
	void updateBoundingBox(AbstractVueModel root, boolean force, PickContext context)
	{		
		// The entity is marked valid before recomputing, so an exception in a child still leaves
		// it valid.
		validate();

		VueEntity[] childArray = this.getChildren();
		int childCount = childArray == null ? 0 : childArray.length;
				
		PAN_CtlRange childBox 		= null;
		PAN_CtlRange visibleBox 	= null;
		PAN_CtlRange childVolumeBox = null;
		PAN_CtlRange volumeBox 		= null;
		
		PAN_CtlPolygon cornerBuf 	= new PAN_CtlPolygon (8);
		
		HMatrix childUserTransform 	= null;
		HMatrix childPartTransform 	= null;
		HMatrix childCompTransform 	= new HMatrix();
		
		SceneEntity child;
				
		for (int i = 0; i < childCount; i++)
		{
			child = (SceneEntity) childArray[i];	
			
			// Skip if config
			if (Vue3DUtil.isConfiguration(child))
				continue;
						
			try
			{
				if ( (root.isEntityVisible(child) && child.getGeometry() != null) || root.isAnyVisible(child))
				{					
					// Get, then transform appropriately, the child entity's bounding box(es)
					childBox  = ((EntityBoundingBoxTransform) child.getEntityInfo()).computeBoundingBox(childBox, false, false, context);
					childVolumeBox  = ((EntityBoundingBoxTransform) child.getEntityInfo()).computeBoundingBox(childVolumeBox, false, true, context);					
					
					childUserTransform 	= child.getEntityTransform().getUserTransform(childUserTransform);
					childPartTransform 	= child.getEntityTransform().getPartTransform(childPartTransform);
					// The child box is placed in this entity's space by user × part transform.
					childUserTransform.mult(childPartTransform, childCompTransform);

					// Add transformed visual bounding box - if bounding box is valid
					if (isValidBounds(childBox))
					{
						// some corrupt components seem to have bounding box radius that is NaN and will generate errors
						double rad = childBox.getRadius();
						if (Double.isNaN(rad) || Double.isInfinite(rad))
						{
							Messages.error("BBOX seems corrupt or will generate errors, skipping it" + child);
							// Skipping here also skips the volume box of this child.
							continue;
						}

						// The result may be null; a null box adds nothing to the union.
						childBox = Vue3DUtil.transform (childCompTransform, childBox, cornerBuf, childBox);
						
						if (childBox != null)
						{
							if (visibleBox == null)
							{
								visibleBox = new PAN_CtlRange(childBox);
							}
							else 
							{
								visibleBox.add(childBox);
							}
						}
					}
					// Add valid volume bounding box - if bounding box is valid
					if (isValidBounds(childVolumeBox))
					{
						// some corrupt components seem to have bounding box radius that is NaN and will generate errors
						double rad = childVolumeBox.getRadius();
						if (Double.isNaN(rad) || Double.isInfinite(rad))
						{
							Messages.error("Full BBOX seems corrupt or will generate errors, skipping it" + child);
							continue;
						}

						childVolumeBox = Vue3DUtil.transform (childCompTransform, childVolumeBox, cornerBuf, childVolumeBox);
						
						if (childVolumeBox != null)
						{
							if (volumeBox == null)
							{
								volumeBox = new PAN_CtlRange(childVolumeBox);
							}
							else 
							{
								volumeBox.add(childVolumeBox);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Messages.error("Error while updating bounding box for "+this, e);
			}
		}
		((EntityBoundingBoxTransform)getEntityInfo()).setLocalBox(visibleBox);
		((EntityBoundingBoxTransform)getEntityInfo()).setGlobalBox(volumeBox);				
	}

	/**
	 * Fire a simple event (with no data) which will propagate to the enclosing model.
	 *
	 * @param id	the identifier for the event.
	 */
	void fireSimpleEvent(int id)
	{
		fireEvent(id, null);
	}

	/**
	 * Fire an event which will propagate to the enclosing model.
	 *
	 * @param id	the identifier of the event to fire.
	 * @param	data  any mutable data associated with the event.
	 */
	void fireEvent(int id, Object data)
	{
		fireEvent(id, data, false);
	}

	/**
	 * Fire a fireEvent which will propagate to the enclosing model.
	 *
	 * @param id			the identifier for the event.
	 * @param	data			any mutable data associated with the event.
	 * @param	recursiveOp	true if this is part of a recursive sequence,
	 *						false if the event does not need further processing.
	 */
	void fireEvent(int id, Object data, boolean recursiveOp)
	{
		// On a transform event a sectioned entity recomputes sectioning from its stored section attribute
		// before the event is sent on.
		if (id == VueModelEvent.ONENTITYTRANSFORM && sectionPlane != null)
		{
			// Reapply the section plane
			applySectioning((SectioningOptions)getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_SECTION), null);
		}

		getRoot().fireEventWithFlag(id, this, data, recursiveOp);
	}

	AbstractVueModel getRoot ()
	{
		VueEntity l_pParent = this; 
		
		// walk up to the sheet (1)
		while (l_pParent.getType() != 1)
			l_pParent = l_pParent.getParent();
		
		return (AbstractVueModel)l_pParent;
	}

	public boolean isAttached ()
	{
		return (getRoot().isEntityVisible(this));
	}

	private void collectDescendants (EntityFilter filter, Vector v)
	{
		SceneEntity child;
		for (int index = 0; index < getChildCount(); ++index)
		{
			child = getChild(index);
			if (filter == null || filter.ok(child))
				v.addElement(child);
			child.collectDescendants(filter, v);				 
		}	
	}
	
	final SceneEntity getChild(int index)
	{
		return (SceneEntity)children.elementAt(index);
	}
	
	/**
	 * Determine if a topologically significant highlight is
	 * interested in applying to this entity.
	 * 
	 * @param options the options to check against.
	 * @return true if this type of highlight is to apply to this entity.
	 */
	private boolean allowsHighlight(HighlightOptions options)
	{
		boolean applicable = true;
		int filters[] = options.getTopologicalFilter();
		// Returns true when there is no filter. Otherwise it is true only if every filter is an
		// edge or a vertex.
		for (int count = filters == null ? 0 : filters.length; applicable && count-- > 0; )
		{
			// only edge (8) and vertex (9) filters apply
			applicable = (filters[count] == 8) || (filters[count] == 9);
		}

		return applicable;
	}

	public boolean equals(Object obj)
	{
		SceneEntity other = null;

		if (obj instanceof SceneEntity)
			other = (SceneEntity)obj;

		// Equality uses parent identity, type and id; hashCode uses only the id, which keeps equal
		// entities' hashes equal.
		return (other != null && getParent() == other.getParent() &&
					getType() == other.getType() &&
					getID() == other.getID());
	}
	
	public String toString()
	{
		String entLabel = null;
		VueEntityAttributes caAtributes = getEntityAttributes(); 
		if (caAtributes != null)
			entLabel = (String)getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
		if (entLabel == null)
		{
			switch(getType())
			{
			case 2:
				entLabel = "Assembly";
				break;
			case 4:
				entLabel = "Body";
				break;
			case 8:
				entLabel = "Edge";
				break;
			case 7:
				entLabel = "Face";
				break;
			case 1:
				entLabel = "Sheet";
				break;
			case 3:
				entLabel = "Part";
				break;
			case 5:
				entLabel = "PMI";
				break;
			case 9:
				entLabel = "Vertex";
				break;
			case 6:
				entLabel = "Wire";
				break;
			default:
				entLabel = "VueEntity";
				break;
			}
			if (getParent() != null)
				entLabel = entLabel + ":" + getParent().toString(); 
		}
		return entLabel;
	}
	
	/**
	 * Create a copy of this entity and its children under the given parent,
	 * sharing this entity's geometry.
	 */
	public VueEntity cloneFor(VueEntity copiedParent) 
	{
		// The clone reads geometry from this entity instead of holding its own. Children are
		// cloned recursively under the new entity.
		SceneEntity entity = new SharedGeometryEntity(this, getID(), getType(), copiedParent, this);
		
		// Clone children
		VueEntity[] children = getChildren();
		if (children != null)
		{
			SceneEntity child;
			for (int i = 0; i < children.length; ++i)
			{
				child = (SceneEntity)children[i];
				entity.addChild(child.cloneFor(entity));
			}
		}
		
		// Clone state
		
		// Info
		entity.entityInfo = new EntityBoundingBoxTransform(entity, entityInfo.getBoundingBox(null));
		
		// Attribute
		entity.entityAttributes = new EntityAttributes(entity, (EntityAttributes) entityAttributes );
		
		// Transforms
		entity.entityTransform = new EntityTransform(entity,
				entityTransform.getPartTransform(null),
				entityTransform.getCompleteTransform(null));
		
		((EntityTransform)entity.entityTransform).updateUserTransform(entityTransform.getUserTransform(null), false, false);
		
		return entity;
	}
	
	protected void invalidateUp()
	{
		invalidate(true);
	}
	
	protected void invalidate(boolean up)
	{
		// Going up only marks ancestors invalid; going down marks the whole subtree.
		valid = false;
		
		if (up)
		{
			SceneEntity parent = (SceneEntity)getParent();
			if (parent != null)
				parent.invalidateUp();
		}
		else
		{
			VueEntity[] children = 	getChildren();
			int childCount = children == null ? 0 : children.length;
			
			for (int i = 0; i < childCount; ++i)
				((SceneEntity)children[i]).invalidate(up);
		}
	}

	void validate()
	{
		valid = true;
	}
	
	boolean isValid()
	{
		return valid;
	}
	
	protected void refreshHighlightsUp()
	{
		refreshHighlights(true);
	}
	protected void refreshHighlights(boolean up)
	{
		// Only need to refresh if there's some highlights
		HighlightOptions[] optionsArray = getHighlights();
		if (optionsArray != null && optionsArray.length > 0)
		{
			// Must clear before to prevent adding highlight twice to parent.
			clearHighlights();
			
			for (int i = 0; i < optionsArray.length; ++i)
			{
				addHighlight(optionsArray[i]);
			}			
		}
		
		if (up)
		{
			// Refresh parent
			if (getParent() != null)
				((SceneEntity)getParent()).refreshHighlightsUp();
		}
		else
		{
			VueEntity[] children = 	getChildren();
			int childCount = children == null ? 0 : children.length;
			
			for (int i = 0; i < childCount; ++i)
			{
				((SceneEntity)children[i]).refreshHighlights(up);
			}
		}
	}

	/**
	 * Release the references held by this entity and its children.
	 *
	 * @param	geometry	mapping used when releasing the geometry.
	 */
	public void release(Map geometry)
	{
		// Children are released first, while their parent links still hold.
		for (int count = 0; count < children.size(); ++count)
			((SceneEntity)children.elementAt(count)).release(geometry);

		if (this.geometry != null)
		{
			GeometryReleaser.releaseGeometry(geometry, this.geometry);
			this.geometry = null;
		}

		clearSections();
		parent = null;
		children.removeAllElements();
		entityInfo = null;
		entityTransform = null;
		entityAttributes = null;
		highlights.removeAllElements();
		// The highlight list is set to null, so highlight calls after release throw.
		highlights = null;
	}

	private boolean isValidBounds(PAN_CtlRange box)
	{
		return box != null && 
				box.isValidRange() && 
				( (box.min.x <= box.max.x) && (box.min.y <= box.max.y) && (box.min.z <= box.max.z));
	}
		
	/**
	 * @see Object#hashCode
	 */
	public int hashCode() 
	{
		return getID();
	}
	
	private double getTransformScale()
	{
		HMatrix transform = 
			getEntityTransform().getCompleteTransform(null); 
		
		
		// A missing transform counts as scale 1.
		double scale = transform != null ? transform.getScale() : 1.0;
		return scale;
	}

}
