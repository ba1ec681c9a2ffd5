package com.brinera.calcmgr.beans;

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
    append(buf, msgType, "");
    if (id >= 0)
    {
      append(buf, "[" + id + "]", " ");
    }
    append(buf, type, " ");
    append(buf, name, " ");
    if (application != null && application.length() > 0)
    {
      buf.append(" (").append(application);
      append(buf, planType, ".");
      buf.append(')');
    }
    if (message != null && message.length() > 0)
    {
      buf.append(buf.length() > 0 ? ": " : "").append(message);
    }
    return buf.toString();
  }

  private static void append(StringBuilder buf, String text, String separator)
  {
    if (text != null && text.length() > 0)
    {
      buf.append(buf.length() > 0 ? separator : "").append(text);
    }
  }
}
