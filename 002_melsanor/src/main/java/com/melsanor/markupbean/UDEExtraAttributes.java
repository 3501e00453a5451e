/*
 * Declares get and set access to UDE metafile bytes, plus a bounding range setter.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlRange;

public interface UDEExtraAttributes
{
    public byte[] getUdeMetafileData();

    public void setUdeMetafileData(byte[] metaFile);

    public void setUdeBBox(PAN_CtlRange ctlRange);
}
