package com.melsanor.gui;

public interface COptionPane
{
}
