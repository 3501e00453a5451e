package com.melsanor.gui.border;

public interface CTitledBorder extends CBorder
{
}
