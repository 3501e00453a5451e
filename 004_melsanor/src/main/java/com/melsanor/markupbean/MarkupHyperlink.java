package com.melsanor.markupbean;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.markupbean.dialogs.HyperlinkDialog;
import com.melsanor.util.FileBrowser;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.TempDirectories;
import com.melsanor.util.Util;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class MarkupHyperlink extends MarkupPointObject implements Hyperlink, MarkupConstants {

  /** link name */
  private String linkName = "";

  /** document id string of document being linked */
  private String docIdString = "";

  /** name of document being linked */
  private String docName = "";

  /** name of target of link (optional) */
  private String targetName = "";

  /** how to open the linked object (1 = in a new window) */
  private int startApp = 1;

  /** description shown on tooltip */
  private String description = "";

  /** type of link:
   * 3=URL, 5=embedded attachment
   * (stored type 2 is read as a URL not opened in applet)
   */
  private int linkType = 3;

  /** icon name */
  private String iconName = "";

  /** current status flags
   *  bit      usage
   *  1        open with AutoVue
   */
  private short flags = 2;

  /** indicates if a URL link should open in the applet */
  private boolean openUrlInApplet = true;

  /** image to be drawn on screen */
  private Image icon = null;

  /** indicates that the entity has been fully created */
  private boolean created = false;

  /** full document id */
  private DocID docID = null;

  /** attachment (for saving and loading) */
  private String attachment = "";

  /** size of icon image in pixels */
  private static final int iconSize = 32;

  // CLASS INITIALIZATION

  /** constructor for a new Markup hyperlink. */
  public MarkupHyperlink() {

  }

  /** constructor for a new Markup hyperlink.
   * @param spec MarkupEntitySpec for this entity.
   */
  public MarkupHyperlink(MarkupEntitySpec spec) {
    setEntitySpec(spec);
  }

  /** copy constructor for the markup entity.
   *  @param hyperlink the MarkupHyperlink entity to copy.
   */
  public MarkupHyperlink(MarkupHyperlink hyperlink) {
    super(hyperlink);
    linkName = hyperlink.linkName;
    docIdString = hyperlink.docIdString;
    docName = hyperlink.docName;
    targetName = hyperlink.targetName;
    startApp = hyperlink.startApp;
    description = hyperlink.description;
    linkType = hyperlink.linkType;
    iconName = hyperlink.iconName;
    flags = hyperlink.flags;
    openUrlInApplet = hyperlink.openUrlInApplet;
    created = hyperlink.created;
    // The icon image and docID are shared with the source object, not duplicated.
    icon = hyperlink.icon;
    docID = hyperlink.docID;
    attachment = hyperlink.attachment;
  }

  /** create copy of existing Markup Hyperlink entity.
   * @return copy of this entity.
   */
  @Override
  public MarkupEntityImpl copyEntity() {
    return new MarkupHyperlink(this);
  }

  /** is this string filled when rendered. tells hidden line removal that
   *  this entity should never be hidden.
   * @return boolean true if the entity is filled, false if not.
   */
  @Override
  public boolean isFilled() {
    // Returning true tells hidden line removal never to hide this entity.
    return true;
  }

  /** return link name.
   * @return String name of the link.
   */
  public String getLinkName() {
    return linkName;
  }

  /**
   * return DocID.
   *
   * @return full document identifier.
   */
  public DocID getDocID() {
    return docID;
  }

  /**
   * return name of attachement for embedded object.
   *
   * @return String local name of attachment.
   */
  public String getAttachement() {
    return attachment;
  }

  /**
   * returns true if a URL link should open in the applet.
   *
   * @return boolean true if a URL link should open in the applet.
   */
  public boolean isOpenUrlInApplet() {
    return openUrlInApplet;
  }

  /**
   * returns true if linked object should open in a new window.
   *
   * @return boolean true if linked object should open in a new window.
   */
  public boolean isOpenNewWindow() {
    return startApp == 1;
  }

  /**
   * set whether the linked object window should be opened in new window.
   *
   * @param open boolean true if linked object window should be opened in new window.
   */
  private void setOpenNewWindow(boolean open) {
    // 1 means open in a new window. Any other stored value reads back as false from
    // isOpenNewWindow.
    startApp = open ? 1 : 0;
  }

  /**
   * get type of link.
   *
   * @return int type of link.
   */
  public int getLinkType() {
    return linkType;
  }

  /**
   * returns true if this has a link, and false if not.
   * @return boolean true if this has a link, and false if not.
   */
  @Override
  public boolean isFireable() {
    return true;
  }

  /** set MarkupEntitySpec for this entity.
   * @param spec MarkupEntitySpec for this entity.
   */
  @Override
  public void setEntitySpec(MarkupEntitySpec spec) {
    super.setEntitySpec(spec);
    if (spec instanceof HyperlinkSpec) {
      HyperlinkSpec hlSpec = (HyperlinkSpec)spec;

      // The cached icon is dropped so that drawShape reloads it from the new icon name.
      icon = null;
      iconName = hlSpec.getIconName();
      linkName = hlSpec.getLinkName();
      docID = hlSpec.getDocID();
      docIdString = DocID.toDocIDString(docID);
      startApp = hlSpec.getStartApp();
      description = hlSpec.getDescription();
      linkType = hlSpec.getLinkType();
      openUrlInApplet = hlSpec.getOpenUrlInApplet();
      created = hlSpec.isCreated();
      attachment = hlSpec.getAttachement();
      flags = hlSpec.getFlags();
    }
  }

  /**
   * return MarkupEntitySpec for the entity.
   * @return MarkupEntitySpec for this entity.
   */
  @Override
  public MarkupEntitySpec getFullEntitySpec() {
    HyperlinkSpec hpSpec;
    hpSpec = new HyperlinkSpec( getEntitySpec(), insertionPoint(),iconName,
        getLinkName());

    hpSpec.setDocID(docID);
    hpSpec.setStartApp(startApp);
    hpSpec.setDescription(description);
    hpSpec.setLinkType(linkType);
    hpSpec.setFlags(flags);
    hpSpec.setOpenUrlInApplet(openUrlInApplet);
    hpSpec.setCreated(created);
    hpSpec.setAttachement(attachment);

    return hpSpec;
  }
  /**
   * returns a device rectangle which reflects the dimensions of the icon or hyperlink
   * text loop, centered in the device at the entity's insertion point.
   *
   * @return the device rectangle.
   */
  public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
    PAN_CtlPoint insPt = insertionPoint();

    if (insPt == null || getEntitySpec() == null) {
      return null;
    } else {
      // The insertion point is converted to device coordinates in place before the rectangle is
      // built around it.
      getEntitySpec().getMarkupBean().worldToDevice(insPt);

      // icon & text both centered at same point
      double w = 32;
      if (linkName != null) {
        double width = Graphics2DFactory.getDefaultFont().getTextMetrics(linkName).getWidth();
        if (width > 32) {
          w = width;
        }
      }
      return (new PAN_Rectangle(
          insPt.x - w / 2,
          insPt.y - iconSize / 2,
          w, iconSize));
    }
  }

  /**
   * return the bounding rectangle for the hyperlink entity.
   *
   * @return the bounding rectangle for the hyperlink entity.
   */
  public PAN_Rectangle getBounds() {
    return transformDeviceRectangle(getDeviceRectangleFromInsertionPoint());
  }

  /**
   * get absolute bounding rectangle.
   *
   * @return bounds bounding area.
   */
  @Override
  public PAN_CtlRange getEntityBoundingRect() {
    return new PAN_CtlRange(getBounds());
  }

  /**
   * sets the bounds of the entity, using a bounding rectangle.
   *
   * @param bounds the bounds to set.
   */
  @Override
  public void setEntityBoundingRect(PAN_CtlRange bounds) {
    // Only the centre of the given bounds is used. The size always comes from the icon and the
    // link text, so the width and height of the bounds are ignored.
    setInsertionPoint(0.5 * (bounds.getMinX() + bounds.getMaxX()),
        0.5 * (bounds.getMinY() + bounds.getMaxY()));
  }

  /**
   * tells if entity hit test hits data points
   *
   * return true if hit.
   */
  @Override
  public boolean isEntityHit(PAN_CtlPoint hitPt) {
    boolean rc = false;
    // The hit point is copied so that projectTo2D does not change the caller's point.
    PAN_CtlPoint pt = new PAN_CtlPoint(hitPt);

    // transform hitPt to entity transform space
    getMarkupView().projectTo2D(pt);

    // it will always be a bounding rectangle hit;
    rc = isRectangleHit(hitRectangle(pt));

    return rc;
  }

  /**
   * checks to see that a given rectangle falls within the bounds of
   * this entity.
   *
   * @return boolean true if range area is within range of given entity.
   */
  @Override
  public boolean isEntityReached(PAN_CtlRange boundingRange) {
    return isRectangleHit(rangeRectangle(boundingRange));
  }

  /**
   * check for a hit on a rectangle, testing against the entity's shape.
   *
   * @return true if hit.
   */
  protected boolean isRectangleHit(PAN_Rectangle rect) {
    boolean bhit = getBounds().intersects(rect);
    return bhit;
  }

  /**
   * draw the hyperlink on a CG2D drawing context.
   */
  @Override
  public void drawShape(CGraphics2D g2d) {
    // Nothing is drawn until the entity has been read, defined, or marked created through its
    // spec.
    if (!created) return;

    if (isHiddenByParent()) return;

    PAN_Rectangle rect = getDeviceRectangleFromInsertionPoint();

    if (rect == null) {
      Messages.msg("Empty bounds: unable to draw");
      return;
    }

    // The icon is loaded from iconName only once. setEntitySpec clears it so that a new icon name
    // gets loaded on the next draw.
    if (icon == null && iconName != null && iconName.length() > 0) {
      try {
        icon = Toolkit.getDefaultToolkit().getImage(iconName);
      } catch (Exception e) {
        Messages.msg("Unable to load icon: " + iconName);
      }
    }

    if (icon == null) {
      icon = getDefaultImage();
    }

    // The centre is truncated to a whole device unit, so the icon lands on the pixel grid. For
    // example, 100.7 becomes 100.
    double deviceX = (int) rect.getCenterX();
    double deviceY = (int) rect.getCenterY();

    double boundsWidth = 0;

    // save & reset transform so links are drawn unscaled
    com.melsanor.graphics2d.Transform2D savedTransform = g2d.getTransform();
    // With the transform reset, the icon and text are drawn at device size regardless of zoom. The
    // saved transform is restored at the end of the method.
    g2d.setTransform(new com.melsanor.graphics2d.Transform2D());

    if (icon == null) {
      PAN_Rectangle deviceRect = transformDeviceRectangle(rect);
      com.melsanor.graphics2d.CStroke savedStroke = g2d.getStroke();

      g2d.setStroke(StrokeFactory.createStroke(1.0));
      g2d.draw(deviceRect);
      g2d.setStroke(savedStroke);
    } else {
      // center the icon
      double iconX = deviceX - icon.getWidth(null) / 2.0;
      double iconY = deviceY - icon.getHeight(null) / 2.0;

      Image imageToDraw = icon;

      // force the hyperlink icon to black
      Boolean forceToBlackFlag = (Boolean) getMarkupView().getProperty("ForceToBlack");
      if (forceToBlackFlag != null) {
        if (forceToBlackFlag.booleanValue() == true) {
          g2d.setImageColorOption(1);
          // The copy has no alpha channel and starts out all black, so any transparent pixels of
          // the icon end up black in the drawn image.
          BufferedImage srcImg = new BufferedImage(icon.getWidth(null),
              icon.getHeight(null), BufferedImage.TYPE_INT_RGB);
          Graphics g = srcImg.getGraphics();
          g.drawImage(icon, 0, 0, null);
          g.dispose();

          imageToDraw = srcImg;
        }
      }

      g2d.drawImage(imageToDraw, iconX, iconY, null);
    }

    // draw text - never scale the text!
    g2d.setFont(Graphics2DFactory.getDefaultFont());
    // The default text is stored in linkName, so after the first draw it is also what getLinkName
    // returns and what write saves.
    if (linkName == null || linkName.equals("")) {
    	linkName = getDefaultDisplayText();
    }

    g2d.drawText(linkName, rect.getCenterX(), rect.getMaxY(), 1);

    g2d.setTransform(savedTransform);
  }

  /**
   * determine if entity is hidden by parent entity
   *
   * @return true if hidden by parent
   */
  private boolean isHiddenByParent() {
    boolean flag = false;

    // an entity with a parent is only displayed inside of a UDE Group
    if (getParent() != null && !isInUdeGroup(getParent()))
      flag = true;

    return flag;
  }

  /**
   * determine if entity is contained in a UDE Group
   *
   * @param entity the entity being tested
   * @return true if UDE entity is contained in a UDE Group
   */
  private boolean isInUdeGroup(MarkupEntity entity) {
    boolean flag = false;

    if (entity instanceof MarkupEntityImpl) {
      flag = "ude_grop.dll".equals(((MarkupEntityImpl) entity).getUDEName());
    }

    return flag;
  }

  /**
   * return the default icon image; embedded attachments use the
   * attachment image.
   *
   * @return the default image to be used.
   */
  public Image getDefaultImage() {
    byte[] imageBytes = null;

    // Only embedded attachments get the attachment image. Other links, or a failed resource load,
    // fall back to the factory default image.
    if (isEmbeded()) {
      try {
        imageBytes = Resources.getBytes("/com/melsanor/markupbean/images/attach.gif");
      } catch (IOException e) {
        Messages.error("Failed to load image", e);
      }
    }

    if (imageBytes != null) {
      return ImageFactory.createImage(imageBytes);
    } else {
      return ImageFactory.createImage();
    }
  }

  /**
   * delegates to create the dialog for attaching a hyperlink / attachement.
   *
   * @param x         screen x.
   * @param y         screen y.
   * @param opMode    operation mode.
   * @return          true if this hyperlink was created.
   */
  @Override
  protected boolean showDialog(int x, int y, int opMode) {
    System.out.println("showDialog() " + opMode);
    Frame parent = getParentFrame();

    // opMode 2 opens the dialog read-only, and so does any entity that is not editable. Changes
    // are applied only when the dialog returns a result and editing was allowed.
    boolean edit = (opMode != 2);

    if (edit && !isEditable()) {
      edit = false;
    }

    System.out.println("edit = " + edit);
    try {

      HyperlinkDialog dlg =
      new HyperlinkDialog(parent, (opMode == 1),
                          linkType);

      dlg.setLinkName(linkName);
      dlg.setDescription(description);
      dlg.setDocID(docID);
      dlg.setOpenWithAutovue(isOpenWithAutovue());
      dlg.setOpenUrlInApplet(openUrlInApplet);
      dlg.setOpenNewWindow(isOpenNewWindow());
      dlg.setFileBrowser((FileBrowser)getMarkupView().getProperty("FileBrowser"));
      dlg.setHyperlinkContext(getEntitySpec().getMarkupBean().getHyperlinkContext());

      dlg.setMaxAttachmentSize(getMarkupView().getSettings().getDouble("Markup Options",
                                         "ATTACHMENT_MAX_SIZE", 0));
      dlg.setReadOnly(!edit); // disable ok button in display mode

      // display dialog
      dlg.center(getMarkupView().getGraphicsSource());
      dlg.show();

      if (dlg.getResult() && edit) {
        getEntitySpec().getMarkup().setModified(true);
        linkName = dlg.getLinkName();
        description = dlg.getDescription();
        docID = dlg.getDocID();
        docIdString = DocID.toDocIDString(docID);
        // The document name and attachment path are taken only for embedded links with a non-empty
        // document id.
        if (isEmbeded() && docIdString.length() > 0) {
          docName = docID.getDocName();
          attachment = dlg.getAttachment();
        }
        if (dlg.isOpenWithAutovue()) {
          // Setting the value-2 bit leaves every other flag bit unchanged.
          flags = (short)(flags | 2);
        } else {
          // 0xFFFD clears only the value-2 bit, which is the open-with-viewer flag, and the cast
          // keeps the other low 16 bits. For example, flags 7 becomes 5.
          flags = (short)(flags & 0xFFFD);
        }
        openUrlInApplet = dlg.isOpenUrlInApplet();
        setOpenNewWindow(dlg.isOpenNewWindow());
        return true;
      }
    } catch (Exception e) {
      Messages.error("Unable to open Hyperlink dialog", e);
    }

    return false;
  }

  /**
   * return an integer representing the entity type.
   *
   * @return an integer representing the entity type.
   */
  @Override
  public int getEntityType() {
    return 10;
  }

  /**
   * get and set methods here.
   * @param istream markup entity input stream
   */
  @Override
  public void read(ConvertedInputStream istream) throws IOException {
    // Load point path
    moveInsertionPoint(istream.readPoint());

    // Load link name
    this.linkName = readExtendedString(istream);

    // Load doc id
    this.docIdString = readExtendedString(istream);
    this.docID = DocID.parseDocID(this.docIdString);

    // Load doc name
    this.docName = readExtendedString(istream);

    // Load target name
     this.targetName = readExtendedString(istream);

    // Load start app
    this.startApp = istream.readShort();

    // Load description
    this.description = readExtendedString(istream);

    // save raw link type
    // (converts old stored link type 2 into new 3)
    short refLinkType = istream.readShort();
    // Stored type 2 is the older form of a URL link that does not open in the applet. It is read
    // back as type 3 with openUrlInApplet false, and write turns that pair back into 2, so a
    // read/write round trip keeps both values.
    if (refLinkType == 2) {
      // link type 2 means URL
      linkType = 3;
      openUrlInApplet = false;
    } else {
      linkType = refLinkType;
      openUrlInApplet = true;
    }

    // Load icon name
    this.iconName = readExtendedString(istream);

    // Load flags
    this.flags = istream.readShort();

    // Reserved
    readReserved(istream);

    // read embedded file if present
    if (isEmbeded()) {
      // The length prefix is read only when the link type read above is 5, which matches the
      // condition write uses.
      int fileLength = istream.readInt();
      if (fileLength > 0) {
        readEmbeddedFile(istream,fileLength);
      }
    }

    // A link loaded from a stream is marked created, so drawShape will draw it.
    created = true;
  }

  /**
   * read embedded file from stream.
   * @param istream input stream.
   * @param fileLength length of embedded file
   */
  private void readEmbeddedFile(InputStream istream,int fileLength) throws IOException {
    // The temp file is named after docName, which read has already loaded from the stream before
    // this is called.
    File f = TempDirectories.getTempFile(Util.getFileName(docName));
    if (f != null) {
      attachment = f.getPath();
      BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(f),fileLength);
      byte ioBuffer[] = new byte[fileLength];
      StreamUtil.readFully(istream, ioBuffer, 0, fileLength);
      ostream.write(ioBuffer,0,fileLength);
      ostream.close();
    } else {
      // With no temp file to receive the data, the embedded bytes are skipped instead of stored,
      // and attachment keeps its old value.
      istream.skip(fileLength);
    }
  }


  /**
   * get and set methods here.
   * @param ostream markup entity output stream
   */
  @Override
  public void write(ConvertedOutputStream ostream) throws IOException {
    // Insertion point
    ostream.writePoint( insertionPoint() );

    // Link name
    writeExtendedString(ostream, linkName);  // extended string

    // Doc id
    writeExtendedString(ostream, docIdString);  // extended string

    // Doc name
    writeExtendedString(ostream, docName);    // extended string

    // Target name
    writeExtendedString(ostream, targetName); // extended string

    // Start app
    ostream.writeShort(startApp);

    // Description
    writeExtendedString(ostream, description);  // extended string

    // save raw link type
    // (converts URL type 3 not opened in applet into old 2, for compatibility)
    int refLinkType;
    // This is the reverse of the mapping in read. A type 3 link that does not open in the applet
    // is saved as 2; every other type is saved unchanged.
    if (linkType == 3 && !openUrlInApplet) {
      refLinkType = 2; // old style hyperlink URL
    } else {
      refLinkType = linkType;
    }
    ostream.writeShort(refLinkType);

    // Icon name
    writeExtendedString(ostream, iconName); // extended string

    // Flags
    ostream.writeShort(flags);

    // Reserved
    writeReserved(ostream);

    // write embedded file if present
    if (isEmbeded()) {
      // The length is always written for an embedded link, and 0 means no file bytes follow. read
      // only reads bytes when the length is above 0, so the two methods must keep this same
      // layout.
      int fileLength = 0;
      File f = new File(attachment);
      if (f.exists()) {
        // The file length is cast to int, so the length prefix and the byte buffer are limited to
        // int range.
        fileLength = (int)f.length();
      }
      ostream.writeInt(fileLength);
      if (fileLength > 0) {
        writeEmbeddedFile(ostream,f,fileLength);
      }
    }
  }
  /**
   * write embedded file to stream.
   * @param ostream output stream
   * @param fileLength length of embedded file
   */
  private void writeEmbeddedFile(OutputStream ostream,File f,int fileLength) throws IOException {
    BufferedInputStream istream = new BufferedInputStream(new FileInputStream(f),fileLength);
    byte ioBuffer[] = new byte[fileLength];
    istream.read(ioBuffer,0,fileLength);
    ostream.write(ioBuffer,0,fileLength);
    istream.close();
  }
  /**
   * set created after entity has been initialized.
   * (read from file or user defined)
   */
  @Override
  protected void entityInitialized() {
    // created is set before the superclass is notified, so the entity is drawable by the time
    // super.entityInitialized runs.
    created = true;
    super.entityInitialized();
  }

  /**
   * return true if embeded file attachment.
   * @return boolean true if embeded file attachment.
   */
  public boolean isEmbeded() {
    // Link type 5 marks an embedded file attachment. It controls whether read and write handle the
    // embedded file data.
    return linkType == 5;
  }


  /**
   * localize string
   */
  private String localizeString(String key) {
    String rc = Resources.loadMrkDialogString(key);
    if (rc == null) {
      // If no localized string is found, the key itself is shown.
      rc = key;
    }
    return rc;
  }
  /**
   * return tooltip text.
   * @param max maximum length of returned string.
   * @return String containing tooltip text.
   */
  @Override
  public String getTooltipText(int max) {
    String rc = "";
    // The description takes priority. Without one, a localized prefix plus the document name is
    // used, and the result is empty when there is no docID.
    if (description != null && description.length() > 0) {
      rc = description;
    } else if (docID != null) {
      if (isEmbeded()) {
        rc = localizeString("ATTACHMENT_FROM") + " " + Util.getFileName(docID.getDocName());
      } else {
        rc = localizeString("LINK_TO") + " " + docID.getDocName();
      }
    }
    // The text is cut to max characters. For example, with max 10 a 25-character description keeps
    // its first 10.
    if (max < rc.length()) {
      rc = rc.substring(0, max);
    }
    return rc;
  }

  /**
   * indicates if link should open with autovue viewer.
   *
   * @return boolean true if link should open with autovue viewer.
   */
  public boolean isOpenWithAutovue() {
    // The value-2 bit holds the open-with-viewer choice that showDialog sets and clears.
    return (flags & 2) != 0;
  }


  /**
   * return link control points.
   * @return point list object if successful, null otherwise.
   */
  @Override
  public PAN_CtlPolygon getEntityControlPoints() {
    PAN_CtlPolygon ctlpts = null;

    // No control points are returned until the page transform is valid.
    if (!getMarkupView().getPageTransform().isValid()) {
      return null;
    }

    // The four corners are added in the order that setEntityControlPoints relies on when it finds
    // each corner's opposite.
    ctlpts = new PAN_CtlPolygon(4);
    if (getLinkName() != null) {
      PAN_Rectangle r = getDeviceRectangleFromInsertionPoint();
      ctlpts.addPoint(r.getMinX(), r.getMinY());
      ctlpts.addPoint(r.getMaxX(), r.getMinY());
      ctlpts.addPoint(r.getMaxX(), r.getMaxY());
      ctlpts.addPoint(r.getMinX(), r.getMaxY());
    }

    // handle transform points
        getMarkupView().getPageTransform().transformPolygon(ctlpts);

    return ctlpts;
  }

  /**
   * set link control point.
   *
   * if pointIndex is in correct range (0..3), we are dealing
   * with the enclosing rectangle, and can only support scaling,
   * with the box being lower-left, upper-right style
   *
   * if pointIndex is out of range of rectange, we are moving the point
   *
   * @param pointList point lsit object
   * @param pointIndex index of point in container
   */
  @Override
  public void setEntityControlPoints(PAN_CtlPolygon pointList,int pointIndex) {
    if(pointIndex >= 0 && pointIndex <= 3) {
        PAN_CtlPolygon mappedList = new PAN_CtlPolygon();
        // Corners are added in the order min/min, max/min, max/max, min/max, so index + 2 (wrapped
        // by 4) is the diagonally opposite corner. For example, 0 pairs with 2 and 3 pairs with 1.
        int partner = pointIndex+2;
        if (partner > 3) partner -= 4;

        // The dragged corner and its opposite corner fully define the new box. They are mapped
        // back through the page transform and then to world space before the box is applied.
        mappedList.addPoint(pointList.points[pointIndex]);
        mappedList.addPoint(pointList.points[partner]);

        getMarkupView().getPageTransform().inverseTransformPolygon(mappedList);
        getMarkupView().deviceToWorld(mappedList);
            setBoundingRect(mappedList.getBounds());
    } else {
        // project world coordinates to 2D device system
        PAN_CtlPoint zeroPointProj = getControlPoints().points[0];
        zeroPointProj.offset(pointList.points[0]);


        // projected insertion point
        PAN_CtlPoint insPtProj = insertionPoint();
        getMarkupView().worldToDevice(insPtProj);

        // apply transform and offset by the moved control point
        PAN_CtlPoint movedPt =
        getMarkupView().getPageTransform().transformPoint(insPtProj, insPtProj);
        movedPt.offset(zeroPointProj);
        // map back through the page transform
        PAN_CtlPoint newInsPt = getMarkupView().getPageTransform().inverseTransformPoint(movedPt, movedPt);

        // convert from projected world coordinates to world coordinates
        getMarkupView().deviceToWorld(newInsPt);

        moveInsertionPoint(newInsPt);
    }
  }

  @Override
  public PAN_CtlRange getEntitiesDeviceBoundingRect() {
    return getEntityDeviceBoundingRect();
  }

  /**
   * Gets the bounding rectangle including the display text for this entity.
   * @return the transformed bounding rectangle.
   */
  public PAN_CtlRange getEntityDeviceBoundingRect(){
  	PAN_Rectangle rect = getDeviceRectangleFromInsertionPoint();
  	// The name is drawn at the bottom edge of the icon rectangle, so 12 units are added to the
  	// height to take in the text below it.
  	rect.setRectangle(rect.getX(), rect.getY(),
			rect.getWidth(), rect.getHeight() + 12);
    return new PAN_CtlRange(rect);
  }


  /**
   * set link type from string value.
   */
  @Override
  void setLinkTypeFromName(String linkTypeName) {
    if (linkTypeName != null) {
      // Only "Attachment", in any letter case, changes the type. Any other name leaves linkType as
      // it was.
      if (linkTypeName.equalsIgnoreCase("Attachment")) {
        linkType = 5;
      }
    }
  }

  /**
   * define a hyperlink belonging to a parent link.
   *
   * @return true if nesting should proceed.
   */
  @Override
  public boolean defineForNesting(MarkupEntity theParent) {
    boolean rc = false;

		PAN_CtlRange bounds = theParent.getBoundingRect();
    // A nested link is placed at the centre of its parent's bounds.
    moveInsertionPoint(bounds.center(null));
    // opMode 0 opens the dialog in edit mode. The link counts as created only if the user confirms
    // it.
    rc = showDialog(0, 0, 0);
    if (rc) {
      created = true;
    }
    return rc;
  }

  /**
   * return default text for drawing hyperlink, if name isn't defined.
   */
  private String getDefaultDisplayText() {
  	if(isEmbeded()){
  		return getAttachmentSmallText();
  	}else{
  		return getHyperlinkSmallText();
  	}
  }

  /**
   * return HYPERLINK_SMALL text for drawing directly on markup page, if link name isn't defined.
   */
  private String hyperlinkSmallText = null;
  private static final String hyperlinkSmallKey = "ENTITIES_HYPERLINK_SMALL";

  private String getHyperlinkSmallText() {
 	// The text is loaded once per instance and then reused.
 	if(hyperlinkSmallText == null){
 		hyperlinkSmallText = loadFrameString(hyperlinkSmallKey);
 	}
 	return hyperlinkSmallText;
  }

  /**
   * return ATTACHMENT_SMALL text for drawing directly on markup page, if link name isn't defined.
   */
  private String attachmentSmallText = null;
  private static final String attachmentSmallKey = "ENTITIES_ATTACHMENT_SMALL";

  private String getAttachmentSmallText() {
  	if(attachmentSmallText == null){
  		attachmentSmallText = loadFrameString(attachmentSmallKey);
  	}
  	return attachmentSmallText;
  }

  private final String loadFrameString(String key){
  	StringBuffer text = Resources.loadFrameStringBuffer(key);
  	// The first two parts are skipped, and the third part of the loaded buffer is the display
  	// text.
  	Resources.nextPart(text);
  	Resources.nextPart(text);
  	return Resources.nextPart(text);
  }

  @Override
  public PAN_CtlPolygon getControlPointsFromBoundingBox() {
	  
	// A hidden entity has no control points, which matches drawShape skipping it.
	if(isHiddenByParent()){
		return null;
	}
    return super.getControlPointsFromBoundingBox();
  }
}
