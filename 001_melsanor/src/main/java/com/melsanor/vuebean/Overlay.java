package com.melsanor.vuebean;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.VueDocument;
import com.melsanor.util.Messages;

/**
 * This class represents an overlay associated with the current
 * VueBean instance, this would be the base plus any doc you want to
 * overlay it with...
 * There may be many overlays associated with a single VueBean instance
 */
public class Overlay
{

  /** handle to my associated vuebean */
  private VueBean       vueBean;

  /** handle to the associated VueDocument */
  private VueDocument    document;

  /** my internal copy of viewport state */
  private ViewportTransform state = new ViewportTransform();

  /** used for rare cases where a transform must be applied
    * after document->overlay and before overlay->document */
  private Transform2D baseTransform = null;

  /** internal id of this overlay */
  private long id = -1;

  private static final double epsilon = 0.000001;

  /**
   * Constructor
   */
  Overlay(VueBean bean, VueDocument doc)
  {
    this(bean, doc, null);
  }

  Overlay(VueBean bean, VueDocument doc, ViewportTransform viewportState)
  {
    vueBean = bean;
    document = doc;

    // With no state given, the overlay fits itself to its page, which may place it by the
    // insertion point instead.
    if (viewportState == null) {
      fitToPage();

      // The insertion base transform is only considered when no viewport state is passed in; a
      // given state is copied as is.
      if (hasInsertionScale()) {
          DocumentInsertionInfo insertion = getDocument().getCurrentPageInfo().getInsertion();
          // Scale components within about 1.19e-7 of 0 or of magnitude 1 count as no scale, so the
          // base transform is built only when an axis carries a real scale other than plus or
          // minus one.
          if ((Math.abs(insertion.scale.x) > 1.1920928955078125e-07 &&
                Math.abs(Math.abs(insertion.scale.x)-1.0) > 1.1920928955078125e-07) ||
              (Math.abs(insertion.scale.y) > 1.1920928955078125e-07 &&
                Math.abs(Math.abs(insertion.scale.y)-1.0) > 1.1920928955078125e-07)) {
              baseTransform = new Transform2D(insertion.scale.x, 0,
                                              0, insertion.scale.y,
                                              insertion.offset.x, insertion.offset.y);
          }
      }
    }
    else {
      // The caller's state is copied, so later changes to viewportState do not move this overlay.
      state.copyFrom(viewportState);
    }
  }

  protected Overlay(Overlay copy)
  {
    vueBean  = copy.getVueBean();
    document = copy.getDocument();
    // This copies the copied overlay's ViewportTransform rather than sharing it, so later position
    // changes affect only this overlay; baseTransform is left null.
    state.copyFrom(copy.getState());
  }

  /**
   * return an instance of this class which has its own copy
   * of the VueDocument
   *
   * @param vb the new vue bean
   * @return the cloned overlay
   */
  public Overlay createServerClone(VueBean vb) {
    final Overlay answer =
      new Overlay(vb, getDocument().cloneDocument(vb), getState());
    // The base transform is not recomputed for the clone, so it is carried over by reference.
    answer.baseTransform = this.baseTransform;
    try {
      // The clone always starts on page 1; a failure here is logged and the clone is still
      // returned.
      answer.getDocument().setPage(1);
    } catch (Throwable t) {
      Messages.error("Unable to set page on cloned overlay", t);
    }
    return answer;
  }

  /**
   * Create an instance of this class, one which has its own
   * copy of the VueDocument -- the client clone has a
   * derived document.
   *
   * @param vb the new vue bean
   * @return the cloned overlay
   */
  public Overlay createClientClone(VueBean vb) {
    // Same as the server clone, but the document is derived rather than cloned.
    final Overlay answer =
      new Overlay(vb, getDocument().deriveDocument(vb), getState());
    answer.baseTransform = this.baseTransform;
    try {
      answer.getDocument().setPage(1);
    } catch (Throwable t) {
      Messages.error("Unable to set page on cloned overlay", t);
    }
    return answer;
  }


  /**
   * get the underlying document
   *
   * @return the document associated with this overlay
   */
  public final VueDocument getDocument()
  {
    return document;
  }

  /**
   * get handle of this overlay's internal copy of state
   *
   * @return the state associated with this overlay
   */
  private final ViewportTransform getState()
  {
    return state;
  }

  /**
   * get overlay info
   *
   * @return the overlay info
   */
  public final OverlayInfo getOverlayInfo()
  {
    // The offsets and scales are read from the current viewport transform at the time of the call.
    OverlayInfo info = new OverlayInfo(getDocument().getFileControl().getFileName(),
                                       getXOffset(),
                                       getYOffset(),
                                       getXScale(),
                                       getYScale());
    info.id = id;
    return info;
  }

  /**
   * gracefully removes all resources associated with this Overlay object
   */
  protected final void release()
  {
   // After release the document is null, so any later call that reads the document will fail.
   getDocument().dispose();
   this.document = null;

  }

  /**
   * method for getting the x offset of the overlay
   *
   * @return x offset of the overlay
   */
  public double getXOffset()
  {
    return getState().getTransform().getOffset().x;
  }

  /**
   * method for getting the y offset of the overlay
   *
   * @return y offset of the overlay
   */
  public double getYOffset()
  {
    return getState().getTransform().getOffset().y;
  }

  /**
   * method for getting the x scale of the overlay
   *
   * @return x scale of the overlay
   */
  public double getXScale()
  {
    // The x scale is the M11 term of the transform, so its sign holds the axis direction.
    return getState().getTransform().getM11();
  }

  /**
   * method for getting the y scale of the overlay
   *
   * @return y scale of the overlay
   */
  public double getYScale()
  {
    return getState().getTransform().getM22();
  }

  /**
   * method to set the x offset of the overlay
   *
   * @param xoff new x offset of the overlay
   */
  public void setXOffset(double xoff)
  {
    setOffset(xoff, getYOffset());

  }

  /**
   * method to set the y offset of the overlay
   *
   * @param yoff new y offset of the overlay
   */
  public void setYOffset(double yoff)
  {
    setOffset(getXOffset(), yoff);
  }

  /**
   * method to set the x scale of the overlay
   *
   * @param xscale new x scale of the overlay
   */
  public void setXScale(double xscale)
  {
    setScale(xscale, getYScale());
  }

  /**
   * method to set the y scale of the overlay
   *
   * @param yscale new y scale of the overlay
   */
  public void setYScale(double yscale)
  {
    setScale(getXScale(), yscale);
  }

  /**
   * method for setting the offset of the overlay
   *
   * @param xoff new x offset of the overlay
   * @param yoff new y offset of the overlay
   */
  public void setOffset(double xoff, double yoff)
  {
    // The offset is stored by translating the view range so that clipRange.min maps to the
    // requested offset: viewMin = off + clipMin * scale.
    PAN_CtlRange viewRange = getState().getViewRange();
    PAN_CtlRange clipRange = getState().getClipRange();
    PAN_CtlPoint scale = getScalePoint();

    // For example, with xoff 10, clip min x 2 and scale 3, the view range's min x moves to 16.
    viewRange.translate(xoff + clipRange.min.x * scale.x - viewRange.min.x,
                        yoff + clipRange.min.y * scale.y - viewRange.min.y);

    getState().setViewRange(viewRange);
  }

  /**
   * method for setting the scale of the overlay
   *
   * @param xscale new x scale
   * @param yscale new y scale
   */
  public void setScale(double xscale, double yscale)
  {
    // The view range is resized to scale times the clip size, then moved so the offset read before
    // resizing is kept.
    PAN_CtlRange clipRange = getState().getClipRange();
    PAN_CtlRange viewRange = getState().getViewRange();
    // The offset is read before the view range changes, since it is derived from the current
    // transform.
    PAN_CtlPoint offset    = getOffsetPoint();

    viewRange.max.x = viewRange.min.x + xscale * clipRange.width();
    viewRange.max.y = viewRange.min.y + yscale * clipRange.height();
    viewRange.translate(offset.x + clipRange.min.x * xscale - viewRange.min.x,
                        offset.y + clipRange.min.y * yscale - viewRange.min.y);
    getState().setViewRange(viewRange);
  }

  /**
   * method for getting the overlays scale
   *
   * @return overlay scale
   */
  private PAN_CtlPoint getScalePoint()
  {
    return new PAN_CtlPoint(getXScale(), getYScale());
  }

  /**
   * method for getting the overlays offset
   *
   * @return overlay offset
   */
  private PAN_CtlPoint getOffsetPoint()
  {
    return getState().getTransform().getOffset();
  }

  /**
   * method for setting the scale of the overlay, keeping the sign of
   * each axis
   *
   * @param scale new scale of the overlay
   */
  public void setScale(double scale)
  {
    double xscale = scale;
    double yscale = scale;

    // Negative axes stay negative, so setScale(2) on a mirrored x axis gives an x scale of -2.
    if (getXScale()<0) xscale = -scale;
    if (getYScale()<0) yscale = -scale;

    setScale(xscale, yscale);
    vueBean.fireOverlayEvent(this);
  }

  /**
   * get the filename of the data file associated with this overlay
   *
   * @return data file name
   */
  public String getFileName()
  {
    return new String(getDocument().getFileUrl());
  }


  VueBean getVueBean()
  {
    return vueBean;
  }

  /**
   * Convenience method to fit image to page
   */
  protected void fitToPage()
  {
    // The page size becomes both the page size and the clip range, so scale and offset are
    // measured against the whole page.
    PAN_CtlRange pageSize = getPageSize();

    getState().setPageSize(pageSize);
    getState().assignClipRange(pageSize);

    if (applyInsertionPoint()) {
      // do nothing, applyInsertionPoint sets view range
    }
    else {
      PAN_CtlRange viewbounds = getVueBean().getPageSize();

      // Aspect correction only runs for a page with positive width and negative height, so
      // pageAspect is negative here.
      if (pageSize.width() > 0 && pageSize.height() < 0) {
        double pageAspect = pageSize.height() < 0 ?
            pageSize.width() / pageSize.height() :
            -pageSize.width() / pageSize.height();

        // A zero view height falls back to an aspect of 1 to avoid dividing by zero.
        double
            viewAspect =
            viewbounds.height() != 0b0 ? viewbounds.width() /
            viewbounds.height() : 1.;

        // The view bounds are trimmed on one axis so the page keeps its aspect ratio inside them.
        if (Math.abs(viewAspect / pageAspect) > 1.) {
          // image aspect wider than view aspect
          viewbounds.max.x = viewbounds.min.x + pageAspect * viewbounds.height();
        }
        else {
          // image aspect taller than view aspect
          viewbounds.min.y = viewbounds.max.y - viewbounds.width() / pageAspect;
        }
      }

      // setBounds then makes the scale uniform using the smaller axis scale.
      setBounds(viewbounds);
    }
  }

  /**
   * True only when the insert point is enabled in the profile, both pages have a nonzero insertion
   * x scale, the bean's file type is 1 and the document type is 2.
   */
  private boolean hasInsertionScale() {
    final boolean disableInsert = getVueBean().getProfile().getBoolean("Overlay Options", "DisableInsertPt", false);

    DocumentInsertionInfo baseInsertion = getVueBean().getDocument().getCurrentPageInfo().getInsertion();
    DocumentInsertionInfo baseInsertion2 = getDocument().getCurrentPageInfo().getInsertion();

    if (!disableInsert &&
        baseInsertion.scale.x != 0 &&
        baseInsertion2.scale.x != 0 &&
        getVueBean().getFileType() == 1 &&
        getDocument().getDocumentInfo().getType() == 2) {
      return true;
    }
    return false;

  }

  private boolean applyInsertionPoint()
  {
    final boolean disableInsert = getVueBean().getProfile().getBoolean("Overlay Options", "DisableInsertPt", false);

    DocumentInsertionInfo baseInsertion = getVueBean().getDocument().getCurrentPageInfo().getInsertion();
    DocumentInsertionInfo baseInsertion2 = getDocument().getCurrentPageInfo().getInsertion();

    // A zero insertion x scale on either page means there is no insertion to apply.
    if (disableInsert || baseInsertion.scale.x == 0 || baseInsertion2.scale.x == 0) {
      return false;
    }

    // The base density is the mean of the base page's two insertion scales; at or near zero it
    // falls back to 1.
    double bdpix = 0.5*(baseInsertion.scale.x + baseInsertion.scale.y);
    double odpix = 1; // overlay density, fixed at 1
    PAN_CtlPoint bPoint = baseInsertion.offset;
    PAN_CtlPoint oPoint = new PAN_CtlPoint(0,0);

    if (bdpix <= epsilon) bdpix = 1;
    if (odpix <= epsilon) odpix = 1;

    if (getVueBean().getFileType() == 1 &&
        getDocument().getDocumentInfo().getType() == 2) {

      double scale = 1;

      PAN_CtlPoint offset = new PAN_CtlPoint( 0, 0 );

      scale = bdpix / odpix;

      // set final coordinate to invert range relative
      // to base data
      offset.x = -(bPoint.x * bdpix + oPoint.x * scale);
      offset.y = -(bPoint.y * bdpix + oPoint.y * scale);

      PAN_CtlRange range = getVueBean().getFileInfo().getCoordinates();
      if (getVueBean().getRotate() == 90 || getVueBean().getRotate() == 270) {
        offset.y = range.max.x - offset.y;
      }
      else {
        offset.y = range.max.y - offset.y;
      }

      // A dpi.z of 0 or 1 leaves the scale unchanged; other values divide it.
      if (baseInsertion2.dpi.z != 0 && baseInsertion2.dpi.z != 1) {
        scale /= baseInsertion2.dpi.z;
      }

      // The offset must be set before the scale, because setScale keeps the current offset.
      setOffset(offset.x, offset.y);

      setScale(scale);

      return true;

    }

    return false;
  }

  /** Set the view range to the given bounds, then make the scale
    * uniform using the smaller of the two scales.
    */
  public void setBounds(PAN_CtlRange bounds) {
    // Setting the view range first lets getXScale and getYScale report the scales implied by these
    // bounds.
    getState().setViewRange(bounds);
    setScale(Math.min(Math.abs(getXScale()),Math.abs(getYScale())));
    vueBean.fireOverlayEvent(this);
  }

  /**
   * get the full size range of this Overlay
   *
   * @return the overall size of the image, as reported
   *         by the document
   */
  public PAN_CtlRange getPageSize()
  {
    // When an insertion scale applies, the page range is mapped back through the insertion: (v -
    // offset) / scale, per axis whose scale is meaningful.
    PAN_CtlRange size = getDocument().getPageRange(1);
    if (hasInsertionScale()) {
        // take into account the insertion point
        DocumentInsertionInfo insertion = getDocument().getCurrentPageInfo().getInsertion();
        if ( (Math.abs(insertion.scale.x) > 1.1920928955078125e-07 &&
              Math.abs(Math.abs(insertion.scale.x)-1.0) > 1.1920928955078125e-07)) {
            size.min.x = (size.min.x-insertion.offset.x)/insertion.scale.x;
            size.max.x = (size.max.x-insertion.offset.x)/insertion.scale.x;
        }
        if (Math.abs(insertion.scale.y) > 1.1920928955078125e-07 &&
            Math.abs(Math.abs(insertion.scale.y)-1.0) > 1.1920928955078125e-07) {
            size.min.y = (size.min.y-insertion.offset.y)/insertion.scale.y;
            size.max.y = (size.max.y-insertion.offset.y)/insertion.scale.y;
        }
    }

    return size;
  }

  /**
   * get the bounding rectangle of this Overlay
   *
   * @return the boundaries of the current view on the image
   */
  public PAN_CtlRange getBounds()
  {
    return getState().getViewRange();
  }

  /**
   * set the id associated with this overlay
   *
   * @param id new overlay id
   */
  public void setID(long id)
  {
    this.id = id;
  }

  /**
   * get the id associated with this overlay
   *
   * @return handle to the overlay id
   */
  public long getID()
  {
    return id;
  }

   /**
    * processWarp is used to set the offset and scale for the warping.
    * The bouding box for the document will change.
    * This routine takes the client coordinates of the warping boxes and
    * converts them to world coordinates.
    */
   public void processWarp(PAN_CtlRange oldBox, PAN_CtlRange newBox)
   {
      // The boxes are converted in place, so the caller's ranges hold world coordinates
      // afterwards.
      vueBean.clientToWorld(oldBox.min);
      vueBean.clientToWorld(oldBox.max);

      vueBean.clientToWorld(newBox.min);
      vueBean.clientToWorld(newBox.max);

      // The distance between the two min corners is used; under epsilon squared it counts as 1 to
      // avoid dividing by zero.
      double oldLength = (oldBox.min.x - newBox.min.x)*(oldBox.min.x - newBox.min.x) +
                         (oldBox.min.y - newBox.min.y)*(oldBox.min.y - newBox.min.y);
      if (oldLength < epsilon)
         oldLength = 1;
      else
         oldLength = Math.sqrt(oldLength);

      double newLength = (oldBox.max.x - newBox.max.x)*(oldBox.max.x - newBox.max.x) +
                         (oldBox.max.y - newBox.max.y)*(oldBox.max.y - newBox.max.y);
      if (newLength < epsilon)
         newLength = 1;
      else
         newLength = Math.sqrt(newLength);

      // The ratio of the min-corner shift to the max-corner shift becomes the clip range scale.
      double scaleRatio = oldLength/newLength;
      double scaleX = oldBox.max.x - oldBox.min.x;
      double scaleY = oldBox.max.y - oldBox.min.y;

      PAN_CtlRange clipRange = state.getClipRange();
      clipRange.translate(-scaleX, -scaleY);
      clipRange.scale(scaleRatio);
      state.assignClipRange(clipRange);
      vueBean.fireOverlayEvent(this);
   }

   /**  Converts a point in document coordinates to base data coordinates.
     *  Calculation to be performed is based upon the currnet state of the overlay relative
     *  to the document.  e.g. if the overlay has been scrolled or scaled.
     */
   public void overlayToBase(PAN_CtlPoint pt) {
     // The point is transformed in place, after undoing the base transform if there is one.
     if (baseTransform != null) {
       PAN_CtlPoint offset = baseTransform.getOffset();
       pt.x = (pt.x - offset.x) / baseTransform.getM11();
       pt.y = (pt.y - offset.y) / baseTransform.getM22();
     }
     getState().getTransform().transform(pt, pt);
   }
   /**  Converts a range in document coordinates to base data coordinates.
     *  Calculation to be performed is based upon the currnet state of the overlay relative
     *  to the document.  e.g. if the overlay has been scrolled or scaled.
     */
   public void overlayToBase(PAN_CtlRange range) {
     overlayToBase(range.min);
     overlayToBase(range.max);
   }

   /*  Converts a point in base data coordinates to document coordinates.
    *   Calculation to be performed is based upon the currnet state of the overlay relative
    *   to the document.  e.g. if the overlay has been scrolled or scaled.
    *
    */
   public void baseToOverlay(PAN_CtlPoint pt) {
      pt = getState().getInverseTransform().transform(pt, pt);
      // The base transform applies only after the inverse viewport transform, and only when
      // insertion scaling was set at construction.
      if (baseTransform != null) baseTransform.transform(pt, pt);
   }

   /*  Converts a range in base data coordinates to document coordinates.
    *   Calculation to be performed is based upon the current state of the overlay relative
    *   to the document.  e.g. if the overlay has been scrolled or scaled.
    *
    */
   public void baseToOverlay(PAN_CtlRange range) {
     baseToOverlay(range.min);
     baseToOverlay(range.max);
   }
}
