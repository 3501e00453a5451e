package com.melsanor.dialogs;

/** 
 * Callback Interface.
 */
public interface Callback
{
   /**
    * Defines task to be performed.
    */
   void perform();
}
