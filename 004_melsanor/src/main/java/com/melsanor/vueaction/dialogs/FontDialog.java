package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.StringSplitter;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Lets the user pick a font name, size and bold or italic style, with a live sample. aFont always
 * holds the current choice.
 */
public class FontDialog extends VueBasicDialog {
  private boolean readOnly = false;

  // options for the size combo box
  String[] sizeOptions = {
      "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26",
      "28", "36", "48", "72"};

  // the names of the fonts availible.
  String[] fontNames = Graphics2DFactory.getFontList();

  int size = 12;

  String fontName = "Dialog";

  int fontStyle = Font.PLAIN;

  CFont aFont = Graphics2DFactory.createFont(fontName, fontStyle, size);

  CComboBox names;

  CComboBox sizes;

  CLabel nameLabel;

  CLabel sizeLabel;

  CCheckBox bold;

  CCheckBox italic;

  CPanel sampleContainer;

  CLabel sample;

  // the options pannel
  CPanel options;

  CPanel sampleHolder;

  /**
   * CONSTRUCTOR
   */
  public FontDialog(VueFrame v) {
    super(v, "FONT", false);
    initComponents();
    center();
  }

  protected void initComponents() {
    sampleContainer = GUIFactory.createPanel();
    // making more room for the sample label.
    Dimension newSize = new Dimension(200, 80);
    sampleContainer.setPreferredSize(newSize);
    sampleContainer.setMaximumSize(newSize);
    options = GUIFactory.createPanel(new StackLayout(2));
    sampleHolder = GUIFactory.createPanel(new StackLayout(1));
    names = GUIFactory.createComboBox(fontNames);
    names.setMaximumRowCount(8);
    sizes = GUIFactory.createComboBox(sizeOptions);
    sizes.setMaximumRowCount(6);
    nameLabel = buildLabel("FONT");
    sizeLabel = buildLabel("SIZE");
    bold = GUIFactory.createCheckBox();
    bold.setText(getResource("BOLD"));
    bold.setActionCommand(getResource("BOLD"));
    italic = GUIFactory.createCheckBox();
    italic.setText(getResource("ITALIC"));
    italic.setActionCommand(getResource("ITALIC"));
    sample = buildLabel("SMPLTEXT");
    sample.setFont((Font) aFont);
  }

  protected void buildDialog() {
    super.buildDialog();

    // Only buildDialog applies this, so setReadOnly(true) must be called before the dialog is
    // built for the button to be disabled.
    if (readOnly) {
      // disable the second action button in read-only mode.
      if (getActionButtons() != null && getActionButtons()[1] != null) {
        getActionButtons()[1].setEnabled(false);
      }
    }

    names.addActionListener(this);
    names.setEditable(false);
    sizes.addActionListener(this);
    sizes.setEditable(false);
    bold.addActionListener(this);
    italic.addActionListener(this);
    options.setBorder(GUIFactory.createTitledBorder((" " + getResource("STYLE") + ": ")));
    sampleHolder.setBorder(GUIFactory.createTitledBorder((" " + getResource("SAMPLE") + ": ")));
    options.add((Component) bold);
    options.add((Component) italic);
    sampleContainer.add((Component) sample);
    sampleHolder.add((Component) sampleContainer);
    CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 5, 3, 3));
    mainPanel.add((Component) nameLabel);
    mainPanel.add((Component) names);
    mainPanel.add((Component) sizeLabel);
    mainPanel.add((Component) sizes);
    mainPanel.add((Component) options);
    mainPanel.add((Component) sampleHolder);
    addToCenter(mainPanel);
  }

  public Font getFont() {
    return (Font) aFont;
  }
  
  /**
   * Returns the selected font as a CFont.
   * 
   * @return CFont
   */
  public CFont getCFont() {
    return aFont;
  }

  /**
   * Copies the font's name, size and style into the controls so that later edits start from this
   * font.
   */
  public void setFont(Font f) {
    applyFont(Graphics2DFactory.createFont(f));
  }
  
  /**
   * Common way to set CFont.
   * 
   * @param cfont
   */
  public void applyFont(CFont cfont) {
    aFont = cfont;
    size = cfont.getSize();
    fontName = cfont.getName();
    fontStyle = cfont.getStyle();
    bold.setSelected(cfont.isBold());
    italic.setSelected(cfont.isItalic());
    names.setSelectedItem(cfont.getName());
    selectSizeItem(cfont.getSize());
    sample.setFont((Font) aFont);
  }

  /**
   * Call setReadOnly(true) if you dont want the user to be able to do anything. Simply working with
   * read only on the buttons is not enough.
   */
  public void setReadOnly(boolean ro) {
    readOnly = ro;

    // Passing false does not re-enable the controls.
    if (readOnly) {
      names.setEnabled(false);
      sizes.setEnabled(false);
      bold.setEnabled(false);
      italic.setEnabled(false);
    }
  }

  /**
   * this selects the first item in the 'sizes' combo box that is at least the given value. If
   * there is none, the selection is left unchanged.
   */
  private void selectSizeItem(int size) {
    int i = 0;
    boolean selected = false;

    // The list is in ascending order, so a size of 13 selects "14", and a size above 72 leaves the
    // selection unchanged. The do-while needs sizeOptions to be non-empty.
    do {
      if (size <= StringSplitter.parseInt(sizeOptions[i])) {
        selected = true;
        sizes.setSelectedItem(sizeOptions[i]);
      }

      i++;
    } while ((i < sizeOptions.length) && !selected);
  }

  protected void buttonAction(int button) {

    switch (button) {
      default:
        super.buttonAction(button);
    }
  }

  // handle all our optional actions.
  protected void dialogAction(ActionEvent e) {
    // get where it came from.
    Object source = e.getSource();

    // the sizes.
    if (source == sizes) {
      // The size list only holds integer strings and cannot be edited, so this parse does not
      // fail.
      size = (new Integer((String) sizes.getCSelectedItem())).intValue();
      aFont = Graphics2DFactory.createFont(fontName, fontStyle, size);

      sample.setFont((Font) aFont);
    }

    // the names.
    if (source == names) {
      fontName = (String) names.getCSelectedItem();
      aFont = Graphics2DFactory.createFont(fontName, fontStyle, size);
      sample.setFont((Font) aFont);
    }

    // the BOLD / ITALICS
    if ((source == bold) || (source == italic)) {
      // Style is rebuilt from both check boxes, so either box's event gives the combined value,
      // such as BOLD|ITALIC.
      fontStyle = Font.PLAIN;
      fontStyle = fontStyle | (bold.isSelected() ? Font.BOLD : 0)
          | (italic.isSelected() ? Font.ITALIC : 0);
      aFont = Graphics2DFactory.createFont(fontName, fontStyle, size);
      sample.setFont((Font) aFont);
    }
  }
}
