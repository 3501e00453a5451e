package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.DMSAttributesDialog;
import com.melsanor.markupbean.dialogs.IntelliStampDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.SectionPropertiesFile;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 *  IntelliStamp markup entity.
 */
class MarkupIntelliStamp extends MarkupRectangle {

    private static final String DATE_FORMAT = "yyyy/MM/dd, hh:mm:ss a z";

    private static final String STAMPS_SECTION = "Stamps";

    private static final String NUM_STAMPS_KEY = "NumStamps";

    private static final String STAMP_PREFIX = "Stamp";

    private static final String NAME_KEY = "Name";

    private static final String IMAGE_FILE_KEY = "ImageFile";

    private static final String FONT_KEY = "Font";

    private static final String NUM_ATTRIBUTES_KEY = "NumAttributes";

    private static final String ATTRIBUTE_KEY = "Attribute";

    private static final String TYPE_KEY = "Type";

    private static final String VALUE_KEY = "Value";

    private static final String PICK_LIST_KEY = "PickList";

    private static final String CONSTRAINED_KEY = "Constrained";

    private static final String MULTI_VALUE_KEY = "MultiValue";

    private static final String POS_X_KEY = "PosX";

    private static final String POS_Y_KEY = "PosY";

    private static final String READ_ONLY_KEY = "ReadOnly";

    private static final String HIDDEN_KEY = "Hidden";

    private static final String MAPPED_TO_KEY = "MappedTo";

    private static final String NOT_DEFINED_MARKER = "<not defined>";

    private static final String USER_VARIABLE = "$user";

    private static final String DATE_VARIABLE = "$date";

    private static final String USER_NAME_ATTR = "user_name";

    private static final String USER_OS_NAME_ATTR = "user_os_name";

    private static final String CURRENT_DATE_TIME_ATTR = "current_date_time";

    private static final int VERSION = 1;

    private static final int READ_CHUNK_SIZE = 8192;

    public static final int READ_ONLY_FLAG = 1;

    public static final int HIDDEN_FLAG = 2;

    /** Stamp name. */
    private String stampName = "IntelliStamp";

    /** Metafile name. */
    private String metafileName = "";

    /** Metafile byte array. */
    private byte[] metafileData = null;

    /** Selected scale ratio. */
    private int ratio = 100;

    /** True if the stamp is intended for read only use. */
    private boolean stampReadOnly = false;

    /** Read only state chosen during stamp selection and applied later.
     *  -1 indicates that no state is pending.
     */
    private int pendingReadOnly = -1;

    /** List of attributes specified for this field. */
    private DMSAttributeSpec[] attributes = null;

    /** Lazy created symbol for the stamp. */
    private MarkupSymbol symbol = null;

    /** Lazy created text for the stamp. */
    private MarkupText text = null;

    /** True if the entity is resizable. */
    private static boolean resizable = true;

    /**
     *  MarkupIntelliStamp constructor.
     */
    public MarkupIntelliStamp() {
    }

    /**
     *  MarkupIntelliStamp constructor.
     */
    public MarkupIntelliStamp(MarkupIntelliStamp stamp) {
        // The metafile bytes are shared with the source stamp, while the text, symbol and
        // attributes are copied. The ratio and stamp name are not copied.
        super(stamp);

        this.metafileData = stamp.metafileData;
        this.metafileName = stamp.metafileName;
        if (stamp.text != null) {
            this.text = new MarkupText(stamp.text);
        }
        if (stamp.symbol != null) {
            this.symbol = new MarkupSymbol(stamp.symbol);
        }
        setAttributes(stamp.attributes);

        this.stampReadOnly = stamp.stampReadOnly;
        this.pendingReadOnly = stamp.pendingReadOnly;
    }

    /**
     *  MarkupIntelliStamp constructor.
     */
    public MarkupIntelliStamp(MarkupEntitySpec spec) {
        setEntitySpec(spec);
    }

    /**
     *  Sets the entity specification.
     */
    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);

        if (spec instanceof IntelliStampSpec) {
            IntelliStampSpec intelliSpec = (IntelliStampSpec) spec;
            setMetafileName(intelliSpec.getMetafileName());
            setMetafileData(intelliSpec.getMetafileData());
            setAttributes(intelliSpec.getAttributes());
            setStampReadOnly(intelliSpec.isEntityReadOnly());
        }

        if (symbol != null) {
            symbol.setEntitySpec(spec);
            symbol.setEntityBoundingRect(getEntityBoundingRect());
        }
        if (text != null) {
            text.setEntitySpec(spec);
            text.setAlignment(0);
            scaleTextToEntity();
        }
    }

    /**
     *
     * This method returns a duplicate of a entity
     * @return MarkupEntityImpl An MarkupEntityImpl duplicated object
     */
    public MarkupEntityImpl copyEntity() {
        return new MarkupIntelliStamp(this);
    }

    /**
     *  Sets the font.
     */
    public void setFont(CFont font) {
        spec.setFont(font);
        if (text != null) {
            text.setFont(font);
            scaleTextToEntity();
        }
        if (symbol != null) {
            symbol.setFont(font);
        }
    }

    /**
     *  getFullEntitySpec returns the full entity spec.
     */
    public MarkupEntitySpec getFullEntitySpec() {
        PAN_Rectangle rect = null;
        if (getRectangle() != null)
            rect = new PAN_Rectangle(getRectangle());

        IntelliStampSpec spec = new IntelliStampSpec(this.spec, rect, stampName);
        if (text != null) {
            spec.setTextSpec((TextSpec) text.getFullEntitySpec());
        }

        spec.setMetafileName(getMetafileName());
        spec.setMetafileData(getMetafileData());
        spec.setAttributes(getAttributes());

        return spec;
    }

    /**
     *  Returns the list of the attributes.
     */
    public DMSAttributeSpec[] getAttributes() {
        return attributes;
    }

    /**
     *  Sets the list of the attributes.
     */
    public void setAttributes(DMSAttributeSpec[] attributes) {
        this.attributes = copyAttributes(attributes);
    }

    /**
     *  Returns the copy of the array of the DMS attribute specs.
     */
    private DMSAttributeSpec[] copyAttributes(DMSAttributeSpec[] attributes) {
        DMSAttributeSpec[] copy = null;
        if (attributes != null) {
            copy = new DMSAttributeSpec[attributes.length];
            for (int i = 0; i < attributes.length; i++) {
                copy[i] = new DMSAttributeSpec(attributes[i]);
            }
        }
        return copy;
    }

    /**
     *  Resets the entity's values to defaults.
     */
    public void initEntity() {
        super.initEntity();
        text = null;
        symbol = null;
        metafileName = "";
        metafileData = null;
    }

    public boolean isEntityHit(PAN_CtlPoint point) {
        PAN_CtlPoint pt = new PAN_CtlPoint(point);
        getMarkupBean().projectTo2D(pt);
        PAN_Rectangle rect = createHandleRectangle(pt);
        return getRectangle().intersects(rect);
    }

    public boolean isEntityReached(PAN_CtlRange rectangle) {
        PAN_Rectangle rect = rangeToRectangle(rectangle);

        // Return true if the device rectangle sent in intersects this one.
        return getRectangle().intersects(rect);
    }

    /**
     * Sets the bounding rect of the entity and scales and moves the
     * symbol and text along with it.
     * @param newRectangle new bounding rect
     */
    public void setEntityBoundingRect(PAN_CtlRange newRectangle) {
        // The old bounds are captured before the superclass update, because they are needed to
        // compute the text's scale and offset.
        PAN_CtlRange oldBoundingRect = getEntityBoundingRect();
        super.setEntityBoundingRect(newRectangle);

        MarkupSymbol symbol = ensureSymbol();
        if (symbol != null) {
            symbol.setEntityBoundingRect(newRectangle);
        }
        MarkupText text = getText();
        if (text != null) {
            PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
            PAN_CtlPoint offset = new PAN_CtlPoint(0.0, 0.0);

            // Scale can only be derived from a non-degenerate old rectangle. With zero or negative
            // width or height, the text is just moved by the shift of the minimum corner.
            if (!((oldBoundingRect.getWidth() <= 0) ||
                                    (oldBoundingRect.getHeight() <= 0))) {
                // When computeScale fails, the text keeps its old bounds even though the entity
                // and symbol were already resized.
                if (!computeScale(oldBoundingRect, newRectangle,
                                                scale, offset)) {
                    return;
                }
            }

            else {
                offset.x = newRectangle.getMinX() - oldBoundingRect.getMinX();
                offset.y = newRectangle.getMinY() - oldBoundingRect.getMinY();
            }
            PAN_CtlRange textBoundingRect = text.getEntityBoundingRect();
            // The vertical factor is used for both axes, so the text keeps its aspect ratio while
            // the stamp may stretch unevenly.
            scale.x = scale.y;
            textBoundingRect.scale(scale);
            textBoundingRect.translate(offset);
            text.setEntityBoundingRect(textBoundingRect);
        }
    }

    /**
     *  Lets the user select a stamp; creation is aborted if none is selected.
     */
    protected void notifyCreationSucceeded() {
        if (selectStamp()) {
            super.notifyCreationSucceeded();
        } else {
            super.notifyCreationAborted();
        }
    }

    /**
     *  IsFireable returns true indicating this entity is fireable.
     */
    public boolean isFireable(){
        return true;
    }

    /**
     *  Loads the profile with the stamp definitions.
     */
    private Profile loadProfile() {
        PropertyHolder props = getMarkupBean().getPropertyHolder();
        String data = null;
        if (props != null) {
            // putProperty is used to look up the parent property. What it does when the property
            // already exists is not shown here.
            Property parent =
                props.putProperty(new Property("CSI_IntelliStamp"));
            if (parent != null) {
                Property child = parent.getFirstChildWithName(
                       "CSI_IntelliStamp_Definition");
                if (child != null) {
                    data = child.getValue();
                }
            }
        }

        Profile profile = null;
        // A blank definition property falls back to the bean's default profile, as does a parse
        // that yields null.
        if (data != null && !data.trim().equals("")) {
            profile = parseDefinition(data);
        }
        if (profile == null) {
            MarkupBean bean = getMarkupBean();
            profile = bean.getProfile();
        }
        return profile;
    }

    /**
     *  Parses IntelliStamp definition.
     */
    private Profile parseDefinition(String content) {
        SectionPropertiesFile file = new SectionPropertiesFile(true);
        ByteArrayInputStream stream =
            new ByteArrayInputStream(content.getBytes());
        try {
            file.load(stream);
        } catch(IOException ioe) {
            // A load failure is only reported. Whatever sections were parsed before the error are
            // still copied into the profile.
            Messages.error("Error when parsing intelli-stamp definition.");
        }
        Profile profile = new Profile();

        Enumeration sections = file.getSections();
        while (sections.hasMoreElements()) {
            String section = (String)sections.nextElement();
            Enumeration keys = file.getKeys(section);

            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = file.getValue(section, key);
                profile.addString(section, key, value);
            }
        }

        return profile;
    }

    /**
     *  Lets the user select a stamp.
     *
     *  @return  True if user commits selection.
     */
    public boolean selectStamp() {
        Profile profile = loadProfile();
        int numStamps = profile.getInteger(
                        STAMPS_SECTION, NUM_STAMPS_KEY, 0);
        if (numStamps == 0) {
            GUIFactory.createOptionPane().showMessageDialog(getParentFrame(),
                    localize("STAMP_DEF_NOT_FOUND"), localize("INTELLISTAMP"), 2);
            return false;
        }

        String[] names = new String[numStamps];
        for (int i = 0; i < numStamps; i++) {
            // Stamp sections are numbered from 0 ("Stamp0", "Stamp1", ...). A stamp with no Name
            // key is listed under its section name.
            String section = STAMP_PREFIX + Integer.toString(i);
            names[i] = profile.getString(section, NAME_KEY, section);
        }

        IntelliStampDialog dialog =
            new IntelliStampDialog(getParentFrame(), names);
        dialog.show();
        int index = dialog.getSelectedIndex();
        if (index < 0) {
            return false;
        }
        // The resize choice is stored in a static field, so it applies to every IntelliStamp, not
        // just this one.
        resizable = dialog.isResizeEnabled();

        String section = STAMP_PREFIX + Integer.toString(index);
        stampName = names[index];

        // The read-only choice is held as 1 or 0 and only takes effect when applyPendingReadOnly
        // runs, so stampReadOnly stays unchanged during selection.
        pendingReadOnly = profile.getBoolean(section, READ_ONLY_KEY, false)
                                ? 1 : 0;

        metafileName = profile.getString(section, IMAGE_FILE_KEY, "");
        loadMetafileData();

        String font = profile.getString(section, FONT_KEY, null);
        CFont defaultFont = Graphics2DFactory.getDefaultFont();
        if (font != null) {
            // The font entry is expected as "name,size". A missing or non-numeric size is caught
            // below, and the default font is kept.
            StringTokenizer tokenizer = new StringTokenizer(font, ",");
            try {
                defaultFont = Graphics2DFactory.createFont(
                                    tokenizer.nextToken(),
                                    0,
                                    Integer.parseInt(tokenizer.nextToken()));
                                    setFont(defaultFont);
                                    ensureText(true);
            } catch (Exception e) {
                Messages.error("Enable create font", e);
            }
        }

        int numAttributes = profile.getInteger(section, NUM_ATTRIBUTES_KEY, 0);
        attributes = new DMSAttributeSpec[numAttributes];
        ArrayList originalAttributes = new ArrayList();
        // Attribute keys are numbered from 1 (for example "Attribute1", "Value1"), whereas stamp
        // sections start at 0.
        for (int i = 0; i < numAttributes; i++) {
            String s = Integer.toString(i + 1);
            String name = profile.getString(section, ATTRIBUTE_KEY + s, "");
            String value = profile.getString(section, VALUE_KEY + s, "");

            // Check if the value is supposed to be used from
            // a variable. If so replace it with the real value
            // and remember not to restore it from the stored values.
            // If the value is marked as not defined set it to an
            // empty string.
            boolean ignore = false;
            if (USER_VARIABLE.equals(value)) {
                value = getUserName();
                ignore = true;
            } else if (DATE_VARIABLE.equals(value)) {
                value = getCurrentDateTime();
                ignore = true;
            } else if (NOT_DEFINED_MARKER.equals(value)) {
                value = "";
            }

            String type = profile.getString(section, TYPE_KEY + s, "");
            double x = profile.getDouble(section, POS_X_KEY + s, 0.0);
            double y = profile.getDouble(section, POS_Y_KEY + s, 0.0);
            String dmsName = profile.getString(section, MAPPED_TO_KEY + s,
                    null);
            DMSAttributeSpec spec = new DMSAttributeSpec(name,
                DMSAttributeSpec.parseMultiValue(value), type,
                new PAN_CtlPoint(x, y));
            // Values filled from $user or $date are left out of the names to restore, so
            // restoreAttributeValues cannot overwrite them with stored values.
            if (!ignore) {
                originalAttributes.add(spec);
            }
            spec.setReadOnly(profile.getBoolean(section, READ_ONLY_KEY + s,
                    false));
            spec.setHidden(profile.getBoolean(section, HIDDEN_KEY + s, false));
            spec.setDmsName(dmsName);
            spec.setMultiValue(profile.getBoolean(section, MULTI_VALUE_KEY + s,
                    false));
            spec.setConstrained(profile.getBoolean(section, CONSTRAINED_KEY +
                    s, false));
            String list = profile.getString(section, PICK_LIST_KEY + s, null);
            spec.setPickList(DMSAttributeSpec.parseMultiValue(list));
            attributes[i] = spec;
        }

        String[] stampAttributeNames = getAttributeNames(
                        (DMSAttributeSpec[]) originalAttributes.toArray(
                            new DMSAttributeSpec[originalAttributes.size()]));
        restoreAttributeValues(stampAttributeNames);

        // Make sure stamp's font can properly encode all attributes.
        boolean valid = true;
        // The first non-blank value that the chosen font cannot display makes the whole stamp
        // switch to a substitute font.
        for (int i = 0; i < attributes.length; i++) {
            String attributeValue = attributes[i].getValue();
            if ((attributeValue != null) && !attributeValue.trim().equals("") &&
                    !MarkupTextBox.canDisplay(defaultFont, attributeValue)) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            CFont correctFont = MarkupTextBox.substituteFont(defaultFont);
            setFont(correctFont);
        }

        return true;
    }

    /**
     * Scales text.
     */
    private void scaleTextToEntity() {
        PAN_CtlRange textBounding = null;
        PAN_CtlRange entityBounding = getEntityBoundingRect();

        // Scale up by a factor of 1000
        textBounding = text.getEntityBoundingRect();
        textBounding.scale(1000.0);
        text.setEntityBoundingRect(textBounding);
        // Scale to correct size
        entityBounding.scale(getFont().getHeight() / 100.0);
        textBounding = text.getEntityBoundingRect();
        textBounding.scale(entityBounding.getHeight() / textBounding.getHeight());
        text.setEntityBoundingRect(textBounding);
    }

    /**
     *  Returns the user name stored in the $user property.
     */
    private String getUserName() {
        PropertyHolder props = getMarkupBean().getPropertyHolder();
        Property property = props.getProperty(USER_VARIABLE);
        String userName = null;
        if (property != null) {
            userName = property.getValue();
        }
        if (userName == null) {
            userName = "";
        }
        return userName;
    }

    /**
     *  Returns the current date and time in the specified format.
     */
    private String getCurrentDateTime() {
        SimpleDateFormat format =
                        new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date();
        return format.format(date);
    }

    /**
     *  Restores previously stored attributes values.
     */
    private void restoreAttributeValues(String[] names) {
        // Nothing is restored when there are no names, or when the property holder is missing or
        // invalid.
        if (names == null || names.length == 0) {
            return;
        }
        PropertyHolder props = getMarkupBean().getPropertyHolder();
        if (props == null || !props.isValid()) {
            return;
        }
        Property[] properties = props.getProperties(names);
        for (int i = 0; properties != null && i < properties.length; i++) {
            Property property = properties[i];
            if (property != null) {
                DMSAttributeSpec spec = findAttribute(property.getName());
                if (spec != null) {
                    spec.restore(property);
                    // After restore, the displayed values are replaced with the DMS values.
                    spec.setValues(spec.getDmsValues());
                }
            }
        }
    }

    /**
     *  Returns the array of the names of the attributes.
     */
    private String[] getAttributeNames(DMSAttributeSpec[] attributes) {
        if (attributes == null) {
            return null;
        }
        String[] names = new String[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            names[i] = attributes[i].getName();
        }
        return names;
    }

    /**
     *  Finds an attribute with the given name.
     */
    private DMSAttributeSpec findAttribute(String name) {
        DMSAttributeSpec[] attributes = this.attributes;
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            DMSAttributeSpec spec = attributes[i];
            // name is dereferenced, so a property with a null name would throw here.
            if (name.equals(spec.getName())) {
                return spec;
            }
        }
        return null;
    }

    /**
     *  DefaultFire called when MarkupBean is told to fire this entity.
     */
    public boolean defaultFire(){
        // The dialog edits a copy, so cancelling leaves the entity's attributes unchanged. Changes
        // are applied only when the stamp is not read-only and the dialog reports a positive
        // result.
        DMSAttributesDialog dialog =
                    new DMSAttributesDialog(getParentFrame(),
                                            copyAttributes(attributes));
        dialog.setReadOnly(isReadOnly());
        dialog.setPropertyLoader(getMarkupBean().getPropertyHolder());
        dialog.retrieveFromDms(false);
        dialog.show();
        boolean changes = false;
        if (!isReadOnly() && dialog.getResult()) {
            changes = true;
            attributes = dialog.getAttributes();
        }
        return changes;
    }

    /**
     *  DrawShape draws the rectangle's shape, as well as any subentities its
     *  made up of.
     */
    public void drawShape(CGraphics2D gfx) {
        if (isUpdatePending()) {
            super.drawShape(gfx);
        } else {
            MarkupSymbol symbol = ensureSymbol();
            // The color is saved before the symbol is drawn and restored afterwards, because
            // drawing the symbol can change the graphics color that the attribute text then uses.
            Color color = gfx.getColor();
            if (symbol != null) {
                symbol.drawShape(gfx);
            }
            gfx.setColor(color);
            DMSAttributeSpec[] attrs = getAttributes();
            if (attrs != null) {
                // A single text entity is reused for every visible attribute, with its string and
                // position reset before each draw.
                MarkupText text = ensureText(true);
                for (int i = 0; i < attrs.length; i++) {
                    DMSAttributeSpec attr = attrs[i];
                    String value = attr.getValue();
                    if (!attr.isHidden() && value != null
                                    && value.length() != 0) {
                        text.setText(value);
                        PAN_CtlRange bounding = getEntityBoundingRect();
                        PAN_CtlPoint location = attr.getLocation(null);

                        // The attribute location is a fraction of the stamp's extent: (max - min)
                        // scaled by location, then offset from min. For example, min x 10, max x
                        // 110 and a location x of 0.5 give x = 60.
                        PAN_CtlPoint pt = new PAN_CtlPoint(bounding.max).offset(
                                        bounding.min).scale(location);
                        pt.x += bounding.min.x;
                        PAN_CtlRange pageSize = getMarkupBean().getPageSize();
                        // When the page's y axis runs downward (min.y > max.y), y is measured from
                        // the top edge of the stamp instead of the bottom.
                        if (pageSize.min.y > pageSize.max.y) {
                            pt.y = bounding.max.y - pt.y;
                        } else {
                            pt.y = bounding.min.y + pt.y;
                        }
                        text.setInsertionPoint(pt);
                        text.drawShape(gfx);
                    }
                }
            }
        }
    }

    /**
     *  getTooltipText returns the text to be displayed in a tooltip for this
     *  entity.
     *
     *  @param  modifiers  modifiers that can affect the tooltip text.
     *
     *  @return  modifiedText  The name of this entity.
     */
    public String getTooltipText(int modifiers) {
        return localize("INTELLISTAMP");
    }

    /**
     *  Returns the text of the IntelliStamp field.
     */
    public MarkupText getText() {
        return ensureText(false);
    }

    /**
     *  Returns the text of the IntelliStamp field. Lazy creates it, if neccessary.
     */
    private MarkupText ensureText(boolean autocreate) {
        // The text is created only on request, centered on the rectangle, with alignment 0 and the
        // spec font. It is then scaled to the entity height.
        if (text == null && autocreate) {
            TextSpec textSpec =
                new TextSpec(spec.getMarkupBean(), getRectangle().getCenter(),
                "IntelliStamp");
            text = new MarkupText(textSpec);
            text.setAlignment(0);
            text.setFont(spec.getFont());
            scaleTextToEntity();
        }
        return text;
    }

    /**
     *  Returns the symbol of the IntelliStamp field.
     */
    private MarkupSymbol ensureSymbol() {
        byte[] data = getMetafileData();
        // A symbol is created only when metafile data exists. Without data, this returns null, or
        // an earlier symbol if one was already created.
        if (data != null && symbol == null) {
            SymbolSpec symSpec = new SymbolSpec(getMarkupBean(), getRectangle(),
                "IntelliStampSymbol", data);
            symbol = new MarkupSymbol(symSpec);
            symbol.setIsotropic(false);
        }
        return symbol;
    }

    /**
     *  Tries to load the string from the markup dialog resources.
     *  If not found, the original string is returned.
     *
     *  @param  name string to attempt to be localized.
     *
     *  @return  The localized string, or the original string when no
     *          localized version exists.
     */
    private String localize(String name) {
        String Localized = Resources.loadMrkDialogString(name);
        if (Localized == null)
            Localized = name;
        return Localized;
    }

    /**
     * Sets the metafile name.
     * @param metafileName name of the metafile.
     */
    public void setMetafileName(String metafileName) {
        this.metafileName = metafileName;
    }

    /**
     * Returns metafile name.
     * @return metafile name.
     */
    public String getMetafileName() {
        return metafileName;
    }

    /**
     * Sets metfile bytes.
     *
     * @param metafileData bytes array.
     */
    public void setMetafileData(byte[] metafileData) {
        this.metafileData = metafileData;
    }

    /**
     * Returns metafile data.
     * @return metafile data.
     */
    public byte[] getMetafileData() {
        return metafileData;
    }

    /**
     *  Sets the scale ratio of the stamp.
     */
    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    /**
     *  Returns the scale ratio of the stamp.
     */
    public int getRatio() {
        return ratio;
    }

    /**
     *  Loads the metafile data for the metafile name.
     */
    private void loadMetafileData() {
        try {
            // Any failure while fetching the bytes leaves the stamp with no metafile image.
            if (metafileName != null) {
                metafileData =
                    getMarkupBean().getPropertyHolder().getBytes("INTELLISTAMP" + "." +
                                   metafileName);
        }
        } catch (Exception e) {
            metafileData = null;
        }
    }

    /**
     *  Returns the type of the UDE entity.
     */
    public int getEntityType() {
        return 25;
    }

    /**
     *  Returns the name of the UDE entity.
     */
    public String getUDEName() {
        return "ude_dm.dll";
    }

    /**
     *  Writes the entity.
     */
    public void write(ConvertedOutputStream stream)
                throws IOException {
        // The version is written first so that read() can decide, per attribute, whether a flags
        // short follows.
        stream.writeInt(VERSION);
        writeFont(stream);
        super.write(stream);
        writeString(stream, getMetafileName());
        byte[] data = getMetafileData();
        if (data != null && data.length > 0) {
            stream.writeInt(data.length);
            stream.write(data);
        } else {
            stream.writeInt(0);
        }
        // The ratio is narrowed to a short. Values outside the short range wrap around when they
        // are read back.
        stream.writeShort((short) getRatio());
        DMSAttributeSpec[] attributes = getAttributes();
        int numOfAttributes = attributes == null ? 0 : attributes.length;
        // The attribute count is written as a short, so read() treats counts above 32767 as
        // negative and reads no attributes.
        stream.writeShort(numOfAttributes);
        for (int i = 0; i < numOfAttributes; i++) {
            writeAttribute(stream, attributes[i]);
        }
    }

    /**
     *  Writes an attribute.
     */
    private void writeAttribute(ConvertedOutputStream stream,
                    DMSAttributeSpec attribute) throws IOException {
        stream.writePoint(attribute.getLocation(null));
        String dmsName = attribute.getDmsName();
        if (dmsName != null && dmsName.length() > 0) {
            // The DMS name is appended after ";" in the same string. A name that already contains
            // ";" will be split at its first ";" on read.
            writeString(stream, attribute.getName() + ";" + dmsName);
        } else {
            writeString(stream, attribute.getName());
        }
        writeString(stream, attribute.getValue());

        // The flag bits are READ_ONLY_FLAG = 1 and HIDDEN_FLAG = 2. For example, an attribute that
        // is both read-only and hidden writes 3.
        int flags = 0;
        if (attribute.isReadOnly()) {
            flags |= READ_ONLY_FLAG;
        }
        if (attribute.isHidden()) {
            flags |= HIDDEN_FLAG;
        }
        stream.writeShort((short) flags);
    }

    /**
     *  Reads the entity.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        // The order of reads must mirror write(): version, font, the superclass fields, metafile
        // name, data length and bytes, ratio, attribute count and then each attribute.
        int version = stream.readInt();
        readFont(stream);
        super.read(stream);

        // The metafile name can have a new line character.
        String buffer = readString(stream);
        // Only one trailing newline is stripped. A name that is just "\n" (length 1) is kept as it
        // is.
        if (buffer != null && buffer.length() > 1 && buffer.endsWith("\n")) {
            buffer = buffer.substring(0, buffer.length() - 1);
        }
        setMetafileName(buffer);
        int size = stream.readInt();
        // A size of zero or less leaves the current metafile data untouched. write() emits 0 for
        // both null and empty data, so the two cases are not told apart after a round trip.
        if (size > 0) {
            ByteArrayOutputStream dataStream =
                    new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
            byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];

            int total = 0;
            int read = 0;
            // Copies the metafile in chunks of at most READ_CHUNK_SIZE bytes, so a huge declared
            // size only allocates an 8192-byte buffer up front. Each request is capped at the
            // bytes still owed (size - total), so no bytes past the metafile are consumed. For
            // example, a size of 20000 is read as 8192, 8192 and 3616 bytes.
            do {
                read = stream.read(chunk, 0,
                        Math.min(chunk.length, size - total));
                if (read > 0) {
                    dataStream.write(chunk, 0, read);
                    total = total + read;
                }
            } while (total < size && read > 0);

            // A stream that ends early (read returns 0 or -1 before size is reached) is rejected
            // here rather than leaving a truncated metafile in the entity.
            if (total != size) {
                throw new MarkupIOException("Wrong metafile size. Got " +
                         total + " expecting " + size);
            }

            setMetafileData(dataStream.toByteArray());
         }

        setRatio(stream.readShort());
        short numOfAttributes = stream.readShort();
        // A count of zero or less leaves the attributes that were already set, rather than
        // clearing them.
        if (numOfAttributes > 0) {
            DMSAttributeSpec[] attributes =
                    new DMSAttributeSpec[numOfAttributes];
            for (int i = 0; i < numOfAttributes; i++) {
                attributes[i] = readAttribute(stream, version);
            }
            setAttributes(attributes);
        }
    }

    /**
     *  Reads an attribute.
     */
    private DMSAttributeSpec readAttribute(ConvertedInputStream stream,
                    int version) throws IOException {
        PAN_CtlPoint location = stream.readPoint();
        String name = readString(stream);
        String dmsName = null;

        // Reverses the "name;dmsName" packing done by writeAttribute. A separator at position 0 is
        // not treated as a split, so the whole string stays the name.
        int colonPosition = name.indexOf(";");
        if (colonPosition > 0) {
            dmsName = name.substring(colonPosition + 1);
            name = name.substring(0, colonPosition);
        }

        String[] value =
                DMSAttributeSpec.parseMultiValue(readString(stream));
        short flags = 0;
        // The flags short is read only when the version has the VERSION bit set. Without that bit,
        // flags stay 0, so the attribute is neither read-only nor hidden.
        if ((version & VERSION) != 0) {
            flags = stream.readShort();
        }

        // For backward compatibility.
        // If the name of the attribute was a variable
        // it must have been mapped to the real DMS name.
        if (!USER_NAME_ATTR.equals(name) &&
                        !USER_OS_NAME_ATTR.equals(name) &&
                        !CURRENT_DATE_TIME_ATTR.equals(name)) {
            // Not a variable name
        } else {
            if (dmsName != null && !dmsName.trim().equals("")) {
                name = dmsName;
                dmsName = null;
            }
        }

        DMSAttributeSpec attribute =
            new DMSAttributeSpec(name, value, location);
        attribute.setReadOnly((flags & READ_ONLY_FLAG) != 0);
        attribute.setHidden((flags & HIDDEN_FLAG) != 0);
        attribute.setDmsName(dmsName);
        return attribute;
    }

    /**
     *  Returns true if the entity is resizable.
     *
     * @return True if the entity is resizable.
     */
    public boolean isResizable() {
        return resizable;
    }

    /**
     *  Returns true if the IntelliStamp is intended for a read only
     *  usage. Returns false otherwise.
     *
     *  @return True if IntelliStamp is intended for a read only
     *          usage.
     */
    public boolean isReadOnly() {
        return (isStampReadOnly() || super.isReadOnly());
    }

    /**
     *  Returns true if the stamp is intended for a read only usage.
     *
     *  @return True if this stamp is read only.
     */
    boolean isStampReadOnly() {
        return stampReadOnly;
    }

    /**
     *  Sets whether the stamp is read only.
     */
    void setStampReadOnly(boolean stampReadOnly) {
        this.stampReadOnly = stampReadOnly;
    }

    /**
     * Applies the pending value for the read only state which was
     * stored during stamp selection.
     */
    void applyPendingReadOnly() {
        // -1 means nothing is pending. Applying the pending value resets it to -1, so a selection
        // is applied at most once.
        if (pendingReadOnly != -1) {
            stampReadOnly = pendingReadOnly == 1;
            pendingReadOnly = -1;
        }
    }

    /**
     * The Polygon that represents the control points of the entity.
     *
     * @return PAN_CtlPolygon control points.
     *
     * @see #setEntityControlPoints
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon polygon = null;

        // Control points are supplied only under a page transform. Otherwise null is returned.
        if (getMarkupBean().getPageTransform().isTransformed()) {
            // Modify rectangles in deviceCoordinates
            PAN_Rectangle bounds = getRectangle();
            polygon = new PAN_CtlPolygon(4);
            polygon.addPoint(bounds.getMinX(), bounds.getMinY());
            polygon.addPoint(bounds.getMaxX(), bounds.getMinY());
            polygon.addPoint(bounds.getMaxX(), bounds.getMaxY());
            polygon.addPoint(bounds.getMinX(), bounds.getMaxY());

            getMarkupBean().worldToDevice(polygon);
            getMarkupBean().getPageTransform().applyFirst(polygon);
        }

        return polygon;
    }

    /**
     * Sets the new control points.
     *
     * @param rebuiltControlPoints new control points of the entity.
     * @param controlPointIndex index of the control point being changed.
     * @see #getEntityControlPoints
     */
    public void setEntityControlPoints(PAN_CtlPolygon rebuiltControlPoints,
                                       int controlPointIndex) {
        // An index outside 0..3 means the whole rectangle is moved, with its origin taken from the
        // first point and its size kept.
        if ((controlPointIndex < 0) ||
                (controlPointIndex > 3)) {
            // Boundingrectangle reshape
            PAN_Rectangle alteredBoundingRect = new PAN_Rectangle(getRectangle());
            PAN_CtlPoint intoLocalCoordinates =
                    rebuiltControlPoints.points[0];
            getMarkupBean().projectTo2D(intoLocalCoordinates);
            alteredBoundingRect.setX(intoLocalCoordinates.x);
            alteredBoundingRect.setY(intoLocalCoordinates.y);
            setBoundingRect(alteredBoundingRect);
        } else {
            // Insuring only rectangular shapes possible
            PAN_CtlPolygon bounds = new PAN_CtlPolygon(2);
            // Corners 0-2 and 1-3 are diagonal partners, so dragging one corner spans the
            // rectangle to its opposite. For example, index 3 pairs with 1.
            int oppositeControl = (controlPointIndex > 1)
                            ? (controlPointIndex - 2)
                            : (controlPointIndex + 2);
            bounds.addPoint(rebuiltControlPoints.points[controlPointIndex]);

            bounds.addPoint(rebuiltControlPoints.points[oppositeControl]);

            getMarkupBean().projectTo2D(bounds);
            setBoundingRect(bounds.getBounds());
        }
    }

    /**
     *  Returns the device bounding rect of the entities.
     *  For this single entity it is the same as the entity's
     *  device bounding rect.
     *
     * @return PAN_CtlRange        bounding rect of all entities
     */
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     *  Returns the device bounding rect of this entity.
     *
     * @return PAN_CtlRange        bounding rect of this entity
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange ctlRange = new PAN_CtlRange(getRectangle());

        // Transform to device coordinates.
        getMarkupBean().worldToDevice(ctlRange);

        return ctlRange;
    }
}
