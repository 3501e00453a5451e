package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;

/** A class that reads an entity and its children from a stream. */
public class MarkupEntityReader implements com.melsanor.markupbean.convert.ConvertConstants
{
    // string names representing the types of entities that can be read
    // from the stream.
    public static final String CLOUD_UDE_FILE = "ude_clud.dll";
    public static final String LEADER_UDE_FILE = "ude_lder.dll";
    public static final String DISTANCE_UDE_FILE = "ude_dist.dll";
    public static final String CDISTANCE_UDE_FILE = "ude_cdis.dll";
    public static final String AREA_UDE_FILE = "ude_area.dll";
    public static final String GROUP_UDE_FILE = "ude_grop.dll";
    public static final String SYMBOL_UDE_FILE = "ude_sym.dll";
    public static final String LEADER3D_UDE_FILE = "ude_3dlder.dll";
    public static final String ANGLE3D_UDE_FILE = "ude_angd.dll";
    public static final String ARC3D_UDE_FILE = "ude_arcd.dll";
    public static final String DISTANCE3D_UDE_FILE = "ude_ldim.dll";
    public static final String INTELLISTAMP_UDE_FILE = "ude_dm.dll";
    public static final String SIGNOFF_UDE_FILE = "ude_signoff.dll";

    public static final boolean READ_EXTENDED_ATTRIBUTES = true;

    private com.melsanor.markupbean.convert.EntityHeader entityHeader = new com.melsanor.markupbean.convert.EntityHeader();

    private com.melsanor.markupbean.convert.EntityAttributes attributeReader = new com.melsanor.markupbean.convert.EntityAttributes();

    private MarkupEntityImpl entity = null;

    private int childCount = 0;
    /**
     * Filled by readEntity with one reader per child, in stream order. Null until the first read.
     */
    private MarkupEntityReader[] children = null;

    public int getChildCount()
    {
        return this.childCount;
    }

    /**
     * Valid only after readEntity, and only for an index below getChildCount.
     */
    public MarkupEntityReader getChild(int index)
    {
        return this.children[index];
    }

    /** Static method to read a length-encoded string from the stream. */
    public static String readString(ConvertedInputStream stream) throws IOException
    {
        // Reads non-Unicode, with ignoreLength set.
        return MarkupEntityReader.readString(stream, false);
    }

    /** Static method to read a length-encoded string from the stream. */
    public static String readString(ConvertedInputStream stream, boolean isUnicode) throws IOException
    {
        return MarkupEntityReader.readString(stream, isUnicode, true);
    }

    /**
     * Static method to read a null terminated string from the stream.
     */
    public static String readString(ConvertedInputStream stream, boolean isUnicode,
                                   boolean ignoreLength)
        throws IOException
    {
        return com.melsanor.markupbean.convert.EntityAttributes.readString(stream, isUnicode, ignoreLength);
    }

    public static void writeString(ConvertedOutputStream stream, String s) throws IOException
    {
        // Defaults to Unicode with a 16-bit length prefix.
        MarkupEntityReader.writeString(stream, s, true);
    }

    public static void writeString(ConvertedOutputStream stream, String s, boolean isUnicode)
        throws IOException
    {
        MarkupEntityReader.writeString(stream, s, isUnicode, true);
    }

    public static void writeString(ConvertedOutputStream stream, String s,
        boolean isUnicode, boolean ignoreLength) throws IOException
    {
        // With ignoreLength true the layout is a 16-bit count that includes the terminator, then
        // the bytes, then a zero byte. Otherwise only the bytes and the zero byte are written.
        // Example: if stringToBytes yields 3 bytes, the count is 4 and 6 bytes are written in all.
        byte[] bytes = Util.stringToBytes(s, isUnicode);
        if (bytes == null)
        {
            // A null byte array writes only a zero count, or a single zero byte, with no separate
            // terminator.
            if (ignoreLength)
            {
                stream.writeShort(0);
            }
            else
            {
                stream.writeByte(0);
            }
            return;
        }
        else
        {
            if (ignoreLength)
            {
                // add one for the null character
                stream.writeShort(bytes.length+1);
            }

            stream.write(bytes);
            stream.writeByte(0);    // write the terminating null
        }
    }

    /** Static method to write a string array to the stream. */
    public static void writeStringArray(ConvertedOutputStream stream, String[] strings,
        boolean isUnicode) throws IOException
    {
        if (strings == null)
        {
            stream.writeShort(0);
        }
        else
        {
            // The count is the array length. Each element then follows with its own 16-bit length
            // prefix.
            stream.writeShort(strings.length);
            for (int i=0; i < strings.length; i++)
            {
                MarkupEntityReader.writeString(stream, strings[i], isUnicode);
            }
        }
    }

    /**
     * Reads all the data related to a single markup entity and its children.
     *
     * @return <code>false</code> if no further entity could be read,
     * <code>true</code> otherwise.
     */
    public boolean readEntity(ConvertedInputStream stream, int majorVersion, MarkupEntitySpec spec)
        throws IOException
    {
        // pos marks the start of the entity header. Every skip below is measured from it, so this
        // entity ends at pos + entityHeader.size.
        long pos;
        // Stays -1 unless a type-25 header supplies the UDE data size.
        int udeSize = -1;

        // reset the metafile information in order to initialize it
        pos = stream.getFilePointer();
        attributeReader.reset();

        Messages.debugMsg(50, "reading entity at  = " + Long.toHexString(pos));

        try
        {
            // A failed or throwing header read is treated as end of data. False is returned and
            // nothing else is read.
            if(entityHeader.readFrom(stream, majorVersion) == false)
            {
                	Messages.debugMsg(10, "Markup : markup end of file");
                return false;
            }
        }
        catch(Exception e)
        {
            Messages.debugMsg("error reading header of entity", e);
            return false;
        }

        // set 3D mode if in version 3 or higher
        if (majorVersion >= 3)
        {
            // Set before any body is read, so every point read for this entity uses the layout of
            // this version.
            stream.setRead3DPoints(true);
        }
        else
        {
            stream.setRead3DPoints(false);
        }

        // Cleared so a reader reused for a later entity never keeps the previous one.
        this.entity = null;

        switch (entityHeader.type)
        {
            // Type 0 ends the entity list.
            case 0:
                return false;

            case 2:
                Messages.debugMsg(50, "LINE");
                entity = new MarkupLine();
                break;

            case 11:
                Messages.debugMsg(50, "POLY");
                entity = new MarkupPolyline();
                break;

            case 5:
                entity = new MarkupCircle();
                Messages.debugMsg(50, "CIRCLE");
                break;

            case 6:
                Messages.debugMsg(50, "ARC");
                entity = new MarkupArc();
                break;

            case 4:
                Messages.debugMsg(50, "SOLID");
                entity = new MarkupPolygon();
                break;

            case 3:
                Messages.debugMsg(50, "TEXT");
                entity = new MarkupTextBox(spec, majorVersion);
                break;

            case 7:
                Messages.debugMsg(50, "RECTANGLE");
                entity = new MarkupRectangle();
                break;

            case 9:
                Messages.debugMsg(50, "NOTE");
                entity = new MarkupNote(spec);
                break;

            case 10:
                Messages.debugMsg(50, "LINK");
                entity = new MarkupHyperlink(spec);
                break;

            case 8:
                Messages.debugMsg(50, "FREE STYLE");
                entity = new MarkupFreeStyle();
                ((MarkupFreeStyle)entity).setMultiSegment((entityHeader.flags & 0x80) != 0);
                break;

            case 25:
                // Type 25 carries a UDE name and a 32-bit data size after the header. Both are
                // consumed here, so udePos below starts at the UDE data.
                String udeFilename = MarkupEntityReader.readString(stream);
                // read the extra size required for the ude
                udeSize = stream.readInt();

                Messages.debugMsg(50, "entity size = " + entityHeader.size);
                Messages.debugMsg(50, "|" + udeFilename + "|");
                Messages.debugMsg(50, "ude data size = " + udeSize);

                if (udeFilename != null)
                {
                    // Names are matched without regard to case.
                    if (udeFilename.equalsIgnoreCase(CLOUD_UDE_FILE))
                    {
                        entity = new MarkupCloud();
                    }
                    else if (udeFilename.equalsIgnoreCase(LEADER_UDE_FILE))
                    {
                        Messages.debugMsg(100, "new leader");
                        entity = new MarkupLeader(spec, majorVersion);
                    }
                    else if (udeFilename.equalsIgnoreCase(DISTANCE_UDE_FILE))
                    {
                        entity = new MarkupDistance(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(CDISTANCE_UDE_FILE))
                    {
                        entity = new MarkupCDistance(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(AREA_UDE_FILE))
                    {
                        entity = new MarkupArea(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(GROUP_UDE_FILE))
                    {
                        entity = new MarkupGroup();
                    }
                    else if (udeFilename.equalsIgnoreCase(INTELLISTAMP_UDE_FILE))
                    {
                        entity = new MarkupIntelliStamp(spec);
                        ((MarkupIntelliStamp)entity).setStampReadOnly(
                            (entityHeader.flags & 0x10) != 0);
                    }
                    else if (udeFilename.equalsIgnoreCase(SIGNOFF_UDE_FILE))
                    {
                        entity = new MarkupSignOff(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(SYMBOL_UDE_FILE))
                    {
                        entity = new MarkupSymbol();
                        ((MarkupSymbol)entity).setIsotropic((entityHeader.flags & 0x40) == 0);
                    }
                    else if (udeFilename.equalsIgnoreCase(ANGLE3D_UDE_FILE))
                    {
                        entity = new Markup3DAngle(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(ARC3D_UDE_FILE))
                    {
                        entity = new Markup3DArc(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(DISTANCE3D_UDE_FILE))
                    {
                        entity = new Markup3DDistance(spec);
                    }
                    else if (udeFilename.equalsIgnoreCase(LEADER3D_UDE_FILE))
                    {
                        entity = new Markup3DLeader(spec, majorVersion);
                    }
                    else
                    {
                        // Unrecognised names go to the class registered with the markup bean. A
                        // load or instantiation failure is only logged, and a class that does not
                        // implement UDEDesigner is ignored.
                        String classname = spec.getMarkupBean().getUdeDesignerClassName(udeFilename);
                        UDEDesigner designer = null;
                        if (classname != null)
                        {
                            Class klass = null;
                            // search for the class using the name supplied
                            try
                            {
                                klass = Class.forName(classname);
                            }
                            catch (Exception e)
                            {
                                Messages.error("Class not found:" + classname, e);
                            }

                            Object obj = null;

                            // if a class was found then attempt to create an instance.
                            if (klass != null)
                            {
                                try
                                {
                                    // Needs an accessible no-argument constructor.
                                    obj = klass.newInstance();
                                }
                                catch (Exception e)
                                {
                                    Messages.error("Unable to instanciate:" + classname, e);
                                }

                                // check to insure that we were instanciated and that it is an instance
                                // of UDEDesigner
                                if (obj != null && obj instanceof UDEDesigner)
                                {
                                    designer = (UDEDesigner)obj;
                                }
                            }
                        }

                        /*
                         * Always add a MarkupEntityImpl in either case, as the
                         * UDEDesigner may be bogus/UdeGenericEntity
                         */
                        entity = new MarkupEntityImpl();

                        if (designer != null)
                        {
                            Messages.msg("UDE " + udeFilename + " found UDEDesigner " + designer +
                                        ". size = " + udeSize);

                            // if we found a UDEDesigner then add it...
                            entity.setUDEDesigner(designer);
                        }
                        else
                        {
                            Messages.msg("Unknown UDE " + udeFilename + " with ude data"
                                            + " size = " + udeSize);
                            // fall back to a generic designer
                            entity.setUDEDesigner(new UdeGenericEntity(udeFilename, udeSize));
                        }
                    }
                    break;
                }
                else
                {
                    Messages.debugMsg("Entity not supported skipping it");
                }
            // fall through when no UDE name was read
            default:
                // Reached for unknown types and for a type-25 header whose name read returned
                // null. The entity stays null and its bytes are passed over by the common skip
                // below.
                Messages.msg("skipping " + entityHeader.size
                    + " bytes for entity type " + entityHeader.type);
                entity = null;
        }

        if (entity != null)
        {
            Messages.debugMsg(50, "reading entity");
            // Start of the entity body. For a UDE this is where its udeSize bytes begin.
            long udePos = stream.getFilePointer();

            // flag whether the entity data is stored in converted form
            entity.setReadConverted((entityHeader.flags & 0x20) != 0);

            if (entity instanceof Markup3DLeader)
            {
                // The returned entity replaces the one created above.
                entity = ((Markup3DLeader)entity).readLeader(stream);
            }
            else
            {
                // allow any IOExceptions to be thrown to abort the read.
                try
                {
                    entity.read(stream);
                }
                catch (MarkupIOException e)
                {
                    // A non-fatal error first moves the stream to the end of this entity, so the
                    // caller can continue with the next one. A fatal error leaves the stream where
                    // the read stopped.
                    if(!e.isFatal())
                        stream.skip((pos + entityHeader.size) - stream.getFilePointer());
                    throw e;  //rethrow
                }
            }

            // UDE entities may not read all of their data, so move to the
            // end of the UDE data to continue reading.
            if (entity.getEntityType() == 25)
            {
                // Example: udePos 0x100, udeSize 0x40 and an end at 0x130 skip 0x10 bytes. An end
                // at 0x150 is an over-read and aborts.
                long udeEndPos = stream.getFilePointer();

                // check for proper location of the next entity.
                if (udePos+udeSize != udeEndPos)
                {
                    Messages.debugMsg("UDE did not read all the assigned data, end = 0x"
                                            + Long.toHexString(udeEndPos));

                        long n = (udePos+udeSize) - stream.getFilePointer();
                        Messages.debugMsg(10, "skiping " + n);

                    if (n > 0)
                    {
                        try
                        {
                            stream.skip(n);
                        }
                        catch(java.io.IOException e)
                        {
                            Messages.msg("Markup : Error going to end of UDE space");
                            throw new MarkupIOException("Error in skip to UDE end");
                        }
                    }
                    else
                    {       // assume that we over ran and throw a read error
							Messages.msg("Markup : UDE read more than the specified data");
                            throw new MarkupIOException("Error in UDE read");
                    }
                }

            }

            Messages.debugMsg(50, "tail pos = " + Long.toHexString(stream.getFilePointer()));
            // read all the common parameters to all the entities.

            try
            {
            	// Attributes follow the body. A false result stops this entity without reading
            	// children or skipping to its end.
            	if(attributeReader.readAttributes(stream) == false)
            		return false;
            }
            catch(IOException e)
            {
                Messages.debugMsg("Error while reading entity attributes", e);
                throw new MarkupIOException("Error in UDE read");
            }

            // read the child count
            this.childCount = stream.readShort();
            if (this.childCount < 0)
            {
                Messages.msg("Markup : invalid child count " + this.childCount);
                this.childCount = 0;
                throw new MarkupIOException("Invalid entity child count");
            }
        }
        else
        {	// entity is null then log an error
            Messages.error("Unrecognized entity type = " + entityHeader.type);
        }

        // this part is common to all the different entity types and is always called.
        this.children = new MarkupEntityReader[this.childCount];
        for (int i=0; i < this.childCount; i++)
        {
            this.children[i] = new MarkupEntityReader();
            this.children[i].readEntity(stream, majorVersion, spec);
        }


        // calculate the number of bytes to skip in order to get to the right place.
        Messages.debugMsg(50, "pos = 0x" + Long.toHexString(stream.getFilePointer()));
        // Children lie inside the parent's size, so the skip is measured after them. Example: pos
        // 0x200, size 0x80 and a position of 0x270 skip 0x10. A position past 0x280 aborts.
        long toSkip = (pos + entityHeader.size) - stream.getFilePointer();
        Messages.debugMsg(50, "skipping " + toSkip + " bytes");
        if (toSkip < 0)
        {
            Messages.msg("read entity bytes greater than size for " + entity);
            throw new MarkupIOException("Entity read too much data");
        }

        try
        {
            stream.skip(toSkip);
        }
        catch(java.io.IOException e)
        {
            throw e;
        }

        // Done last because the metafile data and bounds come from the attribute read above.
        if (entity != null &&
            entity.getUDEDesigner() instanceof UDEExtraAttributes)
        {
            Messages.debugMsg(50, "Setting extra attributes in UDE");
            UDEExtraAttributes uea =
                (UDEExtraAttributes)entity.getUDEDesigner();
            uea.setUdeMetafileData(getMetafileData());
            uea.setUdeBBox(getBoundingBox());
        }
        return true;
    }

    /**
     * Null after a false return or an unrecognised type.
     */
    public MarkupEntityImpl getEntity()
    {
        return this.entity;
    }

    public double getArrowSize()
    {
        return this.attributeReader.angle;
    }

    public String getFontName()
    {
        return this.attributeReader.text;
    }

    /** Returns the timestamp of the entity. */
    public long getTimestamp()
    {
        return this.attributeReader.timestamp;
    }

    public String getLabel()
    {
        return this.attributeReader.label;
    }

    /** Returns the arrow type of the start of the line. */
    public int getArrowStart()
    {
        return this.attributeReader.arrowStart;
    }

    /** Returns the arrow type of the end of the line. */
    public int getArrowEnd()
    {
        return this.attributeReader.arrowEnd;
    }

    public double getScale()
    {
        return this.attributeReader.offset;
    }

    /** Returns the width and height of any text contributed by the entity. */
    public PAN_CtlPoint getFontSize()
    {
        return this.attributeReader.position;
    }

    public double getTextWidth()
    {
        return this.attributeReader.offsetX;
    }

    public double getTextHeight()
    {
        return this.attributeReader.offsetY;
    }

    public int getStyle()
    {
        return this.attributeReader.entityIndex;
    }

    /** Returns the scaling factor for drawing. */
    public double getWorldToClientScale()
    {
        return this.attributeReader.scale;
    }

    public ViewState getViewState()
    {
        return this.attributeReader.viewState;
    }

    public com.melsanor.markupbean.convert.GenericAttribute[] getAttributes()
    {
        return this.attributeReader.getGenericAttributes();
    }

    public Hashtable getExtraData()
    {
        return this.attributeReader.userData;
    }

    public int getLayer()
    {
        return this.entityHeader.layer;
    }

    public int getFlags()
    {
        return this.entityHeader.page;
    }

    public byte[] getMetafileData()
    {
        return this.attributeReader.metafile;
    }

    public PAN_CtlRange getBoundingBox()
    {
        return this.attributeReader.bounds;
    }

    public void reset()
    {
        this.entityHeader.logFields();
        this.attributeReader.logAttributes();
    }

    /**
     * Builds an entity spec using either the color or the color index
     * data if required.
     *
     * @param reader  used to translate the color index values to
     * the colors that we need.
     */

    public MarkupGraphicSpec buildGraphicSpec(com.melsanor.markupbean.convert.MarkupReader reader)
    {
        // might have a predefined spec.
        MarkupGraphicSpec spec = entity.getEntitySpec();
        // Requires a prior readEntity that produced an entity, since entity is dereferenced first.
        // A spec the entity already holds is updated. Otherwise a new one is built.
        if (spec == null)
        {
            spec = new MarkupGraphicSpec();
        }

        // set the entity color, by layer or hidden

        if (entityHeader.color == null)
        {
            // Without an explicit color the header index is used: -1 is by layer, -2 is hidden,
            // and any other value is looked up through reader.
            if (entityHeader.cIndex == -1)
            {
                // this is the by layer color
                spec.setColor(SpecialColor.BYLAYER);
            }
            else if (entityHeader.cIndex == -2)
            {
                spec.setColor(SpecialColor.HIDDEN);
            }
            else
            {
                spec.setColor(reader.getColor(entityHeader.cIndex));
            }
        }
        else
        {
            spec.setColor(entityHeader.color);
        }

        spec.setLineType(this.attributeReader.penStyle);

        // handle the negative widths
        double lwTmp = this.attributeReader.penWidth;
        boolean isAbsolute = true;
        // Positive widths are relative. Zero or negative widths are absolute with the sign
        // removed, and anything from -1 up to 0 becomes 0. Example: 2.5 stays 2.5 relative, -3
        // becomes 3 absolute, and -0.5 becomes 0 absolute.
        if (lwTmp > 0)
        {
            // this pen width is not encoded in any manner.
            isAbsolute = false;
        }
        else
        {
            // negative widths are treated as points and encoded in the sign
            if (lwTmp >= -1)
            {
                lwTmp = 0;
            }
            else
            {
                lwTmp = -lwTmp;
            }
        }

        // assign the line width
        spec.setLineWidth(lwTmp);
        spec.setLineWidthAbsolute(isAbsolute);

        // the extracted size may have a small round off error in the
        // width or height, need to prune it out if the difference is less than a
        // pixel.
        if (attributeReader.position != null)
        {
            CFont font = spec.getFont();
            if (font != null)
            {
                // Example: a font of height 12.0 and zero width, with a stored height of 11.6, is
                // rebuilt at the stored size, keeping its name and style.
                if (Math.abs(font.getHeight()-attributeReader.position.y) < 1.0)
                {
                    if ((font.getWidth() == 0.0) ||
                        Math.abs(font.getWidth()-attributeReader.position.x) < 1.0)
                    {
                        spec.setFont(Graphics2DFactory.createFont(font.getName(), font.getExtendedStyle(), 
                            attributeReader.position.x, attributeReader.position.y));
                    }
                }
            }
        }

        // arrow head size
        spec.setArrowSize(this.attributeReader.offset);

        // get the text width and height
        spec.setTextWidth(attributeReader.offsetX);
        spec.setTextHeight(attributeReader.offsetY);

        // scale from world to client coordinates
        spec.setWorldToClientScale(this.attributeReader.scale);

        // whether the line width scales with zoom
        spec.setLineWidthZoomable((this.entityHeader.flags & 0x200) != 0);

        // whether the line style scales with zoom
        spec.setLineStyleZoomable((this.entityHeader.flags & 0x400) != 0);
        spec.setFillType(this.attributeReader.fillType);  // fill pattern index

        if (this.attributeReader.fillType >= 0)
        {
            spec.setFillType(this.attributeReader.fillType);
        }

        spec.setArrowStart(this.attributeReader.arrowStart);
        spec.setArrowEnd(this.attributeReader.arrowEnd);

        // Fill color -1 is by layer, -2 is hidden and -3 follows the line. Any other value is a
        // Windows RGB value converted for Java.
        switch(this.attributeReader.fillColor)
        {
            case -2:
                spec.setFillColor(SpecialColor.HIDDEN);
                break;

            case -1:
                spec.setFillColor(SpecialColor.BYLAYER);
                break;

            case -3:
                spec.setFillColor(SpecialColor.BYLINE);
                break;

            default:
                spec.setFillColor(new Color(Util.winToJRGB(this.attributeReader.fillColor)));
        }

        spec.setBoundingBoxVisible(this.attributeReader.isTextBoxVisible);

        // -1 leaves the spec's existing leader alignment unchanged.
        if (this.attributeReader.leaderAlignment != -1)
        {
            spec.setLeaderAlignment(this.attributeReader.leaderAlignment);
        }

        spec.setFlip(this.attributeReader.entityFlip);

        return spec;
    }
}
