/*
 * Background job that opens a document by running DocumentOpenJobAction through
 * Java2SecAction.doPrivileged. The action reads this job's owner, DocID, skipPrompt and
 * closeOthers through the static getters and passes them to DocumentManager.openDocumentNow;
 * doWork discards the returned Boolean.
 */
package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Java2SecAction;

class OpenDocumentJob extends Job {
    private final DocID docId;

    private final boolean skipPrompt;

    private final boolean closeOthers;

    private final DocumentManager owner;

    OpenDocumentJob(DocumentManager owner, String name, DocID docId,
            boolean skipPrompt, boolean closeOthers) {
        super(name);
        this.owner = owner;
        this.docId = docId;
        this.skipPrompt = skipPrompt;
        this.closeOthers = closeOthers;
    }

    /**
     * {@inheritDoc}
     */
    public void doWork() {
        Java2SecAction.doPrivileged(new DocumentOpenJobAction(this));
    }

    // internal methods (visibility control)

    static DocID getDocId(OpenDocumentJob job) {
        // These static getters let the action read the private fields without adding instance
        // accessors.
        return job.docId;
    }

    static boolean getSkipPrompt(OpenDocumentJob job) {
        return job.skipPrompt;
    }

    static boolean getCloseOthers(OpenDocumentJob job) {
        return job.closeOthers;
    }

    static DocumentManager getOwner(OpenDocumentJob job) {
        return job.owner;
    }

}
