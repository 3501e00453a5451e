package com.melsanor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The string tokenizer class allows an application to break a
 * string into tokens; it can be used in place of java.util.StringTokenizer.
 * The tokenization method is much simpler than the one used by the
 * <code>StreamTokenizer</code> class. The <code>StringTokenizer</code>
 * methods do not distinguish among identifiers, numbers, and quoted
 * strings, nor do they recognize and skip comments.
 * <p>
 * The set of delimiters (the characters that separate tokens) may
 * be specified either at creation time or on a per-token basis.
 * <p>
 * An instance of <code>StringTokenizer</code> behaves in one of two
 * ways, depending on whether it was created with the
 * <code>returnTokens</code> flag having the value <code>true</code>
 * or <code>false</code>:
 * <ul>
 * <li>If the flag is <code>false</code>, delimiter characters serve to
 *     separate tokens. A token is a maximal sequence of consecutive
 *     characters that are not delimiters.
 * <li>If the flag is <code>true</code>, delimiter characters are themselves
 *     considered to be tokens. A token is thus either one delimiter
 *     character, or a maximal sequence of consecutive characters that are
 *     not delimiters.
 * </ul><p>
 * A <tt>StringTokenizer</tt> object internally maintains a current
 * position within the string to be tokenized. Some operations advance this
 * current position past the characters processed.<p>
 * A token is returned by taking a substring of the string that was used to
 * create the <tt>StringTokenizer</tt> object.
 * <p>
 * The following is one example of the use of the tokenizer. The code:
 * <blockquote><pre>
 *      StringTokenizer st = new StringTokenizer("this is a test");
 *      while (st.hasMoreTokens()) {
 *          println(st.nextToken());
 *      }
 * </pre></blockquote>
 * <p>
 * prints the following output:
 * <blockquote><pre>
 *      this
 *      is
 *      a
 *      test
 * </pre></blockquote>
 *
 * @see     java.io.StreamTokenizer
 */
public class StringTokenizer implements Enumeration {
    /**
     * length caches input.length() and must be updated whenever input changes, as reset does.
     */
    private int position = 0, length;
    private String input;
    private String delimiters;
    private boolean returnDelimiters;

    /**
     * Starts tokenizing a new string from position 0, so one instance can be reused; str must not
     * be null.
     */
    public void reset(String str, String delim, boolean returnDelims) {
        position = 0;
        input = str;
        length = str.length();
        delimiters = delim;
        returnDelimiters = returnDelims;
    }
    public void reset(String str, String delim) {
        reset(str, delim, returnDelimiters);
    }
    public void reset(String str) {
        reset(str, delimiters, returnDelimiters);
    }
    /**
     * Constructs a string tokenizer for the empty string. The
     * tokenizer uses the default delimiter set, which is
     * <code>" \t\n\r"</code>: the space character,
     * the tab character, the newline character, and the carriage-return
     * character.
     */
    public StringTokenizer() {
        this("");
    }

    /**
     * Constructs a string tokenizer for the specified string. The
     * characters in the <code>delim</code> argument are the delimiters
     * for separating tokens.
     * <p>
     * If the <code>returnTokens</code> flag is <code>true</code>, then
     * the delimiter characters are also returned as tokens. Each
     * delimiter is returned as a string of length one. If the flag is
     * <code>false</code>, the delimiter characters are skipped and only
     * serve as separators between tokens.
     * @param   str     a string to be parsed.
     * @param   delim   the delimiters.
     * @param   returnTokens   flag indicating whether to return the
     *           delimiters as tokens.
     */
    public StringTokenizer(String str, String delim, boolean returnTokens) {
        input = str;
        length = str.length();
        delimiters = delim;
        returnDelimiters = returnTokens;
    }

    /**
     * Constructs a string tokenizer for the specified string. The
     * characters in the <code>delim</code> argument are the delimiters
     * for separating tokens. Delimiter characters themselves will not
     * be treated as tokens.
     * @param   str     a string to be parsed.
     * @param   delim   the delimiters.
     */
    public StringTokenizer(String str, String delim) {
        this(str, delim, false);
    }

    /**
     * Constructs a string tokenizer for the specified string. The
     * tokenizer uses the default delimiter set, which is
     * <code>" \t\n\r"</code>: the space character,
     * the tab character, the newline character, and the carriage-return
     * character. Delimiter characters themselves will not be treated
     * as tokens.
     * @param   str   a string to be parsed.
     */
    public StringTokenizer(String str) {
        this(str, " \t\n\r", false);
    }

    /**
     * Skips delimiters at the current position. If delimiters are not
     * returned as tokens, the position is advanced to the first
     * non-delimiter character; otherwise it is left unchanged.
     */
    private void skipDelimiters() {
        while (!returnDelimiters && (position < length) && 
                   (delimiters.indexOf(input.charAt(position)) >= 0)) { 
            position++;
        }
        
    }

    /**
     * Tests if there are more tokens available from this tokenizer's string.
     * If this method returns <tt>true</tt>, then a subsequent call to
     * <tt>nextToken</tt> with no argument will successfully return a token.
     *
     * @return  <code>true</code> if more tokens are available from this
     *          tokenizer's string; <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        skipDelimiters();
        return (position < length);
    }
    
    /**
     * Returns the next token from this string tokenizer.
     *
     * @return     the next token from this string tokenizer.
     * @exception  NoSuchElementException  if there are no more tokens in this
     *               tokenizer's string.
     */
    public String nextToken() {
        skipDelimiters();

        if (position >= length) {
            throw new NoSuchElementException();
        }

        int start = position;
        while ((position < length) && (delimiters.indexOf(input.charAt(position)) < 0)) { 
            position++;
        }

        // Only a delimiter is left when start equals position here; returned alone as a
        // one-character token. For "a,b" with delimiter "," and returnDelimiters true the tokens
        // are "a", ",", "b".
        if (returnDelimiters && (start == position) && (delimiters.indexOf(input.charAt(position)) >= 0)) { 
            position++;
        }

        return input.substring(start, position);
    }

    /**
     * Returns the next token in this string tokenizer's string. First,
     * the set of characters considered to be delimiters by this
     * <tt>StringTokenizer</tt> object is changed to be the characters in
     * the string <tt>delim</tt>. Then the next token in the string 
     * after the current position is returned. The current position is
     * advanced beyond the recognized token.  The new delimiter set
     * remains the default after this call.
     *
     * @param     delim   the new delimiters.
     * @return    the next token, after switching to the new delimiter set.
     * @exception NoSuchElementException if there are no more tokens in this
     *                     tokenizer's string.
     */
    public String nextToken(String delim) {
        // The new delimiter set persists for every later call, not just this one.
        delimiters = delim;
        return nextToken();
    }

    /**
     * Returns the same value as <code>hasMoreTokens</code>.
     *
     * @return  <code>true</code> if there are more tokens;
     *          <code>false</code> otherwise.
     * @see     java.util.Enumeration
     * @see     java.util.StringTokenizer#hasMoreTokens()
     */
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * Returns the same value as <code>nextToken</code>.
     *
     * @return     the next token in the string.
     * @exception  NoSuchElementException  if there are no more tokens in this
     *               tokenizer's input string.
     * @see     java.util.Enumeration
     * @see     java.util.StringTokenizer#hasMoreTokens()
     */
    public Object nextElement() {
        return nextToken();
    }

    /**
     * Calculates the number of times that this tokenizer's
     * <code>nextToken</code> method can be called before it generates an
     * exception. The current position is not advanced.
     *
     * @return  the number of tokens remaining in the string using the
     *          current delimiter set.
     * @see     java.util.StringTokenizer#nextToken()
     */
    public int countTokens() {
        // Repeats nextToken's scan on a local copy of position, so the tokenizer's state is left
        // untouched. For "this is a test" it returns 4.
        int count = 0;
        int pos = position;

        while (pos < length) {
            /* skip delimiters */
            while (! returnDelimiters && (pos < length) &&
                           (delimiters.indexOf(input.charAt(pos)) >= 0)) { 
                pos++;
            }

            if (pos >= length) {
                break;
            }

            int start = pos;

            while ((pos < length) && (delimiters.indexOf(input.charAt(pos)) < 0)) { 
                pos++;
            }

            if (returnDelimiters && (start == pos) && (delimiters.indexOf(input.charAt(pos)) >= 0)) { 
                pos++;
            }

            count++;
        }
        return count;
    }
}
