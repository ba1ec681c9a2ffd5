package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;

/**
 * One validation message: its severity label (set by the subclass), the id, name and type of
 * the object it is about, the message text, the application, plan type and line number.
 */
public class ValidationMessageBean
{
  protected String msgType;

  private int id = -1;
  private String name;
  private String type;
  private String message;
  private String application;
  private String planType;
  private int lineNumber = -1;

  /**
   * Creates a message about an object.
   */
  public ValidationMessageBean(int id, String name, String type)
  {
    this.id = id;
    this.name = name;
    this.type = type;
  }

  /**
   * Creates a message with its text and type.
   */
  public ValidationMessageBean(String message, String type)
  {
    this.message = message;
    this.type = type;
  }

  public ValidationMessageBean(String message)
  {
    this.message = message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void setApplication(String application)
  {
    this.application = application;
  }

  public void setPlanType(String planType)
  {
    this.planType = planType;
  }

  /**
   * Sets the line number from its text; a missing or unreadable number is kept as -1.
   */
  public void setLineNumber(String lineNumber)
  {
    try
    {
      this.lineNumber = Integer.parseInt(lineNumber.trim());
    }
    catch (RuntimeException e)
    {
      this.lineNumber = -1;
    }
  }

  public int getLineNumber()
  {
    return lineNumber;
  }

  /**
   * The text shown for the message: "label [id] type name (application.plantype): message".
   */
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    Util.append(buf, msgType, null);
    if (id >= 0)
    {
      Util.append(buf, "[" + id + "]", " ");
    }
    Util.append(buf, type, " ");
    Util.append(buf, name, " ");
    if (!Util.isEmpty(application))
    {
      buf.append(" (").append(application);
      Util.append(buf, planType, ".");
      buf.append(')');
    }
    Util.append(buf, message, ": ");
    return buf.toString();
  }
}
