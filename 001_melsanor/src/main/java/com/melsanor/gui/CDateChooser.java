package com.melsanor.gui;

public interface CDateChooser extends CComponent
{
}
