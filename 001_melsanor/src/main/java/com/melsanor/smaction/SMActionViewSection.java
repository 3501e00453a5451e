/*
 * Drives a section-plane menu for the 3D view. Define and Section open or close a modeless dialog,
 * and the other choices enable, remove, invert, show both sides or show only edges of the
 * sectioning on the selection. The current plane is held in sectioningOptions, which
 * applySectioning refreshes from the selection or, when nothing is selected, from the controller's
 * root entity. Edits pass through updateSectioning and commitSectioning. These publish the plane
 * as a page attribute while the dialog shows, and write to VueSectioning only when sectionActive
 * is set and sectionBlocked is cleared. File, view and model events re-sync the menu ticks and the
 * dialog, and closing the dialog on a 3D page publishes the final plane and drops the options.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.smaction.dialogs.SMVueSectionDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Graphics;

/**
 * Section plane is applied to selection or entire coordinate system
 */
public class SMActionViewSection extends VueActionMultiMenu
{
	/**
	 * choiceIds and choiceNames are parallel arrays indexed by the CHOICE_* constants below, so
	 * their order must stay the same as those values.
	 */
	private static final String[] choiceIds   = {"SMVIEW_SECTION_DEFINE", "SMVIEW_SECTION_ENABLE", "SMVIEW_SECTION_REMOVE", "SMVIEW_SECTION_INVERT", "SMVIEW_SECTION_BOTH", "SMVIEW_SECTION_EDGES", "SMVIEW_SECTION_SECTION",};
	private static final String[] choiceNames = {"Define", "Enable", "Remove", "Invert", "Both", "Edges", "Section"};

	/**
	 * Each constant is an index into the arrays above; for example CHOICE_EDGES = 5 picks
	 * "SMVIEW_SECTION_EDGES" and "Edges".
	 */
	public static final int CHOICE_DEFINE  = 0;
	public static final int CHOICE_ENABLE  = 1;
	public static final int CHOICE_REMOVE  = 2;
	public static final int CHOICE_INVERT  = 3;
	public static final int CHOICE_BOTH    = 4;
	public static final int CHOICE_EDGES   = 5;
	public static final int CHOICE_SECTION = 6;

	/**
	 * May be null when no entity in the selection carries sectioning. The dialog reads it back
	 * through getSectioningOptions.
	 */
	protected SectioningOptions  sectioningOptions;
	private   SMVueSectionDialog dialog;             // modaless dialog for editing/modifying plane
	/**
	 * commitSectioning writes to the model only while this is true. displaySectionDialog sets it
	 * false, and applySectioning (dialog branch) and the sectionShow* methods set it true.
	 */
	private   boolean            sectionActive;      // false when no plane is active
	/**
	 * Starts true, so commits never reach storeSectioning until sectionShowFront, sectionShowBack,
	 * sectionShowBoth or sectionEdgesOnly clears it; sectionNoCut sets it again.
	 */
	private   boolean            sectionBlocked = true;

	public SMActionViewSection()
	{
		super(null, null, null, choiceIds, choiceNames);

		// Every choice except Remove is a tick box; Remove acts as a plain command.
		setCheckbox(CHOICE_DEFINE, true);
		setCheckbox(CHOICE_SECTION, true);
		setCheckbox(CHOICE_ENABLE, true);
		setCheckbox(CHOICE_INVERT, true);
		setCheckbox(CHOICE_BOTH, true);
		setCheckbox(CHOICE_EDGES, true);

		setViewListener(true);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Use fresh options to apply new attributes
	 */
	protected void applySectioning()
	{
		// With an empty selection (null from the selector) the controller's root entity is used,
		// so sectioning is looked up on the whole model.
		VueEntity[] entities = getVue3DController().getSelector().get();

		if (entities == null)
			entities = new VueEntity[]{getVue3DController().getVueEntity()};
		VueEntity entity = null;

		// While the dialog is open, the options come from VueSectioning for these entities, and
		// the previous plane's normal, origin and display flags are copied onto them so the plane
		// being edited follows the new selection. Otherwise the first sectioned entity's attribute
		// is taken as is, which may be null.
		if (isDialogShowing()) {
			SectioningOptions newSectioning = getVueSectioning().getSectioning(entities);

			if (sectioningOptions != null) {
				newSectioning.setOptionShowFront(sectioningOptions.getOptionShowFront());
				newSectioning.setOptionShowBack(sectioningOptions.getOptionShowBack());
				newSectioning.setOptionShowEdges(sectioningOptions.getOptionShowEdges());
				newSectioning.setPlaneNormal(sectioningOptions.getPlaneNormal(null));
				newSectioning.setPlaneOrigin(sectioningOptions.getPlaneOrigin(null));
				newSectioning.setOptionShowShadedSection(sectioningOptions.getOptionShowShadedSection());
			}
			assignSectioning(newSectioning);
			// Marks the section active so that the next commit can store it.
			setSectionActive(true);
			boolean optionShowShadedSection = newSectioning.getOptionShowShadedSection();

			// Keeps the dialog's shaded-section setting in step with the options just assigned.
			getDialog().setOptionShowShadedSection(optionShowShadedSection);
		} else
			assignSectioning(getSectioning(entities));
	}

	/**
	 * Retrieves sectioning options for the specified entities.
	 *
	 * @param entities the entities for which sectioning options are requested
	 * @return the requested sectioning options or null if none found
	 */
	public SectioningOptions getSectioning(VueEntity[] entities)
	{
		// Searches each entity and its descendants depth-first and returns the options of the
		// first one with a section attribute, even a disabled one.
		VueEntity entity = findFirstSectioned(entities);

		return entity == null ? null : getEntitySectioning(entity);
	}

	/**
	 * Retrieves current plane settings
	 */
	public SectioningOptions getSectioningOptions()
	{
		return sectioningOptions;
	}

	/**
	 * update all sectioning
	 * any modification to the sectioning is reflected in all
	 */
	public void updateSectioning()
	{
		commitSectioning(false);
	}

	/**
	 * update all sectioning
	 * any modification to the sectioning is reflected in all
	 * includes whether sectioning should create a section view
	 */
	private void commitSectioning(boolean section)
	{
		// The plane is republished before the gate check, so the dialog's view updates even while
		// storing is blocked.
		updateDisplayedPlane();

		// Both gates must pass: the section must be active and not blocked.
		if (isSectionActive() && !isSectionBlocked())
			storeSectioning(sectioningOptions, section);
	}

	// save sectioning settings to all selected entities
	private void storeSectioning(SectioningOptions sectionOptions, boolean section)
	{
		sectioningOptions = sectionOptions;

		if (sectionOptions != null) {
			// Create-section is true when the caller asks for it or when the dialog is open; for
			// example, updateSectioning passes false, so with the dialog closed the flag ends up
			// false.
			sectionOptions.setOptionCreateSection(section || isDialogShowing());
			getVueSectioning().setSectioning(sectionOptions);
		}
	}

	// assign sectioning options
	protected void assignSectioning(SectioningOptions newSectioning)
	{
		// Only replaces the field; unlike storeSectioning it writes nothing to VueSectioning.
		sectioningOptions = newSectioning;
	}

	public void export()
	{
	}


	protected SMVueSectionDialog getDialog()
	{
		return dialog;
	}

	protected void setDialog(SMVueSectionDialog newDialog)
	{
		// Assigns first, then registers the dialog listener only for a non-null dialog; passing
		// null just drops the reference.
		if ((dialog = newDialog) != null)
			addDialogListener(newDialog);
	}

	/**
	 * Displays the section dialog
	 * retrieves most recent sectioning options
	 */
	public void displaySectionDialog()
	{
		// Deactivates first; applySectioning below reactivates the section once the dialog is
		// showing.
		setSectionActive(false);

		// The dialog is created lazily and reads its saved configuration only when it is created.
		if (getDialog() == null) {
			setDialog(new SMVueSectionDialog(getFrame(), this));
			getDialog().readConfiguration();
		}

		// The dialog is made visible before applySectioning so that isDialogShowing holds and the
		// dialog branch, which carries the previous plane over, runs.
		getDialog().setVisible(true);
		// retrieve most recent sectioning
		applySectioning();
		// setup dialog
		getDialog().setupDialog(getSectioningOptions(), true);
		// update sectioning
		updateSectioning();
	}

	// closes the section dialog
	private void closeDialog()
	{
		SMVueSectionDialog sectionDialog = getDialog();

		if (sectionDialog != null)
			sectionDialog.close();
	}

	/**
	 * Called when the dialog is closing
	 */
	protected void onDialogClosing()
	{
		// Saves the dialog settings, turns off snapping and drops the reference, so the next
		// Define creates a new dialog.
		SMVueSectionDialog sectionDialog = getDialog();

		if (sectionDialog != null) {
			sectionDialog.saveConfiguration();
			sectionDialog.enableSnapping(false);
			setDialog((SMVueSectionDialog) null);

			// Because the dialog reference is already null here, publishPlane stores the plane
			// with show-plane false. The Define and Section ticks are then cleared and the options
			// are dropped.
			if (getPerformer() != null && getPerformer().is3dPage()) {
				publishPlane(sectioningOptions);
				setChoice(CHOICE_DEFINE, false);
				setChoice(CHOICE_SECTION, false);
				sectioningOptions = null;
			}
		}
	}

	public void clearSectionDialog()
	{
		closeDialog();
	}

	/**
	 * Publishes the plane as a user attribute of the current page, shown
	 * only while the dialog displays it.
	 */
	private void publishPlane(SectioningOptions sectionOptions)
	{
		SMVueSectionDialog sectionDialog = getDialog();
		// The plane counts as displayed only when a dialog exists and reports that it draws the
		// plane.
		boolean isPlaneDisplayed = sectionDialog != null && sectionDialog.isPlaneDisplayed();

		if (sectionOptions != null)
			sectionOptions.setOptionShowPlane(isPlaneDisplayed);
		// add/update the plane on the current page
		VueEntityAttributes attrib = getVue3DController().getEntityAttributes(null);

		if (attrib != null)
			attrib.setUserAttribute(VueModelAttributes.ATTRIB_SECTION_PLANE, sectionOptions);
	}

	// this is called publicly
	public void updateDisplayedPlane()
	{
		// The plane is published only while the dialog is open.
		if (isDialogShowing())
			publishPlane(sectioningOptions);
	}

	/**
	 * Returns the first entity that has sectioning assigned (even when disabled)
	 */
	private VueEntity findFirstSectioned(VueEntity[] entities)
	{
		// A null array yields null, and entities are checked in array order.
		for (int i = 0; entities != null && i < entities.length; i++) {
			VueEntity seEntity = findSectionedEntity(entities[i]);

			if (seEntity != null)
				return seEntity;
		}
		return null;
	}

	// check if the entity or one of it descendents is sectioned
	private VueEntity findSectionedEntity(VueEntity entity)
	{
		// The entity itself is checked before its children, so the topmost sectioned node on each
		// branch wins.
		if (getEntitySectioning(entity) != null)
			return entity;

		if (entity.getChildCount() > 0) {
			VueEntity[] children = entity.getChildren();

			for (int i = 0; i < children.length; i++) {
				VueEntity seEntity = findSectionedEntity(children[i]);

				if (seEntity != null)
					return seEntity;
			}
		}
		return null;
	}

	public void setupMenu()
	{
		// Menu ticks follow the first sectioned entity in the selection, or in the root entity
		// when nothing is selected.
		VueEntity sectionedEntity = findFirstSectioned(getSelectedEntities());

		if (sectionedEntity == null) {
			setupStandardChoices(false);
			setEditChoices(false);
		} else {
			setupStandardChoices(true);

			SectioningOptions sectioningOptions = getEntitySectioning(sectionedEntity);

			// The Enable tick mirrors whether that entity's sectioning is enabled.
			setChoice(CHOICE_ENABLE, sectioningOptions == null ? false : sectioningOptions.isEnabled());

			// While the dialog is open it controls the display options, so the edit choices are
			// disabled and unticked.
			if (isDialogShowing())
				setEditChoices(false);
			else {
				setEnabledChoice(CHOICE_INVERT, true);
				setEnabledChoice(CHOICE_BOTH, true);
				setEnabledChoice(CHOICE_EDGES, true);

				boolean showFront = sectioningOptions.getOptionShowFront();
				boolean showBack = sectioningOptions.getOptionShowBack();
				boolean showEdges = sectioningOptions.getOptionShowEdges();

				// The show flags are mapped to ticks. All off clears every tick, and all on ticks
				// Both. One side plus edges ticks Invert only when the back side is shown. Edges
				// with neither side ticks Edges. Any other mix (one or both sides without edges)
				// clears the ticks.
				if (!showFront && !showBack && !showEdges) {
					setChoice(CHOICE_BOTH, false);
					setChoice(CHOICE_INVERT, false);
					setChoice(CHOICE_EDGES, false);
				} else if (showFront && showBack && showEdges) {
					setChoice(CHOICE_BOTH, true);
					setChoice(CHOICE_INVERT, false);
					setChoice(CHOICE_EDGES, false);
				} else if (showFront ^ showBack && showEdges) {
					setChoice(CHOICE_INVERT, showBack);
					setChoice(CHOICE_BOTH, false);
					setChoice(CHOICE_EDGES, false);
				} else if (showEdges) {
					setChoice(CHOICE_BOTH, false);
					setChoice(CHOICE_INVERT, false);
					setChoice(CHOICE_EDGES, true);
				} else {
					setChoice(CHOICE_BOTH, false);
					setChoice(CHOICE_INVERT, false);
					setChoice(CHOICE_EDGES, false);
				}
			}
		}
		setEnabledByCurrentState();
	}

	// show standard section menu options
	private void setupStandardChoices(boolean hasSectioning)
	{
		// The Define and Section ticks show whether the dialog is open, and both are always
		// enabled. Enable and Remove are enabled only when sectioning exists.
		setChoice(CHOICE_DEFINE, isDialogShowing());
		setChoice(CHOICE_SECTION, isDialogShowing());

		setEnabledChoice(CHOICE_DEFINE, true);
		setEnabledChoice(CHOICE_SECTION, true);
		setEnabledChoice(CHOICE_ENABLE, hasSectioning);
		setEnabledChoice(CHOICE_REMOVE, hasSectioning);
	}

	// hide edit choices and remove ticks
	private void setEditChoices(boolean state)
	{
		// Passing false also unticks Enable, along with disabling and unticking the three edit
		// choices.
		setEnabledChoice(CHOICE_INVERT, state);
		setEnabledChoice(CHOICE_BOTH, state);
		setEnabledChoice(CHOICE_EDGES, state);

		setChoice(CHOICE_ENABLE, state);
		setChoice(CHOICE_INVERT, state);
		setChoice(CHOICE_BOTH, state);
		setChoice(CHOICE_EDGES, state);
	}

	/**
	 * Remove sectioning options for the specified entities
	 */
	public void sectionRemove(VueEntity[] entities)
	{
		// After clearing, the options are re-read (they can become null with the dialog closed),
		// and the plane is republished if the dialog is open.
		getVueSectioning().clearSectioning(entities);
		applySectioning();
		updateDisplayedPlane();
	}

	/**
	 * Enables/disables sectioning
	 */
	private void enableSectioning(boolean enable)
	{
		// The options are refreshed first. updateView is computed before enable() changes the
		// state, so a commit happens only on a real change; for example, enable(true) on an
		// already enabled section commits nothing.
		applySectioning();

		if (sectioningOptions != null) {
			boolean updateView = (enable != sectioningOptions.isEnabled());

			sectioningOptions.enable(enable);

			if (updateView)
				commitSectioning(true);
		}
	}

	// sets the show front sectioning for the specified entities
	private void showFrontSection(VueEntity[] entities)
	{
		enableSectioning(true);

		// Each entity's options are rewritten and stored with create-section true. Because
		// storeSectioning also sets the field, sectioningOptions ends up holding the last entry.
		SectioningOptions[] newSectionings = getVueSectioning().retrieveSectioning(entities);

		for (int i = 0; i < newSectionings.length; i++) {
			SectioningOptions sectioning = newSectionings[i];

			// Front and back equal (both shown or neither) is normalized to front only; a
			// one-sided setting is kept.
			if (sectioning.getOptionShowFront() == sectioning.getOptionShowBack()) {
				sectioning.setOptionShowFront(true);
				sectioning.setOptionShowBack(false);
			}
			storeSectioning(sectioning, true);
		}
		setChoice(CHOICE_BOTH, false);
		setChoice(CHOICE_EDGES, false);
		setChoice(CHOICE_INVERT, false);
	}

	// invert sectioning options of the specified entities
	private void invertSection(VueEntity[] entities)
	{
		enableSectioning(true);

		SectioningOptions[] newSectionings = getVueSectioning().retrieveSectioning(entities);

		for (int i = 0; i < newSectionings.length; i++) {
			SectioningOptions sectioning = newSectionings[i];

			// The options are normalized before the swap. For example, both shown becomes front
			// only, and then back only; front only becomes back only.
			if (sectioning.getOptionShowFront() == sectioning.getOptionShowBack()) {
				sectioning.setOptionShowFront(true);
				sectioning.setOptionShowBack(false);
			}
			sectioning.setOptionShowFront(!sectioning.getOptionShowFront());
			sectioning.setOptionShowBack(!sectioning.getOptionShowBack());
			storeSectioning(sectioning, true);
		}
		// The Invert tick is left as the user toggled it.
		setChoice(CHOICE_BOTH, false);
		setChoice(CHOICE_EDGES, false);
	}

	/**
	 * Blocks storing, while publishing the plane to the dialog still goes on.
	 */
	public void sectionNoCut()
	{
		setSectionBlocked(true);
	}

	/**
	 * enableSectioning runs before the block is lifted, so any commit it triggers still obeys the
	 * previous blocked state. The final updateSectioning stores front plus edges.
	 */
	public void sectionShowFront()
	{
		enableSectioning(true);
		setSectionBlocked(false);

		if (getSectioningOptions() != null) {
			getSectioningOptions().setOptionShowFront(true);
			getSectioningOptions().setOptionShowBack(false);
			getSectioningOptions().setOptionShowEdges(true);
		}
		setSectionActive(true);
		updateSectioning();
	}

	public void sectionShowBack()
	{
		enableSectioning(true);
		setSectionBlocked(false);

		if (getSectioningOptions() != null) {
			getSectioningOptions().setOptionShowFront(false);
			getSectioningOptions().setOptionShowBack(true);
			getSectioningOptions().setOptionShowEdges(true);
		}
		setSectionActive(true);
		updateSectioning();
	}

	/**
	 * Same order as sectionShowFront, with both sides and edges shown; Invert and Edges are then
	 * unticked.
	 */
	public void sectionShowBoth()
	{
		enableSectioning(true);
		setSectionBlocked(false);

		if (getSectioningOptions() != null) {
			getSectioningOptions().setOptionShowFront(true);
			getSectioningOptions().setOptionShowBack(true);
			getSectioningOptions().setOptionShowEdges(true);
		}
		setSectionActive(true);
		updateSectioning();
		setChoice(CHOICE_INVERT, false);
		setChoice(CHOICE_EDGES, false);
	}

	// Sets both section options for target entities
	private void applyBoth(VueEntity[] entities)
	{
		// Sets both sides and edges on every entity's options and stores each one with
		// create-section true.
		enableSectioning(true);

		SectioningOptions[] newSectionings = getVueSectioning().retrieveSectioning(entities);

		for (int i = 0; i < newSectionings.length; i++) {
			SectioningOptions sectioning = newSectionings[i];

			sectioning.setOptionShowFront(true);
			sectioning.setOptionShowBack(true);
			sectioning.setOptionShowEdges(true);
			storeSectioning(sectioning, true);
		}
		setChoice(CHOICE_INVERT, false);
		setChoice(CHOICE_EDGES, false);
	}

	public void sectionEdgesOnly()
	{
		enableSectioning(true);
		setSectionBlocked(false);

		if (getSectioningOptions() != null) {
			getSectioningOptions().setOptionShowFront(false);
			getSectioningOptions().setOptionShowBack(false);
			getSectioningOptions().setOptionShowEdges(true);
		}
		setSectionActive(true);
		updateSectioning();
		setChoice(CHOICE_BOTH, false);
		setChoice(CHOICE_INVERT, false);
	}

	// sets edge only sectioning for the target entities
	private void applyEdgesOnly(VueEntity[] entities)
	{
		// Hides both sides and keeps edges on every entity's options, storing each one.
		enableSectioning(true);

		SectioningOptions[] newSectionings = getVueSectioning().retrieveSectioning(entities);

		for (int i = 0; i < newSectionings.length; i++) {
			SectioningOptions sectioning = newSectionings[i];

			sectioning.setOptionShowFront(false);
			sectioning.setOptionShowBack(false);
			sectioning.setOptionShowEdges(true);
			storeSectioning(sectioning, true);
		}
		setChoice(CHOICE_BOTH, false);
		setChoice(CHOICE_INVERT, false);
	}

	/**
	 * Does not call enableSectioning, so the current enabled state of the section is kept.
	 */
	public void sectionShowEdges(boolean showEdges)
	{
		if (getSectioningOptions() != null)
			getSectioningOptions().setOptionShowEdges(showEdges);
		updateSectioning();
	}

	/**
	 * Set section plane orgin
	 */
	public void sectionSetOrigin(PAN_CtlPoint origin)
	{
		// Enables sectioning first so that the moved plane becomes visible.
		enableSectioning(true);

		if (getSectioningOptions() != null)
			getSectioningOptions().setPlaneOrigin(origin);
		updateSectioning();
	}

	public void sectionSetNormal(PAN_CtlPoint normal)
	{
		sectionSetNormal(normal, true);
	}

	/**
	 * With updateView false the normal is set without a commit, although sectioning has already
	 * been enabled.
	 */
	public void sectionSetNormal(PAN_CtlPoint normal, boolean updateView)
	{
		enableSectioning(true);

		if (getSectioningOptions() != null)
			getSectioningOptions().setPlaneNormal(normal);

		if (updateView)
			updateSectioning();
	}

	private void setSectionActive(boolean sactive)
	{
		sectionActive = sactive;
	}

	private boolean isSectionActive()
	{
		return sectionActive;
	}

	private void setSectionBlocked(boolean sblocked)
	{
		sectionBlocked = sblocked;
	}

	public boolean isSectionBlocked()
	{
		return sectionBlocked;
	}

	public void choiceAction(int choice)
	{
		// Uses the same root-entity fallback as applySectioning when nothing is selected.
		VueEntity[] selection = getSelectedEntities();

		switch (choice) {
			// Define and Section share one toggle that opens or closes the dialog.
			case CHOICE_DEFINE:
			case CHOICE_SECTION:
				if (isDialogShowing())
					closeDialog();
				else
					displaySectionDialog();
				break;
			case CHOICE_ENABLE:
				// Passes the current Enable tick as the wanted state.
				enableSectioning(getChoice(CHOICE_ENABLE));
				break;
			case CHOICE_REMOVE:
				sectionRemove(selection);
				break;
			case CHOICE_INVERT:
				invertSection(selection);
				break;
			case CHOICE_BOTH:
				// A ticked Both shows both sides; unticking it falls back to front only. Edges
				// below works the same way.
				if (getChoice(CHOICE_BOTH))
					applyBoth(selection);
				else
					showFrontSection(selection);
				break;
			case CHOICE_EDGES:
				if (getChoice(CHOICE_EDGES))
					applyEdgesOnly(selection);
				else
					showFrontSection(selection);
				break;
			default:
				break;
		}
	}

	public void onFileEvent(VueEvent event)
	{
		switch (event.getEvent()) {
			// On a 3D page, an active-view change closes the dialog unless the new view is a
			// CompareInternalFrame, and then rebuilds the menu.
			case VueEvent.ONACTIVEVIEW: {
				if (getPerformer().is3dPage()) {
					if (!(getFrame().getActiveView() instanceof CompareInternalFrame)) {
						if (isDialogShowing()) {
							closeDialog();
							applySectioning();
						}
					}
					setEnabledByCurrentState();
					setupMenu();
				}
				break;
			}

			// Loading a new file closes the dialog, a settings file disables the action, and a
			// page switch closes the dialog.
			case VueEvent.ONSETFILE:
				closeDialog();
				break;

			case VueEvent.ONSETTINGFILE:
				setEnabled(false);
				break;

			case VueEvent.ONSETPAGE:
				if (isDialogShowing())
					closeDialog();
				setEnabledByCurrentState();
				break;
		}
	}

	public void onViewEvent(VueEvent event)
	{
		// While the dialog is open, refresh repaints go to the dialog with the event's Graphics;
		// every other case goes to the base class.
		if (event.getEvent() == VueEvent.ONREFRESHED && isDialogShowing())
			getDialog().draw((Graphics) event.getParameter());
		else
			super.onViewEvent(event);
	}

	protected int getFeature()
	{
		return 21;
	}

	public void onModelEvent(VueModelEvent event)
	{
		// avoid catching events for coord systems and inventory
		if (!getPerformer().is3dPage())
			return;

		switch (event.getType()) {
			case VueModelEvent.ONENTITYATTRIBUTE:
				onAttributeChanged(event);
				break;
			case VueModelEvent.ONSELECTIONCHANGED:
				onSelectionChanged(event);
				break;
			case VueModelEvent.ONENTITYSHADEDSECTION:
				onShadedAreaChanged(event);
				break;
			case VueModelEvent.ONTREECHANGED:
				onModelChanged(event);
				break;
			default:
				break;
		}
	}

	/**
	 * This event is fired when entity attributes are modified
	 */
	private void onAttributeChanged(VueModelEvent event)
	{
		// check if sectioning attribute changed
		if (event.getArgument() == VueEntityAttributes.ATTRIB_SECTION) {
			// changing an attribute can alter the Enable option
			setupMenu();

			// retrieve latest sectioning
			applySectioning();

			// The shaded face area is recomputed for the entities covered by the current options.
			if (getSectioningOptions() != null && isDialogShowing()) {
				VueEntity[] sectionedEntities = getSectioningOptions().getEntities();

				getDialog().computeShadedFaceArea(sectionedEntities);
			}
		}
	}

	private void onShadedAreaChanged(VueModelEvent event)
	{
		if (getSectioningOptions() != null && isDialogShowing()) {
			VueEntity[] sectionedEntities = getSectioningOptions().getEntities();

			getDialog().computeShadedFaceArea(sectionedEntities);
		}
	}

	/**
	 * On selection changed
	 */
	private void onSelectionChanged(VueModelEvent event)
	{
		// if there are no entities selected, ignore
		int entitiesCount = 0;
		// An empty selection is ignored here, unlike applySectioning, which falls back to the root
		// entity.
		VueEntity[] selectedEntities = getVue3DController().getSelector().get();

		entitiesCount = selectedEntities == null ? 0 : selectedEntities.length;

		if (entitiesCount == 0)
			return;

		// retrieve latest sectioning
		setupMenu();
		applySectioning();

		if (getSectioningOptions() == null)
			return;

		if (isDialogShowing()) {
			// make sure new section is visible so user can see it
			sectioningOptions.enable(true);
			updateSectioning();
			// set new section location
			PAN_CtlPoint newOrigin = getDialog().computeNewSectionOrigin(selectedEntities);

			sectionSetOrigin(newOrigin);

			// compute shaded face area
			VueEntity[] sectionedEntities = getSectioningOptions().getEntities();

			getDialog().computeShadedFaceArea(sectionedEntities);
		}
	}

	/**
	 * On model changed
	 */
	private void onModelChanged(VueModelEvent event)
	{
		setupMenu();
	}

	/**
	 * @see VueAction#setEnabled(boolean)
	 */
	protected void setEnabled(boolean state)
	{
		super.setEnabled(state);

		// On a 3D page, enabling the action enables the other choices only when the selection has
		// sectioning. Define and Section are then re-enabled in any case.
		if (state && getPerformer().is3dPage()) {
			setEnabledAllChoices(findFirstSectioned(getSelectedEntities()) != null);

			// define/section are always enabled
			setEnabledChoice(CHOICE_DEFINE, state);
			setEnabledChoice(CHOICE_SECTION, state);
		}
	}

	public void showSectionFaces(boolean show)
	{
		if (getSectioningOptions() != null)
			getSectioningOptions().setOptionShowShadedSection(show);

		updateSectioning();
	}

	private VueSectioning getVueSectioning()
	{
		return getVue3DController().getSectioning();
	}

	private Vue3DController getVue3DController()
	{
		return getPerformer().getController().get3DController();
	}

	private boolean isDialogShowing()
	{
		// The dialog counts as showing only if it exists and its isShowing is true.
		return getDialog() != null && getDialog().isShowing();
	}

	// return the sectioning for the entity; null if none exists
	private SectioningOptions getEntitySectioning(VueEntity ett)
	{
		// An attribute value that is not a SectioningOptions is treated as no sectioning.
		if (ett != null && ett.getEntityAttributes() != null) {
			Object attrName = VueEntityAttributes.ATTRIB_SECTION;
			Object attribValue = ett.getEntityAttributes().getUserAttribute(attrName);

			if (attribValue instanceof SectioningOptions)
				return (SectioningOptions) attribValue;
		}
		return null;
	}

	// extracts selected entities
	private VueEntity[] getSelectedEntities()
	{
		// get all entities
		VueEntity[] entities = getVue3DController().getSelector().get();

		if (entities == null)
			entities = new VueEntity[]{getVue3DController().getVueEntity()};
		return entities;
	}

}
