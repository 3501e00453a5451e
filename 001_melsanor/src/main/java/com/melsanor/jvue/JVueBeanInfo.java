/*
 * Supplies fixed JavaBeans metadata for the JVue class: sixteen property descriptors built once in
 * a static initializer, no event sets, and no default property or event. The descriptor array,
 * event array and default indices are static, so every instance returns the same data. The JVue
 * class is looked up by name on first use and cached for the remaining descriptors.
 */
package com.melsanor.jvue;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class JVueBeanInfo extends SimpleBeanInfo
{
    /**
     * Slot positions in propertyDescriptors, each one more than the previous, so inserting a
     * property means re-chaining the constants after it; the array length follows embeddedIndex,
     * giving 15 + 1 = 16 slots.
     */
    private static final int jVueServerIndex = 0;
    private static final int parameterInfoIndex = jVueServerIndex + 1;
    private static final int localeIndex = parameterInfoIndex + 1;
    private static final int guiKitIndex = localeIndex + 1;
    private static final int cookiesIndex = guiKitIndex + 1;
    private static final int useProxyIndex = cookiesIndex + 1;
    private static final int compareFileIndex = useProxyIndex + 1;
    private static final int fileNameIndex = compareFileIndex + 1;
    private static final int toolkitIndex = fileNameIndex + 1;
    private static final int activeVueBeanIndex = toolkitIndex + 1;
    private static final int userNameIndex = activeVueBeanIndex + 1;
    private static final int verboseIndex = userNameIndex + 1;
    private static final int fileIndex = verboseIndex + 1;
    private static final int formatIndex = fileIndex + 1;
    private static final int guiFileIndex = formatIndex + 1;
    private static final int embeddedIndex = guiFileIndex + 1;
    private static PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[embeddedIndex + 1];
    /**
     * Stays null after static initialization; under the BeanInfo contract a null event set array
     * tells the Introspector to find events by reflection.
     */
    private static EventSetDescriptor[] eventSetDescriptors;
    /**
     * Both default indices are set to -1 in the static block, which BeanInfo reads as having no
     * default.
     */
    private static int defaultPropertyIndex;
    private static int defaultEventIndex;
    /**
     * Cached Class for com.melsanor.jvue.JVue; the first descriptor in the static block fills it
     * and the rest reuse it.
     */
    static Class jVueClass;
    
    public PropertyDescriptor[] getPropertyDescriptors() {
        return JVueBeanInfo.propertyDescriptors;
    }
    
    public EventSetDescriptor[] getEventSetDescriptors() {
        return JVueBeanInfo.eventSetDescriptors;
    }
    
    public int getDefaultPropertyIndex() {
        return JVueBeanInfo.defaultPropertyIndex;
    }
    
    public int getDefaultEventIndex() {
        return JVueBeanInfo.defaultEventIndex;
    }
    
    /**
     * Returns null for every icon kind, so tools show no icon for this bean.
     */
    public Image getIcon(final int n) {
        return null;
    }
    
    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
     * keeps the original as its cause, so the static initializer has no checked exception to
     * handle.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (final ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
    static {
        // Each descriptor names the JVue getter and setter by string: a null getter makes the
        // property write-only and a null setter makes it read-only. Most are read-only; locale has
        // both, while compareFile and file name only a setter.
        try {
            // The ternary resolves jVueClass once: this first line loads it, and every later line
            // finds it already set.
            JVueBeanInfo.propertyDescriptors[jVueServerIndex] = new PropertyDescriptor("JVueServer", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getJVueServer", null);
            JVueBeanInfo.propertyDescriptors[parameterInfoIndex] = new PropertyDescriptor("parameterInfo", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getParameterInfo", null);
            JVueBeanInfo.propertyDescriptors[localeIndex] = new PropertyDescriptor("locale", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getLocale", "setLocale");
            JVueBeanInfo.propertyDescriptors[guiKitIndex] = new PropertyDescriptor("guiKit", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getGuiKit", null);
            JVueBeanInfo.propertyDescriptors[cookiesIndex] = new PropertyDescriptor("cookies", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getCookies", null);
            JVueBeanInfo.propertyDescriptors[useProxyIndex] = new PropertyDescriptor("useProxy", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getUseProxy", null);
            JVueBeanInfo.propertyDescriptors[compareFileIndex] = new PropertyDescriptor("compareFile", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, null, "setCompareFile");
            JVueBeanInfo.propertyDescriptors[fileNameIndex] = new PropertyDescriptor("fileName", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getFileName", null);
            JVueBeanInfo.propertyDescriptors[toolkitIndex] = new PropertyDescriptor("toolkit", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getToolkit", null);
            JVueBeanInfo.propertyDescriptors[activeVueBeanIndex] = new PropertyDescriptor("activeVueBean", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getActiveVueBean", null);
            JVueBeanInfo.propertyDescriptors[userNameIndex] = new PropertyDescriptor("userName", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getUserName", null);
            JVueBeanInfo.propertyDescriptors[verboseIndex] = new PropertyDescriptor("verbose", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getVerbose", null);
            JVueBeanInfo.propertyDescriptors[fileIndex] = new PropertyDescriptor("file", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, null, "setFile");
            JVueBeanInfo.propertyDescriptors[formatIndex] = new PropertyDescriptor("format", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getFormat", null);
            JVueBeanInfo.propertyDescriptors[guiFileIndex] = new PropertyDescriptor("guiFile", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getGuiFile", null);
            JVueBeanInfo.propertyDescriptors[embeddedIndex] = new PropertyDescriptor("embedded", (JVueBeanInfo.jVueClass == null) ? (JVueBeanInfo.jVueClass = classForName("com.melsanor.jvue.JVue")) : JVueBeanInfo.jVueClass, "getEmbedded", null);
        }
        catch (final IntrospectionException ex) {}
        // These assignments come after the try, so the defaults are set even when building a
        // descriptor throws.
        JVueBeanInfo.eventSetDescriptors = null;
        JVueBeanInfo.defaultPropertyIndex = -1;
        JVueBeanInfo.defaultEventIndex = -1;
    }
}
