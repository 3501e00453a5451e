package com.melsanor.gui;

public interface CLabel extends CAbstractLabel
{
}
