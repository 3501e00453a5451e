package com.melsanor.gui;

public interface CCheckBoxMenuItem extends CMenuItem
{
}
