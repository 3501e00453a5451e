package com.melsanor.jvue3d.util;

import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds NodeModifiers from the user attributes of VueEntities.
 * 
 */
public class NodeModifierFactory {

	/**
	 * Builds an array of NodeModifiers for the given model
	 * 
	 * @param model
	 *            the given model
	 * @return the NodeModifiers array for this model, or null if there are none
	 */
	public static NodeModifier[] buildModifiers(VueModel model) {
		// Uses the model's default foreground color and writes sections only where they are
		// enabled.
		return buildModifiers(model, true, false);
	}

	/**
	 * Builds an array of NodeModifiers for the given model
	 * 
	 * @param model
	 *            the given model
	 * @param useDefaultColor
	 *            if TRUE then pass the default foreground color down
	 * @param forceSection
	 *            if TRUE then force a section to be written
	 * @return the NodeModifiers array for this model, or null if there are none
	 */
	public static NodeModifier[] buildModifiers(VueModel model,
			boolean useDefaultColor, boolean forceSection) {
		// Filled depth-first, parents before their children, so array order follows the entity
		// tree.
		Vector modifiers = new Vector();

		// A null color tells each modifier that no default color is passed down; the persistent ID
		// map is built once and shared by the whole recursion.
		collectModifiers(modifiers, model, useDefaultColor ? model
				.getSettings().getOptionDefaultForegroundColor() : null,
				forceSection, null, Vue3DUtil.getNativeToPersistentIdMap(model, null));

		// Callers get null rather than an empty array when no entity carries a modifier.
		NodeModifier[] modifs = null;
		if (modifiers.size() > 0) {
			modifs = new NodeModifier[modifiers.size()];
			modifiers.copyInto(modifs);
		}

		return modifs;
	}

	/**
	 * Collect modifiers from entity, and each of its children
	 * 
	 * @param modifiers modifiers from entity
	 * @param entity the specified VueEntity
	 * @param defaultColorSetting the default color setting
	 * @param writeSection indicates whether to write section or not
	 * @param parentModifier the parent node modifier
	 * @param nativeToPersistentIds a map of native handle (Integer) to persistent ID
	 */
	private static void collectModifiers(Vector modifiers, VueEntity entity,
			Color defaultColorSetting, boolean writeSection,
			NodeModifier parentModifier, Hashtable nativeToPersistentIds) {
		// A modifier is built for every entity, even one with no type, because it still serves as
		// the parent modifier for the children.
		NodeModifier modifier = createModifier(entity, defaultColorSetting,
				writeSection, parentModifier, nativeToPersistentIds);

		// only keep modifiers that carry at least one type
		if (modifier.getType() != 0) {
			modifiers.addElement(modifier);
		}

		// A null child array ends the recursion for this branch.
		VueEntity[] children = entity.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// The children receive this entity's modifier as their parent, whether or not it
				// was kept in the list.
				collectModifiers(modifiers, children[i], defaultColorSetting,
						writeSection, modifier, nativeToPersistentIds);
			}
		}
	}

	/**
	 * Create a NodeModifier for the entity's values
	 * 
	 * @param entity the specified VueEntity
	 * @param defaultColorSetting the default color setting
	 * @param writeSection indicates whether to write section or not
	 * @param parentModifier the parent node modifier
	 * @param nativeToPersistentIds a map of native handle (Integer) to persistent ID
	 * @return NodeModifier for entity's values
	 */
	public static NodeModifier createModifier(VueEntity entity,
			Color defaultColorSetting, boolean writeSection,
			NodeModifier parentModifier, Hashtable nativeToPersistentIds) {
		// Only user attributes set on the entity become modifier values; anything left unset adds
		// no type bit.
		VueEntityAttributes entityAttributes = entity.getEntityAttributes();

		// The modifier starts with no type; each attribute found below adds its own bit, and a
		// type of 0 means nothing to write.
		NodeModifier mod = new NodeModifier(entity.getID());

		// Check to see if there are persistent IDS
		if (nativeToPersistentIds != null) {
			// Keys are boxed native handles; an entity missing from the map keeps no persistent
			// ID.
			Integer persistentId = ((Integer) nativeToPersistentIds.get(new Integer(
					entity.getID())));
			if (persistentId != null) {
				mod.setPersistentID(persistentId.intValue());
			}
		}

		// Transform
		HMatrix matrix = entity.getEntityTransform().getUserTransform(null);

		// If the matrix is not the identity, we need to write it
		if ((matrix != null) && (!matrix.isIdentity())) {
			// An identity transform is skipped so that untransformed entities add no transform
			// bit.
			mod.setTransform(matrix);
			mod.addType(128);
		}

		// Transparency value
		Double transparency = (Double) entityAttributes
				.getUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
		if (transparency != null) {
			mod.setTranslucency(transparency.doubleValue());
			mod.addType(4);
		}

		// Color
		Color color = (Color) entityAttributes
				.getUserAttribute(VueEntityAttributes.ATTRIB_COLOR);

		if (color != null) {
			// The AWT color is converted to the Windows RGB layout before it is stored.
			mod.setColor(Util.jToWinRGB(color));
			mod.addType(2);
		}

		// Visibility
		Boolean isVisible = (Boolean) entityAttributes
				.getUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);

		if (isVisible != null) {
			mod.setVisibility(isVisible.booleanValue());
			mod.addType(1);
		}

		// Display mode (if there is one)
		Integer display = (Integer) entityAttributes
				.getUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);

		if (display != null) {
			mod.setRenderMode(display.intValue());
			mod.addType(8);
		}

		// Now check the SectioningOptions object for attributes that require to
		// be written to the file

		SectioningOptions theSecOpts = (SectioningOptions) entityAttributes
				.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);

		// Sectioning options are written when the caller forces it or when the section is enabled;
		// the enabled state is copied either way, so a forced section can be written disabled.
		if ((theSecOpts != null)
				&& (writeSection || theSecOpts.isEnabled())) {
			mod.setSectionPoint(theSecOpts.getPlaneOrigin(null));
			mod.setSectionNormal(theSecOpts.getPlaneNormal(null));
			mod.setOptionShowFront(theSecOpts.getOptionShowFront());
			mod.setOptionShowBack(theSecOpts.getOptionShowBack());
			mod.setOptionShowEdges(theSecOpts.getOptionShowEdges());
			mod.setSectionShaded(theSecOpts.getOptionShowShadedSection());
			mod.enable(theSecOpts.isEnabled());

			mod.addType(32);
		}

		return mod;
	}
}
