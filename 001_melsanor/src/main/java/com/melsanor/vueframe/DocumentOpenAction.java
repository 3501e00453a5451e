/*
 * Privileged action that calls the owner's openDocument with the stored DocID, the flag and a
 * fixed true argument, and returns the outcome boxed as a Boolean.
 */
package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.util.Java2SecAction;

class DocumentOpenAction extends Java2SecAction {
    private final DocID docId;

    private final boolean flag;

    private final DocumentManager owner;

    DocumentOpenAction(DocumentManager owner, DocID docId, boolean flag) {
        this.owner = owner;
        this.docId = docId;
        this.flag = flag;
    }

    public Object run() {
        boolean retVal = owner.openDocument(docId, flag, true);

        return new Boolean(retVal);
    }

}
