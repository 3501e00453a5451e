package com.melsanor.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the program its texts, images and other resources.
 *
 * Texts come from resource bundles (.properties files): VueFrame and VueDialog under
 * com/melsanor/vueframe/resources, MrkDialog under com/melsanor/markupbean/resources. A short bundle
 * name such as "VueDialog" means the bundle of that name in the vueframe resources; a name with dots
 * is a full bundle name. A text may hold several parts separated by '|' (read one by one with
 * nextPart), and a '&' in a label marks the character after it as the mnemonic.
 */
public class Resources {

    /** Separates the parts of a multi-part text. */
    public static final char PART_SEPARATOR = '|';

    /** Marks the mnemonic character in a label. */
    public static final char MNEMONIC_MARKER = '&';

    private static final String FRAME_BUNDLE = "VueFrame";
    private static final String DIALOG_BUNDLE = "VueDialog";
    private static final String MARKUP_BUNDLE = "com.melsanor.markupbean.resources.MrkDialog";
    private static final String BUNDLE_PACKAGE = "com.melsanor.vueframe.resources.";
    private static final String IMAGE_PATH = "/com/melsanor/vueframe/images/";

    private static Locale locale = Locale.getDefault();
    private static String bundleName = DIALOG_BUNDLE;
    private static Profile profile = null;
    /**
     * Maps a full bundle name to its ResourceBundle, or to Boolean.FALSE for a bundle found
     * missing. A missing bundle is then looked up and logged only once per locale.
     */
    private static final Hashtable bundles = new Hashtable();

    private Resources() {
    }

    public static synchronized Locale getLocale() {
        return locale;
    }

    /**
     * Sets the locale of the texts; bundles already loaded are dropped.
     */
    public static synchronized void setLocale(Locale newLocale) {
        locale = (newLocale != null) ? newLocale : Locale.getDefault();
        // The cache keys hold no locale, so every cached bundle must go when the locale changes.
        bundles.clear();
    }

    public static synchronized String getBundleName() {
        return bundleName;
    }

    /**
     * Sets the bundle that loadDialogString and loadString(key) read. An empty name means no
     * particular bundle: the dialog, frame and markup bundles are searched in that order.
     */
    public static synchronized void setBundleName(String name) {
        // A null name behaves like the empty name.
        bundleName = name;
    }

    public static synchronized Profile getProfile() {
        return profile;
    }

    public static synchronized void setProfile(Profile newProfile) {
        profile = newProfile;
    }

    public static String loadFrameString(String key) {
        return loadString(key, FRAME_BUNDLE);
    }

    public static StringBuffer loadFrameStringBuffer(String key) {
        return toBuffer(loadFrameString(key));
    }

    public static String loadDialogString(String key) {
        return loadString(key, getBundleName());
    }

    public static StringBuffer loadDialogStringBuffer(String key) {
        return toBuffer(loadDialogString(key));
    }

    public static String loadMrkDialogString(String key) {
        return loadString(key, MARKUP_BUNDLE);
    }

    public static StringBuffer loadMrkDialogStringBuffer(String key) {
        return toBuffer(loadMrkDialogString(key));
    }

    /**
     * @return the text of key in the current bundle, or null when there is none
     */
    public static String loadString(String key) {
        return loadString(key, getBundleName());
    }

    public static StringBuffer loadStringBuffer(String key) {
        return toBuffer(loadString(key));
    }

    public static StringBuffer loadStringBuffer(String key, String bundle) {
        return toBuffer(loadString(key, bundle));
    }

    /**
     * @return the text of key in the named bundle, or null when the bundle or key is missing
     */
    public static String loadString(String key, String bundle) {
        if (key == null) {
            return null;
        }
        // Also taken by loadString(key) and loadDialogString when the current bundle name is null
        // or empty.
        if (bundle == null || bundle.length() == 0) {
            String text = loadString(key, DIALOG_BUNDLE);
            if (text == null) {
                text = loadString(key, FRAME_BUNDLE);
            }
            if (text == null) {
                text = loadString(key, MARKUP_BUNDLE);
            }
            return text;
        }
        ResourceBundle rb = getBundle(bundle);
        if (rb == null) {
            return null;
        }
        try {
            return rb.getString(key);
        }
        catch (MissingResourceException e) {
            Messages.debugMsg(50, "No resource " + key + " in " + bundle);
            return null;
        }
    }

    /**
     * Synchronized so the check and the put on the cache cannot interleave, and so the locale read
     * here matches the one the cache was cleared for.
     */
    private static synchronized ResourceBundle getBundle(String bundle) {
        // "VueDialog" becomes "com.melsanor.vueframe.resources.VueDialog"; a name such as "a.b.C"
        // is used as is.
        String fullName = (bundle.indexOf('.') < 0) ? BUNDLE_PACKAGE + bundle : bundle;
        Object rb = bundles.get(fullName);
        if (rb == null) {
            try {
                rb = ResourceBundle.getBundle(fullName, locale, Resources.class.getClassLoader());
            }
            catch (MissingResourceException e) {
                Messages.debugMsg("Missing resource bundle " + fullName);
                rb = Boolean.FALSE;
            }
            bundles.put(fullName, rb);
        }
        return (rb instanceof ResourceBundle) ? (ResourceBundle) rb : null;
    }

    private static StringBuffer toBuffer(String text) {
        return (text != null) ? new StringBuffer(text) : null;
    }

    /**
     * Takes the next part of a multi-part text out of the buffer.
     *
     * @return the part, or null when the buffer is null or empty
     */
    public static String nextPart(StringBuffer buffer) {
        if (buffer == null || buffer.length() == 0) {
            return null;
        }
        String text = buffer.toString();
        int end = text.indexOf(PART_SEPARATOR);
        if (end < 0) {
            buffer.setLength(0);
            return text;
        }
        // Example: "Open|Save|Close" gives "Open" and leaves "Save|Close" in the buffer; the last
        // part empties the buffer. "|x" gives an empty part first, then "x".
        buffer.delete(0, end + 1);
        return text.substring(0, end);
    }

    /**
     * @return the label with its mnemonic marker removed ("&&" stands for a plain '&'), or null
     */
    public static String getText(String label) {
        if (label == null) {
            return null;
        }
        StringBuffer text = new StringBuffer(label.length());
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            // "&File" gives "File" and "A&&B" gives "A&B"; a '&' at the very end is kept as
            // written.
            if (c == MNEMONIC_MARKER && i + 1 < label.length()) {
                c = label.charAt(++i);
            }
            text.append(c);
        }
        return text.toString();
    }

    /**
     * @return the character marked with '&' in the label, or '\0' when none is marked
     */
    public static char getMnemonic(String label) {
        if (label != null) {
            for (int i = 0; i + 1 < label.length(); i++) {
                if (label.charAt(i) == MNEMONIC_MARKER) {
                    // A doubled marker is skipped whole, so "&&Save &As" gives 'A'. The character
                    // comes back in the case it is written.
                    if (label.charAt(i + 1) != MNEMONIC_MARKER) {
                        return label.charAt(i + 1);
                    }
                    i++;
                }
            }
        }
        return '\0';
    }

    /**
     * @param name key name as in KeyEvent, e.g. "F1", "DELETE" or "A"
     * @return the key code
     * @throws IllegalArgumentException for a name that is no key
     */
    public static int getKeyboardKey(String name) {
        try {
            // Reads the public static VK_ field of KeyEvent by reflection. Any failure, including
            // a null name, ends in IllegalArgumentException.
            return KeyEvent.class.getField("VK_" + name).getInt(null);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Unknown key: " + name);
        }
    }

    public static byte[] getBytes(String name) throws IOException {
        return getBytes(name, true);
    }

    /**
     * Reads a resource of the class path whole.
     *
     * @param name resource path, e.g. "/com/melsanor/vueframe/images/open.gif"
     * @param logMissing log a message when the resource is missing
     * @return the bytes, or null when the resource is missing
     * @throws IOException when the resource cannot be read
     */
    public static byte[] getBytes(String name, boolean logMissing) throws IOException {
        // A name without a leading '/' is looked up relative to this class's package.
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            if (logMissing) {
                Messages.debugMsg("Missing resource " + name);
            }
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            // A failure to close after the bytes were read is ignored, and the data is still
            // returned.
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * @param name image resource path; a name without a leading '/' is taken from the frame images
     * @return the image, or null when the resource is missing or cannot be read
     */
    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        try {
            byte[] bytes = getBytes(name.startsWith("/") ? name : IMAGE_PATH + name);
            // The toolkit decodes the image later, so bytes that hold no image are not reported
            // here.
            return (bytes != null) ? Toolkit.getDefaultToolkit().createImage(bytes) : null;
        }
        catch (IOException e) {
            Messages.debugMsg("Unable to read image " + name, e);
            return null;
        }
    }
}
