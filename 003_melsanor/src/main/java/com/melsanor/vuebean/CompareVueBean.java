package com.melsanor.vuebean;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.model.CompareDocument;
import com.melsanor.model.FileModel;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.CompareViewListener;
import com.melsanor.view.ClientAreaHolder;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;

/**
 * Bean presenting the comparison of a base bean and a compared bean; page, file info and server
 * clone are taken from the base.
 */
public class CompareVueBean
        extends VueBean
{
    // holds first local file
    private VueBean                m_base;

    // holds second local file
    private VueBean                m_comp;

    private boolean                m_viewAdditions = false;

    private boolean                m_viewDeletions = false;

    private boolean                m_viewUnchanged = false;

    // 3D compare
    private PAN_CtlCompareFile     m_cmpFile       = null;

    private double                 m_unitScale     = 1.0;

    private Component              m_imageCreator;

    /**
     * Constructs a new CompareVuebean with a baseVueBean and compareVueBean
     * 
     * @param baseVueBean
     *            the base vuebean
     * @param compareVueBean
     *            the compare vuebean to compare with the base
     * @throws IllegalArgumentException
     *             if compareVueBean is null
     */
    public CompareVueBean(VueBean baseVueBean, VueBean compareVueBean)
    {
        super(baseVueBean.getContext());
        if (baseVueBean != null && compareVueBean != null)
        {
            m_base = baseVueBean;
            m_comp = compareVueBean;
            setFileModel(new CompareDocument(this));
            addViewListener(new CompareViewListener(this));
        }
        else
        {
            throw new IllegalArgumentException("No empty vuebean supported in compare mode");
        }
    }

    /**
     * Returns the base VueBean being compared
     * 
     * @return the VueBean of the base file
     */
    public VueBean getBaseVueBean()
    {
        return m_base;
    }

    /**
     * Returns the compare vuebean
     * 
     * @return the vueBean of the compare file
     */
    public VueBean getComparedVueBean()
    {
        return m_comp;
    }

    /**
     * Returns the document of the base vuebean.
     */
    public FileModel getBaseDocument()
    {
        return getBaseVueBean().getFileModel();
    }

    /**
     * Returns the document of the compared vuebean.
     */
    public FileModel getComparedDocument()
    {
        return getComparedVueBean().getFileModel();
    }

    /**
     * Gets this compare vuebeans instance of the compare document.
     * 
     * @return the compare document renderered by this compare vuebean
     */
    public CompareDocument getCompareDocument()
    {
        return (CompareDocument) getFileModel();
    }

    /**
     * Clears the document (via Viewer subclass)
     */
    public void clear()
    {
        getViewer().clearImage();
    }

    /**
     * Repaint Image
     * 
     * via Viewer subclass
     */
    @Override
    public void refresh()
    {
        getViewer().refreshImage();
    }

    /**
     * ReRenders Image
     * 
     */
    public void reRender()
    {
        clear();
        refresh();
    }

    /**
     * Only for creating view in another window from currently selected compare
     * file
     * 
     * @return VueBean of the same document in compare mode
     */
    @Override
    public VueBean createClientClone()
    {
        return createClientClone(false);
    }

    @Override
    public VueBean createClientClone(boolean preserveProperties)
    {
        // Each side is cloned separately and wrapped in a new compare bean.
        CompareVueBean vue = new CompareVueBean(m_base.createClientClone(preserveProperties),
                m_comp.createClientClone(preserveProperties));
        copySettingsTo(vue);
        if (is3DMode())
        {
            // setup3DCompare runs first, and m_cmpFile is then replaced with this bean's instance,
            // so both beans share one compare file.
            vue.setup3DCompare();
            vue.m_cmpFile = m_cmpFile;
        }

        // Clones must have same coord system
        vue.getBaseVueBean().setPage(m_base.getPage());
        vue.getBaseVueBean().setUserTransform(m_base.getUserTransform());
        // In 3D the compared bean holds the base document after setup3DCompare, so only the base
        // gets the page and transform.
        if (!is3DMode())
        {
            vue.getComparedVueBean().setPage(m_comp.getPage());
            vue.getComparedVueBean().setUserTransform(m_comp.getUserTransform());
        }
        return vue;
    }

    /**
     * Creates a cloned server VueBean from the local compare VueBean
     * 
     * @return a cloned vue bean of the base document
     */
    @Override
    public VueBean createServerClone()
    {
        return getBaseVueBean().createServerClone();
    }

    /**
     * Destroys this bean and drops the references to the base and compared
     * vuebeans.
     */
    @Override
    public void destroy()
    {
        // References are dropped after the superclass cleanup; methods that go to the base or
        // compared bean cannot be used afterwards.
        super.destroy();
        m_base = null;
        m_comp = null;
    }

    /**
     * Enables additions
     * 
     * @param bool
     *            boolean flag to enable additions
     */
    public void enableAdditions(boolean bool)
    {
        // The event fires only on a real change, so calling again with the same flag sends no
        // notification.
        if (m_viewAdditions != bool)
        {
            m_viewAdditions = bool;
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        }
    }

    /**
     * Enables Deletions
     * 
     * @param bool
     *            boolean flag to enable deletions
     */
    public void enableDeletions(boolean bool)
    {
        if (m_viewDeletions != bool)
        {
            m_viewDeletions = bool;
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        }
    }

    /**
     * Enables Unchanged data
     * 
     * @param bool
     *            boolean flag to enable unchanged data
     */
    public void enableUnchanged(boolean bool)
    {
        if (m_viewUnchanged != bool)
        {
            m_viewUnchanged = bool;
            notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        }
    }

    /**
     * Checks if additions is enabled
     * 
     * @return TRUE if additions is enabled, false otherwise
     */
    public boolean isAddedEnabled()
    {
        return m_viewAdditions;
    }

    /**
     * Checks if deletions are enabled
     * 
     * @return TRUE if deletions are enabled, false otherwise
     */
    public boolean isDeletedEnabled()
    {
        return m_viewDeletions;
    }

    /**
     * Checks if unchanged data is enabled
     * 
     * @return TRUE if unchanged data is enabled, false otherwise
     */
    public boolean isUnchangedEnabled()
    {
        return m_viewUnchanged;
    }

    /**
     * @see com.melsanor.vuebean.VueBean#getResourceInfoState()
     */
    @Override
    public PAN_RESOURCEINFO[] getResourceInfoState()
    {
        // Compare mode reports no resource info: callers get null, not an empty array.
        return null;
    }

    /**
     * @see com.melsanor.vuebean.VueBean#setPage(int, boolean)
     */
    @Override
    public synchronized void setPage(int page, boolean forceSet)
    {
        // A page beyond either file's page count is ignored: with 3 base pages and 5 compared
        // pages, page 4 does nothing and page 3 goes to both.
        int basePages = m_base.getFileInfo().getPagesNumber();
        int compPages = m_comp.getFileInfo().getPagesNumber();

        // If either file has no pages, there's nothing to show.
        if (basePages == 0 || compPages == 0)
        {
            return;
        }
        // If either file lacks the specified page number, there's nothing to
        // show.
        if (basePages < page)
        {
            return;
        }
        if (compPages < page)
        {
            return;
        }

        // Propagate to the underlying VueBeans

        if (m_base.getPage() != page)
            m_base.setPage(page, forceSet);
        if (m_comp.getPage() != page)
            m_comp.setPage(page, forceSet);

        // Call superclass
        super.setPage(page, forceSet);
    }

    /**
     * @see com.melsanor.vuebean.VueBean#getPage()
     */
    @Override
    public int getPage()
    {
        // The base page stands for the compare bean; setPage keeps the compared bean in step.
        return m_base.getPage();
    }

    /**
     * Override of the VueBean.getFileInfo
     * 
     * @return PANCtlFileInfo of the base file
     */
    @Override
    public PAN_CtlFileInfo getFileInfo()
    {
        // After setup3DCompare this bean holds the base document, not a CompareDocument, so the
        // superclass info is returned unchanged.
        if (!(getFileModel() instanceof CompareDocument))
        {
            return super.getFileInfo();
        }

        PAN_CtlFileInfo baseFileInfo = null;
        // Null only when the base has been dropped by destroy.
        if (m_base != null)
        {
            baseFileInfo = m_base.getFileInfo();
            // Page size and a zero colour depth are set on the info returned by the base bean; a
            // failure is only logged and that info is still returned.
            try
            {
                CompareDocument doc = (CompareDocument) getFileModel();
                if (doc != null)
                {
                    baseFileInfo.setPageSize(doc.getPageSize());
                }
                baseFileInfo.setColorDepth((short) 0);
            }
            catch (Exception e)
            {
                Messages.debugMsg("Exception handled in CompareVueBean.getFileInfo()" + e);
            }
        }

        return baseFileInfo;
    }

    /**
     * @see com.melsanor.vuebean.VueBean#showFile(boolean)
     */
    @Override
    public void showFile(boolean updateWindow)
    {
        // Set background to compare colour
        setBackground(Color.black);
        reRender();
    }

    /**
     * @return true if both documents being compared are 3D.
     */
    public boolean is3DMode()
    {
        // For any pair of pages exactly one of is3DMode, is2DMode and isMixedMode is true.
        boolean base = getBaseVueBean().is3dPage();
        boolean comp = getComparedVueBean().is3dPage();
        return base && comp;
    }

    /**
     * @return true if neither document being compared is 3D.
     */
    public boolean is2DMode()
    {
        boolean base = getBaseVueBean().is3dPage();
        boolean comp = getComparedVueBean().is3dPage();
        return !base && !comp;
    }

    /**
     * @return Returns true if one of the documents being compared has a 3D
     *         model.
     */
    public boolean isMixedMode()
    {
        boolean base = getBaseVueBean().is3dPage();
        boolean comp = getComparedVueBean().is3dPage();
        return base != comp;
    }

    /**
     * Undoes setup3DCompare: drops the compare file, gives this bean its own CompareDocument
     * again, sets all three viewers to compare mode 0 and restores initial states.
     */
    public void reset3DCompare()
    {
        m_cmpFile = null;

        FileModel doc = getFileModel();
        if (!(doc instanceof CompareDocument))
        {
            // Releases the base document retained by attachDocument before it is replaced.
            doc.release();
            setFileModel(new CompareDocument(this));
        }

        getBaseVueBean().getViewer().setCompareMode(0);
        getComparedVueBean().getViewer().setCompareMode(0);
        getViewer().setCompareMode(0);

        getComparedVueBean().applyInitialState(getComparedVueBean().getInitialState());
        getComparedVueBean().set3DClientArea(null);
        applyInitialState(getInitialState());
        set3DClientArea(null);
    }

    /**
     * Recreate a new client area for the 3D base model.
     */
    public void reset3DClientArea()
    {
        // Counterpart of the swap in shareClientArea: a heavyweight base whose area is not a
        // Canvas gets a new area created with true; a 2D base has its 3D area cleared.
        VueBean base = getBaseVueBean();
        if (base.is3dPage())
        {
            if (base.isClientAreaHeavyWeight()
                    && !(base.get3DClientArea() instanceof Canvas))
            {
                Component newClient = base.create3DClientArea(null, true);
                base.set3DClientArea(newClient);

                FileModel model = base.getFileModel();
                // The model-level holder is updated as well, if there is one.
                ClientAreaHolder holder = model.getViewContext().getClientAreaHolder();
                if (holder != null)
                {
                    holder.setClientArea(newClient);
                }
            }
        }
        else
        {
            base.set3DClientArea(null);
        }
    }

    /**
     * Both the compared bean and this bean are given the base document before client areas and
     * compare modes are set; each attach retains it once.
     */
    public void setup3DCompare()
    {
        FileModel doc = getBaseVueBean().getFileModel();
        attachDocument(getComparedVueBean(), doc);
        attachDocument(this, doc);

        // Existing 3D areas are cleared so shareClientArea can install shared ones.
        getComparedVueBean().set3DClientArea(null);
        set3DClientArea(null);

        getBaseVueBean().getViewer().setCompareMode(1);
        getComparedVueBean().getViewer().setCompareMode(2);
        getViewer().setCompareMode(3);

        if (is3DMode())
        {
            // The compare file is read from the base model's user attribute and cast; outside 3D
            // mode it stays null.
            m_cmpFile = (PAN_CtlCompareFile) getBaseVueBean()
                    .getController().get3DController().getVueEntity()
                    .getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
            shareClientArea();
        }
        else
        {
            m_cmpFile = null;
        }
    }

    /**
     * Communicate the same client area to both models, first recreating the
     * base model's client area if it is a heavyweight Canvas.
     */
    private void shareClientArea()
    {
        VueBean base = getBaseVueBean();
        if (base.isClientAreaHeavyWeight()
                && (base.get3DClientArea() instanceof Canvas))
        {
            Component newClient = base.create3DClientArea(null, false);
            base.set3DClientArea(newClient);

            // update the model level client area holder
            FileModel model = base.getFileModel();
            ClientAreaHolder holder = model.getViewContext().getClientAreaHolder();
            if (holder != null)
            {
                holder.setClientArea(newClient);
            }
        }

        // The area is read again after the possible recreation above, so the shared areas wrap the
        // current one.
        Component client = getBaseVueBean().get3DClientArea();
        VueBean clone = getComparedVueBean();
        clone.set3DClientArea(clone.createSharedClientArea(client));
        clone.setupClientArea();
        clone.setScrollbarPolicy(2);

        set3DClientArea(createSharedClientArea(client));
        setupClientArea();
        setScrollbarPolicy(2);
    }

    /**
     * Releases whatever model the bean held and retains the new one once; a null doc only
     * detaches.
     */
    private void attachDocument(VueBean vue, FileModel doc)
    {
        FileModel oldDoc = vue.getFileModel();
        if (oldDoc != null)
        {
            oldDoc.release();
        }
        if (doc != null)
        {
            doc.retain();
        }
        vue.setFileModel(doc);
    }

    /**
     * Automatically compute scale and offset transform and apply the computed
     * transform on the compared file.
     * 
     * @return true if a new transform was applied, false otherwise
     */
    public boolean autoScaleOffset()
    {
        // Not applicable for 3D models.
        if (m_base.is3dPage() || m_comp.is3dPage())
            return false;

        PAN_CtlFileInfo fInfoBase = m_base.getFileInfo();
        PAN_CtlFileInfo fInfoComp = m_comp.getFileInfo();
        if (fInfoBase == null || fInfoComp == null)
        {
            return false;
        }

        int u1 = fInfoBase.getInsertion().units;
        PAN_CtlPoint s1 = fInfoBase.getInsertion().scale;
        // A zero x or y scale is replaced by unit scale on all axes, so the divisions below never
        // divide by zero.
        if (s1.x == 0 || s1.y == 0)
        {
            s1 = new PAN_CtlPoint(1.0, 1.0, 1.0);
        }
        PAN_CtlPoint o1 = fInfoBase.getInsertion().offset;
        int u2 = fInfoComp.getInsertion().units;
        PAN_CtlPoint s2 = fInfoComp.getInsertion().scale;
        if (s2.x == 0 || s2.y == 0)
        {
            s2 = new PAN_CtlPoint(1.0, 1.0, 1.0);
        }
        PAN_CtlPoint o2 = fInfoComp.getInsertion().offset;

        // Equal units give a ratio of 1.
        double ratio = Util.getConversionFactor(u1, 1.0) / Util.getConversionFactor(u2, 1.0);

        // Compute scale and offset
        double sx = ratio * s1.x / s2.x;
        double sy = ratio * s1.y / s2.y;
        double tx = o1.x - o2.x * sx;
        double ty = o1.y - o2.y * sy;

        // Prepare the matrix
        HMatrix matrix = new HMatrix();
        // One uniform scale, the larger of sx and sy, is used on both axes (sx = 2, sy = 1.5 gives
        // 2), while tx and ty keep their own axis scale.
        m_unitScale = sx >= sy? sx : sy;
        matrix.scale(new PAN_CtlPoint(m_unitScale, m_unitScale, 1.0), true);
        matrix.translate(new PAN_CtlPoint(tx, ty, 0.0), true);
        // The transform is replaced only if it differs beyond the approxEqual tolerance, so the
        // result tells callers whether anything changed.
        if (!matricesEqual(matrix, m_comp.getUserTransform()))
        {
            m_comp.setUserTransform(matrix);
            return true;
        }
        return false;
    }

    /**
     * The last uniform scale from autoScaleOffset; it stays 1.0 until a transform has been
     * computed.
     */
    public double getUnitScale()
    {
        return m_unitScale;
    }

    private static boolean matricesEqual(HMatrix m1, HMatrix m2)
    {
        // consider both null equal.
        if (m1 == null && m2 == null)
        {
            return true;
        }
        if (m1 == null || m2 == null)
        {
            return false;
        }

        // autoScaleOffset writes equal x and y scales, so only the x scale and the x and y
        // translation are compared.
        double scale1 = m1.getScales().x;
        double scale2 = m2.getScales().x;
        PAN_CtlPoint trans1 = m1.getTranslation(null);
        PAN_CtlPoint trans2 = m2.getTranslation(null);

        return approxEqual(scale1, scale2) && approxEqual(trans1.x, trans2.x)
                && approxEqual(trans1.y, trans2.y);
    }

    private static boolean approxEqual(double a, double b)
    {
        double diff = Math.abs(a - b);
        // Exactly equal values, including two zeros, return true before the division.
        if (diff != 0)
        {
            // Relative tolerance: 1000 and 1000.0005 count as equal (5e-7), 1 and 1.00001 do not.
            return diff / Math.max(Math.abs(a), Math.abs(b)) < 1.0E-6;
        }
        return true;
    }

    public void setImageCreator(Component comp)
    {
        m_imageCreator = comp;
    }

    public Component getImageCreator()
    {
        return m_imageCreator;
    }

    public PAN_CtlCompareFile getCompareFile()
    {
        return m_cmpFile;
    }
}
