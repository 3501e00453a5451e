package com.melsanor.util;

import com.melsanor.core.MRUModel;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.User;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers used all over the program: number parsing and formatting in the user's locale, unit
 * conversion, Windows/Java color conversion, mouse buttons, sorting, text search and properties
 * kept per owner object.
 *
 * Length units are codes: 0 pixels (at the given resolution), 1 and 3 inches, 2 millimetres,
 * 4 twips, 5 centimetres, 6 decimetres, 7 metres, 8 kilometres, 9 feet, 10 yards, 11 miles,
 * 12 mils, 13 tenths of a mil, 14 micrometres, 15 micro-inches.
 */
public final class Util {

    /** Units per inch of each length unit code; index 0 (pixels) takes the resolution. */
    private static final double[] UNITS_PER_INCH = {
        0, 1, 25.4, 1, 1440.0, 2.54, 0.254, 0.0254, 2.54e-05, 1 / 12., 1 / 36., 1.5782828282828283e-05,
        1000.0, 10000.0, 25400.0, 1e6
    };

    /** Resolution used when none is given. */
    private static final double DEFAULT_DPI = 600;

    /** Owner object to its table of named properties. */
    private static final IdentityHashMap staticProperties = new IdentityHashMap();

    /**
     * Key of the MRUModel in a frame's table; it shares the name space with the keys given to
     * putStaticProperty.
     */
    private static final String MRU_MODEL = "MRUModel";

    private Util() {
    }

    // ---------------------------------------------------------------- numbers

    /**
     * Parses a number written in the user's locale (with or without grouping).
     */
    public static double parseDouble(String text) throws ParseException {
        return parseDouble(text, true);
    }

    /**
     * Parses a number written in the user's locale; a plain Java number ("1.5", "2E3") is also
     * accepted.
     *
     * @param grouping whether grouping separators are accepted
     * @throws ParseException when the whole text is no number
     */
    public static double parseDouble(String text, boolean grouping) throws ParseException {
        if (text == null) {
            throw new ParseException("No number", 0);
        }
        String s = text.trim();
        NumberFormat nf = NumberFormat.getNumberInstance(Resources.getLocale());
        nf.setGroupingUsed(grouping);
        ParsePosition pos = new ParsePosition(0);
        Number n = nf.parse(s, pos);
        // Requiring the whole text to be read keeps "12abc" from passing as 12. Java syntax is
        // tried only when the locale parser fails or leaves characters unread.
        if (n != null && pos.getIndex() == s.length()) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e) {
            // The error offset is where the locale parser failed, or where it stopped when it gave
            // no error index.
            throw new ParseException("Not a number: " + text, pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
        }
    }

    public static String formatDouble(double value, int integralDigits, int fractionDigits) {
        return formatDouble(value, integralDigits, fractionDigits, true);
    }

    /**
     * Formats a number in the user's locale with at most fractionDigits fraction digits. A value
     * with more than integralDigits integer digits is written with an exponent.
     *
     * @param grouping whether grouping separators are written
     */
    public static String formatDouble(double value, int integralDigits, int fractionDigits, boolean grouping) {
        // NaN and infinities bypass DecimalFormat and come out as "NaN", "Infinity" or
        // "-Infinity".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Resources.getLocale());
        DecimalFormat df;
        // Example: integralDigits 3 with fractionDigits 1 writes 1234 as "1.2E3" and 999 as "999".
        // An integralDigits of 0 or less never uses an exponent.
        if (integralDigits > 0 && Math.abs(value) >= Math.pow(10, integralDigits)) {
            df = new DecimalFormat("0.#E0", symbols);
            // A negative fractionDigits counts as 0 in both branches.
            df.setMaximumFractionDigits(Math.max(fractionDigits, 0));
        }
        else {
            df = new DecimalFormat("#,##0.#", symbols);
            df.setGroupingUsed(grouping);
            df.setMaximumFractionDigits(Math.max(fractionDigits, 0));
        }
        // Example: -0.01 with one fraction digit formats as "-0", which the next step turns into
        // "0".
        String s = df.format(value);
        // "-0" is written as "0"
        return (df.format(0).equals(s.replace("-", ""))) ? s.replace("-", "") : s;
    }

    public static Integer getInteger(int value) {
        return Integer.valueOf(value);
    }

    public static Double getDouble(double value) {
        return Double.valueOf(value);
    }

    // ---------------------------------------------------------------- units

    /**
     * @return units of the given length unit per inch, at the default resolution for pixels
     */
    public static double getConversionFactor(int units) {
        return getConversionFactor(units, DEFAULT_DPI);
    }

    /**
     * @param units length unit code
     * @param dpi resolution used for pixels (unit 0); zero or less stands for the default resolution
     * @return units per inch; 1 for an unknown code
     */
    public static double getConversionFactor(int units, double dpi) {
        if (units == 0) {
            return dpi > 0 ? dpi : DEFAULT_DPI;
        }
        if (units < 0 || units >= UNITS_PER_INCH.length) {
            return 1;
        }
        return UNITS_PER_INCH[units];
    }

    /**
     * Like getConversionFactor(units, dpi); the code 65535 (no units) stands for fileUnits.
     */
    public static double getConversionFactor(int units, double dpi, int fileUnits) {
        return getConversionFactor(units == 65535 ? fileUnits : units, dpi);
    }

    /**
     * Converts a length from one unit to another.
     */
    public static double translateUnits(double value, double dpi, int fromUnits, int toUnits) {
        // Example: 1 inch to millimetres is 1 * 25.4 / 1 = 25.4. 300 pixels at 300 dpi to inches
        // is 300 * 1 / 300 = 1.
        return value * getConversionFactor(toUnits, dpi) / getConversionFactor(fromUnits, dpi);
    }

    /**
     * Converts the x and y of a point in place from one unit to another.
     */
    public static void convertPhysPoint(PAN_CtlPoint pt, double dpi, int fromUnits, int toUnits) {
        double factor = getConversionFactor(toUnits, dpi) / getConversionFactor(fromUnits, dpi);
        pt.x *= factor;
        pt.y *= factor;
    }

    /**
     * Converts pixels at the given resolution to twips (1/1440 inch).
     */
    public static double pixelsToTwips(double pixels, double dpi) {
        // Example: 300 pixels at 300 dpi give 1440 twips. Unlike getConversionFactor, no default
        // stands in for a dpi of zero or less, so dpi must be positive.
        return pixels * 1440.0 / dpi;
    }

    /**
     * @return the units of a ratio, such as the mass and volume units of a density
     */
    public static int[] getUnits(int numerator, int denominator) {
        return new int[] { numerator, denominator };
    }

    // ---------------------------------------------------------------- page geometry

    /**
     * Rotates a point of the page counterclockwise by a multiple of 90 degrees, so that the
     * rotated page again starts at the page minimum.
     */
    public static void rotate(PAN_CtlPoint pt, int angle, PAN_CtlRange page) {
        double x = pt.x - page.min.x;
        double y = pt.y - page.min.y;
        double w = page.max.x - page.min.x;
        double h = page.max.y - page.min.y;
        // Normalizes negative and large angles, so -90 and 630 both act as 270. An angle that is
        // no multiple of 90 leaves the point unchanged.
        switch (((angle % 360) + 360) % 360) {
            case 90:
                // Example: on page (0,0)-(10,20), so w 10 and h 20, the point (1,2) turns to
                // (18,1). The rotated page is 20 wide and 10 high.
                pt.x = page.min.x + (h - y);
                pt.y = page.min.y + x;
                break;
            case 180:
                pt.x = page.min.x + (w - x);
                pt.y = page.min.y + (h - y);
                break;
            case 270:
                pt.x = page.min.x + y;
                pt.y = page.min.y + (w - x);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors a point of the page: bit 1 flips x, bit 2 flips y.
     */
    public static void flip(PAN_CtlPoint pt, int flip, PAN_CtlRange page) {
        if ((flip & 1) != 0) {
            // Example: with page x from 0 to 10, x 3 maps to 7. Measuring from page.min keeps this
            // right for any page minimum.
            pt.x = page.max.x - (pt.x - page.min.x);
        }
        if ((flip & 2) != 0) {
            pt.y = page.max.y - (pt.y - page.min.y);
        }
    }

    /**
     * Maps a range of device pixels inside the destination rectangle to the world range shown
     * there (linearly, the rectangle's corner on the source minimum), in place.
     */
    public static void deviceToWorld(PAN_CtlRange range, PAN_CtlRange source, java.awt.Rectangle dest) {
        // A zero-sized destination keeps a scale of 1 instead of dividing by zero.
        double sx = (dest.width != 0) ? source.width() / dest.width : 1;
        double sy = (dest.height != 0) ? source.height() / dest.height : 1;
        // Example: dest.x 10, dest.width 100 and a source 50 wide starting at 0 map device x 60 to
        // 0 + 50 * 0.5 = 25.
        range.min.x = source.min.x + (range.min.x - dest.x) * sx;
        range.max.x = source.min.x + (range.max.x - dest.x) * sx;
        range.min.y = source.min.y + (range.min.y - dest.y) * sy;
        range.max.y = source.min.y + (range.max.y - dest.y) * sy;
    }

    /**
     * @return the angle at vertex from the direction to p0 counterclockwise to the direction to
     * p2, in degrees from 0 to 360 (x and y only)
     */
    public static double compute2DAngle(PAN_CtlPoint p0, PAN_CtlPoint vertex, PAN_CtlPoint p2) {
        double a0 = Math.atan2(p0.y - vertex.y, p0.x - vertex.x);
        double a2 = Math.atan2(p2.y - vertex.y, p2.x - vertex.x);
        // Example: p0 on the +x axis and p2 on the +y axis give 90. Swapped, they give -90, which
        // becomes 270.
        double angle = Math.toDegrees(a2 - a0);
        if (angle < 0) {
            angle += 360;
        }
        // Keeps the result below 360.
        return (angle >= 360) ? angle - 360 : angle;
    }

    // ---------------------------------------------------------------- colors

    /**
     * Java RGB (0xAARRGGBB) to a Windows COLORREF (0x00BBGGRR).
     */
    public static int jToWinRGB(int rgb) {
        // Alpha is dropped: 0xFF112233 gives 0x00332211.
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    public static int jToWinRGB(Color color) {
        return jToWinRGB(color.getRGB());
    }

    /**
     * Windows COLORREF (0x00BBGGRR) to an opaque Java RGB value (0xFFRRGGBB), as Color.getRGB
     * gives; pixels of ARGB images take it as is.
     */
    public static int winToJRGB(int win) {
        // Example: 0x00332211 gives 0xFF112233. The high byte of the input is ignored.
        return 0xFF000000 | ((win & 0xFF) << 16) | (win & 0xFF00) | ((win >> 16) & 0xFF);
    }

    /**
     * Windows COLORREF to an opaque Java ARGB value.
     */
    public static int winToJARGB(int win) {
        return 0xFF000000 | winToJRGB(win);
    }

    /**
     * @return true for a plain RGB value (high byte 0) or an opaque Java ARGB value (high byte
     * 0xFF, as Color.getRGB and winToJRGB give); another high byte marks no RGB color
     */
    public static boolean isRGB(int value) {
        int high = value & 0xFF000000;
        return high == 0 || high == 0xFF000000;
    }

    /**
     * @return the color of a Windows COLORREF
     */
    public static Color getRGBColor(int win) {
        return new Color(winToJRGB(win));
    }

    /**
     * @return the color of a Windows COLORREF, shared through the given map
     */
    public static Color getRGBColor(int win, IntHashtable colorMap) {
        // The map holds one Color per COLORREF value, made on first request and reused after that.
        Color c = (Color) colorMap.get(win);
        if (c == null) {
            c = getRGBColor(win);
            colorMap.put(win, c);
        }
        return c;
    }

    /**
     * @return a color that stands out against the given one (black on light, white on dark)
     */
    public static Color getAlternateColor(Color c) {
        // This is a weighted brightness from 0 to 255. Yellow (255,255,0) gives 225 and black,
        // while pure blue gives 29 and white.
        int brightness = (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
        return brightness >= 128 ? Color.black : Color.white;
    }

    // ---------------------------------------------------------------- mouse

    public static boolean isLeftButtonPressed(MouseEvent e) {
        return (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
    }

    public static boolean isMiddleButtonPressed(MouseEvent e) {
        return (e.getModifiers() & InputEvent.BUTTON2_MASK) != 0;
    }

    public static boolean isRightButtonPressed(MouseEvent e) {
        return (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
    }

    // ---------------------------------------------------------------- indices

    /**
     * @return the indices start, start+1, ... start+count-1
     */
    public static IndexSuccession succession(final int start, final int count) {
        // Each call gives a fresh enumerator, and hasNext recomputes the end as start+count.
        // Example: succession(5, 3) gives 5, 6, 7; a count of 0 or less gives nothing.
        return new IndexSuccession() {
            private int next = start;

            public boolean hasNext() {
                return next < start + count;
            }

            public int next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return next++;
            }
        };
    }

    // ---------------------------------------------------------------- sorting

    private static final Comparator ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            Orderable oa = (Orderable) a;
            Orderable ob = (Orderable) b;
            // Two items that are each le the other count as equal, so le has to order every pair.
            if (oa.le(ob)) {
                return ob.le(oa) ? 0 : -1;
            }
            return 1;
        }
    };

    private static boolean isAlgorithm(String algorithm) {
        return "QuickSort".equals(algorithm) || "MergeSort".equals(algorithm);
    }

    /**
     * Sorts Orderable items in place ("QuickSort" or "MergeSort"; both keep equal items in order).
     *
     * @return false for an unknown algorithm
     */
    public static boolean sort(Object[] items, String algorithm) {
        return sort(items, algorithm, items.length);
    }

    /**
     * Sorts the first count Orderable items in place.
     */
    public static boolean sort(Object[] items, String algorithm, int count) {
        if (!isAlgorithm(algorithm)) {
            return false;
        }
        // Both names run the same Arrays.sort, which is stable for objects; the name only has to
        // be a known one.
        Arrays.sort(items, 0, count, ORDER);
        return true;
    }

    public static boolean sort(List items, String algorithm) {
        return sort(items, algorithm, items.size());
    }

    /**
     * Sorts the first count Orderable items of the list in place.
     */
    public static boolean sort(List items, String algorithm, int count) {
        if (!isAlgorithm(algorithm)) {
            return false;
        }
        // The sorted copy is written back with set, so the list must support set. A count above
        // the list size throws from subList.
        Object[] a = items.subList(0, count).toArray();
        Arrays.sort(a, ORDER);
        for (int i = 0; i < count; i++) {
            items.set(i, a[i]);
        }
        return true;
    }

    /**
     * Sorts a[lo..hi] ascending; tmp is work space of at least the same length.
     */
    public static void mergeSort(int[] a, int lo, int hi, int[] tmp) {
        if (lo >= hi) {
            return;
        }
        // The unsigned shift keeps the midpoint right even when lo + hi overflows int.
        int mid = (lo + hi) >>> 1;
        mergeSort(a, lo, mid, tmp);
        mergeSort(a, mid + 1, hi, tmp);
        int i = lo, j = mid + 1, k = lo;
        while (i <= mid && j <= hi) {
            // Taking the left element on ties (<=) keeps equal values in their order.
            tmp[k++] = (a[i] <= a[j]) ? a[i++] : a[j++];
        }
        while (i <= mid) {
            tmp[k++] = a[i++];
        }
        while (j <= hi) {
            tmp[k++] = a[j++];
        }
        // Only tmp[lo..hi] is used, so tmp needs a length above hi and can be shared by all
        // recursive calls.
        System.arraycopy(tmp, lo, a, lo, hi - lo + 1);
    }

    /**
     * Sorts the Number elements lo..hi of the vector by value.
     */
    public static void mergeSortNumber(Vector v, int lo, int hi) {
        sortRange(v, lo, hi, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
        });
    }

    /**
     * Sorts the elements lo..hi of the vector by their text, ignoring case.
     */
    public static void mergeSortString(Vector v, int lo, int hi) {
        sortRange(v, lo, hi, new Comparator() {
            public int compare(Object a, Object b) {
                // String.valueOf makes a null element sort as the text "null".
                return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
            }
        });
    }

    private static void sortRange(Vector v, int lo, int hi, Comparator c) {
        if (lo >= hi) {
            return;
        }
        // hi is inclusive, hence hi + 1; lo >= hi leaves the vector unchanged.
        Object[] a = v.subList(lo, hi + 1).toArray();
        Arrays.sort(a, c);
        for (int i = 0; i < a.length; i++) {
            v.setElementAt(a[i], lo + i);
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * Finds key in text.
     *
     * @param start index where the search starts; a backward search looks at matches starting at
     * or before it
     * @param wholeWord only matches not inside a longer word
     * @param forward search direction
     * @return the index of the match, or -1
     */
    public static int find(String text, int start, String key, boolean wholeWord, boolean ignoreCase,
                           boolean forward) {
        if (text == null || key == null || key.length() == 0) {
            return -1;
        }
        // Matching runs on lowercased copies, and the index returned refers to those copies.
        String t = ignoreCase ? text.toLowerCase() : text;
        String k = ignoreCase ? key.toLowerCase() : key;
        // A negative start searches forward from 0, but backward it finds nothing.
        int pos = forward ? t.indexOf(k, Math.max(start, 0)) : (start < 0 ? -1 : t.lastIndexOf(k, start));
        while (pos >= 0 && wholeWord && !isWholeWord(t, pos, k.length())) {
            // Retries one position further, so a match inside a longer word is skipped. Example:
            // "cat" in "concat cat" gives 7, not 3. A backward search ends after position 0.
            pos = forward ? t.indexOf(k, pos + 1) : (pos == 0 ? -1 : t.lastIndexOf(k, pos - 1));
        }
        return pos;
    }

    private static boolean isWholeWord(String t, int pos, int len) {
        // Only letters and digits are word characters; '_' and punctuation end a word.
        boolean before = pos == 0 || !Character.isLetterOrDigit(t.charAt(pos - 1));
        boolean after = pos + len >= t.length() || !Character.isLetterOrDigit(t.charAt(pos + len));
        return before && after;
    }

    /**
     * @return the file name part of a path or URL (after the last '/' or '\')
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Without a separator the whole path comes back, and a trailing separator gives "".
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /**
     * Parses "name=value" entries separated by ';' or new lines.
     *
     * @return the properties, or null for a null or empty text
     */
    public static Property[] parsePropertyString(String text) {
        if (text == null) {
            return null;
        }
        Vector v = new Vector();
        // Empty entries between separators are skipped. A text of only separators gives null, not
        // an empty array.
        StringTokenizer st = new StringTokenizer(text, ";\r\n");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            if (entry.length() == 0) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq < 0) {
                v.addElement(new Property(entry, ""));
            }
            else {
                // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c". An
                // entry without '=' gets an empty value.
                v.addElement(new Property(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()));
            }
        }
        if (v.isEmpty()) {
            return null;
        }
        Property[] result = new Property[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Parses a list of user names separated by ',' into users not yet registered.
     */
    public static User[] parseUserListString(String text) {
        if (text == null) {
            return null;
        }
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(text, ",");
        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            if (name.length() > 0) {
                v.addElement(new User(-1, name));
            }
        }
        // Unlike parsePropertyString, an empty list gives an empty array, not null.
        User[] result = new User[v.size()];
        v.copyInto(result);
        return result;
    }

    public static String getDefaultCharsetName() {
        return Charset.defaultCharset().name();
    }

    /**
     * @param unicode UTF-16 little-endian (as Windows writes it) when true, the default charset
     * otherwise
     * @return the bytes, or null for a null text
     */
    public static byte[] stringToBytes(String s, boolean unicode) {
        if (s == null) {
            return null;
        }
        try {
            // UTF-16LE writes no byte order mark. The fallback also uses the default charset.
            return unicode ? s.getBytes("UTF-16LE") : s.getBytes(getDefaultCharsetName());
        }
        catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * @return the int as 4 bytes, most significant first
     */
    public static byte[] bytesFromInt(int value) {
        // Example: 0x01020304 gives {1, 2, 3, 4}; each cast keeps the low 8 bits of its shift.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * @return the serialized form of the object
     */
    public static byte[] objectToBytes(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing before toByteArray flushes the stream's buffered block data into the bytes.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * @return the object read from its serialized form
     */
    public static Object bytesToObject(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        }
        finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    // ---------------------------------------------------------------- comparing

    public static boolean equals(boolean[] a, boolean[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    // ---------------------------------------------------------------- dates

    /**
     * @return true if the date lies on a day before today
     */
    public static boolean isBeforeToday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar today = new GregorianCalendar();
        // This is today's local midnight. Any time earlier today still counts as today, so only
        // earlier days give true.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return date.before(today.getTime());
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        // Each calendar is read in its own time zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
            && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // ---------------------------------------------------------------- properties per owner

    /**
     * Keeps a value under a name for the owner object (e.g. the root job group of an applet).
     */
    public static void putStaticProperty(Object owner, String key, Object value) {
        // Owners are keyed by identity, not equals, and stay referenced until their values are
        // removed.
        synchronized (staticProperties) {
            Hashtable table = (Hashtable) staticProperties.get(owner);
            if (table == null) {
                table = new Hashtable();
                staticProperties.put(owner, table);
            }
            table.put(key, value);
        }
    }

    /**
     * @return the value kept under the name for the owner, or null
     */
    public static Object getStaticProperty(Object owner, String key) {
        synchronized (staticProperties) {
            Hashtable table = (Hashtable) staticProperties.get(owner);
            return (table != null) ? table.get(key) : null;
        }
    }

    public static Object removeStaticProperty(Object owner, String key) {
        synchronized (staticProperties) {
            Hashtable table = (Hashtable) staticProperties.get(owner);
            if (table == null) {
                return null;
            }
            Object old = table.remove(key);
            if (table.isEmpty()) {
                // An emptied table is dropped, so the owner is no longer held.
                staticProperties.remove(owner);
            }
            return old;
        }
    }

    /**
     * Drops every value kept for the owner.
     */
    public static void removeStaticProperties(Object owner) {
        synchronized (staticProperties) {
            staticProperties.remove(owner);
        }
    }

    /**
     * @return the list of recently used files of the frame, made on first use
     */
    public static MRUModel getMRUModel(Object frame) {
        // The lock is held across the get and the put, so each frame gets exactly one model. The
        // nested calls take the same lock again, which Java allows.
        synchronized (staticProperties) {
            MRUModel model = (MRUModel) getStaticProperty(frame, MRU_MODEL);
            if (model == null) {
                model = new MRUModel();
                putStaticProperty(frame, MRU_MODEL, model);
            }
            return model;
        }
    }
}
