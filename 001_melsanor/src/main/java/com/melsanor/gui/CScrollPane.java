package com.melsanor.gui;

public interface CScrollPane extends CContainer
{
}
