/*
 * Base for UDE entity specs; each subclass picks what object getData returns and setData accepts.
 */
package com.melsanor.markupbean;

public abstract class UDESpec extends MarkupEntitySpec
{
    public UDESpec(MarkupBean markupBean)
    {
        super(markupBean);
    }

    public UDESpec(MarkupEntitySpec markupEntitySpec)
    {
        super(markupEntitySpec);
    }

    public abstract Object getData();

    public abstract void setData(Object data);
}
