/*
 * Presents the base and compared documents of a CompareVueBean as one read-only document, handing
 * most queries to the base document. The current page range is the union of both documents'
 * current page ranges, each first mapped through its own page transform. The page count is the
 * smaller of the two documents' counts, and the file URL text names both documents.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

public class CompareDocument extends VueDocument
{
    /**
     * Passes readOnly as true, so dispose never calls fileClose; the protected constructor sets
     * only the bean and this flag and creates no file control, request cache or job group.
     */
    public CompareDocument(CompareVueBean compareBean)
    {
        super(compareBean, true);
    }

    public CompareVueBean getCompareBean()
    {
        return (CompareVueBean) getVueBean();
    }

    //convenience method
    public VueDocument getBaseDoc()
    {
        return getCompareBean().getBaseDocument();
    }

    public VueDocument getComparedDoc()
    {
        return getCompareBean().getComparedDocument();
    }

    public DocumentInfo getDocumentInfo()
    {
        return (getBaseDoc() != null ? getBaseDoc().getDocumentInfo() : null);
    }

    public DocumentControl getFileControl()
    {
        return getBaseDoc().getFileControl();
    }

    /**
     * Returns null unless both documents give a range, so a missing side never yields a range that
     * covers only one document.
     */
    public PAN_CtlRange getCurrentPageRange()
    {
        PAN_CtlRange baseRange = getDocumentRange(getBaseDoc());
        PAN_CtlRange comparedRange = getDocumentRange(getComparedDoc());

        if ((baseRange == null) || (comparedRange == null))
        {
            return null;
        }

        PAN_CtlRange docRange = baseRange.union(comparedRange);

        // A type 2 document gets its Y axis swapped on the merged range, just as
        // VueDocument.getPageRange swaps a single page's range.
        if (getDocumentInfo().getType() == 2)
        {
            docRange.swapY();
        }

        return docRange;
    }

    /**
     * Maps the min and max corners through the page matrix in place, using each point as both
     * source and destination; without a page or matrix the range is returned untransformed.
     */
    private PAN_CtlRange getDocumentRange(VueDocument document)
    {
        if (document == null)
        {
            return null;
        }

        PAN_CtlRange docRange = document.getCurrentPageRange();

        if (document.getCurrentPage() != null)
        {
            HMatrix docMatrix = document.getCurrentPage().getTransform();

            if ((docRange != null) && (docMatrix != null))
            {
                docMatrix.transform(docRange.min, docRange.min);
                docMatrix.transform(docRange.max, docRange.max);
            }
        }

        return docRange;
    }

    public Page getCurrentPage()
    {
        return getBaseDoc().getCurrentPage();
    }

    /**
     * Limits paging to indexes valid in both documents; for example, counts of 5 and 3 give 3.
     */
    public int getPageCount()
    {
        return Math.min(getBaseDoc().getPageCount(), getComparedDoc().getPageCount());
    }

    private PAN_CtlRange convertRange(PAN_CtlRange range, VueBean bean1, VueBean bean2)
    {
        PAN_CtlRange newRange = new PAN_CtlRange(range);
        bean1.worldToClient(newRange);
        bean2.clientToWorld(newRange);
        return newRange;
    }

    public String getFileUrl()
    {
        String def = "Comparing ";

        // The whole string is built before it is appended, so a failure on either doc id leaves
        // only "Comparing " followed by " NULL DOCID".
        try
        {
            def += getBaseDoc().getDocId().getOriginalUrl() +
                    " with " + getComparedDoc().getDocId().getOriginalUrl();
        }
        catch (Exception e)
        {
            def += " NULL DOCID";
        }

        return def;
    }
}
