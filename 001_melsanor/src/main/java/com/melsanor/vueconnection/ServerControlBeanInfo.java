/*
 * Describes ServerControl to JavaBeans introspection: two read-write properties, user and host,
 * one property-change event set, and a 16x16 colour icon. The descriptors are built once in the
 * static initializer, and every caller gets the same arrays. Icons are loaded on first request and
 * cached in static fields.
 */
package com.melsanor.vueconnection;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * <p>Title: VueConnection</p>
 * Description Java beans information for properties and events specific to connection bean
 */

public class ServerControlBeanInfo extends SimpleBeanInfo {

  static Class serverControlClass;
  private final static int userIndex = 0, hostIndex = 1;
  private static PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[2];

  private final static int defaultIndex = 0;
  private static EventSetDescriptor[] eventSetDescriptors = new EventSetDescriptor[1];
  static Class propertyChangeListenerClass;

  static {

    try {
      // The conditional loads the ServerControl class on first use and caches it in
      // serverControlClass for the later descriptors. If introspection fails, the catch leaves
      // this and any later slot in the array null.
      propertyDescriptors[0] = new PropertyDescriptor("user", serverControlClass == null ? serverControlClass = classForName("com.melsanor.vueconnection.ServerControl") : serverControlClass, "getUser",
        "setUser");
      propertyDescriptors[1] = new PropertyDescriptor("host", serverControlClass == null ? serverControlClass = classForName("com.melsanor.vueconnection.ServerControl") : serverControlClass, "getHost",
        "setHost");
    } catch (IntrospectionException ex) {}

    try {
      // The listener interface is PropertyChangeListener with an empty listener-method list;
      // registration goes through addPropertyChangeListener and removePropertyChangeListener on
      // ServerControl.
      eventSetDescriptors[0] = new EventSetDescriptor(serverControlClass == null ? serverControlClass = classForName("com.melsanor.vueconnection.ServerControl") : serverControlClass,
        "propertyChangeListener", propertyChangeListenerClass == null ? propertyChangeListenerClass = classForName(
          "java.beans.PropertyChangeListener") : propertyChangeListenerClass, new String[] {}, "addPropertyChangeListener", "removePropertyChangeListener");

    } catch (IntrospectionException ex) {}
  }

  public PropertyDescriptor[] getPropertyDescriptors() {
    return propertyDescriptors;
  }

  public EventSetDescriptor[] getEventSetDescriptors() {
    return eventSetDescriptors;
  }

  private static Image color16Icon = null;
  private static Image color32Icon = null;
  private static Image mono16Icon = null;
  private static Image mono32Icon = null;
  private static String color16IconName = "/com/melsanor/vueconnection/ServerControl.gif";
  private static String color32IconName = null;
  private static String mono16IconName = null;
  private static String mono32IconName = null;
  /**
   * -1 tells introspection there is no default property or event.
   */
  private static int defaultPropertyIndex = -1;
  private static int defaultEventIndex = -1;

  public int getDefaultPropertyIndex() {
    return defaultPropertyIndex;
  }

  public int getDefaultEventIndex() {
    return defaultEventIndex;
  }

  public Image getIcon(int iconType) {
    // Only color16IconName names a resource, so only ICON_COLOR_16x16 can return an image; other
    // icon types and unknown constants give null.
    switch (iconType) {
      case BeanInfo.ICON_COLOR_16x16:
        if (color16IconName == null) {
          return null;
        }
        if (color16Icon == null) {
          // Loaded through SimpleBeanInfo.loadImage on first request and kept for later calls.
          color16Icon = loadImage(color16IconName);
        }
        return color16Icon;
      case BeanInfo.ICON_COLOR_32x32:
        if (color32IconName == null) {
          return null;
        }
        if (color32Icon == null) {
          color32Icon = loadImage(color32IconName);
        }
        return color32Icon;
      case BeanInfo.ICON_MONO_16x16:
        if (mono16IconName == null) {
          return null;
        }
        if (mono16Icon == null) {
          mono16Icon = loadImage(mono16IconName);
        }
        return mono16Icon;
      case BeanInfo.ICON_MONO_32x32:
        if (mono32IconName == null) {
          return null;
        }
        if (mono32IconName == null) {
          mono32Icon = loadImage(mono32IconName);
        }
        return mono32Icon;
    }

    return null;
  }

  static java.lang.Class classForName(String s) {
    try {

      return Class.forName(s);
    } catch (ClassNotFoundException clsnotfoundexception) {
      // ClassNotFoundException becomes a NoClassDefFoundError with the original as cause. Being an
      // Error, it is not caught by the IntrospectionException handlers, so it fails the class's
      // static initialization.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(clsnotfoundexception);
    }
  }
}
