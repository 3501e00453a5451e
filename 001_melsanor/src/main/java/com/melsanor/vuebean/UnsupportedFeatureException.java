package com.melsanor.vuebean;

/**
 * this class represents unsupported features in the image actuator bean
 */
public class UnsupportedFeatureException extends RuntimeException
{
  /**
   * default serial version UID
   */
  static final long serialVersionUID = -8099386843746351746L;

  /**
   * default constructor
   */
  public UnsupportedFeatureException()
  {
    // An unchecked exception for a feature the bean does not support.
    super();
  }

  /**
   * constructor to access the parent class
   * constructor 
   *
   * @param s message to throw
   */
  public UnsupportedFeatureException(String s)
  {
    // The message is passed unchanged to RuntimeException.
    super(s);
  }
}
