package com.melsanor.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * StringUtil class to contain helpful static methods for string operations.
 */
public class StringUtil {
    /**
     * The last source, delimiter and split result are shared by every caller of hasToken and
     * hasAnyTokens, so all three must be updated together.
     */
    private static String lastSource = null;
    private static String lastDelimiter = null;
    private static String[] cachedTokens = null;

    /**
     * Splits a string into substrings based on the given delimiter.
     * Empty pieces between consecutive delimiters are skipped.
     * @param source The source string (if null is passed, a null is returned)
     * @param delimiter The delimiter.
     * @return A string array that contains the source string broken into the components that were
     * separated by the given delimiter, or a single empty string if there are none.
     */
    public static final String[] split(String source, String delimiter)
    {
        if (source == null)
            return null;
        Vector v;

        v = new Vector();
        int delimLength = 0;
        if (delimiter != null) {
            delimLength = delimiter.length();
        }
        // Stops once the remainder is blank, so trailing whitespace after the last delimiter
        // yields no extra element.
        while (!source.trim().equals("")) {
            int index = source.indexOf(delimiter);
            // A leading delimiter is dropped without adding an element, which is why empty pieces
            // never appear.
            if (index == 0)
                source = source.substring(delimLength);
            else {
                if (index == -1) {
                    v.addElement(source);
                    source = "";
                } else {
                    v.addElement(source.substring(0, index));
                    // When the delimiter ends the string, the remainder becomes empty and the loop
                    // ends.
                    if (source.length() < (index + delimiter.length() + 1))
                        source = "";
                    else
                        source = source.substring(index + delimiter.length());
                }
            }
        }
        int n = v.size();
        String[] retVal = null;
        if (n > 0)
            retVal = new String[n];
        int i = 0;
        for (Enumeration e = v.elements(); e.hasMoreElements(); i++) {
            Object obj;

            obj = e.nextElement();
            retVal[i] = (String)obj;
        }
        // An input with no pieces, such as "" or ",,,", gives a one-element array holding ""
        // rather than an empty array.
        if (n == 0) {
            retVal = new String[1];
            retVal[0] = "";
        }
        return retVal;
    }

    /**
     * Determines if the given token is part of the given source string delimited by the delimiter.
     * The value of cachedTokens is updated so that it is only recalculated if either of the
     * two params has changed since the last call to this method.
     * @param source The source string that contains the token to be checked.
     * @param delimiter A string that represents the delimiter found in the source string.
     * @param token The token that is checked for its presence in the given source string.
     * @return Whether the source string has the given token.
     */
    public static final boolean hasToken(String source, String delimiter, String token)
    {
        if (source == null || delimiter == null)
            return false;
        // The split is recomputed only when source or delimiter differs from the previous call;
        // otherwise the shared result is reused.
        if (!source.equals(lastSource) || !delimiter.equals(lastDelimiter))
        {
            cachedTokens = split(source, delimiter);
            lastSource = source;
            lastDelimiter = delimiter;
        }
        return hasElement(cachedTokens, token);
    }

    public static final boolean hasAnyTokens(String source, String delimiter)
    {
        if (source == null || delimiter == null)
            return false;
        // Uses the same shared cache as hasToken, so a call to either one refreshes it for the
        // other.
        if (!source.equals(lastSource) || !delimiter.equals(lastDelimiter))
        {
            cachedTokens = split(source, delimiter);
            lastSource = source;
            lastDelimiter = delimiter;
        }
        // True only if some token contains non-whitespace; tokens made of blanks alone do not
        // count.
        for (int i = 0; i < cachedTokens.length; i++)
        {
            if (!cachedTokens[i].trim().equals(""))
                return true;
        }
        return false;
    }

    /**
     * Determines if the given string array contains the given string.
     * @param s_a The array of strings.
     * @param token The string to look for.
     * @return Whether the given string array contains the given token.
     */
    public static final boolean hasElement(String[] s_a, String token)
    {
        if (s_a == null)
        {
            return false;
        }
        for (int i = 0; i < s_a.length; i++)
        {
            // Every element must be non-null, or this comparison throws.
            if (s_a[i].equals(token))
                return true;
        }
        return false;
    }

    /**
     * Parse the given text with Integer.parseInt(s). If it fails,
     * log the error and return 0.
     */
    public static final int safeParseInt(String s)
    {
        // Returns 0 for a null or unparsable string, so a real 0 can't be told apart from a
        // failure.
        int i = 0;

        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception ex)
        {
            Messages.error("Exception in safeParseInt.", ex);
        }
        return i;
    }


    /**
     * Splits on "\n"; the other overload also removes a '\r' that comes right before each
     * separator.
     */
    public static String[] breakText(String a_text) {
        String nl = "\n";
        return breakText(a_text, nl);
    }

    public static String[] breakText(String a_text, String a_nl) {

        //1. Let's check the parameter
        if (a_text == null) {
            return null;
        }

        //2. We declare some variables
        String[] lines = null;       //The array of lines. In fact The "lines" number is dependent from the newline number in the text.
        int text_pos = 0;            //The position in the 'a_text' String.
        int begin_line_pos = 0;      //The begin position in the s line being prepare
        int end_line_pos = 1;              //The end position in the s line being prepare
        int lines_qty = 0;           //The lines number in the "a_text" string
        int a_len = 0;
        int search_start_pos = 0;

        a_len = a_text.length();
        //3. Now we can split the a_text in sub lines. The first step is to determine the "a_text" lines number
        if (a_len < 1) {
            lines = new String[1];
            lines[0] = "";
            return lines;
        }
        // The first pass counts separators plus one, which is the array size. For example, "a\nb"
        // finds one separator and then -1, giving 2 lines.
        while ((text_pos <= a_len) & (end_line_pos >= 0)) {
            end_line_pos = a_text.indexOf(a_nl, search_start_pos);
            search_start_pos = end_line_pos + 1;
            lines_qty++;
        }

        //3.1 Now we can size the lines array in the good dimension.
        lines = new String[lines_qty];

        begin_line_pos = 0;
        text_pos = 0;
        end_line_pos = a_text.indexOf(a_nl);
        lines_qty = 0; //We use this variable to point the lines Array element being filled.
        // The second pass fills one element per separator; the text after the last separator goes
        // in the final slot below.
        while ((text_pos < a_len) & (end_line_pos >= 0)) {
            // A '\r' just before the separator is left out of the line, so "a\r\nb" gives "a" and
            // "b".
            if ((end_line_pos > 0) && (a_text.charAt(end_line_pos - 1) == '\r')) {
                lines[lines_qty] = a_text.substring(begin_line_pos, end_line_pos - 1);
            }   else  {
                    lines[lines_qty] = a_text.substring(begin_line_pos, end_line_pos);
            }
            begin_line_pos = end_line_pos + 1;
            text_pos = begin_line_pos;
            end_line_pos = a_text.indexOf(a_nl, text_pos);
            lines_qty++;
        }
        // Text that ends in a separator gets a last line of "".
        if ((end_line_pos < 0) && (text_pos <= a_len)) {
            lines[lines_qty] = a_text.substring(begin_line_pos, a_len);
        }
        return lines;
    }
    /**
    * Replaces every occurrence of <i>target</i> in <i>source</i> with <i>repl</i>.
    * @param source the source text.
    * @param target the string to replace.
    * @param repl the replacement text.
    * @return the new string.
    */
    public static String replace(String source, String target, String repl) {
        String srchStr = source;
        int start = 0;
        // Each match of target is replaced and the search continues after it, so text that was
        // just inserted is never matched again.
        StringBuffer resultBuf = new StringBuffer(source.length());
        for (int index; ((index = srchStr.indexOf(target)) != -1);
             srchStr = srchStr.substring(index + target.length())) {
            resultBuf.append(new StringBuffer().append(srchStr.substring(0, index)).append(repl).toString());
        }
        resultBuf.append(srchStr);
        return resultBuf.toString();
    }

    /**
     * parseAttributes
     * Separates a string of format "attr1=val1\nattr2=val2..."
     * into a Map of attributes.
     * @return A new Map containing all the attributes in the <code>attrs</code> string.
     */
    public static Map parseAttributes(String attrs) {
        return parseAttributes(attrs, "\n", "=");
    }
    public static Map parseAttributes(String attrs, String lineSeparator, String equalSeparator) {
        if (attrs == null) {
            return null;
        }
        if (lineSeparator == null || equalSeparator == null) {
            throw new IllegalArgumentException("Null separator");
        }
        StringTokenizer linetok = new StringTokenizer(attrs, lineSeparator);
        // The map is sized to twice the number of lines to leave room for every pair.
        Map retval = new HashMap(2*linetok.countTokens());
        while (linetok.hasMoreTokens()) {
            String line = linetok.nextToken();
            int equalPos = line.indexOf(equalSeparator);
            // Lines without the separator are ignored. Only the first separator splits a line, so
            // "a=b=c" maps "a" to "b=c".
            if (equalPos >= 0) {
                retval.put(line.substring(0, equalPos), line.substring(equalPos+1));
            }
        }
        return retval;
    }
}
