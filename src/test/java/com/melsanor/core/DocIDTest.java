/*
 * Checks the DocID string round trip, how a plain string or a broken element is parsed, and the
 * range rules of the multi-content index.
 */
package com.melsanor.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class DocIDTest {

    @Test
    public void xmlFormRoundTrips() {
        DocID id = new DocID("file:/docs/a.png", "dms1", "4711");
        id.setDocName("a.png");
        DocID back = DocID.parseDocID(DocID.toDocIDString(id));
        assertEquals("file:/docs/a.png", back.getOriginalUrl());
        assertEquals("4711", back.getDMSDocID());
        assertEquals("dms1", back.getDMSIndex());
        assertEquals("a.png", back.getDocName());
        assertTrue(back.isDMS());
    }

    @Test
    public void plainStringIsAUrlAndBrokenTagsAreRejected() {
        // A string that is not a DocID element is taken whole as the original URL.
        assertEquals("c:/x.tif", DocID.parseDocID("c:/x.tif").getOriginalUrl());
        try {
            DocID.parseDocID("<DocID>no url</DocID>");
            fail("a DocID element without its URL is rejected");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void multiContentIndexIsClampedToTheSize() {
        DocID id = new DocID("m.zip");
        id.setMultiContentSize(5);
        id.setMultiContentIndex(5);
        // Shrinking the size from 5 to 3 pulls index 5 down to 3, and setting 0 yields 1. The
        // index is therefore kept between 1 and the size, yet an explicit 4 against size 3 throws
        // instead of being clamped.
        id.setMultiContentSize(3);
        assertEquals(3, id.getMultiContentIndex());
        id.setMultiContentIndex(0);
        assertEquals(1, id.getMultiContentIndex());
        try {
            id.setMultiContentIndex(4);
            fail("an index past the size is rejected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
