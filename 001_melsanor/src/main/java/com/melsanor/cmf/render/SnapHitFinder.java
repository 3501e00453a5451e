/*
 * Runs snap searches over a display list through a DisplayListFacade built once in the
 * constructor. findHits starts at the root of the list, and findLinkHits takes one entry per link
 * on the current page; both feed searchHits. searchHits steps a cursor through records and drops
 * those rejected by bounds, handle type, geometry filter, style flags or clip shape. For each
 * remaining record it maps the snap origin into the record's coordinates and lets a HitTester
 * visit it. Results come back as Pan2DHitInfo arrays tagged with handles, or null when nothing
 * matched.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.EntityHandle;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Evaluates snap requests against the facade-based display list.
 */
class SnapHitFinder
{
    private DisplayListFacade index;
    /**
     * Typed empty array passed to toArray so the result is a Pan2DHitInfo array.
     */
    private static final Pan2DHitInfo[] NO_HITS = new Pan2DHitInfo[0];

    /**
     * Creates a snap-search helper for one display list.
     *
     * @param displayList display list to inspect
     */
    SnapHitFinder( DisplayList displayList )
    {
        index = new DisplayListFacade( displayList );
    }

    /**
     * Returns the display-list facade used by snap evaluation.
     *
     * @return display-list facade
     */
    private DisplayListFacade getIndex()
    {
        return index;
    }

    /**
     * Searches the links on the current page; each hit carries the link index as its handle.
     *
     * @param snap snap specification
     * @param state render state for the operation
     * @param all whether to collect every hit link or stop at the first one
     * @return hit information, or {@code null} when nothing matches
     */
    Pan2DHitInfo[] findLinkHits(PAN_Snap snap, RenderState state, boolean all)
        throws IOException, InterruptedException
    {
        ArrayList list = null;
        PAN_LINK[] links = state.getLinks();
        for (int i = 0; links != null && i < links.length; i++)
        {
            // The page is compared with the state's mode, so only links on the page being rendered
            // are searched.
            if (links[i].getPage() != state.getMode())
            {
                continue;
            }
            EntityList cursor = getIndex().getLinkAt(i);
            if (cursor == null)
            {
                continue;
            }
            // Exclude mask 0 excludes no flags, and single-hit mode stops each link at its
            // first matching record.
            Pan2DHitInfo[] result = searchHits(snap, state, cursor, 0, false, true);
            if (result != null && result.length > 0)
            {
                if (list == null)
                {
                    list = new ArrayList();
                }
                // Only the first hit per link is kept, and its handle is replaced by the link's
                // position i in the links array.
                Pan2DHitInfo info = result[0];
                info.setHandle(i);
                list.add(info);
                if (!all)
                {
                    break;
                }
            }
        }
        if (list != null)
        {
            return (Pan2DHitInfo[]) list.toArray(NO_HITS);
        }
        // Null rather than an empty array when no link hit, including when the state has no links.
        return null;
    }

    /**
     * Searches the finished display list for one snap request.
     *
     * @param snap snap specification
     * @param state render state for the operation
     * @return hit information, or {@code null} when nothing matches
     */
    Pan2DHitInfo[] findHits(PAN_Snap snap, RenderState state)
        throws IOException, InterruptedException
    {
        EntityList cursor = getIndex().getRootProxy();
        // Exclude mask 2 skips styles with that flag bit and type checks are on; a search that is
        // not snapping to entities stops after the first record that hits.
        return searchHits(snap, state, cursor, 2, true, !snap.isSnapToEntity());
    }

    /**
     * Walks the records of a cursor, skipping those filtered out by bounds, style or type,
     * and hit-tests the remaining geometry around the snap origin.
     */
    private Pan2DHitInfo[] searchHits( PAN_Snap snap, RenderState state,
        EntityList cursor, int excludeMask, boolean checkType,
        boolean singleHit ) throws IOException, InterruptedException
    {
        HitTester hitVisitor = new HitTester( getIndex(), state );
        PAN_CtlPoint tmpPoint = new PAN_CtlPoint( snap.getOrigin() );
        PAN_Rectangle snapRect = new PAN_Rectangle();
        PAN_Rectangle bboxRect = new PAN_Rectangle();
        Transform2D mat = new Transform2D();
        Transform2D tmpTrans = new Transform2D();
        ArrayList list = null;

        int lastTag = -1;
        int lastClipIndex = -1;
        int lastTransform = -1;
        int lastThicknessIndex = -1;
        int lastTransformIndex = -1;
        StyleRecord curStyle = null;
        PAN_Shape boundary = null;
        TransformRecord transform = null;
        Thickness thickness = null;
        ListEntry transformList = null;
        int geometryFilter = snap.getGeometryFilter();
        boolean[] typeLock = state.getTypeLocks();
        int origin = -1;
        boolean getOut = false;

        while (cursor.hasNext())
        {
            // getOut is set by a record that produced a hit, so in single-hit mode the loop ends
            // before the next record.
            if (singleHit && getOut)
            {
                break;
            }
            getOut = false;

            getIndex().finishAll();

            // Reset for every record because a transform below divides it by its scale; for
            // example, snap radius 10 under scale 2 becomes 5 in the record's local units.
            double halfWidth = snap.getSnapRadius();
            RecordProxy current = cursor.next();
            int index = cursor.getOffset();
            // The bounds test against the untransformed snap square runs for the first record and
            // again whenever the cursor offset drops below every earlier one; when those bounds
            // neither contain nor meet the square, the cursor is told to skip.
            if (origin < 0 || index < origin)
            {
                origin = index;
                tmpPoint.setPoint(snap.getOrigin());
                snapRect.setRectangle(
                    tmpPoint.x - halfWidth, tmpPoint.y - halfWidth,
                    halfWidth + halfWidth, halfWidth + halfWidth);
                PAN_Rectangle rect = getIndex().readBounds(index);
                if (rect != null)
                {
                    if (!rect.contains(snapRect) && !snapRect.intersects(rect))
                    {
                        cursor.skip();
                        continue;
                    }
                }
            }

            int handle = current.getThird();
            // Type locks on handles apply only to non-entity snaps with no links; isFilteredHandle
            // drops invalid handles and types whose lock entry is false.
            if (!snap.isSnapToEntity() && state.getLinks() == null
                && isFilteredHandle(handle, typeLock))
            {
                continue;
            }

            RecordHeader header = getIndex().resolveRecord(current);
            if (isExcludedByFilter(header.getAlignment(), geometryFilter))
            {
                continue;
            }
            // The style is resolved only when the record tag changes, so consecutive records with
            // one tag share curStyle.
            if (header.getTag() != lastTag)
            {
                curStyle = getIndex().resolveStyle(header);
                lastTag = header.getTag();
            }
            if ((curStyle.getFlags() & excludeMask) != 0)
            {
                continue;
            }

            if (lastClipIndex != curStyle.getClipIndex())
            {
                // A clip shape is rebuilt only when the style's clip index changes; a null shape
                // means no clipping.
                boundary = getIndex().createShape(curStyle, (PAN_Rectangle) null);
                lastClipIndex = curStyle.getClipIndex();
            }
            if (boundary != null)
            {
                if (!boundary.contains(snap.getOrigin()))
                {
                    continue;
                }
            }

            // matFlag marks a newly loaded transform, so its inverse is recomputed into tmpTrans
            // only then; later records under the same transform reuse that inverse.
            int matFlag = 0;
            if (lastTransform != current.getSecond())
            {
                lastTransform = current.getSecond();
                transform = getIndex().getRecordAt(lastTransform);
                matFlag = 1;
            }
            hitVisitor.setTarget(curStyle);
            Transform2D tmpMat = null;
            if (transform != null)
            {
                if (transform.getIndex() != lastTransformIndex)
                {
                    transformList = getIndex().getEntry(transform.getIndex());
                    lastTransformIndex = transform.getIndex();
                }
                tmpMat = transform.getTransform();
                halfWidth /= tmpMat.getScaleDouble();
            }
            else
            {
                transformList = null;
                lastTransformIndex = -1;
            }
            hitVisitor.setTransform(tmpMat);
            MetaRecord record = getIndex().loadRecordData(current, header);

            // A transform with a ListEntry repeats the test once per listed point, each offsetting
            // the origin and translating the matrix; without one the record is tested once.
            int repeat = (transformList == null ? 1 : transformList.getCount());
            for (int k =0; k < repeat; k++)
            {
                tmpPoint.setPoint(snap.getOrigin());
                if (transformList != null)
                {
                    PAN_CtlPoint tmp = transformList.getPoint(k);
                    tmpPoint.offset(tmp);
                    mat.setTransform(tmpMat);
                    mat.translate(tmp);
                    hitVisitor.setTransform(mat);
                }
                if (tmpMat != null)
                {
                    if (matFlag != 0)
                    {
                        tmpMat.inverse(tmpTrans);
                    }
                    // The snap point is mapped through the inverse of the record's transform
                    // before the square is rebuilt around it.
                    tmpPoint = tmpTrans.transform(tmpPoint, tmpPoint);
                }
                snapRect.setRectangle(
                    tmpPoint.x - halfWidth, tmpPoint.y - halfWidth,
                    halfWidth + halfWidth, halfWidth + halfWidth);
                if (lastThicknessIndex != curStyle.getThicknessIndex())
                {
                    thickness = getIndex().resolveThickness(curStyle);
                    lastThicknessIndex = curStyle.getThicknessIndex();
                }
                // Unless isFlagOneSet is true, expand is given half the stroke width, for example
                // 2 for a width of 4.
                if (thickness != null)
                {
                    if (!thickness.isFlagOneSet())
                    {
                        snapRect.expand(thickness.getWidth() * 0.5d);
                    }
                }
                PAN_Rectangle bboxArea = record.getBounds( bboxRect);
                // A record without bounds is always visited; otherwise its bounds must contain or
                // meet the snap square.
                if (bboxArea == null || bboxArea.contains( snapRect)
                    || snapRect.intersects( bboxArea))
                {
                    hitVisitor.setHitObject( thickness);
                    hitVisitor.configure( tmpPoint, halfWidth,
                        snap.getHitMode(), geometryFilter, !snap.isSnapToEntity());
                    record.accept(hitVisitor);
                    Pan2DHitInfo hit = hitVisitor.takeHit();
                    if (hit != null)
                    {
                        // When type checks are on, a hit with no hit point is kept only for a
                        // valid handle whose type lock is true; otherwise the next repeat is
                        // tried.
                        if (hit.getHitPoint() == null && checkType)
                        {
                            int type = EntityHandle.getType(handle);
                            if (!EntityHandle.isValid(handle)
                                || typeLock == null || !typeLock[type])
                            {
                                continue;
                            }
                        }
                        hit.setHandle(handle);
                        if (list == null)
                        {
                            list = new ArrayList();
                        }
                        list.add(hit);
                        getOut = true;
                    }
                }
            }
            // A selectable hit ends the whole search, except on records with alignment 256, which
            // let it go on to later records.
            if (getOut && hitVisitor.isSelectable()
                && header.getAlignment() != 256)
            {
                break;
            }
        }
        if (list != null)
        {
            return (Pan2DHitInfo[]) list.toArray(NO_HITS);
        }
        return null;
    }

    /**
     * A handle is filtered when it is invalid, or when a non-empty lock array holds false at its
     * type; a null or empty array leaves only the validity check.
     */
    private boolean isFilteredHandle(int handle, boolean[] types)
    {
        boolean valid = EntityHandle.isValid(handle);
        if (!valid)
        {
            return true;
        }
        if (valid && types != null && types.length > 0
            && !types[EntityHandle.getType(handle)])
        {
            return true;
        }
        return false;
    }

    /**
     * Maps a record's alignment to the geometry filter bit that must be set for it to be searched;
     * alignments 32 and 262144 always pass and unlisted ones never do. For example, alignment 8
     * passes with filter 0x4 but is excluded with filter 0x2.
     */
    private boolean isExcludedByFilter(int alignment, int filter)
    {
        switch (alignment)
        {
            case 256:
                return ((filter & 0x8) == 0);
            case 1:
            case 128:
                return ((filter & 0x2) == 0);
            case 2:
                return ((filter & 0x8) == 0);
            case 4:
                return ((filter & 0x20) == 0);
            case 8:
            case 16:
                return ((filter & 0x4) == 0);
            case 32:
                return false;
            case 262144:
                return false;
            case 524288:
                return ((filter & 0x10) == 0);
            case 16777216:
                return ((filter & 0x1) == 0);
            default:
                return true;
        }
    }
}
