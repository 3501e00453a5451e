/*
 * Describes a hyperlink markup entity placed at an insertion point with an icon. It adds a link
 * name and a set of plain link settings: target DocID, start-app and link-type codes, description,
 * flag bits, an applet-open choice, a creation state, and an attachment path and size. Both
 * constructors pass the bean or parent spec, the point and the icon name up to IconicSpec and then
 * set only the link name. Every other field keeps its default until its setter runs, and setters
 * store values as given without checks.
 */
package com.melsanor.markupbean;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlPoint;

public class HyperlinkSpec extends IconicSpec
{
    String link = null;
    private DocID m_docID = null;
    private int m_startApp = 1;
    private String m_description = "";
    private int m_linkType = 3;
    private short m_flags = 0;
    private boolean m_openUrlInApplet = true;
    private boolean m_created = false;
    private int m_attachmentSize = 0;
    private String m_tmpFile = "";
    static final long serialVersionUID = -5009204709926675565L;

    public HyperlinkSpec(MarkupBean markupbean, PAN_CtlPoint pan_ctlpoint, String s, String linkName)
    {
        super(markupbean, pan_ctlpoint, s);
        link = linkName;
    }

    public HyperlinkSpec(MarkupEntitySpec markupentityspec, PAN_CtlPoint pan_ctlpoint, String s, String linkName)
    {
        super(markupentityspec, pan_ctlpoint, s);
        link = linkName;
    }

    public String getLinkName()
    {
        return link;
    }

    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupHyperlink";
    }

    public void setDocID(DocID docid)
    {
        m_docID = docid;
    }

    public DocID getDocID()
    {
        return m_docID;
    }

    public void setStartApp(int i)
    {
        m_startApp = i;
    }

    public int getStartApp()
    {
        return m_startApp;
    }

    public void setDescription(String s)
    {
        m_description = s;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setLinkType(int i)
    {
        m_linkType = i;
    }

    public int getLinkType()
    {
        return m_linkType;
    }

    public void setFlags(short flags)
    {
        m_flags = flags;
    }

    public short getFlags()
    {
        return m_flags;
    }

    /**
     * Tests bit value 1 of m_flags. For example, flags 3 makes both this test and the bit-2 test
     * below true, while flags 2 makes only the bit-2 test true.
     */
    public boolean isHideIcon()
    {
        return (m_flags & 1) != 0;
    }

    public void setOpenUrlInApplet(boolean flag)
    {
        m_openUrlInApplet = flag;
    }

    public boolean getOpenUrlInApplet()
    {
        return m_openUrlInApplet;
    }

    public void setCreated(boolean flag)
    {
        m_created = flag;
    }

    public boolean isCreated()
    {
        return m_created;
    }

    public void setAttachementSize(int i)
    {
        m_attachmentSize = i;
    }

    public int getAttachementSize()
    {
        return m_attachmentSize;
    }

    /**
     * Reads bit value 2 of the same m_flags word, independently of bit 1.
     */
    public boolean isOpenWithAutovue()
    {
        return (m_flags & 2) != 0;
    }

    /**
     * Stores into m_tmpFile, the field this accessor pair shares, which defaults to an empty
     * string rather than null.
     */
    public void setAttachement(String s)
    {
        m_tmpFile = s;
    }

    public String getAttachement()
    {
        return m_tmpFile;
    }
}
