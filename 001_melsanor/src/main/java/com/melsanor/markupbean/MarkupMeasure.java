package com.melsanor.markupbean;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements Markup measure objects
 * It uses polylines to draw the objects.
 */

public abstract class MarkupMeasure extends MarkupPolyline {

	//MEASURE FLAGS
	protected final int UNIT_FLAG = 1;
	protected final int DISPLAY_UNIT_FLAG = 2;

	protected final int TEXT_FLAG = 4;
	protected final int AREA_FLAG = 8;
	protected final int SYMBOL_LIST_FLAG = 16;
	protected final int SYMBOL_FLAG = 32;
	
	/**
	 * The default unit for new measures.
	 */
	private static int defaultUnit = 7;

	
        /**
	 * The text object for the measure value.
	 */
	protected MarkupText valueText = null;
        protected MarkupText symbolText = null;
        /**
	 * The unit used by this measure.
	 */
	protected int unit = defaultUnit;
	/**
	 * Indicates if the unit should be displayed on the screen.
	 */
	protected boolean displayUnit = true;

        protected String symbol = null;

	public MarkupMeasure() {
		valueText = null;
	}

	/**
	 * Constructs a measure object with the specified MarkupEntitySpec.
	 */
	public MarkupMeasure(final MarkupEntitySpec newSpec) {
		//allow all derived classes to setEntitySpec
		setEntitySpec(newSpec);
	}

	public MarkupMeasure(final MarkupMeasure measure) {
		super(measure);
		setUnit(measure.getUnit());
		displayUnit = measure.displayUnit;
                symbol= measure.getSymbol();
		// The symbol text is copied only alongside an existing value text. Otherwise fresh texts
		// are created.
		if (measure.valueText != null) {
			valueText = new MarkupText(measure.valueText);
                        if(measure.symbolText != null)
                            symbolText=new MarkupText(measure.symbolText);
		}
                else
			createTexts();
	}

	/**
	 * Returns the default unit.
	 */
	public static final int getDefaultUnit() {
		return defaultUnit;
	}

	//set default unit
	public static final void setDefaultUnit(int defaultUnit) {
		// Units outside 0..11 fall back to 7. The check is on the parameter, which shadows the
		// static field.
		if (defaultUnit < 0 || defaultUnit > 11) {
			defaultUnit = 7;
		}
		MarkupMeasure.defaultUnit = defaultUnit;
	}
	
	public abstract MarkupEntityImpl copyEntity();

	public void initEntity() {
		super.initEntity();

		// Measures are always drawn solid, so dashed line types are cleared here and again after
		// each spec change.
		if (isDashed()) {
			this.spec.setLineType(0);
		}

		//if the fill color equals the line color, use the inverted color for the fill
		if ((spec.getFillType() != 0)
				&& (spec.getColor()).equals((spec.getFillColor()))) {
			Color color = spec.getColor();
			// Inverting the RGB bits gives the complementary colour, so the fill stays visible
			// against the line, e.g. red 0xFF0000 becomes 0x00FFFF (cyan). The int constructor
			// makes the result opaque whatever the inverted alpha bits are.
			Color invertedColor = new Color(~(color.getRGB()));
			spec.setFillColor(invertedColor);
		}
	}

	/**
	 * Sets the <code>MarkupEntitySpec</code> for this object and its text objects.
	 */
	public void setEntitySpec(final MarkupEntitySpec newSpec) {
		super.setEntitySpec(newSpec);

		// Texts are created lazily, because this runs from the constructor before any other field
		// setup.
		if (valueText == null) {
			createTexts();
		}
                else {
			valueText.setEntitySpec(newSpec);
			valueText.setAlignment(4);
                        if(symbolText != null)
                        {
                            symbolText.setEntitySpec(newSpec);
                            symbolText.setAlignment(4);
                        }
		}

		// The value text is anchored before the symbol is positioned, since positionSymbol offsets
		// from this insertion point.
		valueText.setInsertionPoint(this.getAnchorPoint());


                positionSymbol();


		if (newSpec instanceof MeasureSpec) {
			MeasureSpec measureSpec = (MeasureSpec) newSpec;
			setUnit(measureSpec.unit);
			displayUnit=measureSpec.displayUnit;
                        symbol = measureSpec.getSymbol();

			// An explicit text in the spec wins over the computed value. Otherwise the text is
			// reformatted from the current geometry and unit.
			if(measureSpec.text!=null) {
				valueText.setText(measureSpec.text);
                                if(measureSpec.symbol != null)
                                    symbolText.setText(measureSpec.symbol);
                                positionSymbol();
			}
			else {
				//recompute text based on new measured length
				refreshText();
			}
		}

		if (isDashed()) {
			spec.setLineType(0);
		}

	}

	/**
	 * Returns the <code>MarkupEntitySpec</code> with correct measure data
	 **/
	public MarkupEntitySpec getFullEntitySpec() {
		String textString = null;
		if (valueText != null) {
			textString = valueText.getText();
		}

		if (textString != null) {
			textString = new String(textString);
		}

		spec.setTextWidth(valueText.spec.getTextWidth());
		spec.setTextHeight(valueText.spec.getTextHeight());


		MeasureSpec measureSpec = new MeasureSpec(getEntitySpec(),
				polygon,
				textString,
				getUnit());
		measureSpec.displayUnit=displayUnit;
		measureSpec.area=isArea();
                measureSpec.symbol = symbol;
		return measureSpec;
	}

	/**
	 * Creates the text objects for this measure object.
	 */
	protected void createTexts() {
		valueText = new MarkupText(spec, true);
		valueText.setAlignment(4);

                if(symbolText == null) {
                    symbolText = new MarkupText(spec, true);
                    symbolText.setAlignment(4);
                }
	}

	/**
	 * Sets the font to the specified font.
	 */
	public void setFont(CFont font) {
		spec.setFont(font);
		if (valueText != null) {
			valueText.setFont(font);
		}
		if (symbolText != null) {
			symbolText.setFont(font);
		}
	}

	/**
	 * Returns the unit type used by this measure object.
	 */
	protected int getUnitType() {
		return 1;
	}

	/**
	 * Returns the unit used by this measure object.
	 */
	protected int getUnit() {
		return unit;
	}

	/**
	 * Sets the unit to use by this measure object.
	 */
	protected void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * Returns true if the specified point is over this object.
	 */
	public boolean isEntityHit(PAN_CtlPoint pt) {

		if (super.isEntityHit(pt)) {
			return true;
		}

		// Check the measure texts
		if ((valueText != null && valueText.isEntityHit(pt)) ||
                    (symbolText != null && symbolText.isEntityHit(pt))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if this object is contained or intersects with the specified rectangle.
	 */
	public boolean isEntityReached(PAN_CtlRange rect) {
		if (super.isEntityReached(rect)) {
			return true;
		}

		// Check the measure texts
		if ((valueText != null && valueText.isEntityReached(rect)) ||
                    (symbolText != null && symbolText.isEntityReached(rect))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the bounding rectangle for this object.
	 */
	public PAN_CtlRange getEntitiesBoundingRect() {

		PAN_CtlRange rect = super.getEntitiesBoundingRect();

		// Add measure text to bounding rectangle
		if (valueText != null) {
			PAN_CtlRange valueRect = valueText.getBoundingRect();
			if (valueRect != null) {
				if (rect == null) {
					rect = valueRect;
				}
				else {
					rect.add(valueRect);
				}
			}
                        // The symbol's box counts only when a value text exists.
                        if(symbolText != null) {
                            PAN_CtlRange symbolRect = symbolText.getBoundingRect();
                            if (symbolRect != null) {
                                    if (rect == null) {
                                            rect = symbolRect;
                                    }
                                    else {
                                            rect.add(symbolRect);
                                    }
                            }
                        }
		}

		return rect;
	}

	/**
	 * Gets the point to start drawing the measure label.
	 */
	protected abstract PAN_CtlPoint getAnchorPoint();

	/**
	 * Returns the measured value.
	 */
	protected abstract double getMeasuredValue();

	/**
	 * Returns true if this measure is area measure
	 */
	protected boolean isArea() {
		return false;
	}

	/**
	 * Returns true if this measure should display its unit.
	 */
	protected boolean isDisplayUnit() {
		return displayUnit;
	}

	/**
	 * Sets whether or not this measure should display its unit.
	 */
	protected void setDisplayUnit(boolean displayUnit) {
		this.displayUnit = displayUnit;
	}

        protected boolean hasSymbol() {
            // A symbol counts as present only when the symbol text is non-null and non-empty. This
            // controls drawing and whether write() emits the symbol.
            return this.symbolText != null && this.symbolText.getText() != null &&
                    this.symbolText.getText().length() > 0;
        }

        protected String getSymbol() {
            return this.symbol;

        }

        protected void setSymbol(String symbol) {
            // A new symbol text is screen oriented, like the value text it sits beside, and takes
            // that text's font. valueText must therefore already exist.
            if(symbolText == null) {
                symbolText = new MarkupText();
                symbolText.setScreenOriented(true);
            }

            this.symbol = symbol;
            symbolText.setText(this.symbol);
            symbolText.setFont(valueText.getFont());

            positionSymbol();
        }

	/**
	 * Resizes the object to the specified bounding rectangle.
	 */
	public void setEntityBoundingRect(PAN_CtlRange newRect) {
		PAN_CtlRange oldRect = getEntityBoundingRect();

		PAN_CtlPoint scaling = new PAN_CtlPoint(), translation = new PAN_CtlPoint();
		if (computeScale(oldRect, newRect, scaling, translation)) {
			Messages.debugMsg(100, "fact = " + scaling + ", delta = " + translation);

			// Resize super class MarkupPolyline
			PAN_CtlRange rect1 = super.getEntityBoundingRect();
			if (rect1 != null) {
				PAN_CtlRange newRect1 = new PAN_CtlRange(rect1);
				newRect1.scaleAndTranslate(scaling, translation);
				resizePoints(newRect1, rect1);
			}

			// Reset measure text
			if (valueText != null) {
				refreshText();
			}
		}
	}

        /**
         * Refreshes the text and its position.
         */
        protected void refreshText() {
            updateText(true);
        }

        protected void updateText(boolean refreshText) {

            if(valueText == null)
                createTexts();
            if (valueText != null) {
                // Reset anchor point
                valueText.setInsertionPoint(this.getAnchorPoint());
                if(refreshText)
                    valueText.setText(formatMeasure(isDisplayUnit()));
                positionSymbol();
            }
        }
        
        protected void positionSymbol() {

            if(symbolText != null) {

                // valueText must already exist here, since its insertion point and bounds drive
                // the placement.
                PAN_CtlPoint ip = valueText.getInsertionPoint();

                int rotate = getMarkupBean().getRotate(); //same as labeltext... because it's screenoriented.
                int flip = getMarkupBean().getFlip();
                double deltaX = 0, deltaY = 0;

                // The rotation is the viewer's, and both texts are screen oriented. The symbol is
                // placed beside the value text, half of each width away on the x axis at 0 and 180
                // degrees, or half of each height away on the y axis at 90 and 270. Flip values 1
                // and 3 mirror that offset. Other rotation values leave the symbol on the value's
                // insertion point.
                switch(rotate) {
                    case 0:
                        deltaX = -valueText.computeTextBounds().getWidth()/2 - symbolText.computeTextBounds().getWidth()/2;
                        // This vertical shift aligns the centres of texts that have different
                        // heights.
                        deltaY = -(valueText.computeTextBounds().getHeight() - symbolText.computeTextBounds().getHeight())/2;
                        if(flip == 1 || flip == 3) deltaX = -deltaX;
                        break;
                    case 90:
                        deltaX = 0;
                        deltaY = (valueText.computeTextBounds().getHeight() + symbolText.computeTextBounds().getHeight())/2;
                        if(flip == 1 || flip == 3) deltaY = -deltaY;
                        break;
                    case 180:
                        deltaX = valueText.computeTextBounds().getWidth()/2 + symbolText.computeTextBounds().getWidth()/2;
                        deltaY = - (valueText.computeTextBounds().getHeight() - symbolText.computeTextBounds().getHeight())/2;
                        if(flip == 1 || flip == 3) deltaX = -deltaX;
                        break;
                    case 270:
                        deltaY = - valueText.computeTextBounds().getHeight()/2 - symbolText.computeTextBounds().getHeight()/2;
                        if(flip == 1 || flip == 3) deltaY = -deltaY;
                        break;
                }

                symbolText.setInsertionPoint(new PAN_CtlPoint(ip.x + deltaX, ip.y + deltaY));
            }
        }

	/**
	 * Returns the measure string without unit extension.
	 */
	protected String getMeasureString() {
		return formatMeasure(false);
	}

	/**
	 * Returns a string for converting this measure in current units.
	 * @param useUnitSuffix Indicates if the unit string should be appended to the output string.
	 */
	protected String formatMeasure(boolean useUnitSuffix) {
		return convertMeasureToString(getMeasuredValue(),
				getUnit(), isArea(), useUnitSuffix);
	}

	/**
	 * Return the conversion factor to apply to ratio to work in the given unit.
	 */
	public double getConversionFactor(int unit) {
		return Util.getConversionFactor(unit, getMarkupBean().getBaseFileInfo().dpi.x);
	}

	/**
	 * Converts a world value to a measure in the given unit.
	 */
	public double convertWorldToMeasure(double realVal, int unit, boolean meaningful) {
		// The calibration scale multiplies the unit factor. When it cannot be read, the unit is
		// reset to 65535 and the raw world value is returned unconverted.
		double scale = 1.0;

		try {
			scale = getEntitySpec().getMarkup().getCalibration();
		} catch (Exception e) {
			Messages.error("Unable to get scale for world conversion");
			setUnit(65535);
			return realVal;
		}

		try {
			int baseUnit = ((MarkupImpl) getMarkup()).getUnits();
			// The base file's own unit is divided out so the result is relative to it. 65535 marks
			// a file without units, and the calibration is then used as is.
			if (baseUnit != 65535) {
				scale /= getConversionFactor(baseUnit);
			}
		} catch (Exception e) {
			Messages.error("Unable to get base file units");
		}

		double factor = getConversionFactor(unit);
		factor *= scale;

		// Area measures are quadratic, so the linear factor is squared. For example, a factor of
		// 2.54 becomes 6.4516 for an area.
		if (meaningful) {
			factor *= factor;
		}

		return (realVal * factor);
	}

	/**
	 * Returns the markup scale, with zero components replaced by 1.
	 */
	protected PAN_CtlPoint getScale() {
		// A null scale becomes 1,1. Zero components are set to 1 on the object returned by
		// getScale, so later divisions by them cannot hit zero.
		PAN_CtlPoint scale = ((MarkupImpl) getMarkup()).getScale();
		if (scale == null) {
			scale = new PAN_CtlPoint(1.0, 1.0);
		}
		else {
			if (scale.x == 0.0) {
				scale.x = 1.0;
			}

			if (scale.y == 0.0) {
				scale.y = 1.0;
			}
		}

		return scale;
	}

	/**
	 * Converts the specified value to measure in the given unit and returns a string
	 * for that measure with the unit extension.
	 */
	public String convertMeasureToString(double value,
										 int unit,
										 boolean meaningful,
										 boolean showUnit) {
		String retStr = convertToString(convertWorldToMeasure(value, unit, meaningful));

		if (showUnit) {
			String suffix = getUnitSuffix(meaningful);
			if (suffix != null) {
				retStr = retStr + " " + suffix;
			}
		}

		return retStr;
	}

	/**
	 * Returns the number of fractional digits to display.
	 */
	protected int getDigitsNumber() {
		// Both digit counts come from the "Options" section, defaulting to 6 fractional and 5
		// integral digits.
		return getMarkupBean().getProfile().
				getInteger("Options",
						"DigitsNumber",
						6);
	}

	protected int getIntegralDigitsNumber() {
		return getMarkupBean().getProfile().
				getInteger("Options",
						"IntegralDigitsNumber",
						5);
	}


	public String convertToString(double ratio) {
		return Util.formatDouble(ratio,
				getIntegralDigitsNumber(),
				getDigitsNumber(),
				true);
	}

	/**
	 * Returns the unit suffix for this measure.
	 */
	protected String getUnitSuffix(boolean squared) {
		String unitString = getUnitName();
		if (squared) {
			// Appends the superscript two, e.g. "cm" becomes "cm²".
			unitString += '\u00b2'; // squared sign
		}
		return unitString;
	}

        public void setEntityControlPoints(PAN_CtlPolygon newPolygon) {
            // The value is captured before the points change, so the text is reformatted only when
            // the measure really changes. Its position is always updated, which keeps any
            // hand-edited text when a move leaves the value unchanged.
            double oldValue = getMeasuredValue();
            
            super.setEntityControlPoints(newPolygon);

            // Reset measure text
            double newValue = getMeasuredValue();
            boolean refreshText  = false;
            if(newValue != oldValue)
                refreshText  = true;
            updateText(refreshText);
                
        }

	/**
	 * Called when this object has been successfully created in graphical space.
	 */
	protected void notifyCreationSucceeded() {
		//see if measure units need to be updated
		Countable c = getMarkupBean().getCountable();
		// A Countable supplies the unit for new measures when one is present.
		if (c != null) {
			setUnit(c.count());
		}

		spec.getMarkupBean().removeCapturedListeners();

		// Initialize the label
		if (valueText != null && polygon.npoints > 1) {
			refreshText();

			// bypass the dialog when an active mouse point filter creates the measurement
			try {
                            // A creation driven by an active mouse point filter skips the dialog.
                            // A cancelled dialog or any exception aborts the creation.
                            boolean bypassDialog = (getMarkupBean().getMousePointFilter() != null
					&& (getMarkupBean().getMousePointFilter()).isActive());
                            boolean abort = false;

                            if (!bypassDialog) {
				abort = !showDialog();
                            }

                            if(abort)
                                notifyCreationAborted();
                            else
                                super.notifyCreationSucceeded();
                        } catch (Exception e) {
                            notifyCreationAborted();
                        }
		}

                // Area measures take their symbol from the stored option, which may be null.
                if(isArea())
                    setSymbol(getMarkupBean().getProfile().getString("Markup Options",
                        "AreaSelectedSymbol", null));
	}

	/**
	 * Opens the MeasureDialog, prompting the user to enter any changes to the text style,
	 * text content, and units for this object.
	 */
	protected boolean showDialog() {
		MeasureDialog dialog = new MeasureDialog(getParentFrame(), isArea());

		dialog.setFractionalDigits(getDigitsNumber());
		dialog.setIntegralDigits(getIntegralDigitsNumber());
		dialog.setDpi(getMarkupBean().getBaseFileInfo().dpi.x);
		dialog.setUnit(getUnit());
		dialog.setValueText(getMeasureString());
		dialog.setSelectedFont(getFont());

		dialog.setOwner(getMarkupBean().getGraphicsSource());
		dialog.setDisplaysUnit(isDisplayUnit());
		dialog.setLocked(isReadOnly());


                String[] symbols = getDefaultSymbols();
                String defaultSymbolKey = (isArea()) ? "AreaSelectedSymbol" : "DistanceSelectedSymbol";

                if(symbols != null)
                    dialog.setSymbols(symbols);
                dialog.setSymbol((getSymbol() != null) ? getSymbol() : getMarkupBean().getProfile().getString("Markup Options",
                    defaultSymbolKey, null));

		dialog.show();

		// Changes are applied only on OK and when the object is editable. The chosen unit also
		// becomes the default for later measures.
		if (dialog.getResult() && !isReadOnly()) {
			setFont(dialog.getSelectedFont());

			//set unit and text value and displays unit
			setUnit(dialog.getUnit());
			setDefaultUnit(dialog.getUnit());
			setDisplayUnit(dialog.isDisplaysUnit());


			String newMeasure = dialog.getEnteredText();
			// The entered text is taken verbatim, and the unit suffix is appended here when
			// display is on.
			if (isDisplayUnit()) {
				newMeasure += " " + getUnitSuffix(isArea());
			}
			valueText.setText(newMeasure);
                        setSymbol(dialog.getSymbol());

                        // The chosen symbol is remembered as the option default for the next area
                        // or distance measure.
                        getMarkupBean().getProfile().addString("Markup Options",defaultSymbolKey,dialog.getSymbol());

			// Redraw the label text
			valueText.updateTextDimensions();
		}
		return dialog.getResult();
	}

	/**
	 * Returns the displayable name of the unit.
	 */
	public String getUnitName() {
		String unitName = null;
		String nlsStringKey = null;

		try {
			// A unit of 65535 yields an empty name. The UNIT_ key is tried first, then MEASURE_,
			// and a lookup failure also gives an empty string. The name is returned in lower case.
			if (unit != 65535) {

				nlsStringKey =
						Constants.UNITS[getUnitType()][unit];

				unitName = Resources.loadString(
						"UNIT_" + nlsStringKey, "com.melsanor.markupbean.resources.MrkDialog");

				if (unitName == null) {
					//if not using land surveyor units, look for measure units
					unitName = Resources.loadString(
							"MEASURE_" + nlsStringKey, "com.melsanor.markupbean.resources.MrkDialog");
				}
			}
		} catch (Exception e) {
		}

		return (unitName == null) ? "" : unitName.toLowerCase();
	}


	/**
	 * Displays the dialog <code>MarkupMeasure</code> object.
	 * Allows the user to change the objects properties, except for an object's position.
	 */
	public boolean showDialog(final int X, final int Y) {
		Messages.error("showDialog(int x, int y): Unsupported Method !");
		return showDialog();
	}

	public boolean isFireable() {
		return true;
	}

	public boolean defaultFire() {
		if (valueText == null) {
			createTexts();
		}

		return showDialog();
	}

	/**
	 * Returns true if this object type can be drawn using XOR mode.
	 **/
	public boolean isEntityXorable() {
		// Drawing in XOR mode depends on the value text. Without one, the measure can always be
		// XOR-drawn.
		return (valueText != null) ? valueText.isXorable() : true;
	}

	/**
	 * Draws the shape of this object using the Graphics2D object specified.
	 **/
	public void drawShape(CGraphics2D g) {

		/*
            We draw the 2 texts without their box since it will be taken into account in polyline label box later.
        */
		PAN_Rectangle labelRect = null;
		// Both texts are drawn without their boxes. Their union is passed as the label box, which
		// drawPolyline takes into account when drawing the line.
		if (valueText != null) {

			valueText.drawShape(g);
                        if(hasSymbol())
                            symbolText.drawShape(g);


			PAN_CtlRange rect = valueText.getEntityBoundingRect();
                        if(hasSymbol() && rect != null)
                            rect.add(symbolText.getEntityBoundingRect());
			if (rect != null) {
				labelRect = new PAN_Rectangle(rect);
			}

		}


		// Draw the measure line
		drawMeasureLine(g, polygon, labelRect);
	}

	protected void drawMeasureLine(CGraphics2D g, PAN_CtlPolygon polygon, PAN_Rectangle labelRect) {
		double arrowSize = getArrowSize(g, getEntitySpec(), getEntityLineWidth());
		g.drawPolyline(polygon, labelRect, true, true, arrowSize);
	}

	/**
	 * Returns the type of this entity.
	 **/
	public final int getEntityType() {
		return 25;
	}

	/**
	 * Returns the name of this object for UDE messages.
	 **/
	public abstract String getUDEName();

	/**
	 * Reads the object from the specified stream.
	 */
	public void read(ConvertedInputStream cis) throws IOException {
		/*
            MUST DO all in right order
        */
		int flags = readHeader(cis);
		// Order matters: header (flags, text attributes, text, insertion point), then the subclass
		// geometry, then the unit, then the symbol. This must mirror write(), which emits the same
		// fields in the same sequence.
		readMeasure(cis);
		readMeasureUnit(cis, flags);
                readMeasureSymbol(cis,flags);

		// The stored text never carries a unit, because writeMeasureHeader saves
		// getMeasureString(). The suffix is re-appended here after the unit has been read, so
		// getUnitSuffix sees the loaded unit rather than the default.
		if(isDisplayUnit()) {
                        String newMeasure = valueText.getText() + " " + getUnitSuffix(isArea());
			valueText.setText(newMeasure);

		}
	}

        public void readMeasureSymbol(ConvertedInputStream cis, int flags) throws IOException {
            // The symbol string is present in the stream only when SYMBOL_FLAG is set in the
            // header flags. Otherwise nothing is consumed and the symbol is left as it is.
            if((flags & SYMBOL_FLAG) != 0) {
                String sym = readString(cis);
                setSymbol(sym);
            }
        }

	/**
	 * Write the object to the specified stream.
	 */
	public void write(ConvertedOutputStream cos) throws IOException {
		// The sequence is header, subclass geometry, unit short, then optional symbol. read()
		// consumes the fields in the same order.
		writeMeasureHeader(cos);
		writeMeasure(cos);

		// Write the unit
		cos.writeShort(unit);

		writeMeasureSymbol(cos);

	}

	public void writeMeasureSymbol(ConvertedOutputStream cos) throws IOException {
            // The symbol is written only when the symbol text is non-empty.
            if(hasSymbol())
                writeString(cos, getSymbol());
        }

	/**
	 * Writes the base polyline data.
	 */
	protected void writeBase(ConvertedOutputStream cos) throws IOException {
		super.write(cos);
	}

	/**
	 * Reads the base polyline data.
	 */
	protected void readBase(ConvertedInputStream cos) throws IOException {
		super.read(cos);
	}

	/**
	 * Reads the header
	 */
	protected int readHeader(ConvertedInputStream cis) throws IOException {

		// Flag bits are 1 = unit present, 2 = display unit, 4 = text, 8 = area, 16 = symbol list,
		// 32 = symbol. Bits may be combined, e.g. 35 = unit + display unit + symbol.
		int flags = cis.readInt();
		setDisplayUnit((flags & DISPLAY_UNIT_FLAG) != 0);

		//IF more flags are added must adapt write*() code
		if (valueText == null) {
			createTexts();
		}
		//set the measure text attributes
		readFont(cis);
		valueText.setText(readString(cis));
		valueText.setInsertionPoint(cis.readPoint());

                positionSymbol();

		return flags;
	}

	/**
	 * Reads only the measure unit
	 */
	public void readMeasureUnit(ConvertedInputStream cis, int flags) throws IOException {
		// Without UNIT_FLAG no short follows, and the unit becomes 65535, which getUnitName and
		// convertWorldToMeasure treat as "no unit".
		if ((flags & UNIT_FLAG) != 0) {
			setUnit(cis.readShort());
		}
		else {
			setUnit(65535);
		}
	}

	/**
	 * Write out the header
	 */
	public void writeMeasureHeader(ConvertedOutputStream cos) throws IOException {
		//write out the unit flags
		int flags = UNIT_FLAG;
		if (isDisplayUnit()) {
			flags |= DISPLAY_UNIT_FLAG;
		}
		if (hasSymbol()) {
			flags |= SYMBOL_FLAG;
		}

		//IF more flags are added must adapt read*() code
		cos.writeInt(flags);

		//write the text attributes
		writeFont(cos);
		// The text is saved without a unit suffix. read() rebuilds the suffix from the unit and
		// display flag.
		writeString(cos, getMeasureString());
		cos.writePoint(valueText.getInsertionPoint());
	}

	/**
	 * Abstract methods
	 */
	public abstract void readMeasure(ConvertedInputStream cis)
			throws IOException;

	public abstract void writeMeasure(ConvertedOutputStream cos) 
			throws IOException;

    private String[] getDefaultSymbols() {
        if(isArea())
            return getSymbols("AreaSymbolList");
        else
            return getSymbols("DistanceSymbolList");
    }

    protected String[] getSymbols(String key) {

        String symbols = getMarkupBean().getProfile().getString("Markup Options", key, null);
        // A list specific to the measure type is preferred, with the generic SymbolList as
        // fallback, and null when neither option exists.
        if(symbols == null)
            symbols = getMarkupBean().getProfile().getString("Markup Options", "SymbolList", null);
        if(symbols == null) return null;

        StringTokenizer st = new StringTokenizer(symbols, ",");

        int numsymbols = st.countTokens();
        Vector vsymbols = new Vector();
        for(int i=0; i<numsymbols; i++) {
            String symbol = (String) st.nextElement();
            if(symbol == null || symbol.length() == 0) continue;
            if(symbol.indexOf("\\u") == 0) {
                try {
                    char sym = (char) Integer.parseInt(symbol.substring(2, symbol.length()),16);
                    symbol = "" + sym;
                } catch (NumberFormatException e) {
                    Messages.error("Error reading symbol " + symbol, e);
                    continue;
                }
            }
            vsymbols.addElement(symbol);
        }
        String[] textsymbols = new String[vsymbols.size()];

        vsymbols.copyInto(textsymbols);

        return textsymbols;
    }

}
