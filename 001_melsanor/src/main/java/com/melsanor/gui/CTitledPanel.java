package com.melsanor.gui;

public interface CTitledPanel extends CPanel
{
}
