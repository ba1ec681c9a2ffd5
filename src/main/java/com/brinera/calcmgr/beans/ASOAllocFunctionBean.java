/*
 * Holds the arguments of an allocation function as typed accessors over the key-value storage
 * inherited from ASOFunctionBean, with each constant below serving as both the storage key and the
 * XML argument name. Text arguments are read by casting, and option arguments are read through
 * getLong, which accepts either a Long or numeric text. generateXML writes every argument in a
 * fixed order under a "function" element of type "allocation". getNonReplacedVariables and
 * replaceVariableValue pass the same fifteen text arguments, with the same boolean flag for each,
 * to the inherited variable helpers; the Long options are not part of that pass.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Relies on ASOFunctionBean for get and put and for the getVariablesUsed and replaceVariableValue
 * helpers called further down.
 */
public class ASOAllocFunctionBean extends ASOFunctionBean {

	private static final long serialVersionUID = -3811584238567485147L;
    /**
     * Key values are case-exact and are not all camelCase ("AmountTimeSpan",
     * "NegativeBasisOption"), and SPREADSKIPOPTION maps to "spreadSkipOptions"; changing a value
     * changes both the stored key and the argument name written by generateXML.
     */
    public static final String POV = "pov";
    public static final String AMOUNT = "amount";
    public static final String AMOUNTCONTEXT = "amountContext";
    public static final String AMOUNTTIMESPAN = "AmountTimeSpan";
    public static final String BASISTIMESPAN = "BasisTimeSpan";
    public static final String TARGETTIMESPAN = "TargetTimeSpan";
    public static final String TARGETSPANOPTION = "TargetSpanOption";
    public static final String BASISSPANOPTION = "BasisSpanOption";
    public static final String TARGET = "target";
    public static final String OFFSET = "offset";
    public static final String RANGE = "range";
    public static final String EXCLUDERANGE = "excludeRange";
    public static final String BASIS = "basis";
    public static final String CREDITMEMBER = "creditMember";
    public static final String DEBITMEMBER = "debitMember";
    public static final String ALLOCATIONMETHOD = "allocationMethod";
    public static final String ZEROAMOUNTOPTION = "zeroAmountOption";
    public static final String ROUNDMETHOD = "roundMethod";
    public static final String ROUNDDIGITS = "roundDigits";
    public static final String ROUNDTOLOCATION = "roundToLocation";
    public static final String ZEROBASISOPTION = "zeroBasisOption";
    public static final String NEGATIVEBASISOPTION = "NegativeBasisOption";
    public static final String SPREADSKIPOPTION = "spreadSkipOptions";
    /**
     * Written as the "type" attribute of the function element produced by generateXML.
     */
    public static final String FUNCTYPE = "allocation";


    /**
     * Text getters cast the stored value directly, so a non-String value under their key throws
     * ClassCastException, and an absent key returns null.
     */
    public String getAmount() {
        return (String) super.get(AMOUNT);
    }

    public String getAmountContext() {
        return (String) super.get(AMOUNTCONTEXT);
    }

    public String getAmountTimeSpan() {
        return (String) super.get(AMOUNTTIMESPAN);
    }

    public String getBasis() {
        return (String) super.get(BASIS);
    }

    public String getBasisTimeSpan() {
        return (String) super.get(BASISTIMESPAN);
    }
    
    /**
     * The option getters go through getLong, so a value stored as text such as "2" is returned as
     * the Long 2.
     */
    public Long getBasisTimeSpanOption() {
        return getLong(BASISSPANOPTION);
    }

    public String getCreditMember() {
        return (String) super.get(CREDITMEMBER);
    }

    public String getDebitMember() {
        return (String) super.get(DEBITMEMBER);
    }

    public String getExcludedRange() {
        return (String) super.get(EXCLUDERANGE);
    }
    /**
     * Returns the constant 0 whatever the bean holds; getRuleID below does the same.
     */
    public long getGroupID() {
        return 0;
    }
    public Long getNegativeBasisOption() {
        return getLong(NEGATIVEBASISOPTION);
    }

    public String getOffset() {
        return (String) super.get(OFFSET);
    }

    public String getPOV() {
        return (String)super.get(POV);
    }

    public String getRange() {
        return (String)super.get(RANGE);
    }

   
    /**
     * Unlike the other text getters this one uses toString instead of a cast, so a number stored
     * under the key is returned as its text form, for example Integer 2 gives "2"; an absent key
     * gives null.
     */
    public String getRoundDigits() {
    	Object o =super.get(ROUNDDIGITS);
    	if(o==null)
    		return null;
        return  o.toString();
    }
   
    public Long getRoundMethod() {
         return getLong(ROUNDMETHOD);
    }

    public String getRoundToLocation() {
        return (String)super.get(ROUNDTOLOCATION);
    }

    public long getRuleID() {
        return 0;
    }

    public Long getSpreadSkipOption() {
        
        return getLong(SPREADSKIPOPTION);
    }

    public String getTarget() {
        return (String)super.get(TARGET);
    }

    public String getTargetTimeSpan() {
        return (String)super.get(TARGETTIMESPAN);
    }

    public Long getTargetTimeSpanOption() {
        
        return getLong(TARGETSPANOPTION);
    }

   
    public Long getZeroAmountOption() {
        
        return getLong(ZEROAMOUNTOPTION);
    }

    public Long getZeroBasisOption() {
        
        return getLong(ZEROBASISOPTION);
    }

    public Long getAllocationMethod() {
        
        return getLong(ALLOCATIONMETHOD);
    }
    
    /**
     * Converts the stored value in three cases: absent gives null, a Long is returned as is, and
     * anything else is parsed from its toString. For example "15" gives 15, while text that is not
     * a whole number, such as "1.5", throws NumberFormatException.
     */
    protected Long getLong(String key)
    {
    	Object o = super.get(key);
    	if(o==null)
    		return null;
    	if(o instanceof Long)
    		return (Long)o;
    	return new Long(o.toString());
    }
    
    /**
     * Each setter stores the given String under its key, replacing any earlier value; null is
     * passed straight to put.
     */
    public void setAmount(String val) {
        super.put(AMOUNT,val);
    }

    public void setAmountContext(String val) {
        super.put(AMOUNTCONTEXT, val);
    }

    public void setAmountTimeSpan(String val) {
        super.put(AMOUNTTIMESPAN, val);
    }

    
    public void setBasis(String val) {
        super.put(BASIS, val);
    }

    public void setBasisTimeSpan(String val) {
        super.put(BASISTIMESPAN, val);
    }

    
    public void setCreditMember(String val) {
        super.put(CREDITMEMBER, val);
    }

    public void setDebitMember(String val) {
        super.put(DEBITMEMBER, val);
    }


    public void setExcludedRange(String val) {
        super.put(EXCLUDERANGE, val);
    }


    public void setOffset(String val) {
        super.put(OFFSET, val);
    }

    public void setPOV(String val) {
        super.put(POV, val);
    }


    public void setRange(String val) {
        super.put(RANGE, val);
    }



    /**
     * Stores text even though getRoundDigits can read other types, so after replaceVariableValue
     * this key always holds whatever String the helper returned.
     */
    public void setRoundDigits(String val) {
        super.put(ROUNDDIGITS, val);
    }

    
    public void setRoundToLocation(String val) {
        super.put(ROUNDTOLOCATION, val);
    }

    public void setTarget(String val) {
        super.put(TARGET, val);
    }

    public void setTargetTimeSpan(String val) {
        super.put(TARGETTIMESPAN, val);
    }

    /**
     * Builds a "function" element with a child "arguments" element and adds one argument node for
     * each of the 23 keys, then returns the function element to the caller to place in the
     * document.
     */
    public Element generateXML(Document doc) throws Exception {
    	Element funcElement = XmlUtil.createNode(doc,null,"function");
        funcElement.setAttribute("type",FUNCTYPE);
        Element arguments = XmlUtil.createNode(doc,funcElement,"arguments");
        // The argument order here fixes the order of the argument nodes in the output, so
        // reordering these calls changes the generated XML.
        XmlUtil.createArgumentNode(doc,arguments,POV,getPOV());
        XmlUtil.createArgumentNode(doc,arguments,AMOUNT,getAmount());      
        XmlUtil.createArgumentNode(doc,arguments,AMOUNTCONTEXT,getAmountContext());
        XmlUtil.createArgumentNode(doc,arguments,AMOUNTTIMESPAN,getAmountTimeSpan());
        // Option values are turned into text with String.valueOf before they are written.
        XmlUtil.createArgumentNode(doc,arguments,ZEROAMOUNTOPTION,String.valueOf(getZeroAmountOption()));
        XmlUtil.createArgumentNode(doc,arguments,TARGET,getTarget());
        XmlUtil.createArgumentNode(doc,arguments,TARGETTIMESPAN,getTargetTimeSpan());
        XmlUtil.createArgumentNode(doc,arguments,TARGETSPANOPTION,String.valueOf(getTargetTimeSpanOption()));
        XmlUtil.createArgumentNode(doc,arguments,OFFSET,getOffset());
        XmlUtil.createArgumentNode(doc,arguments,CREDITMEMBER,getCreditMember());
        XmlUtil.createArgumentNode(doc,arguments,DEBITMEMBER,getDebitMember());
        XmlUtil.createArgumentNode(doc,arguments,RANGE,getRange());
        XmlUtil.createArgumentNode(doc,arguments,EXCLUDERANGE,getExcludedRange());
        XmlUtil.createArgumentNode(doc,arguments,BASIS,getBasis());
        XmlUtil.createArgumentNode(doc,arguments,BASISTIMESPAN,getBasisTimeSpan());
        XmlUtil.createArgumentNode(doc,arguments,BASISSPANOPTION,String.valueOf(getBasisTimeSpanOption()));
        XmlUtil.createArgumentNode(doc,arguments,ZEROBASISOPTION,String.valueOf(getZeroBasisOption()));
        XmlUtil.createArgumentNode(doc,arguments,NEGATIVEBASISOPTION,String.valueOf(getNegativeBasisOption()));
        XmlUtil.createArgumentNode(doc,arguments,ALLOCATIONMETHOD,String.valueOf(getAllocationMethod()));
        XmlUtil.createArgumentNode(doc,arguments,ROUNDDIGITS,getRoundDigits());
        XmlUtil.createArgumentNode(doc,arguments,ROUNDMETHOD,String.valueOf(getRoundMethod()));
        XmlUtil.createArgumentNode(doc,arguments,ROUNDTOLOCATION,getRoundToLocation());
        XmlUtil.createArgumentNode(doc,arguments,SPREADSKIPOPTION,String.valueOf(getSpreadSkipOption()));
        return funcElement;
    }

    /**
     * Collects the variables found in the fifteen text arguments into a list borrowed from
     * ArrayListCache and returns them as an array.
     */
    public String[] getNonReplacedVariables() {
    	List<String> vars = ArrayListCache.getArrayList();
    	String[] retVars;
    	try
    	{
	         // The second argument is true only for excludeRange, pov and range, matching the
	         // flags used in replaceVariableValue.
	         getVariablesUsed(getAmount(),false,vars);
	         getVariablesUsed(getAmountContext(),false,vars);
	         getVariablesUsed(getAmountTimeSpan(),false,vars);
	         getVariablesUsed(getBasis(),false,vars);
	         getVariablesUsed(getBasisTimeSpan(),false,vars);
	         getVariablesUsed(getCreditMember(),false,vars);
	         getVariablesUsed(getDebitMember(),false,vars);
	         getVariablesUsed(getExcludedRange(),true,vars);
	         getVariablesUsed(getOffset(),false,vars);
	         getVariablesUsed(getPOV(),true,vars);
	         getVariablesUsed(getRange(),true,vars);
	         getVariablesUsed(getRoundDigits(),false,vars);
	         getVariablesUsed(getRoundToLocation(),false,vars);
	         getVariablesUsed(getTarget(),false,vars);
	         getVariablesUsed(getTargetTimeSpan(),false,vars);
	         // The array is built inside the try so that it is copied out before the finally block
	         // hands the list back to the cache.
	         retVars = vars.toArray(new String[vars.size()]);
    	}
    	finally
    	{
    		// Runs even if a scan throws, so the borrowed list always goes back to ArrayListCache.
    		ArrayListCache.releaseList(vars);
    	}
         return retVars;
    }

    /**
     * Rewrites each of the fifteen text arguments through the inherited helper and stores the
     * result back, using the same per-argument flag as getNonReplacedVariables, so every variable
     * that method reports is given to the replacement step.
     */
    public void replaceVariableValue(String varName, String varValue) {
        setAmount(replaceVariableValue(getAmount(),false, varName,varValue));
        setAmountContext(replaceVariableValue(getAmountContext(),false, varName,varValue));
        setAmountTimeSpan(replaceVariableValue(getAmountTimeSpan(),false,varName,varValue));
        setBasis(replaceVariableValue(getBasis(),false,varName,varValue));
        setBasisTimeSpan(replaceVariableValue(getBasisTimeSpan(),false,varName,varValue));
        setCreditMember(replaceVariableValue(getCreditMember(),false,varName,varValue));
        setDebitMember(replaceVariableValue(getDebitMember(),false,varName,varValue));
        setExcludedRange(replaceVariableValue(getExcludedRange(),true,varName,varValue));
        setOffset(replaceVariableValue(getOffset(),false,varName,varValue));
        setPOV(replaceVariableValue(getPOV(),true,varName,varValue));
        setRange(replaceVariableValue(getRange(),true,varName,varValue));
        setRoundDigits(replaceVariableValue(getRoundDigits(),false,varName,varValue));
        setRoundToLocation(replaceVariableValue(getRoundToLocation(),false,varName,varValue));
        setTarget(replaceVariableValue(getTarget(),false,varName,varValue));
        setTargetTimeSpan(replaceVariableValue(getTargetTimeSpan(),false,varName,varValue));
    }

}
