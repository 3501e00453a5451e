/*
 * Places one text run in the global text index space, covering start up to but not including
 * getEnd(), which is start plus length.
 */
package com.melsanor.cmf.model;

class TextBand
{
    private int start;
    private int length;
    private TextRun run;

    TextBand(TextRun paramTextRun, int paramInt1, int paramInt2)
    {
        this.run = paramTextRun;
        this.start = paramInt1;
        this.length = paramInt2;
    }

    final TextRun getRun()
    {
        return this.run;
    }

    final int getStart()
    {
        return this.start;
    }

    final int getEnd()
    {
        return this.start + this.length;
    }
}
