package com.melsanor.smaction;

import com.melsanor.gui.CMenu;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;

/**
 * Multiple choice action for menu item Rendering Mode. Only one mode can be
 * selected at any time.
 * 
 */
public final class SMActionRenderModes extends VueActionMultiMenu {
	private static final String RENDER_MODES_KEY = "SMVIEW_RENDER_MODES";

	private static final String RENDERING_GROUP_KEY = "IDS_RENDERING";

	public static final int RENDER_WIREFRAME = 0x0004;

	public static final int RENDER_SHADED = 0x0001;

	public static final int RENDER_SHADED_WIRE = 0x0020;

	public static final int RENDER_HIDDEN_LINE = 0x0008;

	public static final int RENDER_SILHOUETTE = 0x0010;

	public static final int RENDER_WIRE_POLYGONS = 0x0002;

	public static final int RENDER_REFLECTIVE = 0x4000;

	public static final int RENDER_REFLECTIVE_WIRE = 0x8000;

	public static final int RENDER_NONE = -1;

	/**
	 * Default SMView render mode.
	 */
	private static final int DEFAULT_RENDER_MODE = RENDER_SHADED;

	/**
	 * The render modes corresponding to each choice item.
	 */

	private static final int[] RENDER_MODE_VALUES = { RENDER_WIREFRAME, RENDER_SHADED,
			RENDER_HIDDEN_LINE, RENDER_SILHOUETTE, RENDER_WIRE_POLYGONS, RENDER_SHADED_WIRE,
			RENDER_REFLECTIVE, RENDER_REFLECTIVE_WIRE,};

	/**
	 * The choice item text corresponding to each render mode.
	 */
	private static final String[] RENDER_MODE_LABELS = { "WireFrame", "Shaded", "Hidden Line",
			"Silhouette", "Wire Polygons", "Shaded wire", "Reflective", "ReflectiveWire",};

	/**
	 * Message keys that look up the names for each render mode.
	 */
	private static final String[] RENDER_MODE_KEYS = { "SMVIEW_WIREFRAME", "SMVIEW_SHADED",
			"SMVIEW_HIDDENLINE", "SMVIEW_SILHOUETTE", "SMVIEW_WIREPOLYGONS", "SMVIEW_SHADEDWIRE",
			"SMVIEW_REFLECTIVE", "SMVIEW_REFLECTIVEWIRE",};

	/**
	 * Construct the render modes menu structure, including mappings from choice
	 * item indices to render modes.
	 */
	public SMActionRenderModes() {
		super(null, RENDER_MODES_KEY, RENDERING_GROUP_KEY, RENDER_MODE_KEYS, RENDER_MODE_LABELS);
		setModelListener(true);
		setCheckboxes(true);
		setCollaborationEventListener(true);
		setItemView((byte) 1, 3);
	}

	public void choiceAction(int choice) {
		int newRenderMode;

		// If the current selection isn't a menu item, use the current render
		// mode from the profile and make sure that the current selection is
		// consistent with this render mode.
		if (choice >= 0 && choice < RENDER_MODE_VALUES.length) {
			newRenderMode = RENDER_MODE_VALUES[choice];
		} else {
			newRenderMode = getProfile().getInteger("SMView", "CurrentRenderMode",
					DEFAULT_RENDER_MODE);
			choice = indexOfRenderMode(newRenderMode);
			if (choice == -1) {
				newRenderMode = DEFAULT_RENDER_MODE;
				choice = indexOfRenderMode(newRenderMode);
			}
		}

		setRenderMode(newRenderMode);

		// Track the current render mode in the profile when it applies to the
		// whole model.
		VueEntity[] selection = getPerformer().getController().get3DController().getSelector().get();
		// The profile is updated only when the whole model is affected, meaning no selection or
		// the root entity selected first, so per-part modes never become the default.
		if (selection == null
				|| (selection.length > 0 && selection[0] == getPerformer().getController()
						.get3DController().getVueEntity())) {
			getProfile().addInteger("SMView", "CurrentRenderMode", newRenderMode);
		}
		setExclusiveChoice(choice);
	}

	/**
	 * Sets the render mode for the selection or (if no explicit selection) the
	 * entire model.
	 * 
	 * @param renderMode
	 *            the render mode to set (one of the RENDER_* constants)
	 */
	public void setRenderMode(int renderMode) {
		VueEntity[] selection = getPerformer().getController().get3DController().getSelector().get();
		// With no selection the mode is applied to the root entity, so it affects the whole model.
		if (selection == null) {
			selection =
					new VueEntity[] { getPerformer().getController().get3DController()
							.getVueEntity() };
		}

		for (int i = 0; i < selection.length; ++i) {
			selection[i].getEntityAttributes().setUserAttribute(
					VueEntityAttributes.ATTRIB_RENDERMODE, new Integer(renderMode));
		}
	}

	public void onModelEvent(VueModelEvent event) {

		if (!getPerformer().is3dPage()) {
			return;
		}

		// Resyncs on a selection change or on a change to the render-mode attribute itself.
		if (event.getType() == VueModelEvent.ONSELECTIONCHANGED ||
				((event.getType() == VueModelEvent.ONENTITYATTRIBUTE) && event.getArgument() == VueEntityAttributes.ATTRIB_RENDERMODE)) {
			syncChoiceWithSelection();
		}
	}

	/**
	 * Adjusts this activation state of this object base on the current
	 * selection.
	 */
	private void syncChoiceWithSelection() {
		VueEntity[] sel = getPerformer().getController().get3DController().getSelector().get();

		if (sel == null || sel.length == 0) {
			sel =
					new VueEntity[] { getPerformer().getController().get3DController()
							.getVueEntity() };
		}

		// Only check a menu item if all of the selected parts share its render
		// mode, otherwise leave all menu items unselected.
		int renderMode = getCommonRenderMode(sel);
		// A common mode missing from RENDER_MODE_VALUES leaves the previous check mark unchanged.
		if (renderMode != -1) {
			for (int i = 0; i < RENDER_MODE_VALUES.length; i++) {
				if (renderMode == RENDER_MODE_VALUES[i]) {
					setExclusiveChoice(i);
					return;
				}
			}
		} else {
			deselectChoices();
		}
	}

	/**
	 * Iterates over the given entities and returns a rendering mode if all of
	 * the entities operate at the same mode, otherwise returns -1. Where no
	 * values are found, implicitly <code>RENDER_SHADED</code> is assumed.
	 * 
	 * @param entities
	 *            Array to investigate, may be null or zero length.
	 * @return The rendering mode assumed by the entities, or -1 if the entities
	 *         do not share a common rendering mode, or were zero length.
	 */
	private int getCommonRenderMode(VueEntity[] entities) {
		if (entities == null || entities.length == 0) {
			return -1;
		}

		int rMode = getRenderMode(entities[0]);
		for (int i = 1; i < entities.length; ++i) {
			if (rMode != getRenderMode(entities[i])) {
				return -1;
			}
		}
		return rMode;
	}

	/**
	 * Obtains the rendering mode of the entity; where no value was explicitly
	 * set in the entity, <code>RENDER_SHADED</code> is assumed.
	 * 
	 * @param entity
	 *            Not null entity to interrogate.
	 * @return The rendering mode for the entity, or <code>RENDER_NONE</code>
	 *         if the entity has no attributes.
	 */
	private int getRenderMode(VueEntity entity) {
		VueEntityAttributes attrs = entity.getEntityAttributes();
		if (attrs != null) {
			Integer rMode =
					(Integer)attrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
			// A missing effective attribute counts as shaded, so unset entities match entities set
			// explicitly to shaded.
			return rMode == null ? RENDER_SHADED : rMode.intValue();
		} else {
			return RENDER_NONE;
		}
	}

	/**
	 * Initializes enablement on 3D pages.
	 * 
	 * @param event
	 *            File event with information on this event.
	 */
	public void onFileEvent(VueEvent event) {

		// Non-3D pages ignore every file event, including close, so enablement is left as it was.
		if (getPerformer() == null || !getPerformer().is3dPage()) {
			return;
		}

		switch (event.getEvent()) {
		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			syncChoiceWithSelection();
			break;

		default:
			// Nothing to do
			break;
		}
	}

	/**
	 * Overrides generic enablement behavior to also enable or disable the
	 * underlying menus.
	 */
	protected void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Menu contexts are updated too, so submenus follow the action's enabled state.
		for (Enumeration i = getContexts(); i.hasMoreElements();) {
			Object context = i.nextElement();
			if (context instanceof CMenu) {
				((CMenu)context).setEnabled(enabled);
			}
		}
	}

	/**
	 * Utility function to determine the index of a choice item based on the
	 * render mode value.
	 * 
	 * @param renderMode
	 *            the render mode to search for in RENDER_MODE_VALUES
	 * @return index in RENDER_MODE_VALUES corresponding to renderMode or -1 if
	 *         renderMode is not found.
	 */
	private int indexOfRenderMode(int renderMode) {
		int index = -1;
		for (int i = 0; i < RENDER_MODE_VALUES.length; i++) {
			if (RENDER_MODE_VALUES[i] == renderMode) {
				index = i;
				break;
			}
		}
		return index;
	}
}
