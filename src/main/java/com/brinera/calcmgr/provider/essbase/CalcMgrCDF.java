/*
 * Loads the calculation functions described in the bundled resources/cdf.xml once, when the class
 * is first loaded, and hands them out through getCDFs. A customised FunctionStore handler builds
 * one CalcMgrCDF per function element, creating it disabled when its cloud attribute is "false",
 * and stores the javaspec and cdfspec text on it. In a cloud environment disabled entries are
 * dropped, and each kept function has its string parameters marked quoted unless they carry a
 * value list. A function can then be written out as XML, deriving its parameter list from the two
 * specs when none was loaded, or as a MaxL create-function statement.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.functions.Function;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.functions.FunctionStoreHandler;
import com.brinera.calcmgr.functions.Parameter;
import com.brinera.calcmgr.functions.ParameterList;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is used to represent the Essbase CDF API.
 */
public class CalcMgrCDF extends Function {

  /**
   * Filled by initialize; stays null if loading throws before the array is built, and getCDFs then
   * returns null.
   */
  private static CalcMgrCDF [] CDFS;
  
  public static final String JDEBUG_CDF = "@JDebug";
  public static final String JSENDDEBUG_CDF = "@JSendDebug";
  private String javaSpec;
  private String cdfSpec;

  static {
    // Runs once per class load, so the resource file is parsed before any caller can reach
    // getCDFs.
    initialize();
  }

  /**
   * Default no argument constructor
   */
  public CalcMgrCDF() {
    super();
  }

  /**
   * Create a new instance of the CalcMgrCDF
   * 
   * @param disabled Is this function disabled
   */
  public CalcMgrCDF(boolean disabled) {
    // Used for entries whose cloud attribute is "false"; initialize drops these when running in a
    // cloud environment.
    this.disabled = disabled;
  }

  public String getJavaSpec() {
    return javaSpec;
  }

  public String getCdfSpec() {
    return cdfSpec;
  }
  public String getComment() {
    return getDescription();
  }
  public String toMAXL() {
    StringBuilder buf = new StringBuilder();
    // Example: name @X, javaspec a.B.x(int) and cdfspec @X(n) give create or replace function '@X'
    // as 'a.B.x(int)' spec '@X(n)' comment '' with property runtime; the comment is always empty.
    buf.append("create or replace function '").append(getName()).append("' as '").append(getJavaSpec()).append("'");
    buf.append(" spec '").append(getCdfSpec()).append("' comment '' with property runtime;");
    return buf.toString();
  }

  void adjustParameters() {
    ParameterList params = getParameterList();
    for (int i = 0; i < params.getParameterCount(); i++) {
      Parameter param = params.getParameter(i);
      String types[] = param.getTypes();
      if (!Util.isEmpty(types)) {
        if (types[0].equalsIgnoreCase("string")) {
          if (Util.isEmpty(param.getValues())) {
            param.setQuoted(true);
          }
        }
      }
    }
  }

  public void toXML(XMLStreamWriter xmlWriter) throws Exception {
    ParameterList params = this.getParameterList();
    // Parses the specs only when the loaded definition has no parameters, and stores the result so
    // later calls reuse it.
    if (params.getParameterCount() == 0) {
      params = getParamInfo(getCdfSpec(), getJavaSpec());
      this.setParameterList(params);
    }

    XmlUtil.createNode(xmlWriter, "function");
    XmlUtil.setAttribute(xmlWriter, "name", getName());

    XmlUtil.createTextNode(xmlWriter, "description", getDescription());

    XmlUtil.createTextNode(xmlWriter, "javaspec", getJavaSpec());
    XmlUtil.createTextNode(xmlWriter, "cdfspec", getCdfSpec());

    getParameterList().generateXML(xmlWriter);

    XmlUtil.endNode(xmlWriter);
  }

  private static String getParams(String p)
  {
    if (p == null)
      return p;

    int indexBeg = p.indexOf('(');
    int indexEnd = p.indexOf(')');

    if (indexBeg < 0 || indexEnd < 0)
      return p;

    return p.substring(indexBeg + 1, indexEnd).trim();
  }

  public static ParameterList getParamInfo(String cdfSpec, String javaSpec) {
    ParameterList list = new ParameterList();
    if (Util.isEmpty(cdfSpec)) {
      return list;
    }

    String params = getParams(cdfSpec);
    String argList = getParams(javaSpec);

    StringTokenizer strTok = new StringTokenizer(params, ",");
    StringTokenizer argTok = javaSpec != null ? new StringTokenizer(argList, ",") : null;
    String paramName;
    String argType;

    while (strTok.hasMoreElements()) {
      Parameter param = new Parameter();
      paramName = strTok.nextElement().toString().trim();
      argType = (argTok != null) ? argTok.nextElement().toString().trim() : "string";

      param.setName(paramName);
      param.setAbbreviation(paramName);

      // Convert Int's and Boolean's to proper types
      if (argType.equalsIgnoreCase("int")) {
        argType = "integer";
      }
      else if (argType.equalsIgnoreCase("boolean")) {
        argType = "string";
        param.addValue("@_false");
        param.addValue("@_true");
      }
      else {
        argType = "string";
      }

      param.setTypes(new String[] { argType });
      list.addParameter(param);
    }
    return list;
  }

  public static void initialize() {
    // Read once up front; decides below whether disabled functions are kept.
    boolean cloudEnv = RegistryManager.getInstance().isCloudEnviornment();
    try {
      FunctionStore store = new FunctionStore("CDF", "") {
        protected XmlDefaultHandler getXMLHandler() {
          return new FunctionStoreHandler(this) {

            // javaspec and cdfspec are not passed to the base handler; the text buffer is reset so
            // their content is gathered from empty.
            public void startTagElement(String qName, String lName, String rawName, Attributes attributes) {
              if (lName.equals("javaspec")) {
                super.resetText();
              }
              else if (lName.equals("cdfspec")) {
                super.resetText();
              }
              else {
                super.startTagElement(qName, lName, rawName, attributes);
              }
            }

            public void endTagElement(String qName, String lName, String rawName) throws SAXException {
              // Stores the gathered text on the function currently being built, then resets the
              // buffer so it does not carry into the next element.
              if (lName.equals("javaspec")) {
                ((CalcMgrCDF) curObject).javaSpec = getStringForNode();
                super.resetText();
              }
              else if (lName.equals("cdfspec")) {
                ((CalcMgrCDF) curObject).cdfSpec = getStringForNode();
                super.resetText();
              }
              else {
                super.endTagElement(qName, lName, rawName);
              }
            }

            // Functions marked cloud="false" are created disabled
            protected Function getFunctionObject(Attributes attributes) {
            	if("false".equals(attributes.getValue("cloud")))
            	 return new CalcMgrCDF(true);
            	else
            	return new CalcMgrCDF();
            }
          };
        }

      };

      // Resolved relative to this class's package, so resources/cdf.xml must sit alongside it.
      InputStream in = CalcMgrCDF.class.getResourceAsStream("resources/cdf.xml");
      store.importXML(in);

      Function[] funcs = store.getFunctions().getFunctions();
      ArrayList<CalcMgrCDF> cdfs = ArrayListCache.getArrayList();
      for (int i = 0; i < funcs.length; i++) {
        // Outside the cloud every function is kept, including disabled ones.
        if (!cloudEnv || !funcs[i].isDisabled()) { // skip disabled functions in the cloud
        ((CalcMgrCDF)funcs[i]).adjustParameters();
        cdfs.add((CalcMgrCDF)funcs[i]);
      }}
      // The array is copied out before the pooled list is handed back to the cache.
      CDFS = cdfs.toArray(new CalcMgrCDF[cdfs.size()]);
      ArrayListCache.releaseList(cdfs);
    }
    catch (Exception excp) {
      // Errors are only printed; CDFS keeps its previous value, which is null on first load.
      excp.printStackTrace();
    }
  }

  /**
   * Get the CDF's that are located in the defined resources directory
   * 
   * @return A set of CDF function objects
   */
  public static CalcMgrCDF[] getCDFs() {
    return CDFS;
  }

}
