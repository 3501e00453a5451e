/*
 * Holds the parts of an e-mail message and renders them as a mailto URI. Recipients, copies,
 * subject, body and attachments are set independently, and toMailToString joins whichever of them
 * are non-null.
 */
package com.melsanor.util;

public class Mail
{
  private String[] toAddrs = null;
  private String[] ccAddrs = null;
  private String[] bccAddrs = null;
  private String subject = null;
  private String body = null;
  private String[] attachments = null;
  
  public String[] getToAddrs()
  {
    return this.toAddrs;
  }
  
  public void setToAddrs(String[] paramArrayOfString)
  {
    this.toAddrs = paramArrayOfString;
  }
  
  public String[] getCcAddrs()
  {
    return this.ccAddrs;
  }
  
  public void setCcAddrs(String[] paramArrayOfString)
  {
    this.ccAddrs = paramArrayOfString;
  }
  
  public String[] getBccAddrs()
  {
    return this.bccAddrs;
  }
  
  public void setBccAddrs(String[] paramArrayOfString)
  {
    this.bccAddrs = paramArrayOfString;
  }
  
  public String getSubject()
  {
    return this.subject;
  }
  
  public void setSubject(String paramString)
  {
    this.subject = paramString;
  }
  
  public String getBody()
  {
    return this.body;
  }
  
  public void setBody(String paramString)
  {
    this.body = paramString;
  }
  
  public String[] getAttachments()
  {
    return this.attachments;
  }
  
  public void setAttachments(String[] paramArrayOfString)
  {
    this.attachments = paramArrayOfString;
  }
  
  /**
   * To-addresses follow the scheme directly, joined by commas. Then cc, bcc, subject, body and
   * attachment are added in that fixed order, the first with "?" and the rest with "&". With to
   * {"p","q"} and subject "Hi", the result is "mailto:p,q?subject=Hi". Values are appended as
   * given, without escaping.
   */
  public String toMailToString()
  {
    String str1 = ",";
    String str2 = "?";
    String str3 = "&";
    String str4 = "mailto:";
    // Records whether the query part has begun, which decides between "?" and "&".
    boolean i = false;
    String[] arrayOfString;
    int j;
    if ((arrayOfString = this.toAddrs) != null) {
      for (j = 0; j < arrayOfString.length; j++) {
        str4 = str4 + (j == 0 ? "" : str1) + arrayOfString[j];
      }
    }
    // A non-null but empty array still adds its key, giving for instance "?cc=" with no addresses
    // after it.
    if ((arrayOfString = this.ccAddrs) != null)
    {
      if (!i)
      {
        str4 = str4 + str2;
        i = true;
      }
      else
      {
        str4 = str4 + str3;
      }
      str4 = str4 + "cc=";
      for (j = 0; j < arrayOfString.length; j++) {
        str4 = str4 + (j == 0 ? "" : str1) + arrayOfString[j];
      }
    }
    if ((arrayOfString = this.bccAddrs) != null)
    {
      if (!i)
      {
        str4 = str4 + str2;
        i = true;
      }
      else
      {
        str4 = str4 + str3;
      }
      str4 = str4 + "bcc=";
      for (j = 0; j < arrayOfString.length; j++) {
        str4 = str4 + (j == 0 ? "" : str1) + arrayOfString[j];
      }
    }
    Object localObject;
    if ((localObject = this.subject) != null)
    {
      if (!i)
      {
        str4 = str4 + str2;
        i = true;
      }
      else
      {
        str4 = str4 + str3;
      }
      str4 = str4 + "subject=";
      str4 = str4 + (String)localObject;
    }
    if ((localObject = this.body) != null)
    {
      if (!i)
      {
        str4 = str4 + str2;
        i = true;
      }
      else
      {
        str4 = str4 + str3;
      }
      str4 = str4 + "body=";
      str4 = str4 + (String)localObject;
    }
    // Attachments use the same comma-joined form as the address lists.
    if ((arrayOfString = this.attachments) != null)
    {
      if (!i)
      {
        str4 = str4 + str2;
        i = true;
      }
      else
      {
        str4 = str4 + str3;
      }
      str4 = str4 + "attachment=";
      for (j = 0; j < arrayOfString.length; j++) {
        str4 = str4 + (j == 0 ? "" : str1) + arrayOfString[j];
      }
    }
    return str4;
  }
}
