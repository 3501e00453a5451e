/*
 * Reads, applies and clears section-plane settings, which entities store as a user attribute under
 * the section key. Applying and clearing both hand each entity to SceneEntity, which collects the
 * entities it changed, and then a single entity-attribute event lists them all. Reading looks at
 * the given entities first, then at descendants with a higher type value, and otherwise builds a
 * default plane through the centre of the bounding box. Each read also becomes the cached current
 * settings. Section geometry queries are passed straight to the entity.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

class ModelSectioning
implements VueSectioning
{
	/**
	 * Holds the last settings applied or read; every getSectioning call replaces it, including the
	 * calls made by retrieveSectioning.
	 */
	private SectioningSettings sectioning = null;
	/**
	 * Set only when the given model is an AbstractVueModel; it is the default entity for null
	 * arrays and the target of fired events.
	 */
	private AbstractVueModel model = null;

	ModelSectioning(VueModel m)
	{
		if (m instanceof AbstractVueModel)
			model = (AbstractVueModel)m;
		// The initial settings are read from the model itself, so an existing section attribute is
		// picked up; otherwise the default plane is built.
		VueEntity[] entities = new VueEntity[1];
		entities[0] = m;
		sectioning = (SectioningSettings)getSectioning(entities);
	}

	public void setSectioning(SectioningOptions s)
	{
		applySectioning(s, true);
	}

	//---------------------------------------------------------

	void applySectioning(SectioningOptions s, boolean signalUpdate)
	{
		if (s == null)
			return;
		// The options are copied, and the copy replaces the cached settings even when no entities
		// are given below.
		sectioning = new SectioningSettings(s);

		// set sectioning to the entity that the user specified
		VueEntity[] u = s.getEntities();
		if (u == null)
			return;
		Vector sectionedEntities = new Vector();
		for (int i=0; i<u.length; i++)
		{
			// A null entry or a refused entity is logged and skipped, and the remaining entities
			// are still sectioned. Every non-null entry must be a SceneEntity.
			if ((u[i] == null)
			|| (((SceneEntity)u[i]).applySectioning(sectioning,
				sectionedEntities) == false))
				Messages.error("Failed to set section to entity: " +
					(u[i] == null ? null : ((SceneEntity)u[i]).getID()));
		}
		int count = sectionedEntities.size();
		if (count > 0)
		{
			VueEntity[] q = new VueEntity[count];
			sectionedEntities.copyInto(q);
			// With signalUpdate false the entities change silently and notification is left to the
			// caller.
			if (signalUpdate == true)
				model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, q,
					VueEntityAttributes.ATTRIB_SECTION);
		}
	}

	//---------------------------------------------------------

	public SectioningOptions getSectioning(VueEntity[] e)
	{
		boolean foundEntity = false;
		VueEntity[] entities = e;
		SectioningSettings settings = new SectioningSettings();
		if (entities == null)
		{
			entities = new VueEntity[1];
			entities[0] = model;
		}
		settings.setEntities(entities);
		for (int i=0; i<entities.length; i++)
		{
			// A null attribute set ends the scan and returns what has been built so far, skipping
			// the descendant and default steps.
			VueEntityAttributes a = entities[i].getEntityAttributes();
			if (a == null)
				return settings;
			Object v = a.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
			// When several entities carry settings, the last one in the array wins; the result
			// always lists the whole input array as its entities.
			if ((v != null) && (v instanceof SectioningSettings))
			{
				foundEntity = true;
				SectioningSettings p = (SectioningSettings)v;
				settings = new SectioningSettings(p);
				settings.setEntities(entities);
			}
		}


		if (foundEntity == false)
		{
			// try getting the sectioning info from the descendants
			boolean foundDescendant = false;
			for (int i=0; i<entities.length; i++)
			{
				if (foundDescendant == true)
					break;
				int type = entities[i].getType();
				// Only descendants with a higher type value than the entity are examined. The
				// search stops after the first entity whose descendants give settings, and within
				// that entity the last matching descendant wins.
				EntityFilter f = new SectionTypeFilter(this, type);
				VueEntity[] q = entities[i].getDescendants(f);
				int qCount = q == null ? 0 : q.length;
				for (int j=0; j<qCount; j++)
				{
					VueEntityAttributes a = q[j].getEntityAttributes();
					Object v = a.getUserAttribute(
						VueEntityAttributes.ATTRIB_SECTION);
					if ((v != null) && (v instanceof SectioningSettings))
					{
						settings = new SectioningSettings(
							(SectioningSettings)v);
						settings.setEntities(entities);
						foundDescendant = true;
					}
				}
			}
			// Example: nothing carries settings and the bounds are centred at (5,0,2); the plane
			// passes through (5,0,2) and, if no normal is set yet, faces along +X.
			if (foundDescendant == false)
			{
				PAN_CtlRange r = Vue3DUtil.getBoundingBox(entities);
				if (r != null)
				{
					PAN_CtlPoint p = r.center();
					settings.setPlaneOrigin(p);
				}
				if (settings.getPlaneNormal(null) == null)
				{
					PAN_CtlPoint n = new PAN_CtlPoint(1.0, 0.0, 0.0);
					settings.setPlaneNormal(n);
				}
			}
		}
		// Caching at this point means every read changes the current settings.
		sectioning = settings;
		return settings;
	}

	//---------------------------------------------------------

	public SectioningOptions[] retrieveSectioning(VueEntity[] u)
	{
		VueEntity[] entities = u;
		if (entities == null)
		{
			entities = new VueEntity[1];
			entities[0] = model;
		}

		// only get the topmost entities
		VueEntity[] q = topmostEntities(entities);
		// Null only for an empty input, because the entity with the lowest type value can never be
		// dropped as a descendant.
		if (q == null)
			return null;

		// get the entities with section info
		Vector v = new Vector();
		for (int i=0; i<q.length; i++)
		{
			VueEntityAttributes a = q[i].getEntityAttributes();
			// Any non-null section attribute counts here, even one that is not SectioningSettings;
			// getSectioning then falls back to descendants or the default.
			if (a.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION) != null)
				v.addElement(q[i]);
		}
		VueEntity[] entitiesToGet = null;
		if (v.size() > 0)
		{
			entitiesToGet = new VueEntity[v.size()];
			for (int i=0; i<v.size(); i++)
				entitiesToGet[i] = (VueEntity)v.elementAt(i);
		}
		// Returns null, not an empty array, when no topmost entity has a section.
		if (entitiesToGet == null)
			return null;

		SectioningOptions[] result =
			new SectioningOptions[entitiesToGet.length];
		for (int j=0; j<entitiesToGet.length; j++)
		{
			VueEntity r = entitiesToGet[j];
			// Each entity is read on its own, so the result has one entry per sectioned topmost
			// entity, in input order. The cached settings end up as those of the last entry.
			result[j] = getSectioning(new VueEntity[]{r});
		}

		return result;
	}

	//---------------------------------------------------------

	public void clearSectioning(VueEntity[] e)
	{
		removeSection(e, true);
	}

	//---------------------------------------------------------

	void removeSection(VueEntity[] e, boolean signalUpdate)
	{
		VueEntity[] entities = e;
		if (entities == null)
			entities = new VueEntity[]{model};

		Vector sectionedEntities = new Vector();
		for (int i=0; i<entities.length; i++)
		{
			((SceneEntity)entities[i]).applySectioning(null,
				sectionedEntities);
		}
		int count = sectionedEntities.size();
		if (count > 0)
		{
			VueEntity[] q = new VueEntity[count];
			sectionedEntities.copyInto(q);
			if (signalUpdate == true)
				model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, q,
					VueEntityAttributes.ATTRIB_SECTION);
		}
	}

	//---------------------------------------------------------

	// determines if the passed in entity has a section

	private boolean hasSection(VueEntity e, boolean skipGetEntity)
	{
		VueEntity entity = e;
		// With skipGetEntity true, e's own attribute is ignored and only its subtree is searched,
		// depth first, stopping at the first hit.
		if ((skipGetEntity == false) && (entity.getEntityAttributes().
			getUserAttribute(VueEntityAttributes.ATTRIB_SECTION) != null))
			return true;
		else
		{
			VueEntity[] children = entity.getChildren();
			for (int i=0; (children != null) && (i<children.length); i++)
			{
				if (hasSection(children[i], false) == true)
					return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------

	// this removes descendants from the original set of entities
	// if both an entity and its descendant is included in the entities
	// array

	private VueEntity[] topmostEntities(VueEntity[] p)
	{
		VueEntity[] u = p;

		Vector v = new Vector();
		// Example: A of type 1 has a child B of type 2, and the input is [B, A]. For B, A has a
		// smaller type, so A's type-2 descendants are listed and B is among them, so B is dropped.
		// A is kept because B's type is not smaller. The result is [A].
		for (int i=0; i<u.length; i++)
		{
			VueEntity parent = u[i];
			boolean isDesc = false;

			// determine if a descendant
			for (int k=0; k<u.length; k++)
			{
				if (i == k)
					continue;
				VueEntity grandParent = u[k];
				// Only entities with a strictly smaller type value are searched as possible
				// ancestors, so two entities of the same type never remove each other.
				if (parent.getType() <= grandParent.getType())
					continue;
				else
				{
					EntityTypeFilter f = new EntityTypeFilter(
						parent.getType());
					VueEntity[] q = grandParent.getDescendants(f);
					int qCount = q == null ? 0 : q.length;
					for (int j=0; j<qCount; j++)
					{
						// Compared by identity; the scan continues even after a match.
						if (q[j] == parent)
							isDesc = true;
					}
				}
			}
			if (isDesc == false)
				v.addElement(parent);
		}
		VueEntity[] q = null;
		if (v.size() > 0)
		{
			q = new VueEntity[v.size()];
			for (int i=0; i<v.size(); i++)
				q[i] = (VueEntity)v.elementAt(i);
		}
		return q;
	}

	//---------------------------------------------------------

	// VueSectioning interface implementation

	public VueEntity getSectionEdges(VueEntity e,
		SectioningOptions s, boolean showSectionEdges)
	{
		SectioningOptions options = s;
		// e must be a SceneEntity; the options are passed on unchanged.
		return ((SceneEntity)e).updateWireSection(options, showSectionEdges);
	}

	//---------------------------------------------------------

	public VueEntity getShadedSection(VueEntity e,
		SectioningOptions s, boolean showSectionFaces,
		TessellationSink t)
	{
		SectioningOptions options = s;
		return ((SceneEntity)e).updateShadedSection(options,
			showSectionFaces, t);
	}

	//---------------------------------------------------------

	public double getShadedFaceArea(VueEntity e)
	{
		// e must be a SceneEntity, whose own area is returned.
		return ((SceneEntity)e).getArea();
	}

}
