package com.melsanor.gui;

public interface CUtilities
{
}
