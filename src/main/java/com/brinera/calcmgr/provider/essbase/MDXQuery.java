/*
 * Runs an MDX query against an Essbase cube and keeps the multidimensional data set it returns.
 * The two public overloads get a domain in different ways. One signs on to a new session itself,
 * and the other reuses a domain the caller passes in. Both then open a cube view on the given
 * server, application and database and hand it to the private overload. That overload builds the
 * query operation from the option fields, so any setters must be called before the query runs. A
 * session opened by the sign-on overload stays signed on after the query until dispose signs it
 * off and clears the fields.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

/**
 *
 * By default, the following values will be set
 * the performMdxQuery.
 * bDataLess = false;
 * bHideData = true;
 * xmlaMode = false;
 * needFormattedCellValue = false;
 * needSmartlistName = false;
 * needFormatString = false;
 * needMeaninglessCells = false;
 * needCellAttributes = false;
 * needProcessMissingCells = false;
 * 
 */
public class MDXQuery
{
  /**
   * Set only by the sign-on overload, and dispose uses it to sign that session off.
   */
  IEssbase ess = null;
  IEssDomain dom = null;
  /**
   * Holds the result of the most recent query from either public overload, and getDataSet returns
   * it until the next query or dispose.
   */
  IEssMdDataSet dataSet;
  /**
   * Each query reads these options: bDataLess, bHideData and needCellAttributes go into setQuery,
   * and the others go to their matching setters.
   */
  boolean bDataLess = false;
  boolean bHideData = true;
  boolean xmlaMode = false;
  boolean needFormattedCellValue = false;
  boolean needSmartlistName = false;
  boolean needFormatString = false;
  boolean needMeaninglessCells = false;
  boolean needCellAttributes = false;
  boolean needProcessMissingCells = false;

  
  public MDXQuery()
  {
  }
  
  public IEssMdDataSet performMdxQuery(String user, String pwd, boolean isToken, String server,
      String application, String database, String mdx) throws EssException
  {
      // The new instance and its domain are stored in fields so that dispose can later sign off,
      // because the session stays open after this method returns.
      ess = IEssbase.Home.create("11.1.2");
      dom = ess.signOn(user, pwd, isToken, null, "Embedded");
      IEssCubeView cubeView = null;
      cubeView = dom.openCubeView("Source Cube", server, application, database);
      dataSet = performMdxQuery(cubeView, mdx);
      // A failure while closing the view is ignored, so the data set already fetched is still
      // stored and returned.
      try {
        cubeView.close();
      } catch (EssException x) {}
      return dataSet;
  }
  
  /**
   * The domain parameter hides the field, so this overload opens no session of its own and dispose
   * signs nothing off for it.
   */
  public IEssMdDataSet performMdxQuery(IEssDomain dom, String application, String database, String server, String mdx) throws EssException
  {
      IEssCubeView cubeView = null;
      cubeView = dom.openCubeView("Source Cube", server, application, database);
      dataSet = performMdxQuery(cubeView, mdx);
      try {
        cubeView.close();
      } catch (EssException x) {}
      return dataSet;
  }
  
  
  public IEssMdDataSet getDataSet()
  {
    return dataSet;
  }
  
  private IEssMdDataSet performMdxQuery(IEssCubeView cubeView, String mdxQuery)
    throws EssException
  {
    IEssOpMdxQuery op = cubeView.createIEssOpMdxQuery();
    // Members in the result are identified by name.
    op.setQuery(bDataLess, bHideData, mdxQuery, needCellAttributes, IEssOpMdxQuery.EEssMemberIdentifierType.NAME);
    op.setXMLAMode(xmlaMode);
    op.setNeedFormattedCellValue(needFormattedCellValue);
    op.setNeedSmartlistName(needSmartlistName);
    op.setNeedFormatString(needFormatString);
    op.setNeedMeaninglessCells(needMeaninglessCells);    
    op.setNeedProcessMissingCells(needProcessMissingCells);
    // The result is read back from the view after the operation runs, so it must be taken before
    // the caller's overload closes the view.
    cubeView.performOperation(op);  
    return cubeView.getMdDataSet();
  }

  public boolean isDataLess()
  {
    return bDataLess;
  }

  public void setDataLess(boolean bDataLess)
  {
    this.bDataLess = bDataLess;
  }

  public boolean isHideData()
  {
    return bHideData;
  }

  public void setHideData(boolean bHideData)
  {
    this.bHideData = bHideData;
  }

  public boolean isNeedFormattedCellValue()
  {
    return needFormattedCellValue;
  }

  public void setNeedFormattedCellValue(boolean needFormattedCellValue)
  {
    this.needFormattedCellValue = needFormattedCellValue;
  }

  public boolean isNeedSmartlistName()
  {
    return needSmartlistName;
  }

  public void setNeedSmartlistName(boolean needSmartlistName)
  {
    this.needSmartlistName = needSmartlistName;
  }

  public boolean isNeedFormatString()
  {
    return needFormatString;
  }

  public void setNeedFormatString(boolean needFormatString)
  {
    this.needFormatString = needFormatString;
  }

  public boolean isNeedMeaninglessCells()
  {
    return needMeaninglessCells;
  }

  public void setNeedMeaninglessCells(boolean needMeaninglessCells)
  {
    this.needMeaninglessCells = needMeaninglessCells;
  }

  public boolean isNeedCellAttributes()
  {
    return needCellAttributes;
  }

  public void setNeedCellAttributes(boolean needCellAttributes)
  {
    this.needCellAttributes = needCellAttributes;
  }

  public boolean isNeedProcessMissingCells()
  {
    return needProcessMissingCells;
  }

  public void setNeedProcessMissingCells(boolean needProcessMissingCells)
  {
    this.needProcessMissingCells = needProcessMissingCells;
  }
  

  /**
   * A sign-off failure is ignored so that the fields are still cleared, and a second call finds
   * ess null and skips the sign-off.
   */
  public void dispose()
  {
    //sign off the Essbase session, if any
    try 
    {
      if (ess != null && ess.isSignedOn())
        ess.signOff();
    } 
    catch(EssException x) {}
    ess = null;
    dom = null;
    dataSet = null;
  }
}
