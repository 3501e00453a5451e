package com.melsanor.cmf.render;

import java.io.IOException;

/**
 * A cursor over the record proxies of an <code>IndexedRecordStore</code>.
 * next() refills and returns one shared proxy.
 */
interface EntityList {

    /**
     * @return true while a record is left
     */
    boolean hasNext();

    /**
     * @return the next record proxy
     */
    RecordProxy next() throws IOException;

    /**
     * @return the index (bounds entry) of the record last returned, or -1 if the cursor has none
     */
    int getOffset();

    /**
     * Moves past records the caller need not read; how far is up to the cursor.
     */
    void skip();
}
