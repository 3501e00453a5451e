package com.melsanor.dialogs;

import java.awt.Component;

/**
 * Defines a property dialog page and encapsulates the page and its display
 * name. A page also has a list of child pages. An implementing class should
 * also perform the validation on all possible user inputs for this page and
 * perform the appropriate updates to the properties.
 */
public interface PageNode
{

   /** Gap between components. */
   public static final String SMALL_GAP = "6dlu";

   /** Gap between components. */
   public static final String LARGE_GAP = "10dlu";

   /**
    * Gets the name of the page which is used as the ID of the page.
    * @return the name of the page
    */
   public String getName();

   /**
    * Gets the title to be displayed for the page in the navigation panel. It is
    * recommended that the title be internationalized.
    * @return the title of the page
    */
   public String getTitle();

   /**
    * Gets the component to be displayed when this page is selected in the
    * navigation panel.
    * @return the page component
    */
   public Component getPage();

   /**
    * Gets a list of the immediate children of this page.
    * @return an array of the child pages of this page or an array of length 0
    */
   public PageNode[] getChildren();

   /**
    * This should be implemented to indicate when changes have been made to the
    * underlying properties due to user interaction with this page.
    * @return <code>true</code> if changes have been made, <code>false</code>
    *    otherwise
    */
   public boolean isModified();

   /**
    * Checks the validity of the inputs of the page.
    * @return true if the page contents are valid
    */
   public boolean validateProperties();

   /**
    * This updates any underlying Properties that have changed because of
    * updates in the user interface.
    *
    */
   public void updateProperties();
   
}
