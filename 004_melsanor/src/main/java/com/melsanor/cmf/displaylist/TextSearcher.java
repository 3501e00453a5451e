/*
 * Runs text searches over the characters drawn by a document's display-list records, and turns
 * each match or mouse-picked range into highlight geometry. TextSearcher owns one
 * DisplayListCharSequence, which joins the glyph text of every text-bearing record into a single
 * CharSequence so java.util.regex can scan it. Parallel offset tables map each character back to
 * its record, and can be mirrored in place so the same text reads back to front for backward
 * search. build must run before any search; the constructor does this through prepare. The
 * sequence's direction, its record cursor and its currently loaded record are shared by every
 * search and geometry method.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.model.GlyphOutline;
import com.melsanor.cmf.records.GlyphSource;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.records.StringRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DLine;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call below works on the same sequence and may switch its direction first, so callers see
 * the direction left by the last search.
 */
class TextSearcher {
    private ModelAccessor recordList;
    private DisplayListCharSequence sequence = null;
    
    
    /**
     * Builds the record accessor and the sequence's offset tables at once, so a new instance is
     * ready for find or findAll.
     */
    public TextSearcher(DocumentModel documentModel) throws IOException, InterruptedException {
        recordList = new ModelAccessor(documentModel);
        prepare();
    }
    
    
    /**
     * The sequence object is created only on the first call, but build runs on every call. A later
     * call therefore recomputes the offset tables from the current records and keeps the
     * sequence's direction.
     */
    public void prepare() throws IOException, InterruptedException {
        if (sequence == null)
            sequence = new DisplayListCharSequence(getRecordList());
        sequence.build();
    } 
    
    /**
     * Returns one string per text segment, in the sequence's current direction, or null when the
     * records hold no text.
     */
    public String[] getTexts() throws IOException, InterruptedException {
        return sequence.collectTexts();
    }
                
    
    private DisplayListCharSequence getSequence() {
        return sequence;
    }
    
    private ModelAccessor getRecordList() {
        return recordList;
    }
    
    /**
     * Finds a single literal match from the caret in the requested direction, wrapping once to the
     * other end of the text. It fills searchInfo with the match's forward offsets, the page number
     * and the highlight points, four per box.
     */
    public void find(DisplayContext dispContext, PAN_CtlSearchInfo searchInfo) 
            throws IOException, InterruptedException {

        searchInfo.setFound(false);
        searchInfo.setNumFoundShapes(0);
        
        Pattern regex = null;
        int offset = 0;
        
        // Downward search starts at the mark offset, the end of the current selection, so
        // repeating the search moves past the previous match instead of finding it again.
        if (searchInfo.isDownward()) {
            regex = buildPattern(searchInfo, false);
            getSequence().setBackward(false);
            offset = searchInfo.getStartPos().getMarkOffset();
        } else {
            // Backward search reverses both the pattern and the sequence, so a forward regex scan
            // over the reversed text finds the nearest match before the caret. The caret's start
            // offset is mirrored into reversed coordinates: with 100 characters and a start offset
            // of 30, the scan begins at 70. Math.max keeps the result at zero or above.
            regex = buildPattern(searchInfo, true);
            getSequence().setBackward(true);
            offset = Math.max(0, getSequence().length() - searchInfo.getStartPos().getOffset());
        }
                         
        // The matcher reads the text through charAt, which loads records on demand as the scan
        // advances.
        Matcher matcher = regex.matcher(getSequence());
        boolean found = false;
        
        // The first scan runs from the offset to the end. When it fails and the offset is past
        // zero, a second scan from zero wraps around. When the offset is zero the first scan has
        // already covered everything, so there is no second scan.
        if (offset < getSequence().length())
            found = matcher.find(offset);
        if (!found && offset > 0)
            found = matcher.find(0);
        
        if (found) {
            searchInfo.setFound(true);
            
            searchInfo.setFoundPos(new PAN_CtlCaretPos(searchInfo.getStartPos()));
            searchInfo.getFoundPos().setPage(dispContext.getPageNumber());
            
            int first = 0;
            int last = 0;
            
            if (searchInfo.isDownward()) {
                first = matcher.start();
                last = matcher.end();
            } else {
                // Converts a match in reversed coordinates back to forward offsets. With a text
                // length of 50 and a reversed match at 10..14, first is 50 - 14 = 36 and last is
                // 40.
                int length = matcher.end() - matcher.start();
                first = getSequence().length() - (matcher.start() + length);
                last = first + length;
            }   
            
            searchInfo.getFoundPos().setOffset(first);
            searchInfo.getFoundPos().setMarkOffset(last);
            
            // The highlight uses the match's position in the sequence's current direction;
            // getHighlightPolygon maps reversed positions to glyph indices itself.
            int x0 = matcher.start();
            int n = matcher.end() - x0;
            PAN_CtlPolygon hpoly = getSequence().getHighlightPolygon(x0, n, null);
            
            PAN_CtlPoint[] foundBPoints = null;

            // Exactly npoints entries are copied, so the array holds only the points in use. Each
            // highlight box contributes four points, which is why the shape count divides by four.
            if (hpoly != null && hpoly.npoints > 0) {
                foundBPoints = new PAN_CtlPoint[hpoly.npoints];
                System.arraycopy(hpoly.points, 0, foundBPoints, 0, hpoly.npoints);
            } else
                foundBPoints = new PAN_CtlPoint[0];
            
            searchInfo.setFoundBPoints(foundBPoints);
            searchInfo.setNumFoundShapes(foundBPoints.length / 4);
        }
    }
    
    /**
     * Builds a literal pattern: \Q and \E quote the search text, and whole-word mode wraps it in
     * \b boundaries. For a backward search the text is reversed character by character to match
     * the reversed sequence; "abc" becomes \Qcba\E. Turning off match case adds UNICODE_CASE
     * alongside CASE_INSENSITIVE, so letters outside ASCII also fold.
     */
    private Pattern buildPattern(PAN_CtlSearchInfo searchInfo, boolean backward) {
        int flags = 0;
        if (!searchInfo.getMatchCase()) {
             flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        String searchStr = searchInfo.getSearchString();
        if (backward) {
            StringBuffer buffer = new StringBuffer();
            for (int i = searchStr.length() - 1; i >= 0; --i)
                buffer.append(searchStr.charAt(i));
            searchStr = buffer.toString();
        }
         
        String regex = "\\Q" + searchStr + "\\E";
        if (searchInfo.getMatchWholeWord()) {
            regex = "\\b" + regex + "\\b";
        }
        Pattern pattern = Pattern.compile(regex, flags);
            
        return pattern;
    }
    
    /**
     * Collects every match into result as separate PAN_CtlSearchInfo entries. A null or empty
     * search string selects the click and drag mode, which uses the points in searchInfo.
     * Otherwise the mode matches within each record or across neighbouring records.
     */
    void findAll(DisplayContext dispContext, PAN_CtlSearchInfo searchInfo, List result) throws IOException, InterruptedException {
        String searchStr = searchInfo.getSearchString();
        if (searchStr == null || searchStr.length() == 0) {
            // search by points
            getSequence().setBackward(false);
            getSequence().searchByPoints(dispContext, searchInfo, result);
        } else {
            int flags = 0;
            if (!searchInfo.getMatchCase()) {
                 flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            }
           
            // Unlike find, the search string here is compiled as a regular expression as given,
            // not quoted as a literal.
            Pattern regex = Pattern.compile(searchInfo.getSearchString(), flags); 
            
            // All findAll modes work in forward coordinates, because their offsets are matched
            // against record strings read front to back.
            getSequence().setBackward(false);
            if (searchInfo.isCrossRecords())
                getSequence().searchAcrossRecords(dispContext, regex, searchInfo, result);
            else
                getSequence().searchRecords(dispContext, regex, searchInfo, result);
        }
    }

    
    
    /**
     * Presents the glyph text of all text records as one CharSequence. Character offsets map to
     * text segments through tables filled by build, one entry per segment in the current reading
     * order. A single record cursor and the last loaded record are cached, so consecutive charAt
     * calls in one segment read no records.
     */
    public static class DisplayListCharSequence implements CharSequence {
        private ModelAccessor recordList = null;
        private boolean backward = false;
        /**
         * Total characters over all segments; it is the value of length.
         */
        private int textLength = 0;
        
        /**
         * Number of records that build visited, text-bearing or not; reverseOrder and the reverse
         * cursor use it to mirror record positions.
         */
        private int recordCount = 0;
        /**
         * For each segment, its record's position in the record list. Forward order uses the plain
         * index; backward order uses the mirrored index recordCount - index - 1. These values open
         * cursors and compute how many records to skip.
         */
        private long[] recordOffsets = null;
        /**
         * Number of characters contributed by each segment.
         */
        private long[] recordLengths = null;
        /**
         * Start character offset of each segment in the current reading order. The values ascend,
         * which the linear search in findRecordIndex relies on.
         */
        private long[] reversedOffsets = null;
        private int segmentCount = 0;
        
        /**
         * The value -1 means no record is loaded, which makes the next loadRecordAt open a fresh
         * cursor.
         */
        private int currentIndex = -1;
        /**
         * Kept positioned just past currentRecord; loadRecordAt relies on this when it skips ahead
         * with getOffsetGap.
         */
        private RecordCursor iterator = null;
        private RecordProxy currentRecord = null;
        private GlyphSource textRecord = null;
        /**
         * Running position of the last record read during build.
         */
        private int recordIndex = -1;
        
        public DisplayListCharSequence(ModelAccessor recordList)
            throws IOException, InterruptedException {
           
            this.recordList = recordList;
        
            resetIndex();
        
        }
        
        private ModelAccessor getRecordList() {
            return recordList;
        }
                
        /**
         * Drops the cached record so the next loadRecordAt opens a new cursor. It is called after
         * the tables change and before walks that must not depend on an earlier cursor position.
         */
        private void resetIndex() {
            currentIndex = -1;
        }
        
        /**
         * Reads every record in list order and lets each one report its text to an offset tracker.
         * It then copies the tracker's segment tables, which are always in forward order, and
         * mirrors them when the sequence is currently backward.
         */
        public void build()
            throws IOException, InterruptedException {
            ModelAccessor recordList = getRecordList();

            // Get an iterator to the text records in the display list.
            RecordCursor iterator = recordList.getIterator(0);
            // With no cursor the method returns and every table keeps its previous contents. On a
            // first build segmentCount stays 0, so the searches return at once.
            if (iterator == null)
                return;
                
            RecordOffsetTracker offsetTracker = new RecordOffsetTracker(this);
            recordIndex = -1;
            
            while (iterator.hasNext()) {
                RecordProxy proxy = iterator.next();
                ReadContext readContext = recordList.getReadContext(proxy);
                MetaRecord metaRecord = recordList.readRecord(proxy, readContext);
                
                ++recordIndex;
                
                // Each record adds its text, if it has any, to the tracker, which assigns the
                // character offsets and lengths of the segments.
                metaRecord.collectText(offsetTracker);
                
                // The tracker may ask for records after this one to be skipped. The cursor and
                // recordIndex advance together, so the index keeps matching the cursor: after
                // record 5 with 2 pending, records 6 and 7 are skipped and the next read is 8.
                int deltaAfterNil = offsetTracker.takePending();
                if (deltaAfterNil > 0) {
                    iterator.skip(deltaAfterNil);
                    recordIndex += deltaAfterNil;
                }
            }
            
            segmentCount = offsetTracker.size();
            recordOffsets = offsetTracker.getOffsets();
            recordLengths = offsetTracker.getSizes();
            reversedOffsets = offsetTracker.getIndices();
            textLength = offsetTracker.getPosition();
            // recordIndex is the position of the last record visited, so adding one gives the
            // count of records visited.
            recordCount = recordIndex + 1;
            
            resetIndex();
            
            if (isBackward())
                reverseOrder();
        }
        
        
        /**
         * The tables are mirrored only when the direction actually changes. Calling twice with the
         * same value keeps them consistent, and calling with the other value twice restores the
         * original order.
         */
        void setBackward(boolean backward) {
            if (backward != isBackward()) {
                reverseOrder();
            }
            this.backward = backward;
        }
        
        boolean isBackward() {
            return backward;
        }
        
        int getRecordIndex() {
            return recordIndex;
        }
        
        
        /**
         * Reads each segment's record again, in the current order, and returns its glyph
         * characters as one string per segment. It returns null when there is no text or no
         * cursor.
         */
        String[] collectTexts() throws IOException {
            ModelAccessor recordList = getRecordList();
            
            if (segmentCount <= 0)
                return null;
            
            // Get an iterator to the text records in the display list.
            int i = 0;
            RecordCursor iterator = null;
            if (!isBackward())
                 iterator = recordList.getIterator((int)recordOffsets[i]);
            else 
                iterator = recordList.getReverseIterator(recordCount - (int)recordOffsets[i] - 1);
            if (iterator == null) {
                return null;
            }
                
            
            List strings = new ArrayList();
            for (; i < segmentCount; ++i) {
                // The cursor sits just past the previous segment's record, so only the records in
                // between are skipped. With segment records at positions 3 and 7, three records
                // are skipped and next returns record 7.
                long skipping = (i > 0 ? getOffsetGap(i - 1, i) : 0);
                iterator.skip((int)skipping);
                if (!iterator.hasNext())
                    throw new InternalError("Iterator should not encounter end");
                  
                // Dive into the record.
                RecordProxy proxy = iterator.next();
                ReadContext readContext = recordList.getReadContext(proxy);
                GlyphSource glyphSource 
                    = (GlyphSource)recordList.readRecord(proxy, readContext);
                
                // Add the record's string value to the string collection.
                strings.add(new String(glyphSource.getChars(), 0, 
                    glyphSource.getGlyphCount()));
            }
            
            resetIndex();
            
            String[] array = (String[])strings.toArray(new String[0]);
            
            return array;
        }
        
        /**
         * Returns four corner points for each segment that the character range touches, in the
         * sequence's current direction. It is built the same way as getHighlightPolygon but
         * without merging boxes.
         */
        PAN_CtlPoint[] getRangePoints(int offset, int length)
                throws IOException, InterruptedException {
            // Range check arguments.
            if (offset < 0 || offset >= length() || length < 0 ||
                offset + length > length()) {
                throw new IndexOutOfBoundsException();    
            }
            List boundingPoints = new ArrayList();
            int previousIndex = -1;
            
            // Iterate over the length of the range.
            for (int position = offset, remaining = length; position < offset + length; ++position) {
                loadRecordAt(position);
                int index = getCurrentIndex();
                // Each segment is measured once, on its first position in the range; that first
                // visit already covers every remaining character of the range within the segment.
                if (index == previousIndex)
                    continue;
                int index0 = 0;
                int index1 = 0;
                
                // Forward: the glyph range runs from the position within the segment to the end of
                // the range, clipped to the glyph count. Backward: reversed positions count from
                // the record's end. With a 5-glyph record starting at 0, position 1 and 2
                // remaining, reversed characters 1 and 2 are glyphs 3 and 2, so the range is [2,
                // 4).
                if (!isBackward()) {
                    index0 = (int)(position - getRecordOffset());
                    index1 = index0 + remaining;
                    if (index1 > textRecord.getGlyphCount())
                        index1 = textRecord.getGlyphCount();
                } else {
                    index1 = (int)(getRecordLength() - (position - getRecordOffset()));
                    index0 = index1 - remaining;
                    if (index0 < 0) {
                        index0 = 0;
                    }
                }
                
                PAN_CtlPolygon polygon = null;
                // The context transform is looked up by the record's kind and may be null; the
                // polygon builders treat null as no extra transform.
                int recordType = currentRecord.getRecordKind();
                ContextState contextState = 
                    getRecordList().getContextState(recordType);
                
                Transform2D transform = null;
                if (contextState != null)
                    transform = contextState.getTransform();
                // index0 and index1 are passed as the start index and the exclusive end index of
                // the glyphs to measure.
                if (textRecord instanceof TextRecord2) {
                    polygon = getTextRecordPolygon(
                        (TextRecord2)textRecord, index0, index1, transform);
                } else if (textRecord instanceof TextRecord) {
                    polygon = getRotatedPolygon((TextRecord)textRecord, 
                        index0, index1, transform);
                } else if (textRecord instanceof StringRecord) {
                    polygon = getBoxPolygon((StringRecord)textRecord, transform);
                } else {
                    throw new InternalError("DisplayListCharSequence.getFoundContourPoints: unrecognized m_textRec type " + textRecord.getClass().getName());
                }
                
                // Only the first four points are taken, one oriented box per segment.
                if (polygon != null) {
                    for (int i = 0; i < 4; ++i) {
                        boundingPoints.add(polygon.getPoint(i));
                    }
                }
                
                previousIndex = index;
                // remaining shrinks by the glyphs just covered, so the next segment measures only
                // what is left of the range.
                remaining -= index1 - index0;
            }
            return (PAN_CtlPoint[])boundingPoints.toArray(new PAN_CtlPoint[0]);
        }
        
        
        
        /**
         * CharSequence.charAt cannot throw checked exceptions, so a failed record load is rethrown
         * as InternalError.
         */
        public char charAt(int index) {
            // Range check the index.
            if (index < 0 || index >= length())
                throw new IndexOutOfBoundsException();
        
            // Load the appropriate text record.
            try {
                loadRecordAt(index);
            } catch (IOException exc) {
                throw new InternalError("DisplayListCharSequence.charAt:  loadTextRecord failed");
            }
            
            // Backward reading counts from the segment's end. For a 5-character segment starting
            // at 10, sequence index 11 is offset 1 and reads array element 5 - 1 - 1 = 3.
            long offset = index - getRecordOffset();
            if (isBackward())
                offset = getRecordLength() - offset - 1;
            
            return textRecord.getChars()[(int)offset];
        }
        
        public int length() {
            // Total length of the text records in the display list.
            return textLength;
        }
        
        public CharSequence subSequence(int start, int end) {
            throw new java.lang.UnsupportedOperationException(
                "DisplayListCharSequence.subSequence(int,int) is not implemented.");
        }
        
        public String toString() {
            throw new java.lang.UnsupportedOperationException(
                "DisplayListCharSequence.toString() is not implemented.");
        }
        
        /**
         * Searches each segment's text on its own, so a match never spans two records. One result
         * entry is added per match that yields a polygon, and searchInfo gets the result count and
         * found flag.
         */
        void searchRecords(DisplayContext dispContext, Pattern regex, PAN_CtlSearchInfo searchInfo, List result) 
            throws IOException, InterruptedException {
            
            searchInfo.setFound(false);
            searchInfo.setNumFoundShapes(0);
            
            ModelAccessor recordList = getRecordList();
            
            if (segmentCount <= 0)
                return;
            
            // Get an iterator to the text records in the display list.
            RecordCursor iterator = recordList.getIterator((int)recordOffsets[0]);
            if (iterator == null)
                return;
            
            for (int seg = 0; seg < segmentCount; ++seg) {
                long skipping = (seg > 0 ? getOffsetGap(seg - 1, seg) : 0);
                iterator.skip((int)skipping);
                if (!iterator.hasNext())
                    throw new InternalError("Iterator should not encounter end");
                
                // Dive into the record.
                RecordProxy proxy = iterator.next();
                ReadContext readContext = recordList.getReadContext(proxy);
                GlyphSource glyphSource 
                    = (GlyphSource)recordList.readRecord(proxy, readContext);
                
                // The string holds only the record's glyphs; match offsets are therefore glyph
                // indices within this record, which the polygon builders take directly.
                String searchStr = new String(glyphSource.getChars(), 0, 
                    glyphSource.getGlyphCount());
                    
                Matcher matcher = regex.matcher(searchStr);
                boolean allowMore = true;
                while (matcher.find()) {
                    int x0 = matcher.start();
                    int x1 = matcher.end();
                    
                    int recordType = proxy.getRecordKind();
                    ContextState contextState = 
                        getRecordList().getContextState(recordType);
                    
                    Transform2D transform = null;
                    if (contextState != null)
                        transform = contextState.getTransform();
                    
                    PAN_CtlPolygon polygon = null;
                    
                    if (glyphSource instanceof TextRecord2) {
                        polygon = getTextRecordPolygon(
                            (TextRecord2)glyphSource, x0, x1, transform);
                    } else if (glyphSource instanceof TextRecord) {
                        polygon = getRotatedPolygon((TextRecord)glyphSource, 
                            x0, x1, transform);
                    } else if (glyphSource instanceof StringRecord) {
                        polygon = getBoxPolygon((StringRecord)glyphSource, transform);
                        allowMore = false;
                    }
                    
                    if (polygon == null)
                        continue;
                    
                    result.add(makeFoundInfo(searchStr.substring(x0, x1), polygon, searchInfo.getMatchCase()));
                    
                    if (!allowMore)
                        break;
                }
            }
            
            searchInfo.setNumFoundShapes(result.size());
            searchInfo.setFound(result.size() > 0);
        }
            
        /**
         * Wraps one match as a found-state PAN_CtlSearchInfo. It carries the matched text, the
         * match-case flag and the polygon's points, with one shape per four points.
         */
        private PAN_CtlSearchInfo makeFoundInfo(String foundStr, PAN_CtlPolygon polygon, boolean matchCase) {
            PAN_CtlSearchInfo result = new PAN_CtlSearchInfo(foundStr, false, 
                            false, false, matchCase, false);
            // The points are new objects in a new array, not the polygon's own objects, so later
            // reuse of the polygon does not change entries already in the result list.
            PAN_CtlPoint[] foundBPoints = new  PAN_CtlPoint[polygon.npoints];
        
            for (int i = 0; i < foundBPoints.length; ++i)
                foundBPoints[i] = new PAN_CtlPoint(polygon.points[i]);
            result.setFoundBPoints(foundBPoints);
            result.setNumFoundShapes(foundBPoints.length / 4);
                
            result.setFound(true);
            
            return result;
        }
            
        /**
         * Searches for matches that may span up to the cross-records limit of consecutive
         * segments. Record strings are gathered one by one; after each is added,
         * matchAcrossBoundary tries the newest strings and consumes the text up to its last match.
         */
        void searchAcrossRecords(DisplayContext dispContext, Pattern regex, PAN_CtlSearchInfo searchInfo, List result) 
            throws IOException, InterruptedException {
                
            searchInfo.setFound(false);
            searchInfo.setNumFoundShapes(0);
            
            ModelAccessor recordList = getRecordList();
            
            if (segmentCount <= 0)
                return;
            
            // Get an iterator to the text records in the display list.
            RecordCursor iterator = recordList.getIterator((int)recordOffsets[0]);
            if (iterator == null)
                return;
            
            // Largest number of trailing record strings joined into one search string; a limit of
            // 0 or less means nothing is ever searched.
            int crossLimit = searchInfo.getCrossRecordsLimit();
            int nSkipped = 0;
            // Record strings not yet consumed by a match. nSkipped is the sequence offset of the
            // first character of the first entry.
            List recordStr = new ArrayList();
            
            for (int seg = 0; seg < segmentCount; ++seg) {
                long skipping = (seg > 0 ? getOffsetGap(seg - 1, seg) : 0);
                iterator.skip((int)skipping);
                if (!iterator.hasNext())
                    throw new InternalError("Iterator should not encounter end");
                
                // Dive into the record.
                RecordProxy proxy = iterator.next();
                ReadContext readContext = recordList.getReadContext(proxy);
                GlyphSource glyphSource = 
                    (GlyphSource)recordList.readRecord(proxy, readContext);
                
                recordStr.add(new String(glyphSource.getChars(), 0, 
                    glyphSource.getGlyphCount()));
      
                // try to find string across records
                int skipped = matchAcrossBoundary(regex, recordStr, crossLimit, nSkipped, result);
                nSkipped += skipped;
            }  
            searchInfo.setNumFoundShapes(result.size());
            searchInfo.setFound(result.size() > 0);
        }
            
        /**
         * Joins the newest strings backward, one at a time, up to crossLimit strings. At the first
         * join that contains a match, every match in it is reported with sequence offsets, the
         * consumed text is dropped, and the count of consumed characters is returned. It returns 0
         * when no join matches, and the strings stay for the next call.
         */
        private int matchAcrossBoundary(Pattern regex, List recordStr, int crossLimit, int nSkipped, List result) 
                throws IOException, InterruptedException {
                
            int lastEnd = -1;
            String searchStr = "";
            int lastRecEnd = 0;
            PAN_CtlPolygon reusedPolygon = null;
            
            // Match case is read back from the compiled flags, so the result entries record the
            // same setting the pattern was built with.
            boolean matchCase = ((regex.flags() & Pattern.CASE_INSENSITIVE) == 0);
            
            // With five pending strings and a limit of 3, the joins tried are string 4, then 3..4,
            // then 2..4. Matches inside the newest string are found before any that span a
            // boundary.
            for (int i = recordStr.size() - 1; i >= Math.max(0, recordStr.size() - crossLimit); --i) {
                String loStr = (String)recordStr.get(i);
                searchStr = loStr + searchStr;
                
                Matcher matcher = regex.matcher(searchStr);
                while (matcher.find()) {
                    // lastRecEnd is the total length of the strings before the join's first
                    // string, so lastRecEnd + start is a match's offset from the first pending
                    // string. It is computed once, on the first match.
                    if (lastEnd == -1) {
                        // the first time we're in this record 
                        for (int j = 0; j < i; ++j)
                            lastRecEnd += ((String)recordStr.get(j)).length();
                    }
                    
                    int start = matcher.start();
                    lastEnd = matcher.end();
                    
                    // nSkipped turns the offset into a sequence offset. The same polygon object is
                    // reused for every match, which makeFoundInfo's fresh points make harmless.
                    reusedPolygon = getHighlightPolygon(nSkipped + lastRecEnd + start, lastEnd - start, reusedPolygon);
                    
                    if (reusedPolygon != null) 
                        result.add(makeFoundInfo(searchStr.substring(start, lastEnd), reusedPolygon, matchCase));
                }
                // Only the first matching record should be handled
                if (lastEnd != -1) {
                    // Worked example: with strings "ab" and "cd", the join "abcd" matches "bc" at
                    // 1..3 with lastRecEnd 0. The list becomes just "d" and 3 is returned, so the
                    // caller's nSkipped puts "d" at offset 3.
                    recordStr.clear();

                    // check if there are characters after last match in 
                    // the current record  
                    if (lastEnd < searchStr.length())
                        recordStr.add(searchStr.substring(lastEnd));
                        
                    return lastRecEnd + lastEnd;
                }                 
            }
            
            return 0;
        } 
            
        /**
         * Turns mouse points into a selected character range. bPoints[0].x is the hit distance
         * limit, and bPoints[1] and bPoints[2] are the press and release locations. Two points
         * place a caret; three points that are the same object select a word; more than three
         * select a line; three distinct points select from press to release.
         */
        void searchByPoints(DisplayContext dispContext, PAN_CtlSearchInfo searchInfo, List result) 
                throws IOException, InterruptedException { 
                                    
            searchInfo.setFound(false);
            searchInfo.setNumFoundShapes(0);
            
            PAN_CtlPoint[] bPoints = searchInfo.getFoundBPoints(); 
            
            if (bPoints == null || bPoints.length < 2)
                return;
                
            ModelAccessor recordList = getRecordList(); 
            
            if (segmentCount <= 0)
                return;
                
            PAN_CtlPoint ptrLoc = bPoints[0];
            PAN_CtlPoint startLoc = bPoints[1];            
            PAN_CtlPoint endLoc = bPoints.length > 2 ? bPoints[2] : startLoc;
            
            int start = -1;
            int end = -1;
            
            boolean oneClick = bPoints.length == 2; 
            // The double-click test compares the two point objects by reference, not by
            // coordinates.
            boolean twoClicks = (bPoints.length == 3) && (bPoints[1] == bPoints[2]);
            boolean multiClick = bPoints.length > 3;
            
            PointMatcher pm = new PointMatcher(recordList);
            // The first point's x coordinate serves as the largest distance at which a glyph
            // counts as hit.
            pm.setMaxDistance(ptrLoc.x);
            
            int pos = -1;
            
            // Caret mode: a hit on a character's trailing half moves the caret to the next
            // character, unless it is the last one. The one-character range at the caret is then
            // reported.
            if (oneClick) {
                pos = findNearestIndex(dispContext, pm, startLoc);
                
                start = decodeIndex(pos);
                if (start < 0) 
                    return;
                if (!isStartEdge(pos) && start < length() -1) 
                    ++start;
                addFoundRange(dispContext, start, start, result);
                                    
                searchInfo.setNumFoundShapes(result.size());
                searchInfo.setFound(result.size() > 0);
                return;
            } else if (twoClicks || multiClick) {

                // Word and line mode expand from the hit character outward. findStart and findEnd
                // stop at a gap or a missing glyph only when wordOnly is true, and always stop at
                // a line break.
                pos = findNearestIndex(dispContext, pm, startLoc);
                if (decodeIndex(pos) < 0)
                    return;

                start = findStart(decodeIndex(pos), twoClicks);
                end = findEnd(decodeIndex(pos), twoClicks);
                
                if (start < 0 || end < 0 || start > end)
                    return;
                
                addFoundRange(dispContext, start, end, result);
                                
                searchInfo.setNumFoundShapes(result.size());
                searchInfo.setFound(result.size() > 0);
                return;
            }               
                       
            // Drag mode: the press point keeps the hit distance limit; when the release differs,
            // it is always resolved, with no limit and preferring the end.
            pos = findNearestIndex(dispContext, pm, startLoc);            
            start = decodeIndex(pos);
            boolean startEdge = isStartEdge(pos);
            
            boolean endEdge = startEdge; 
            
            if (!startLoc.equals(endLoc)) {
                pm.setMaxDistance(Double.MAX_VALUE);                
                pm.setPreferEnd(true);            
                pos = findNearestIndex(dispContext, pm, endLoc);            
                end = decodeIndex(pos);
                endEdge = isStartEdge(pos);
            } else end = start;
                
            if (start < 0 || end < 0)
                return;
                
            // Press and release on the same character select it only when they fall on different
            // halves of it; otherwise nothing is reported.
            if (start == end) {
                // special case: target the space or text-pointer is in
                if (startEdge != endEdge) {
                    addFoundRange(dispContext, start, start, result);
                    searchInfo.setNumFoundShapes(result.size());
                    searchInfo.setFound(result.size() > 0);
                }
                return;
            }
                    
            // Half-covered end characters are excluded. Pressing on the trailing half of 3 and
            // releasing on the leading half of 8 selects 4..7. A right-to-left drag is adjusted
            // the same way and then swapped.
            if (start < end) {
                if (!startEdge)
                    ++start;
                if (endEdge)
                    --end;
            } else {
                if (startEdge)
                    --start;
                if (!endEdge)
                    ++end;
                int tmp = start;
                start = end;
                end = tmp;
            }
                
            addFoundRange(dispContext, start, end, result);
                    
            searchInfo.setNumFoundShapes(result.size());
            searchInfo.setFound(result.size() > 0);           
        }   
            
        /**
         * end is inclusive, so the length is end - start + 1. Any failure is logged and that range
         * adds nothing, so the caller's other results are kept.
         */
        private void addFoundRange(DisplayContext dispContext, int start, int end, List result)
                throws IOException, InterruptedException {
            try {
                PAN_CtlPolygon polygon = getHighlightPolygon(start, end - start + 1, null);
                result.add(makeFoundInfo(extractText(start, end - start + 1), polygon, true));
            } catch(Exception e) {
                // proceed further
                Messages.error("Error while collecting text! ", e);
            }
        }
            
        /**
         * Rebuilds readable text for a forward range from glyph geometry. Spaces and line breaks
         * are inserted where consecutive glyphs are far apart or lie on different lines, since the
         * records may not hold them.
         */
        private String extractText(int offset, int length) 
                throws IOException, InterruptedException {
                
            if (offset < 0 || offset >= length() || length < 0 || offset + length > length()) {
                throw new IndexOutOfBoundsException();    
            }
            
            int numHits = 0;
            double avgWidth = 0;
            StringBuffer result = new StringBuffer();
            PAN_CtlPoint tmpPoint = new PAN_CtlPoint();
            
            
            boolean prevHasLine = false;
            boolean hasLine = false;
            
            PAN_Line prevLine = new Pan2DLine();
            PAN_Line line = new Pan2DLine();
            
            for (int position = offset; position < offset + length; ++position) {
                loadRecordAt(position);
                                
                // Offsets are taken in forward order, which the findAll modes set before calling
                // here.
                int index0 = (int)(position - getRecordOffset());
                if (index0 < 0) 
                    index0 = 0;

                // Each position measures a single glyph, [index0, index0 + 1).
                int index1 = Math.min(index0 + 1, textRecord.getGlyphCount());
                    
                Transform2D transform = getTransformAt(currentRecord.getRecordKind());
                
                if (textRecord instanceof TextRecord2) {
                    hasLine = fillTextLine((TextRecord2)textRecord, index0, index1, transform, line);
                } else if (textRecord instanceof TextRecord) {
                    hasLine = fillRotatedLine((TextRecord)textRecord, index0, index1, transform, line);
                } else if (textRecord instanceof StringRecord) {
                    result.append("\n");
                    position += ((StringRecord)textRecord).getGlyphCount() - 1;
                    hasLine = false;
                }
                
                if (hasLine) {
                    // Running mean of glyph line lengths: the first glyph sets it, and glyphs of
                    // length 4 then 6 give (4 * 1 + 6) / 2 = 5.
                    if (avgWidth == 0)
                        avgWidth = line.getLength();
                    else 
                        avgWidth = (avgWidth * numHits + line.getLength()) / (numHits + 1);
                    ++numHits;
                }
                
                // When both glyphs have lines, a glyph not continuing the previous line starts a
                // new line of text. On the same line, a space goes in if the last output character
                // is not blank, the glyph starts outside the previous glyph's extent, and the gap
                // exceeds half the mean width.
                if (prevHasLine && hasLine && result.length() > 0) {
                    if (isContinuation(prevLine, line)) {
                        char lastSymbol = result.charAt(result.length() - 1);
                        if (!Character.isSpaceChar(lastSymbol)
                                && !Character.isWhitespace(lastSymbol)
                                && !prevLine.contains(prevLine.project(line.p1, tmpPoint)) 
                                && prevLine.p2.offset(line.p1).norm() > avgWidth * 0.5) {
                            result.append(" ");
                        }
                    } else result.append("\n");
                        
                    
                }
                
                try {
                    char symbol = textRecord.getChars()[index0];
                    // Characters undefined in Unicode or ignorable in identifiers are dropped from
                    // the output.
                    if (Character.isDefined(symbol) && !Character.isIdentifierIgnorable(symbol))
                        result.append(symbol);
                } catch (Exception e) {
                    // proceed further
                    Messages.error("Error while appending found text! ", e);
                }
                
                // prevLine moves on only for glyphs with a line, so outline-less characters such
                // as spaces do not break the comparison of the glyphs around them.
                if (hasLine) {
                    prevHasLine = hasLine;
                    prevLine.setLine(line);
                }                    
            }
            
            return result.toString();
        }
                
        /**
         * Returns the context transform for a record kind, or null when there is no context state
         * for that kind.
         */
        private Transform2D getTransformAt(int type) throws IOException {
            ContextState contextState = 
                getRecordList().getContextState(type);
            Transform2D transform = null;
            if (contextState != null)
                transform = contextState.getTransform();
            return transform;
        }    
            
        /**
         * Walks back from pos to the first character of its word (wordOnly) or its line. It stops
         * after a character on another line, after a wide gap or missing glyph in word mode, or at
         * a StringRecord. It returns 0 when it reaches the start of the text.
         */
        private int findStart(int pos, boolean wordOnly) throws IOException, InterruptedException {
                    
            if (pos < 0 || pos >= length()) {
                throw new IndexOutOfBoundsException();    
            }
        
            int index0 = 0;
            int index1 = 0;
            
            // Starting from a fresh cursor means the backward walk re-opens the cursor whenever it
            // crosses into an earlier segment.
            resetIndex();
            
            int numHits = 0;
            double avgWidth = 0;
            
            boolean prevHasLine = false;
            boolean hasLine = false;
                        
            PAN_CtlPoint tmpPoint = new PAN_CtlPoint();
            PAN_Line prevLine = new Pan2DLine();
            PAN_Line line = new Pan2DLine();
            
            
            for (int position = pos; position >= 0; --position) {
                                
                loadRecordAt(position);
                
                index0 = (int)(position - getRecordOffset());
               
                index1 = Math.min(index0 + 1, textRecord.getGlyphCount());
                
                Transform2D transform = getTransformAt(currentRecord.getRecordKind());

                
                // In word mode a glyph with no line, such as a space without an outline, ends the
                // word, so the word starts just after it.
                if (textRecord instanceof TextRecord2) {
                    hasLine = fillTextLine((TextRecord2)textRecord, index0, index1, transform, line);
                    if (!hasLine && wordOnly)
                        return position + 1;
                } else if (textRecord instanceof TextRecord) {
                    hasLine = fillRotatedLine((TextRecord)textRecord, index0, index1, transform, line);
                    if (!hasLine && wordOnly)
                        return position + 1;
                } else if (textRecord instanceof StringRecord) {
                    return position;
                }
                
                if (hasLine) {
                    if (avgWidth == 0)
                        avgWidth = line.getLength();
                    else 
                        avgWidth = (avgWidth * numHits + line.getLength()) / (numHits + 1);
                    ++numHits;
                }
                    
                if (!prevHasLine || !hasLine) {
                    // the first character or a space character
                } else {
                    // Here line is the earlier glyph and prevLine the later one; a break between
                    // them means the selection starts at the later glyph.
                    if (!isContinuation(prevLine, line))
                        return position + 1;
                            
                    // The gap is measured from the earlier glyph's end to the later glyph's start
                    // and compared with half the running mean glyph width.
                    if (wordOnly && !line.contains(line.project(prevLine.p1, tmpPoint)) 
                            && line.p2.offset(prevLine.p1).norm() > avgWidth * 0.5) {
                        return position + 1;   
                    }
                }  
                if (hasLine) {
                    prevHasLine = hasLine;
                    prevLine.setLine(line);
                }   
            }
                    
            return 0;
        }
            
        /**
         * Mirror of findStart, walking forward from pos to the last character of the word or line.
         * It returns length() - 1 when the text ends first.
         */
        private int findEnd(int pos, boolean wordOnly) 
            throws IOException, InterruptedException {
                                    
            if (pos < 0 || pos >= length()) {
                throw new IndexOutOfBoundsException();    
            }
        
            int index0 = 0;
            int index1 = 0;
            
            PAN_CtlPoint tmpPoint = new PAN_CtlPoint();
            
            int numHits = 0;
            double avgWidth = 0;
            
            boolean prevHasLine= false;
            boolean hasLine= false;
            PAN_Line prevLine = new Pan2DLine();
            PAN_Line line = new Pan2DLine();
            
            for (int position = pos; position < length(); ++position) {
                                
                loadRecordAt(position);
                
                index0 = (int)(position - getRecordOffset());
              
                index1 = Math.min(index0 + 1, textRecord.getGlyphCount());
                
                Transform2D transform = getTransformAt(currentRecord.getRecordKind());

                if (textRecord instanceof TextRecord2) {
                    hasLine = fillTextLine((TextRecord2)textRecord, index0, index1, transform, line);
                    if (!hasLine && wordOnly)
                        return position - 1;
                } else if (textRecord instanceof TextRecord) {
                    hasLine = fillRotatedLine((TextRecord)textRecord, index0, index1, transform, line);
                    if (!hasLine && wordOnly)
                        return position - 1;
                } else if (textRecord instanceof StringRecord) {
                    // A StringRecord ends the range at its last character. With the record
                    // starting at 10, position 12 (index0 2) and 5 glyphs, the result is 12 - 2 +
                    // 5 - 1 = 14.
                    return position - index0 + ((StringRecord)textRecord).getGlyphCount() - 1;
                }
                
                if (hasLine) {
                    if (avgWidth == 0)
                        avgWidth = line.getLength();
                    else 
                        avgWidth = (avgWidth * numHits + line.getLength()) / (numHits + 1);
                    ++numHits;
                }
                
                if (!prevHasLine || !hasLine) {
                    // the first character or a space character
                } else {
                    if (!isContinuation(prevLine, line))
                        return position - 1;
                            
                    if (wordOnly && !prevLine.contains(prevLine.project(line.p1, tmpPoint)) 
                            && prevLine.p2.offset(line.p1).norm() > avgWidth * 0.5) {
                        return position - 1;   
                    }
                }  
                if (hasLine) {
                    prevHasLine = hasLine;
                    prevLine.setLine(line);
                }   
            }
            
            return length() - 1;
        }
    
        /**
         * The default tolerance of a quarter of line1's length is used for word and line
         * detection; highlight merging passes a much tighter one.
         */
        private boolean isContinuation(PAN_Line line1, PAN_Line line2) {
            return isContinuation(line1, line2, .25);     
        }
        
        private boolean isContinuation(PAN_Line line1, PAN_Line line2, double tolerance) {
            if (line1 == null || line2 == null)
                return false;
                    
            // line2 continues line1 when line2's start lies within tolerance times line1's length
            // of its projection onto line1. For a 10-unit line1 and a tolerance of .25, the limit
            // is 2.5.
            return line1.project(line2.p1, null).offset(line2.p1).norm() 
                    < line1.getLength() * tolerance;
        }
               
        
        /**
         * Hit-tests every text record against xy and keeps the closest hit. The result encodes the
         * character's sequence offset and the hit half through encodeIndex; an exact hit ends the
         * scan early. With no hit it returns -2, which decodes to -1.
         */
        private int findNearestIndex(DisplayContext dispContext, PointMatcher pm, PAN_CtlPoint xy) 
            throws IOException, InterruptedException {
                    
            pm.setPoint(xy);
                  
            // Locate the first text record.
            int offset = (int)recordOffsets[0];
            double distance = Double.MAX_VALUE;
            int numChars = 0;
            // Get an iterator to the text records in the display list.
            RecordCursor iterator = getRecordList().getIterator(offset);
            int index = -1;
            boolean atEnd = true;
            
            for (int i = 0; i < segmentCount; ++i) {
                long skipping = (i > 0 ? getOffsetGap(i - 1, i) : 0);
                iterator.skip((int)skipping);
                if (!iterator.hasNext())
                    throw new InternalError("Iterator should not encounter end");
                
        
                RecordProxy recordProxy = iterator.next();
                ReadContext readContext = getRecordList().getReadContext(recordProxy);

                MetaRecord metaRecord = getRecordList().readRecord(recordProxy, readContext);
                
                if (!(metaRecord instanceof GlyphSource))
                    continue;
                
                GlyphSource glyphSource = (GlyphSource)metaRecord;
                
                ((MetaRecord)glyphSource).hitTest(pm);
                int index2 = pm.getIndex();
                // A hit counts only when the matcher reports an index and the distance beats the
                // best so far, so on equal distances the earlier record wins.
                if (index2 != -1 && pm.getDistance() < distance) {
                    distance = pm.getDistance();
                    index = numChars + index2;
                    atEnd = pm.isLeadingEdge();
                    if (pm.getDistance() == 0.0)
                        break;
                }
                
                // numChars is the sequence offset of the next record's first character, turning
                // record-relative indices into sequence offsets.
                numChars += glyphSource.getGlyphCount();
            }
            
            return encodeIndex(index, atEnd);
        }
        
        /**
         * Packs the index and edge into one int: even for the leading edge, odd for the trailing.
         * Character 5 hit on its trailing half becomes 11.
         */
        private int encodeIndex(int index, boolean atEnd) {
            return 2 * index + (atEnd ? 0 : 1);    
        }
        
        private int decodeIndex(int pos) {
            // Integer division drops the edge bit: 11 gives 5, and -2 gives -1 for no hit.
            return pos / 2;
        }
        private boolean isStartEdge(int pos) {
            return pos % 2 == 0;
        }

        /**
         * Builds highlight boxes for a range in the current direction. Each segment gives a box;
         * consecutive boxes on one straight line with equal slant are merged, and each merged run
         * becomes one four-point box with a small margin. The result has four points per run. A
         * polygon passed in is emptied and reused.
         */
        private PAN_CtlPolygon getHighlightPolygon(int offset, int length, PAN_CtlPolygon reusedPolygon) 
                throws IOException, InterruptedException {
                    
            if (offset < 0 || offset >= length() || length < 0 || offset + length > length()) {
                throw new IndexOutOfBoundsException();    
            }
            
            if (reusedPolygon == null)
                reusedPolygon = new PAN_CtlPolygon();
            else
                reusedPolygon.npoints = 0;
            
            resetIndex();
            
            PAN_CtlPolygon curPolygon = null;
            
            boolean prevHasLine = false;
            boolean hasLine = false;
            
            PAN_Line prevLine = new Pan2DLine();
            PAN_Line line = new Pan2DLine();
            double prevAngle = 0.0;
         
            int previousIndex = -1;
            
            
            for (int position = offset, remaining = length; position < offset + length; ++position) {
                loadRecordAt(position);
                int index = getCurrentIndex();
                if (index == previousIndex)
                    continue;
                    
                int index0 = 0;
                int index1 = 0;
                
                // Same mapping as getRangePoints: forward ranges clip at the glyph count, and
                // backward ranges count back from the record's end and clip at zero.
                if (!isBackward()) {
                    index0 = (int)(position - getRecordOffset());
                    index1 = Math.min(index0 + remaining, textRecord.getGlyphCount());
                } else {
                    index1 = (int)(getRecordLength() - (position - getRecordOffset()));
                    index0 = Math.max(0, index1 - remaining);
                }
                      
                PAN_CtlPolygon newPolygon = null;
                int recordType = currentRecord.getRecordKind();
                ContextState contextState 
                    = getRecordList().getContextState(recordType);
                
                Transform2D transform = null;
                if (contextState != null)
                    transform = contextState.getTransform();
                
                double angle = 0.0;
                // Each record type gives its box, and the TextRecord2 and TextRecord types also
                // give the line of the first glyph in the range. Only TextRecord2 has a slant; the
                // other types use 0.
                if (textRecord instanceof TextRecord2) {
                    newPolygon = getTextRecordPolygon(
                        (TextRecord2)textRecord, index0, index1, transform);
                    hasLine = fillTextLine((TextRecord2)textRecord, index0, index1, transform, line);
                    angle = ((TextRecord2)textRecord).getSlant();
                } else if (textRecord instanceof TextRecord) {
                    newPolygon = getRotatedPolygon((TextRecord)textRecord, 
                        index0, index1, transform);
                    hasLine = fillRotatedLine((TextRecord)textRecord, index0, index1, transform, line);
                    angle = 0.0;
                } else if (textRecord instanceof StringRecord) {
                    newPolygon = getBoxPolygon((StringRecord)textRecord, transform);
                    hasLine = false;
                    angle = 0.0;
                }
                
                if (newPolygon != null) {
                    boolean handled = false;
                    
                    // Boxes merge only when both have lines, the slants are equal and the new line
                    // continues the run's first line within .001 of its length. prevLine is not
                    // updated on a merge, so the whole run is compared against its first segment.
                    if (hasLine && prevHasLine && angle == prevAngle && isContinuation(prevLine, line, .001)) {
                        curPolygon.addPolygon(newPolygon);    
                        handled = true;
                    }
                    if (!handled) {
                        // A box that cannot merge closes the current run: the run is refitted as
                        // one box with a margin and appended, and the new box starts the next run.
                        if (curPolygon != null) {
                            expandPolygon(curPolygon, true);
                            reusedPolygon.addPolygon(curPolygon);
                        }
                        // start new polygon
                        curPolygon = newPolygon;
                        prevHasLine = hasLine;
                        prevLine.setLine(line);
                        prevAngle = angle;
                    }
                }
                
                previousIndex = index;
                remaining -= index1 - index0;
            }            
            
            // The last run is still open when the loop ends, so it is flushed here.
            if (curPolygon != null) {
                expandPolygon(curPolygon, true);
                reusedPolygon.addPolygon(curPolygon);    
            }
                
            return reusedPolygon;      
        }
        
        
        /**
         * Replaces a polygon with the smallest box around all its points that is oriented like its
         * first corners, optionally grown by a margin. The first, second and fourth points define
         * the axes, so at least four points are required. With all set, each side grows by a tenth
         * of the smaller half-extent.
         */
        private void expandPolygon(PAN_CtlPolygon polygon, boolean all) {
            // polygon is rectangular
            PAN_CtlPoint center = polygon.getBounds().getCenter();
            PAN_CtlPoint xVector = new PAN_CtlPoint(polygon.points[1]).offset(polygon.points[0]).normalize();
            PAN_CtlPoint yVector = new PAN_CtlPoint(polygon.points[3]).offset(polygon.points[0]).normalize();
            PAN_CtlPoint origin = new PAN_CtlPoint(0, 0, 0);
            PAN_CtlPoint scale = new PAN_CtlPoint();
            PAN_CtlPoint p = new PAN_CtlPoint();
            
            double x = 0;
            double y = 0;
            
            for (int i = 0; i < polygon.npoints; ++i) {
                p.setPoint(polygon.points[i]);
                p.offset(center);
                
                // Express the point in the (xVector, yVector) basis.
                if (xVector.x != 0 && yVector.y != yVector.x * xVector.y) {
                    y = (p.y - p.x * xVector.y / xVector.x) / (yVector.y - yVector.x * xVector.y / xVector.x);
                    x = (p.x - y * yVector.x) / xVector.x;
                } else if (xVector.y != 0 && yVector.x != yVector.y * xVector.x) {
                    y = (p.x - p.y * xVector.x / xVector.y) / (yVector.x - yVector.y * xVector.x / xVector.y);
                    x = (p.y - y * yVector.y) / xVector.y;
                } else {
                    x = y = 0;
                    if (xVector.x != 0) 
                        x = p.x / xVector.x;
                    else if (xVector.y != 0) 
                        x = p.y / xVector.y;
                    else if (yVector.x != 0) 
                        y = p.x / yVector.x;
                    else if (yVector.y != 0) 
                        y = p.y / yVector.y;
                }
                
                // The largest absolute coordinates along each axis become the half-extents. For
                // the rectangle (0,0), (10,0), (10,2), (0,2) the center is (5,1), the half-extents
                // are 5 and 1, and with all set the margin is min(0.5, 0.1) = 0.1.
                scale.x = Math.max(scale.x, Math.abs(x));
                scale.y = Math.max(scale.y, Math.abs(y));
            } 
            
            PAN_CtlOrientedRange range = new PAN_CtlOrientedRange(center, xVector, yVector, origin, scale);
            if (all)
                range.expandAdd(Math.min(scale.x * .1, scale.y * .1));
            // The four corners are written back in a fixed order, which keeps later calls reading
            // the axes from the same corner pairs.
            polygon.npoints = 0;
            polygon.addPoint(range.getCorner(3,  p)); 
            polygon.addPoint(range.getCorner(1,  p));
            polygon.addPoint(range.getCorner(0,  p));
            polygon.addPoint(range.getCorner(2,  p));
        }
        
        private int getCurrentIndex() {
            return currentIndex;
        }
        
        /**
         * Start character offset of the loaded segment; valid only while currentIndex is at least
         * 0.
         */
        private long getRecordOffset() {
            return reversedOffsets[getCurrentIndex()];
        }
        
        private long getRecordLength() {
            return recordLengths[getCurrentIndex()];
        }
        
        
        /**
         * Makes the segment that contains offset the current one. If offset is past the loaded
         * segment, the existing cursor skips forward; otherwise a new cursor opens at the
         * segment's record, reverse when the sequence is backward.
         */
        private void loadRecordAt(int offset) throws IOException {
            ModelAccessor recordList = getRecordList();
            
            if (isInCurrentRecord(offset))
                return;
            
            // Ascertain whether a later record must be loaded.
            boolean loadLater = false;
            // Skipping forward is possible only when a record is loaded and the offset lies past
            // its glyphs; earlier offsets always re-open the cursor.
            if (currentIndex < 0)
                loadLater = false;
            else
                loadLater = (offset >= getRecordOffset() 
                    + textRecord.getGlyphCount());
                
            if (loadLater) {
                // Skip ahead to the later record.
                int lastIndex = currentIndex;
                // getOffsetGap counts the records between the two segments, which works because
                // the cursor sits just past the previously loaded record.
                currentIndex = findRecordIndex(offset);
                long skipping = getOffsetGap(lastIndex, currentIndex);
                iterator.skip((int)skipping);
            } else {
                // Start a new iterator at the record.
                currentIndex = findRecordIndex(offset);
                // recordOffsets holds the record position in the current direction; the reverse
                // cursor is given the forward index recovered from the mirrored one.
                long skipping = recordOffsets[currentIndex];
                int index = (int)skipping;
                if (!isBackward())
                    iterator = recordList.getIterator(index);
                else 
                    iterator = recordList.getReverseIterator(recordCount - index - 1);
            }
            if (!iterator.hasNext())
                throw new InternalError("Iterator should not encounter end");
            
            // Reading the record leaves the cursor just past it, the position the next forward
            // skip assumes.
            currentRecord = iterator.next();
            ReadContext readContext = recordList.getReadContext(currentRecord);
            textRecord = 
                (GlyphSource)recordList.readRecord(currentRecord, readContext);
        }
        
        
        /**
         * True when offset falls inside the loaded segment's span of recorded length.
         */
        private boolean isInCurrentRecord(int offset) {
            int currentIndex = getCurrentIndex();
            if (currentIndex < 0)
                return false;
                
            long recordOffset = getRecordOffset();
            return (offset >= recordOffset && offset < recordOffset 
                + recordLengths[currentIndex]);
        }
        
        
        /**
         * Linear scan for the last segment whose start is not past offset. With starts 0, 4 and
         * 10, offset 5 stops at 10 and returns segment 1; offsets from 10 on return the last
         * segment.
         */
        private int findRecordIndex(int offset) {
            // Range check the offset. 
            if (offset < 0 || offset >= textLength)
                throw new IndexOutOfBoundsException();
                
            for (int i = 0; i < segmentCount; ++i) {
                if (reversedOffsets[i] > offset)
                    return i - 1;
            }
            
            return segmentCount - 1;
        }
        
        
        /**
         * Number of records strictly between two segments' records. With record positions 3 and 7
         * the gap is 3. The arguments must be in reading order, or the call throws.
         */
        private long getOffsetGap(int highIndex, int lowIndex) {
            if (highIndex > lowIndex)
                throw new IndexOutOfBoundsException();
            
            return recordOffsets[lowIndex] - recordOffsets[highIndex] - 1;
        }
        
        
        /**
         * Mirrors all segment tables so the text reads back to front. Record positions become
         * recordCount - p - 1, and starts become textLength - (start + length). With 10 characters
         * in segments of 4 and 6, the reversed lengths are 6 and 4 and the reversed starts are 0
         * and 6.
         */
        private void reverseOrder() {
            reverseArray(recordOffsets);
            for (int i = 0; i < recordOffsets.length; ++i) {
                recordOffsets[i] = recordCount - recordOffsets[i] - 1;
            }
                
            reverseArray(recordLengths);
            
            reverseArray(reversedOffsets);
            for (int i = 0; i < reversedOffsets.length; ++i) {
                reversedOffsets[i] = textLength - (reversedOffsets[i] + 
                    recordLengths[i]);
            }
            
            resetIndex();
        } 
        
        private void reverseArray(long[] array) {
            for (int i = 0, j = array.length - 1; i < j; ++i, --j) {
                long tmp = array[i];
                array[i] = array[j];
                array[j] = tmp;
            } 
        }
        
        
        /**
         * Scratch geometry objects are created lazily and reused across calls. Several methods
         * share the same objects, so a value taken from one must be used before the next call that
         * fetches the same scratch object.
         */
        private Transform2D scratchTransform = null;
        private Transform2D scratchRecordTransform = null;
        private PAN_CtlPoint scratchPoint = null;
        private PAN_CtlPoint scratchOrigin = null;
        private PAN_Rectangle scratchRect = null;
        private PAN_Rectangle scratchRect2 = null;
        private PAN_CtlPolygon scratchPolygon = null;
        private CGeneralPath scratchPath = null;
        
        private Transform2D getScratchTransform() {
            if (scratchTransform == null) 
                scratchTransform = new Transform2D();
            
            return scratchTransform;
        }
        private Transform2D getScratchRecordTransform() {
            if (scratchRecordTransform == null) 
                scratchRecordTransform = new Transform2D();
            
            return scratchRecordTransform;
        }
        
        private PAN_CtlPoint getScratchPoint() {
            if (scratchPoint == null) 
                scratchPoint = new PAN_CtlPoint();
            
            return scratchPoint;
        }
           
        
        private PAN_CtlPoint getScratchOrigin() {
            if (scratchOrigin == null) 
                scratchOrigin = new PAN_CtlPoint();
            
            return scratchOrigin;
        }
        
        private PAN_Rectangle getScratchRect() {
            if (scratchRect == null) 
                scratchRect = new PAN_Rectangle();
            
            return scratchRect;
        }
        
        private PAN_Rectangle getScratchRect2() {
            if (scratchRect2 == null) 
                scratchRect2 = new PAN_Rectangle();
            
            return scratchRect2;
        }
         
        /**
         * A reused scratch polygon is reset to the requested size instead of reallocated.
         */
        private PAN_CtlPolygon getScratchPolygon(int n) {
            if (scratchPolygon == null) 
                scratchPolygon = new PAN_CtlPolygon(n);
            else
                scratchPolygon.reset(n);
            
            return scratchPolygon;
        }
        
        /**
         * The size hint matters only on the first call; later calls return the same path whatever
         * count is passed.
         */
        private CGeneralPath getScratchPath(int nPoints) {
            if (scratchPath == null) 
                scratchPath = Graphics2DFactory.createGeneralPath(nPoints);
            return scratchPath;
        }
        
        /**
         * Fills the shared scratch path with the outline's shape, so the returned path is
         * overwritten by the next glyph.
         */
        private CGeneralPath getGlyphPath(GlyphOutline glyphOutline) {
            return glyphOutline.getPath(getScratchPath(glyphOutline.getPointCount()));
        }
        
        /**
         * Computes the box around glyphs offset to length - 1 of a TextRecord2. Each glyph's
         * outline bounds are placed through the record's scale, slant, matrix, position and
         * per-glyph adjustment. Any extrusion copy is added, and the points are then fitted into
         * one oriented box without a margin. It returns null when no glyph has a non-empty
         * outline.
         */
        private PAN_CtlPolygon getTextRecordPolygon(TextRecord2 textRec, 
                int offset, int length, Transform2D glyphContext)
                throws IOException, InterruptedException {
                    
            int fontID = textRec.getFontId();
            char[] glyphs = textRec.getGlyphs();
            
            int textDirection = 1;
            int vertSpaceFlow = 1;
            
            Transform2D tMatrix = getScratchTransform();
            Transform2D mm = getScratchRecordTransform();
            HMatrix m = textRec.getMatrix();
            mm.setTransform(m);
            
            double slant = textRec.getSlant();
            double slantTan = 0;
            // Slant is turned into a shear factor with its tangent; a zero slant adds no shear.
            if (slant != 0)
                slantTan = Math.tan(slant);
            
            double height = textRec.getHeight();
            double aspectRatio = textRec.getAspectRatio();
            // Glyph width comes from the height times the aspect ratio, so an aspect ratio of 0.5
            // with height 12 gives width 6.
            double width = height * aspectRatio;
            
            PAN_CtlPoint position = textRec.getPosition();
            
            PAN_CtlPoint[] adj = textRec.getAdjustments();
            
            PAN_CtlPolygon polygon = null;
            
            // The glyph-to-page transform is composed from scale, shear, the record matrix when it
            // is marked inline, and the text position.
            tMatrix.identity();
            tMatrix.scale(textDirection * width, vertSpaceFlow * height);
                
            if (slantTan != 0)
                tMatrix.shear(slantTan, 0);
                
            if (textRec.isMatrixInline())
                tMatrix.applyTransform(mm);
            
            tMatrix.translate(position.x, position.y);
            
            for (int i = offset; i < length; ++i) {
                GlyphOutline outline = 
                    getRecordList().getGlyphOutline(0, fontID, glyphs[i]);
                if (outline == null)  {
                    continue;
                }
                CGeneralPath glyphPath = getGlyphPath(outline);
                if (glyphPath == null)
                    continue;
                        
                PAN_Rectangle gBounds = glyphPath.getBounds(getScratchRect());
                // Glyphs with empty bounds, such as spaces, add nothing to the box.
                if (gBounds.getWidth() <= 0 || gBounds.getHeight() <= 0)
                    continue;
                
                // The per-glyph adjustment is applied only for this glyph and undone after it, so
                // the shared transform returns to the record's base placement.
                tMatrix.translate(adj[i].x, adj[i].y);
                PAN_CtlPolygon current = gBounds.to2DPolygon(null);
                tMatrix.transform(current, current);
                
                if (polygon == null)
                    polygon = new PAN_CtlPolygon(current);
                else
                    polygon.addPolygon(current);
                            
                tMatrix.translate(-adj[i].x, -adj[i].y);
            }
            
            if (polygon != null && polygon.npoints > 0) {
            
                // Add the extruded copy of the outline.
                PAN_CtlPoint extrude = textRec.getExtrusion();
                
                if (extrude != null) {
                    // The extruded copy is taken from the points before it is added, so each
                    // original point gains exactly one shifted twin.
                    int count = polygon.npoints;
                    PAN_CtlPoint p = new PAN_CtlPoint();
                    for (int i = 0; i < count; ++i) {
                        p.setPoint(polygon.points[i]);
                        polygon.addPoint(p.translate(extrude));
                    }
                }
                
                    
                // A record matrix not marked inline is applied once to the finished points instead
                // of per glyph.
                if (!textRec.isMatrixInline())
                    mm.transform(polygon, polygon);

                expandPolygon(polygon, false);
            }
            
            return polygon;
        }
                
        /**
         * Computes the box around glyphs offset to length - 1 of a TextRecord. The pen is advanced
         * by each glyph's advance, and the union of the scaled outline bounds is taken. Underline
         * and overline room is added, and the box is rotated and moved to the alignment-adjusted
         * origin. It returns null when no glyph has a non-empty outline.
         */
        private PAN_CtlPolygon getRotatedPolygon(TextRecord textRec, int offset, 
                int length, Transform2D glyphContext) 
                throws IOException, InterruptedException {
                    
            PAN_CtlPoint p = getScratchOrigin();
            p.setPoint(textRec.getOrigin());
            
            int fontID = textRec.getFontId();
            int glyphCount = textRec.getGlyphCount();
            char[] glyphIndices = textRec.getChars();
            double[] advances = textRec.getAdvances();
            
        
            double glyphHeight =  textRec.getGlyphHeight();
            double glyphWidth =  textRec.getGlyphWidth();
                    
            double boxWidth = textRec.getBoxWidth();
            // the angle is stored in tenths of a degree
            int degrees = textRec.getAngle() / 10;
            
            // Integer division drops the last digit of the stored angle, so 455 becomes 45 degrees
            // before conversion to radians.
            double cosA = Math.cos(degrees * Math.PI / 180);
            double sinA = Math.sin(degrees * Math.PI / 180);
            
            // Reversed text and upside-down text flip the horizontal and vertical scale signs.
            int textDirection = (textRec.isReversed() ? -1 : 1);
            
            int vertSpaceFlow = (textRec.isUpsideDown() ? -1 : 1);
            
            
            PAN_CtlPoint glyphLoc = getScratchPoint();
            glyphLoc.setPoint(0, 0);
            
            short align = textRec.getAlignment();
            
            
            // The origin is moved back along the baseline by half the box width for centered text
            // and by the full width for right-aligned text.
            if ((align & 0x06) == 0x06) {
                // center
                p.x -= vertSpaceFlow * boxWidth / 2.0 * cosA;
                p.y -= textDirection * boxWidth / 2.0 * sinA;
            } else if ((align & 0x06) == 0x02) {
                // right
                p.x -= vertSpaceFlow * boxWidth * cosA;
                p.y -= textDirection * boxWidth * sinA;
            }
            
            
            // Unless both vertical bits are set, the origin is shifted by the top or bottom offset
            // perpendicular to the baseline.
            if ((align & 0x18) != 0x18) {
                if ((align & 0x08) == 0x08) {
                    // top
                    p.x -= textDirection * textRec.getTopOffset() * sinA;
                    p.y += vertSpaceFlow * textRec.getTopOffset() * cosA; 
                } else {
                    // bottom
                    p.x += textDirection * textRec.getBottomOffset() * sinA;
                    p.y -= vertSpaceFlow * textRec.getBottomOffset() * cosA;
                }
            }
            
            Transform2D tMatrix = getScratchTransform();

            PAN_Rectangle gBounds = null;
            
            for (int i = 0; i < length; ++i) {
                double advance = advances[i];
                // Glyphs before offset are not measured but still advance the pen, so measured
                // glyphs land where they are drawn.
                if (i >= offset) {
                    int currentIndex = glyphIndices[i];
                    
                    // a zero advance after a glyph marks a double-byte code
                    if (i != glyphCount - 1 && advances[i + 1] == 0) {
                        // A following zero advance makes the pair one code: the low byte of this
                        // char becomes the high byte, so chars 0x12 and 0x34 give 0x1234. The
                        // second char is then skipped.
                        currentIndex = 
                            ((currentIndex & 0x00FF) << 8) 
                            | (glyphIndices[i + 1] & 0x00FF);
                        ++i;
                    }
                    
                        
                    GlyphOutline outline = 
                        getRecordList().getGlyphOutline(1, fontID, currentIndex);
                    
                    if (outline != null) {
                        CGeneralPath glyphPath = getGlyphPath(outline);
                        if (glyphPath != null) {
                            PAN_Rectangle gb = getScratchRect();
                            glyphPath.getBounds(gb);
                            
                            if (gb.getWidth() > 0 && gb.getHeight() > 0) {
                                tMatrix.identity();
                                // Each outline is scaled by the glyph width corrected by the
                                // outline's width-to-height unit ratio and by the glyph height,
                                // then moved to the pen position.
                                tMatrix.scale(
                                    textDirection * glyphWidth * (outline.getWidthUnits() / outline.getHeightUnits()), 
                                    vertSpaceFlow * glyphHeight);
                                tMatrix.translate(glyphLoc);
                                
                                glyphPath.transform(tMatrix);
                                
                                if (gBounds == null)
                                    gBounds = glyphPath.getBounds();
                                else
                                    gBounds.add(glyphPath.getBounds());
                            }
                        }
                    }
                }
                glyphLoc.translate(advance * textDirection, 0);
            }
            
            PAN_CtlPolygon boundsPolygon = null;
            
            if (gBounds != null) {
                // Underline stretches the box down to minus half the top offset; overline
                // stretches it to half the difference between the bottom and top offsets.
                if (textRec.hasUnderline()) {
                    double offsetX = (double)textRec.getTopOffset() * .5;
                    gBounds.add(gBounds.getMinX(), -offsetX);
                }
                if (textRec.hasOverline()) {
                    double offsetX = 
                        (double)(textRec.getBottomOffset() - textRec.getTopOffset()) * .5;
                    gBounds.add(gBounds.getMinX(), offsetX);
                }
                    
                boundsPolygon = gBounds.to2DPolygon(null);
                
                tMatrix.identity();
                
                // The baseline-space box is rotated, moved to the adjusted origin and then put
                // through the context transform when one is given.
                tMatrix.rotate(degrees * Math.PI / 180);
                
                tMatrix.translate(p);
                if (glyphContext != null)
                    tMatrix.applyTransform(glyphContext);
                
                tMatrix.transform(boundsPolygon, boundsPolygon);
            }        
             
            return boundsPolygon;
        }
        
        /**
         * Builds the box of a StringRecord from its origin, width and height. The record's matrix
         * is applied when present; otherwise any non-zero angle rotates the box about its origin.
         */
        private PAN_CtlPolygon getBoxPolygon(StringRecord textRec, 
                Transform2D glyphContext) throws IOException, InterruptedException {
                            
            PAN_CtlPoint p = textRec.getOrigin();
            PAN_Rectangle rect = getScratchRect();
            rect.setFrame(p.x, p.y, textRec.getWidth(), textRec.getHeight());
            PAN_CtlPolygon bounds = rect.to2DPolygon(null);
        
            HMatrix m = textRec.getMatrix();
            if (m != null) {
                Transform2D mm = getScratchTransform();
                mm.setTransform(m);
                mm.transform(bounds, bounds);
            } else {
                double angle = textRec.getAngle();
        
                if (angle != 0) {
                    Transform2D mm = getScratchTransform();
                    mm.identity();
                    mm.translate(-p.x, -p.y);
                    mm.rotate(angle);
                    mm.translate(p.x, p.y);
                    mm.transform(bounds, bounds);
                }
            }
            return bounds;
            
        }     
    
        
        
        
        
        /**
         * Fills result with the line of the first drawable glyph in offset to length - 1 of a
         * TextRecord2, placed like getTextRecordPolygon places that glyph. Horizontal text runs
         * from the glyph's left bound to its advance; vertical text runs down the glyph's center
         * from top to top minus height. It returns whether that line has non-zero length, or false
         * when no glyph is drawable.
         */
        private boolean fillTextLine(TextRecord2 textRec, int offset, 
                int length, Transform2D glyphContext, PAN_Line result)
                throws IOException, InterruptedException {
                    
            int fontID = textRec.getFontId();
            char[] glyphs = textRec.getGlyphs();
            
            int textDirection = 1;
            int vertSpaceFlow = 1;
            
            Transform2D tMatrix = getScratchTransform();
            Transform2D mm = getScratchRecordTransform();
            HMatrix m = textRec.getMatrix();
            mm.setTransform(m);
            
            double slant = textRec.getSlant();
            double slantTan = 0;
            if (slant != 0)
                slantTan = Math.tan(slant);
            
            double height = textRec.getHeight();
            double aspectRatio = textRec.getAspectRatio();
            double width = height * aspectRatio;
            
            PAN_CtlPoint position = textRec.getPosition();
            
            PAN_CtlPoint[] adj = textRec.getAdjustments();
            
            PAN_Line line = result;
            // The line is cleared first, so the caller's line reads as empty when no glyph
            // qualifies.
            line.setLine(0.0, 0.0, 0.0, 0.0);
            
            for (int i = offset; i < length; ++i) {
                GlyphOutline outline = 
                    getRecordList().getGlyphOutline(0, fontID, glyphs[i]);
                if (outline == null)  {
                    continue;
                }
                CGeneralPath glyphPath = getGlyphPath(outline);
                if (glyphPath ==  null)
                    continue;
                        
                PAN_Rectangle gBounds = glyphPath.getBounds(getScratchRect());
                
                if (gBounds == null || gBounds.getHeight() <= 0 || gBounds.getWidth() <= 0)
                    continue;
                
                // The transform is rebuilt for each glyph with the adjustment folded into the
                // translation, since the loop returns on the first drawable glyph.
                tMatrix.identity();
                tMatrix.scale(textDirection * width, vertSpaceFlow * height);
                if (slantTan != 0)
                    tMatrix.shear(slantTan, 0);
                if (textRec.isMatrixInline())
                    tMatrix.applyTransform(mm);
                
                tMatrix.translate(position.x + adj[i].x, position.y + adj[i].y);
                
                PAN_CtlPoint p1 = line.p1;
                if (textRec.isVertical()) {
                    p1.x = outline.getLeft() + outline.getCenterOffset();
                    p1.y = outline.getTop();
                } else
                    p1.x = gBounds.getX();
                
                PAN_CtlPoint p2 = line.p2;
                if (textRec.isVertical()) {
                    p2.x = outline.getLeft() + outline.getCenterOffset();
                    p2.y = outline.getTop() - outline.getHeight();
                } else
                    p2.x = outline.getAdvance();
                
                tMatrix.transform(p1, p1);
                tMatrix.transform(p2, p2);
                            
                if (!textRec.isMatrixInline()) {
                    mm.transform(p1, p1);
                    mm.transform(p2, p2);                        
                }
                
                // Returns on the first drawable glyph; callers wanting one character's line pass a
                // one-glyph range.
                return line.getLength() > 0;
            }
            
            return false;
        }
                
        /**
         * Fills result with the baseline segment of the first drawable glyph in offset to length -
         * 1 of a TextRecord, placed like getRotatedPolygon places it. The segment runs from the
         * glyph's left bound to its advance. It returns whether that segment has non-zero length,
         * or false when no glyph is drawable.
         */
        private boolean fillRotatedLine(TextRecord textRec, int offset, 
                int length, Transform2D glyphContext, PAN_Line result) 
                throws IOException, InterruptedException {
                    
            PAN_CtlPoint p = getScratchOrigin();
            p.setPoint(textRec.getOrigin());
            
            int fontID = textRec.getFontId();
            int glyphCount = textRec.getGlyphCount();
            char[] glyphIndices = textRec.getChars();
            double[] advances = textRec.getAdvances();
            
        
            double glyphHeight =  textRec.getGlyphHeight();
            double glyphWidth =  textRec.getGlyphWidth();
                    
            double boxWidth = textRec.getBoxWidth();
            // the angle is stored in tenths of a degree
            int degrees = textRec.getAngle() / 10;
            
            double cosA = Math.cos(degrees * Math.PI / 180);
            double sinA = Math.sin(degrees * Math.PI / 180);
            
            int textDirection = (textRec.isReversed() ? -1 : 1);
            
            int vertSpaceFlow = (textRec.isUpsideDown() ? -1 : 1);
            
            
            PAN_CtlPoint glyphLoc = getScratchPoint();
            glyphLoc.setPoint(0, 0);
            
            short align = textRec.getAlignment();
            
            
            if ((align & 0x06) == 0x06) {
                // center
                p.x -= vertSpaceFlow * boxWidth / 2.0 * cosA;
                p.y -= textDirection * boxWidth / 2.0 * sinA;
            } else if ((align & 0x06) == 0x02) {
                // right
                p.x -= vertSpaceFlow * boxWidth * cosA;
                p.y -= textDirection * boxWidth * sinA;
            }
            
            if ((align & 0x18) != 0x18) {
                if ((align & 0x08) == 0x08) {
                    // top
                    p.x -= textDirection * textRec.getTopOffset() * sinA;
                    p.y += vertSpaceFlow * textRec.getTopOffset() * cosA; 
                } else {
                    // bottom
                    p.x += textDirection * textRec.getBottomOffset() * sinA;
                    p.y -= vertSpaceFlow * textRec.getBottomOffset() * cosA;
                }
            }
            
            
            Transform2D tMatrix = getScratchTransform();

            PAN_Line line = result;
            line.setLine(0.0, 0.0, 0.0, 0.0);
                
            for (int i = 0; i < length; ++i) {
                double advance = advances[i];
                
                // The pen position is saved before advancing, so the glyph is placed at its own
                // start while skipped glyphs still move the pen.
                double locX = glyphLoc.x;
                double locY = glyphLoc.y;
                
                glyphLoc.translate(textDirection * advance, 0);
                
                if (i < offset)
                    continue;
                
                int currentIndex = glyphIndices[i];
                
                // a zero advance after a glyph marks a double-byte code
                if (i != glyphCount - 1 && advances[i + 1] == 0) {
                    currentIndex = 
                        ((currentIndex & 0x00FF) << 8) 
                        | (glyphIndices[i + 1] & 0x00FF);
                    ++i;
                }
                    
                GlyphOutline outline = 
                    getRecordList().getGlyphOutline(1, fontID, currentIndex);
                
                if (outline == null)  {
                    continue;
                }
                
                CGeneralPath glyphPath = getGlyphPath(outline);
                
                if (glyphPath == null)
                    continue;
                
                PAN_Rectangle gb = glyphPath.getBounds(getScratchRect());
                if (gb == null || gb.getWidth() <= 0 || gb.getHeight() <= 0)
                    continue;
                    
                PAN_CtlPoint p1 = line.p1;
                p1.setPoint(gb.getX(), 0);
                
                PAN_CtlPoint p2 = line.p2;
                p2.setPoint(outline.getAdvance(), 0);
                
                // The first transform scales the segment and moves it to the pen position in
                // baseline space; the second rotates it, moves it to the aligned origin and
                // applies any context transform.
                tMatrix.identity();
                
                tMatrix.scale(
                    textDirection * glyphWidth * (outline.getWidthUnits() / outline.getHeightUnits()),
                    vertSpaceFlow * glyphHeight);
                    
                tMatrix.translate(locX, locY);
                
                
                tMatrix.transform(p1, p1);
                tMatrix.transform(p2, p2);
                
                tMatrix.identity();
                
                tMatrix.rotate(degrees * Math.PI / 180);
                
                tMatrix.translate(p);
                if (glyphContext != null)
                    tMatrix.applyTransform(glyphContext);
                
                
                
                tMatrix.transform(p1, p1);
                tMatrix.transform(p2, p2);
                
                return line.getLength() > 0;
                
                
            }
            
            return false;
        }
        
        
        
    
    }

    
}
