/*
 * Builds an options page of twelve color buttons backed by the SM color profile, where each button
 * is tied to one profile index from 0 to 11. initButtons reads each color through loadColor when
 * the page is first built, and updateProperties writes the button colors back to the same indices.
 * Both dereference the configuration, so setConfiguration has to come first. actionPerformed opens
 * a popup color menu under a button, and for the fill button it adds an entry that picks no color,
 * which colorIcon and loadColor represent as the entity-color icon and a null color.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.PopupMenu;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.vueaction.dialogs.OptionsPage2;
import com.jgoodies.forms.builder.f;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Color3DOptionsPage extends OptionsPage2 {
	/**
	 * The buttons are null until initButtons runs; setReadOnly tests backgroundButton to tell
	 * whether they exist yet.
	 */
	private CButton backgroundButton = null;
	private CButton selectionButton = null;
	private CButton measureButton = null;

	private CButton minDistSet1Button = null;
	private CButton minDistSet2Button = null;

	private CButton entityDefButton = null;
	private CButton edgesButton = null;
	private CButton highlightButton = null;

	private CButton fillButton = null;

	private CButton vertexButton = null;
	private CButton edgeButton = null;
	private CButton faceButton = null;

	/**
	 * Read when the buttons are created, so a value set before getPage still takes effect.
	 */
	boolean readOnly = false;

	private Configuration configuration = null;
	/**
	 * The built page is cached here after the first getPage call.
	 */
	private Component page = null;

	public Color3DOptionsPage(VueBasicDialog dialog) {
		super(dialog);
	}

	/**
	 * Each profile index from 0 to 11 feeds exactly one button.
	 */
	protected void initButtons() {
		this.backgroundButton = createColorButton((loadColor(0)));
		this.selectionButton = createColorButton((loadColor(2)));
		this.measureButton = createColorButton((loadColor(6)));
		this.minDistSet1Button = createColorButton((loadColor(10)));
		this.minDistSet2Button = createColorButton((loadColor(11)));
		this.entityDefButton = createColorButton((loadColor(1)));
		this.edgesButton = createColorButton((loadColor(3)));
		this.highlightButton = createColorButton((loadColor(4)));
		this.fillButton = createColorButton((loadColor(5)));
		this.vertexButton = createColorButton((loadColor(7)));
		this.edgeButton = createColorButton((loadColor(8)));
		this.faceButton = createColorButton((loadColor(9)));

		// The read-only state is applied here because a setReadOnly call made before the page is
		// built finds no buttons.
		boolean enabled = !this.readOnly;
		this.backgroundButton.setEnabled(enabled);
		this.selectionButton.setEnabled(enabled);
		this.measureButton.setEnabled(enabled);
		this.minDistSet1Button.setEnabled(enabled);
		this.minDistSet2Button.setEnabled(enabled);
		this.entityDefButton.setEnabled(enabled);
		this.edgesButton.setEnabled(enabled);
		this.highlightButton.setEnabled(enabled);
		this.fillButton.setEnabled(enabled);
		this.vertexButton.setEnabled(enabled);
		this.faceButton.setEnabled(enabled);
		this.edgeButton.setEnabled(enabled);
	}

	private Color loadColor(int i){
		int rgb = this.configuration.getSMConfiguration().getColorProfile().getColor(i);
		// A stored -1 means the color is unset and becomes null, which colorIcon shows as the
		// entity-color icon.
		if (rgb == -1) return null;
		else return new Color(rgb);
	}

	@Override
	public Component getPage() {
		// The page is built once, so later calls return the same component and do not reread the
		// profile.
		if (this.page != null) return this.page;

		initButtons();

		String pref = "pref";
		// Row spec: rows 1 to 7 hold the common section, and the next spec adds rows 8 to 20 for
		// the highlight and geometry sections. Row 9 and row 15 are the separator rows used below.
		String r360pref = "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref";
		String r1370pref = "10dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu";

		String right = "10dlu";
		// The column spec joins into "6dlu, pref, 10dlu, pref, 10dlu, pref, 10dlu, pref,
		// default:grow": nine columns made of a margin, four pref columns separated by 10dlu gaps,
		// and a growing last column. The row spec joins the two strings into 7 + 13 = 20 rows.
		f builder = new f(new FormLayout(new StringBuilder().append("6dlu, ").append(
				pref).append(", ").append(right).append(", ").append(pref).append(", ").append(
						right).append(", ").append(pref).append(", ").append(right).append(", ").append(
								pref).append(", ").append("default:grow").toString(), new StringBuilder()
								.append(r360pref).append(", ").append(r1370pref).toString()));

		builder.C();

		builder.l(getResource("COMMON"));

		com.jgoodies.forms.layout.CellConstraints cc = new com.jgoodies.forms.layout.CellConstraints();
		builder.d(getResource("BACKGROUND_NOACCKEY"), cc.a(2, 3));
		builder.a((Component) this.backgroundButton, cc.a(4, 3));
		
		builder.d(getResource("SELECTION"), cc.a(2, 5));
		builder.a((Component) this.selectionButton, cc.a(4, 5));
		builder.d(getResource("ENTITY_DEF"), cc.a(2, 7));
		builder.a((Component) this.entityDefButton, cc.a(4, 7));
		
		builder.d(getResource("MEASURE"), cc.a(6, 3));
		builder.a((Component) this.measureButton, cc.a(8, 3));
		builder.d(getResource("MINDIST_SET1"), cc.a(6, 5));
		builder.a((Component) this.minDistSet1Button, cc.a(8, 5));
		builder.d(getResource("MINDIST_SET2"), cc.a(6, 7));
		builder.a((Component) this.minDistSet2Button, cc.a(8, 7));

		builder.f(getResource("SECTION_HIGHLIGHT"), cc.a(1, 9, 9));
		builder.d(getResource("EDGES"), cc.a(2, 11));
		builder.a((Component) this.edgesButton, cc.a(4, 11));
		builder.d(getResource("FILL"), cc.a(6, 11));
		builder.a((Component) this.fillButton, cc.a(8, 11));
		builder.d(getResource("SECTION_FILL_HATCH"), cc.a(2, 13));
		builder.a((Component) this.highlightButton, cc.a(4, 13));

		builder.f(getResource("GEOMETRY_HIGHLIGHT"), cc.a(1, 15, 9));
		builder.d(getResource("VERTEX"), cc.a(2, 17));
		builder.a((Component) this.vertexButton, cc.a(4, 17));
		builder.d(getResource("EDGE"), cc.a(6, 17));
		builder.a((Component) this.edgeButton, cc.a(8, 17));
		builder.d(getResource("FACE"), cc.a(2, 19));
		builder.a((Component) this.faceButton, cc.a(4, 19));

		// Cached, so the buttons keep their state for as long as the dialog reuses this page.
		this.page = builder.B();
		return this.page;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// Stored even when the buttons don't exist yet, so initButtons picks it up later.
		this.readOnly = readOnly;
		if (this.backgroundButton != null) {
			this.backgroundButton.setEnabled(!readOnly);
			this.selectionButton.setEnabled(!readOnly);
			this.measureButton.setEnabled(!readOnly);
			this.minDistSet1Button.setEnabled(!readOnly);
			this.minDistSet2Button.setEnabled(!readOnly);
			this.entityDefButton.setEnabled(!readOnly);
			this.edgesButton.setEnabled(!readOnly);
			this.highlightButton.setEnabled(!readOnly);
			this.fillButton.setEnabled(!readOnly);
			this.vertexButton.setEnabled(!readOnly);
			this.edgesButton.setEnabled(!readOnly);
			this.faceButton.setEnabled(!readOnly);
			this.edgeButton.setEnabled(!readOnly);
		}
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void updateProperties(){
		// Only non-null colors are written, so a null button keeps its stored value; the fill
		// button is the exception below.
		SMColorsConfiguration profile = this.configuration.getSMConfiguration().getColorProfile();
		Color color = getButtonColor(this.backgroundButton);
		if (color != null) profile.setColor(0, color.getRGB());
		color = getButtonColor(this.selectionButton);
		if (color != null) profile.setColor(2, color.getRGB());
		color = getButtonColor(this.measureButton);
		if (color != null) profile.setColor(6, color.getRGB());
		color = getButtonColor(this.minDistSet1Button);
		if (color != null) profile.setColor(10, color.getRGB());
		color = getButtonColor(this.minDistSet2Button);
		if (color != null) profile.setColor(11, color.getRGB());
		color = getButtonColor(this.entityDefButton);
		if (color != null) profile.setColor(1, color.getRGB());
		color = getButtonColor(this.edgesButton);
		if (color != null) profile.setColor(3, color.getRGB());
		color = getButtonColor(this.highlightButton);
		if (color != null) profile.setColor(4, color.getRGB());
		// the fill color may be unset (-1)
		color = getButtonColor(this.fillButton);
		// Storing -1 keeps the "entity color" choice, so loadColor gives null for it the next time
		// the page is built.
		if (color == null) profile.setColor(5, -1);
		else profile.setColor(5, color.getRGB());
		color = getButtonColor(this.vertexButton);
		if (color != null) profile.setColor(7, color.getRGB());
		color = getButtonColor(this.edgeButton);
		if (color != null) profile.setColor(8, color.getRGB());
		color = getButtonColor(this.faceButton);
		if (color != null) profile.setColor(9, color.getRGB());
	}

	@Override
	public String getName() {
		return getResource("COLORS");
	}

	@Override
	public String getTitle() {
		return getResource("3D-COLORS");
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		final Component source = (Component) event.getSource();
		// The menu is anchored to the clicked button and shown at x 0 and y equal to the button's
		// height.
		Rectangle bounds = source.getBounds();
		final PopupMenu menu = new PopupMenu(getDialog(), source);
		// Only the fill button gets the extra entry that chooses no color.
		if (source == this.fillButton) {
			CButton button = GUIFactory
			.createButton(getResource("ENTITY_COLOR"));
			button.setIcon(IconCache.loadIcon(getResource("ENTITY_COLOR_ICON")));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The menu is closed first, and then null is passed for this button as the
					// chosen color.
					menu.close();
					Color3DOptionsPage.this.onColorChosen(source, null);
				}
			});
			menu.addButton(button);
		}
		// The page itself is added as the menu's listener.
		menu.addListener(this);
		menu.showAt(0, bounds.height);
	}

	@Override
	protected CIcon colorIcon(Color color) {
		// A null color shows the entity-color icon, which matches the fill button's null choice
		// and a stored -1.
		if (color == null){
			return IconCache.loadIcon(getResource("ENTITY_COLOR_ICON"));
		}else{
			return super.colorIcon(color);
		}
	}
}
