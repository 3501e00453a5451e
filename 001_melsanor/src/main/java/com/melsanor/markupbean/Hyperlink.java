package com.melsanor.markupbean;

import com.melsanor.core.DocID;

/**
 * A hyperlink markup as the link actions see it: where it points and how it is opened.
 */
public interface Hyperlink
{
    public String getLinkName();

    public DocID getDocID();

    /** The local path of the embedded attachment file. */
    public String getAttachement();

    /** True for an attachment carried in the markup file. */
    public boolean isEmbeded();

    /**
     * These flags tell the link actions how the link target is opened.
     */
    public boolean isOpenNewWindow();

    public boolean isOpenUrlInApplet();

    public boolean isOpenWithAutovue();
}
