/*
 * Filters files by matching their names against a pattern in which '*' matches any run of
 * characters and '?' matches exactly one. Case is ignored by lower-casing both pattern and name,
 * and a null or blank pattern accepts every file. matches splits the pattern into literal, '*' and
 * '?' tokens and consumes the name from the left. After each literal match it recurses on the rest
 * of the pattern and the rest of the name.
 */
package com.melsanor.util;

import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

/**
 * A simple filter used for filenames, matching them against a pattern
 * with '*' and '?' wildcards.
 */
public class WildCardFileFilter
    implements FileFilter
{
    private final String pattern;

    public WildCardFileFilter(String pattern)
    {
        if ((pattern == null) || pattern.trim().equals(""))
            this.pattern = null;
        else
            this.pattern = pattern.toLowerCase();
    }

    public boolean accept(File f)
    {
        boolean result = true;

        if (pattern != null)
            result = matches(pattern, f.getName().toLowerCase());
        return result;
    }

    public static boolean matches(String pattern, String name)
    {
        int k = 0;
        int pos = 0;
        StringTokenizer st = new StringTokenizer(pattern, "*?", true);


        boolean last_was_star = false;
        boolean is_star = false;
        boolean is_question = false;
        String current;
        int nameLen = name.length();
        boolean retVal = true;
        int index = 0;

        while (st.hasMoreTokens())
        {
            current = st.nextToken();
            // pos marks the end of the consumed tokens, so pattern.substring(pos) is exactly the
            // unmatched remainder passed to each recursive call.
            pos += current.length();

            is_star = (current.indexOf('*') != -1);
            is_question = (current.indexOf('?') != -1);
            if (is_question)
            {
                k++;
                if (k > nameLen)
                {
                    return false;
                }
                continue;
            }
            else if (is_star)
            {
                last_was_star = is_star;
                continue;
            }
            else if (last_was_star)
            {
                // After a star, each occurrence of the literal at or after k is tried in turn, and
                // the first one whose remainder matches wins. For "*.txt" against "a.txt" the
                // literal is found at 1 and the empty remainder matches.
                index = name.indexOf(current, k);
                retVal = false;
                if (index < 0)
                    return retVal;
                do
                {
                    String s = "";

                    if (nameLen > (index + current.length()))
                        s = name.substring(index + current.length());
                    retVal = matches(pattern.substring(pos), s);
                    if (retVal)
                        return retVal;
                    index = name.indexOf(current, index + 1);
                }
                while (index > 0);
                return retVal;
            }
            else
            {
                retVal = name.startsWith(current, k);
                if (retVal)
                {
                    String s = "";
                    if (nameLen > (k + current.length()))
                        s = name.substring(k + current.length());
                    return (matches(pattern.substring(pos), s));
                }
                else
                    return false;
            }
        }
        // Tokens are exhausted, so the name matches only if the '?' tokens consumed it exactly or
        // a star came with no literal after it. An empty pattern therefore matches only an empty
        // name.
        if ((k == nameLen) || last_was_star)
            return true;
        else
            return false;
    }
}
