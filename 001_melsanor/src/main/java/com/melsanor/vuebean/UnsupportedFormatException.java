package com.melsanor.vuebean;

/**
 *  This class is for handling document format problems with the
  * VueBean.  If the file you are trying to open is not supported
  * by the VueBean, then this will be thrown as an Exception.
 */
public class UnsupportedFormatException extends Exception
{
  /**
   * A checked exception, so callers that open documents must handle a format the bean cannot read.
   */
  static final long serialVersionUID = 2753243443328306706L;

    /** Default constructor.
     */
    public UnsupportedFormatException() { super(); }

    /** Constructor with custom message parameter.
     *  @param s Error message.
     */
    public UnsupportedFormatException(String s) { super(s); }
}
