package com.melsanor.gui;

public interface CKeyStroke
{
}
