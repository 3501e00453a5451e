/*
 * Privileged action that unpacks an OpenDocumentJob through its static getters, passes the values
 * to DocumentManager.openDocumentNow and returns the outcome boxed as a Boolean.
 */
package com.melsanor.vueframe;

import com.melsanor.util.Java2SecAction;

class DocumentOpenJobAction extends Java2SecAction {
    private final OpenDocumentJob job;

    DocumentOpenJobAction(OpenDocumentJob job) {
        this.job = job;
    }

    public Object run() {
        boolean retVal = DocumentManager.openDocumentNow(OpenDocumentJob
                .getOwner(job), OpenDocumentJob.getDocId(job), OpenDocumentJob
                .getSkipPrompt(job), OpenDocumentJob.getCloseOthers(job));

        return new Boolean(retVal);
    }

}
