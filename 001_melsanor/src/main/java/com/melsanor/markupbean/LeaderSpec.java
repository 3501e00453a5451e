/*
 * Describes a leader: a polyline whose last point anchors a text label held as a TextSpec. Three
 * constructors build a new TextSpec at the final polygon point. The fourth wraps an existing
 * TextSpec or TextBoxSpec and records which one it got in m_oldFormat. getTextSpec then rebuilds a
 * fresh spec from the stored one on each call.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.util.Messages;

public class LeaderSpec extends PolyLineSpec
{
    private TextSpec m_textSpec;
    private boolean m_oldFormat;
    static final long serialVersionUID = 6570493573447317936L;

    public LeaderSpec(MarkupBean markupbean, PAN_CtlPolygon pan_ctlpolygon, String s)
    {
        super(markupbean, pan_ctlpolygon);
        m_textSpec = null;
        m_oldFormat = false;
        // Index npoints - 1 is the last point; a polygon with zero points would give index -1 and
        // throw.
        PAN_CtlPoint pan_ctlpoint = pan_ctlpolygon.points[pan_ctlpolygon.npoints - 1];
        m_textSpec = new TextSpec(markupbean, pan_ctlpoint, s);
    }

    public LeaderSpec(PolyLineSpec polylinespec, String s)
    {
        super(polylinespec);
        m_textSpec = null;
        m_oldFormat = false;
        PAN_CtlPoint pan_ctlpoint = polygon.points[polygon.npoints - 1];
        m_textSpec = new TextSpec(polylinespec, pan_ctlpoint, s, polylinespec.getAlignment());
    }

    public LeaderSpec(MarkupEntitySpec markupentityspec, PAN_CtlPolygon pan_ctlpolygon, String s)
    {
        super(markupentityspec, pan_ctlpolygon);
        m_textSpec = null;
        m_oldFormat = false;
        PAN_CtlPoint pan_ctlpoint = pan_ctlpolygon.points[pan_ctlpolygon.npoints - 1];
        m_textSpec = new TextSpec(markupentityspec, pan_ctlpoint, s, markupentityspec.getAlignment());
    }

    public LeaderSpec(TextSpec textspec, PAN_CtlPolygon pan_ctlpolygon)
    {
        super(textspec, pan_ctlpolygon);
        m_textSpec = null;
        m_oldFormat = false;
        m_textSpec = textspec;
        String s = textspec.getClass().getName();
        m_oldFormat = false;
        // Compares exact runtime class names, so any subclass of TextSpec other than TextBoxSpec
        // falls through to the debug message and keeps m_oldFormat false.
        if(s.equals("com.melsanor.markupbean.TextSpec"))
            m_oldFormat = true;
        else
        if(s.equals("com.melsanor.markupbean.TextBoxSpec"))
            m_oldFormat = false;
        else
            Messages.debugMsg("LeaderSpec(TextSpec,PAN_CtlPolygon): unrecognized spec class!");
    }

    public TextSpec getTextSpec()
    {
        TextSpec textspec = null;
        if(m_oldFormat)
        {
            // Uses the polygon's present last point rather than the stored spec's point, so the
            // text sits at the leader's current end.
            PAN_CtlPoint pan_ctlpoint = polygon.getPoint(polygon.getNumPoints() - 1);
            textspec = new TextSpec(this, pan_ctlpoint, m_textSpec.getText(), m_textSpec.getAlignment());
        } else
        {
            // The cast requires m_textSpec to be a TextBoxSpec whenever m_oldFormat is false.
            TextBoxSpec textboxspec = (TextBoxSpec)m_textSpec;
            textspec = new TextBoxSpec(this, textboxspec.getInsertionPoint(), textboxspec.getRtfText(), textboxspec.getLowerRight(), textboxspec.getAlignment());
        }
        return textspec;
    }

    public String getText()
    {
        return m_textSpec.getText();
    }

    public boolean isOldFormat()
    {
        return m_oldFormat;
    }

    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupLeader";
    }
}
