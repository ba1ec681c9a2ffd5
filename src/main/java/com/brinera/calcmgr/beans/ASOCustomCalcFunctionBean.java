/*
 * Holds the arguments of a custom calculation function (script, POV, target, credit and debit
 * members, offset and source region) as text values in the key-value storage inherited from
 * ASOFunctionBean. generateXML writes all seven arguments under a "function" element of type
 * "customcalc". getNonReplacedVariables and replaceVariableValue send the same seven arguments,
 * with the same per-argument flag, through the inherited variable helpers.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ASOCustomCalcFunctionBean extends ASOFunctionBean {

	private static final long serialVersionUID = -5600156203423290920L;
    /**
     * Each key is also the argument name written by generateXML, so changing a value changes the
     * XML output.
     */
    protected static final String SCRIPT = "script";
    protected static final String POV = "pov";
    protected static final String OFFSET= "offset";
    protected static final String TARGET="target";
    protected static final String CREDITMEMBER = "creditMember";
    protected static final String DEBITMEMBER = "debitMember";
    protected static final String SOURCEREGION = "sourceRegion";
    protected static final String FUNCTYPE = "customcalc";

    /**
     * Getters cast the stored value to String, so a value of another type throws
     * ClassCastException and an absent key gives null.
     */
    public String getCreditMember() {
        return (String) super.get(CREDITMEMBER);
    }

    public String getDebitMember() {
        return (String) super.get(DEBITMEMBER);
    }
    /**
     * Returns the constant 0 regardless of the bean's contents; getRuleID does the same.
     */
    public long getGroupID() {
        return 0;
    }

    public String getOffset() {
        return (String) super.get(OFFSET);
    }

    public String getPOV() {
        return (String) super.get(POV);
    }

    public long getRuleID() {
        return 0;
    }

    public String getScript() {
        return (String) super.get(SCRIPT);
    }

    public String getSourceRegion() {
        return  (String) super.get(SOURCEREGION);
    }

    public String getTarget() {
        return (String) super.get(TARGET);
    }

  

    /**
     * Setters store the given text under their key, replacing any earlier value.
     */
    public void setCreditMember(String val) {
        super.put(CREDITMEMBER, val);
    }

    public void setDebitMember(String val) {
        super.put(DEBITMEMBER, val);
    }

    public void setOffset(String val) {
        super.put(OFFSET, val);
    }

    public void setPOV(String val) {
        super.put(POV, val);
    }

    public void setScript(String val) {
        super.put(SCRIPT, val);
    }

    public void setSourceRegion(String val) {
        super.put(SOURCEREGION, val);
    }

    public void setTarget(String val) {
        super.put(TARGET, val);
    }

 

    /**
     * Builds a "function" element with a child "arguments" element holding one argument node per
     * key, in the order of the calls below, and returns the function element to the caller.
     */
    public Element generateXML(Document doc) {
    	Element funcElement = XmlUtil.createNode(doc,null,"function");
        funcElement.setAttribute("type",FUNCTYPE);
        Element arguments = XmlUtil.createNode(doc,funcElement,"arguments");
        XmlUtil.createArgumentNode(doc,arguments,POV,getPOV());
        XmlUtil.createArgumentNode(doc,arguments,TARGET,getTarget());
        XmlUtil.createArgumentNode(doc,arguments,CREDITMEMBER,getCreditMember());
        XmlUtil.createArgumentNode(doc,arguments,DEBITMEMBER,getDebitMember());
        XmlUtil.createArgumentNode(doc,arguments,SCRIPT,getScript());
        XmlUtil.createArgumentNode(doc,arguments,OFFSET,getOffset());
        XmlUtil.createArgumentNode(doc,arguments,SOURCEREGION,getSourceRegion());
        return funcElement;
    }

    public String[] getNonReplacedVariables() {
    	// Uses a new CHashList rather than a list borrowed from a cache, so nothing has to be
    	// released afterwards.
    	CHashList<String,String> vars = new CHashList<String,String>();
         // The flag is true only for pov and sourceRegion, the same choice made in
         // replaceVariableValue.
         getVariablesUsed(getPOV(),true, vars);
         getVariablesUsed(getTarget(), false, vars);
         getVariablesUsed(getCreditMember(), false, vars);
         getVariablesUsed(getDebitMember(), false, vars);
         getVariablesUsed(getScript(), false, vars);
         getVariablesUsed(getOffset(), false, vars);
         getVariablesUsed(getSourceRegion(), true, vars);
         return  vars.toArray(new String[vars.size()]);
    }

    /**
     * Each argument is replaced through the inherited helper and stored back, so after this call
     * every key holds the String that the helper returned.
     */
    public void replaceVariableValue(String varName, String varValue) {
        setPOV(replaceVariableValue(getPOV(),true,varName, varValue));
        setTarget(replaceVariableValue(getTarget(),false,varName,varValue));
        setCreditMember(replaceVariableValue(getCreditMember(),false,varName,varValue));
        setDebitMember(replaceVariableValue(getDebitMember(),false,varName,varValue));
        setScript(replaceVariableValue(getScript(),false,varName,varValue));
        setOffset(replaceVariableValue(getOffset(),false,varName,varValue));
        setSourceRegion(replaceVariableValue(getSourceRegion(),true,varName, varValue));
    }

}
