/*
 * Models one named template prompt: an integer type code, a value object, optional Dimension and
 * TemplateDependency lists, and string attributes (prompt text, limits, comment, flags) kept in
 * the inherited Properties table. Values come in through importXML, setValue or
 * applyValueFromMacro, which parses bracketed script text. They go out through toScript,
 * generateXML and toString(IOutlineSource). Dimension and Dimensions prompts keep their dimensions
 * as comma-separated value text; member range and cross dimension prompts keep a Dimension list. A
 * save point cloned by setSavePoint is restored by rollbackPrompt or dropped by commit. Equality,
 * hashing and ordering go by name, and static helpers index prompt arrays and lists by name.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.MemberFormatter;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.TemplatePromptTagHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplatePrompt extends Properties implements IVariableHandler, IXMLGenerator, Comparable<Object>, ITextHandler {
	
	static final long serialVersionUID = 6290175237819765494L;
	private static CalcMgrLogger logger = CalcMgrLogger.getLogger(TemplatePrompt.class.getName());

	public static final TemplatePrompt[] EMPTY_ARRY = new TemplatePrompt[0];
	
	/**
	 * Created on the first getKeyGen call and reused after that.
	 */
	private static TemplatePromptKeyGen keyGen = null; 
	
	/**
	 * Type codes 0 to 15 held in the type field; getTypeString maps a code to display text, and
	 * promtTypeMap maps the text back to the code.
	 */
	public static final int STRING = 0;
	public static final int NUMERIC = 1;
	public static final int ATTRIBUTE =2;
	public static final int MEMBER =3;
	public static final int MEMBERS =4;
	public static final int DIMENSION =5;
	public static final int DIMENSIONS =6;
	public static final int RESTRICTEDLIST =7;
	public static final int CUBESLICE = 8;
	public static final int CONDITION = 9;
	public static final int SEPARATOR = 10;
	public static final int CROSSDIMENSION = 11;
	public static final int APPLICATION = 12;
	public static final int BOOLEAN = 13;
	public static final int PASSWORD = 14;
	public static final int APPLICATION_TYPE =15;
	
	
	
	
	// Type strings

	public static final String ATTRIBUTE_TEXT = "Attribute";
	/**
	 * Display names for the type codes. promtTypeMap repeats these literals as its keys, so any
	 * change here must also be made there, or setType(String) will no longer accept what
	 * getTypeString writes.
	 */
	public static final String CROSSDIMENSION_TEXT = "Cross Dimension";
	public static final String CONDITION_TEXT = "Condition";
	public static final String DIMENSION_TEXT = "Dimension";
	public static final String DIMENSIONS_TEXT = "Dimensions";
	public static final String MEMBER_TEXT = "Member";
	public static final String MEMBERS_TEXT = "Members";
	public static final String CUBESLICE_TEXT = "Member Range";
	public static final String NUMERIC_TEXT = "Numeric";
	public static final String RESTRICTEDLIST_TEXT = "Restricted List";
	public static final String SEPARATOR_TEXT = "Separator";
	public static final String STRING_TEXT = "String";
	public static final String APPLICATION_TEXT="Application";
	public static final String APPLICATION_TYPE_TEXT = "Application Type";
	public static final String BOOLEAN_TEXT = "Boolean";
	public static final String PASSWORD_TEXT = "Password";
	
	/**
	 * Looked up only by setType(String); a text with no entry leaves the current type unchanged.
	 */
	private static final CHashMap<String, Integer> promtTypeMap = new CHashMap<String, Integer>();
	
	static {
		promtTypeMap.put("String", new Integer(STRING));
		promtTypeMap.put("Numeric", new Integer(NUMERIC));
		promtTypeMap.put("Attribute", new Integer(ATTRIBUTE));
		promtTypeMap.put("Member", new Integer(MEMBER));
		promtTypeMap.put("Members", new Integer(MEMBERS));
		promtTypeMap.put("Dimension", new Integer(DIMENSION));
		promtTypeMap.put("Dimensions", new Integer(DIMENSIONS));
		promtTypeMap.put("Restricted List", new Integer(RESTRICTEDLIST));
		promtTypeMap.put("Boolean", new Integer(BOOLEAN));
		
		promtTypeMap.put("Member Range", new Integer(CUBESLICE));
		promtTypeMap.put("Condition", new Integer(CONDITION));
		promtTypeMap.put("Separator", new Integer(SEPARATOR));
		promtTypeMap.put("Cross Dimension", new Integer(CROSSDIMENSION));
		promtTypeMap.put("Application", new Integer(APPLICATION));
		promtTypeMap.put("Password", new Integer(PASSWORD));
		promtTypeMap.put("Application Type", new Integer(APPLICATION_TYPE));
	}

	
	
	
	/**
	 * Values of the dimension_limit property, compared case-insensitively by hasSparseLimit,
	 * hasDenseLimit and hasDenseSparseLimit.
	 */
	public static final String DIM_LIMIT_SPARSE = "sparse";
	public static final String DIM_LIMIT_DENSE = "dense";
	public static final String DIM_LIMIT_SPRASEDENSE = "both";
	
	/**
	 * Property key used by setSourceDTPName, getSourceDTPName and removeSourceDTPName.
	 */
	public static final String DEFAULTSRCDTP = "defaultSrcDtp";
	
	/**
	 * Property key whose value is stored as the text "true" or "false".
	 */
	private static final String HASDEPENDENTDTPS ="hasDependentDTps";
	
	public static final String DEBUG_TEMPLATE = "DEBUG_TEMPLATE";
	
	/**
	 * isDebug tests a map entry against this exact instance, so another prompt that is merely
	 * named DEBUG_TEMPLATE does not count.
	 */
	public static final TemplatePrompt DEBUG_PROMPT = new TemplatePrompt(); 

	/**
	 * setName stores the trimmed text and turns null into "", but the field stays null until
	 * setName is called and again after dispose.
	 */
	protected String name;

	protected int type = STRING;

	protected boolean isPrompt;

	/**
	 * Either text or another object such as an ITextHandler; for Members and Dimensions prompts it
	 * holds comma-separated names.
	 */
	protected Object value;
	
	/**
	 * A null list means no explicit dimensions, and getDimensions then derives them from the
	 * value.
	 */
	protected ArrayList<Dimension> dimensions = null;

	protected ArrayList<TemplateDependency> dependencies=null;
	
	/**
	 * Snapshot taken by setSavePoint and used by rollbackPrompt.
	 */
	private TemplatePrompt savePointValue = null;
	
	static {
		// Static initializers run in textual order, so DEBUG_PROMPT is already built when it is
		// named here.
		DEBUG_PROMPT.setName(DEBUG_TEMPLATE);
	}

	public TemplatePrompt() {
		super();
	}

	public boolean isPrompt() {
		return isPrompt;
	}

	public void setPrompt(boolean isPrompt) {
		this.isPrompt = isPrompt;
	}

	/**
	 * A null string leaves the flag as it was; any other text is parsed with false as the default.
	 */
	public void setPrompt(String isPrompt) {
		if(isPrompt != null)
			this.isPrompt = PropertyUtil.getBooleanProperty(isPrompt, false);
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name != null)
			this.name = name.trim();
		else
			this.name = "";
	}

	/**
	 * These accessors read and write plain string properties on this Properties table, and the
	 * getters return "" when a key is absent.
	 */
	public String getPromptText() {
		return PropertyUtil.getProperty(this, "prompt_text", "");
	}

	public String getContainer() {
		return PropertyUtil.getProperty(this, "container", "");
	}

	public String getDimensionLimit() {
		return PropertyUtil.getProperty(this, "dimension_limit", "");
		
	}
	
	public String getDimensionTypeLimit(){
		return PropertyUtil.getProperty(this, "dim_type_limit", "");
	}

	public void setContainer(String container) {
		PropertyUtil.setProperty(this, "container", container);
	}

	public void setPromptText(String promptText) {
		PropertyUtil.setProperty(this, "prompt_text", promptText);
	}

	public String getTabName() {
		return PropertyUtil.getProperty(this, "tab_name", "");
	}

	public void setTabName(String tabName) {
		PropertyUtil.setProperty(this, "tab_name", tabName);
	}

	public boolean hasSparseLimit() {
		return DIM_LIMIT_SPARSE.equalsIgnoreCase(getDimensionLimit());
	}

	public boolean hasDenseLimit() {
		return DIM_LIMIT_DENSE.equalsIgnoreCase(getDimensionLimit());
	}
	
	/**
	 * True only when a limit is set and it is not "both": "sparse" gives true, "both" gives false,
	 * and "" gives false.
	 */
	public boolean hasDenseSparseLimit(){
		String limit = getDimensionLimit();
 		return !Util.isEmpty(limit) && !DIM_LIMIT_SPRASEDENSE.equalsIgnoreCase(limit);
	}
	
	public boolean hasDimensionTypeLimit(){
		return !Util.isEmpty(getDimensionTypeLimit());
	}
	
	/**
	 * Codes outside 0 to 15 fall to the default branch and are written out as "String".
	 */
	public String getTypeString() {
		switch (type) {
		case STRING:
			return STRING_TEXT;
		case NUMERIC:
			return NUMERIC_TEXT;
		case ATTRIBUTE:
			return ATTRIBUTE_TEXT;
		case MEMBER:
			return MEMBER_TEXT;
		case MEMBERS:
			return MEMBERS_TEXT;
		case	DIMENSION:	
			return DIMENSION_TEXT;
		case	DIMENSIONS:
			return DIMENSIONS_TEXT;
		case	RESTRICTEDLIST:
			return RESTRICTEDLIST_TEXT;
		case	CUBESLICE:
			return CUBESLICE_TEXT;
		case	CONDITION:
			return CONDITION_TEXT;
		case	SEPARATOR:
			return SEPARATOR_TEXT;
		case	CROSSDIMENSION:
			return CROSSDIMENSION_TEXT;
		case	APPLICATION:	
			return APPLICATION_TEXT;
		case APPLICATION_TYPE:
			return APPLICATION_TYPE_TEXT;
		case BOOLEAN:
			return BOOLEAN_TEXT;
		case PASSWORD:
			return PASSWORD_TEXT;
		default:
			return STRING_TEXT;
		}
	}
	
	
	/**
	 * Each predicate compares the type field against a single code; a code with no constant
	 * matches none of them.
	 */
	public boolean isString(){
		return this.type == STRING;
	}
	
	public boolean isNumeric(){
		return this.type == NUMERIC;
		
	}
	
	public boolean isAttribute(){
		return this.type == ATTRIBUTE;
		
	}
	
	public boolean isMember(){
		return this.type == MEMBER;
		
	}
	
	public boolean isMembers(){
		return this.type == MEMBERS;
		
	}
	
	public boolean isDimension(){
		return this.type == DIMENSION;
		
	}
	
	public boolean isDimensions(){
		return this.type == DIMENSIONS;
		
	}
	
	public boolean isRestrictedList(){
		return this.type == RESTRICTEDLIST;
		
	}
	
	public boolean isCondition(){
		return this.type == CONDITION;
		
	}
	
	public boolean isCrossDim(){
		return this.type == CROSSDIMENSION;
		
	}
	
	public boolean isMemberRange(){
		return this.type == CUBESLICE;
		
	}
	
	
	public boolean isApplication(){
		return this.type == APPLICATION;
		
	}
	
	public boolean isApplicationType(){
		return this.type == APPLICATION_TYPE;
		
	}
	
	
	public boolean isBoolean(){
		return this.type == BOOLEAN;
		
	}
	
	public boolean isPassword(){
		return this.type == PASSWORD;
		
	}
	
	public boolean isSeparator(){
		return this.type == SEPARATOR;
		
	}
	
	

	public int getType() {
		return type;
	}

	/**
	 * No range check is done; an unknown code acts like a string prompt in getTypeString and in
	 * every switch default.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * An empty or unrecognised text keeps the current type instead of resetting it.
	 */
	public void setType(String type) {
		if (Util.isEmpty(type)) {
			//dnot want to reset it.
			return;
		}
		
		Integer promptType = promtTypeMap.get(type);
		if(promptType != null)
			this.type = promptType.intValue();
		 
	}

	public Object getValue() {
		return value;
	}

	/**
	 * An empty string is ignored, so this cannot store ""; passing null does clear the value.
	 */
	public void setValue(Object value) {
		if(value instanceof String && ((String)value).length()==0){
			return;
		}
		this.value = value;
	}
	//Use this instead of setValue() to avoid the additional validation
	public void updateValue(Object value){
		this.value = value;
	}

	/**
	 * Writes name, type text and isPrompt as attributes, then every Properties entry, then the
	 * value as text, and then the dimension and dependency children.
	 */
	public Element generateXML(Document document) throws Exception {
		Element node = createRootNode(document);
		XmlUtil.setAttribute(node, "name", getName());
		XmlUtil.setAttribute(node, "type", getTypeString());

		XmlUtil.setTrueFalseAttribute(node, "isPrompt", isPrompt());

		XmlUtil.createPropertyNodes(document, node, this);
		if (value != null)
			XmlUtil.createTextNode(document, node, "value", value.toString());

		// getDimensions can build Dimension objects from the value of a Dimension or Dimensions
		// prompt, so those appear as children even when the dimensions list is null.
		XmlUtil.createChildNodes(document, node, getDimensions());
		XmlUtil.createChildNodes(document, node, getDependencies());
		return node;

	}

	/**
	 * Protected so that a subclass can override it and use a different root tag.
	 */
	protected Element createRootNode(Document document) {
		return XmlUtil.createNode(document, null, "template_prompt");
	}

	/**
	 * Returns this on the first match and otherwise null. The comment property and the name are
	 * checked only when basic-property search is on. The value is checked next, either directly
	 * when it is text or by delegating to an ITextHandler, and the dimensions last. A match here
	 * means the filter's compareTo returns 0 or more.
	 */
	public Object findText(SearchContext searchContext) {
		if (searchContext.isSearchBasicProperties()) {

			String val = getProperty("comment", "");

			if (searchContext.getFilter().compareTo(val) > -1)
				return this;
			
			val = getName();
			
			if (searchContext.getFilter().compareTo(val) > -1)
				return this;
			
		}
		

		if (value instanceof String) {
			if (searchContext.getFilter().compareTo(value) > -1)
				return this;

		} else if (value instanceof ITextHandler) {
			ITextHandler texthandler = (ITextHandler) value;
			Object bn = texthandler.findText(searchContext);

			if (bn != null)
				return this;

		}
		Object bn = BeanUtils.findChildrenText(dimensions, searchContext);
		
		if (bn != null)
			return this;
		
		
		return null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinera.calcmgr.common.ITextHandler#replaceText(com.brinera.calcmgr.common.ReplacementContext)
	 */
	public void replaceText(ReplacementContext context) {
		//properties
		BeanUtils.replaceText(this, "comment", context);
		value = BeanUtils.replaceText(value, context);
		
		//children
		BeanUtils.replaceChildrenText(context, dimensions);
	}
	/**
	 * Empty input returns before any entry is logged. The tag handler fills this same instance,
	 * and the exit is logged in the finally block even when parsing throws.
	 */
	public void importXML(Object xml) throws Exception {
		if (Util.isObjectEmpty(xml))
			return;

		GenericLogger.entering();
		try {

			TemplatePromptTagHandler handler = new TemplatePromptTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();

		} finally {
			GenericLogger.exiting();
		}

	}

	/**
	 * After this call the list is null rather than empty, so getDimensions falls back to the
	 * value.
	 */
	public void clearDimensions() {
		if (dimensions != null) {
			dimensions.clear();
			dimensions = null;
		}
	}

	/**
	 * if name is empty then, the dimension not added
	 * */

	public void addDimension(Dimension dm) {

		if (Util.isEmpty(dm.getName()))
			return;

		if (dimensions == null)
			dimensions = new ArrayList<Dimension>();
		dimensions.add(dm);

	}

	/**
	 * Null and empty arrays both leave the list null. Entries with empty names are dropped by
	 * addDimension, so an array holding only unnamed dimensions also ends with a null list.
	 */
	public void setDimensions(Dimension[] dimensions) {
		if (dimensions == null) {
			clearDimensions();
			return;
		}
		clearDimensions();
		if (dimensions.length > 0) {
			for (int i = 0; i < dimensions.length; i++) {
				addDimension(dimensions[i]);
			}

		}
	}

	/**
	 * Returns a new array; changing it does not change the stored list.
	 */
	public Dimension[] getDimensions() {
		if (dimensions==null){
			return getDimensionsFromValue();
		}
			return dimensions.toArray(new Dimension[dimensions
			                                                      					.size()]);
	}

	/**
	 * If prompt is a dimemsion type prompt, returns a dimension array with a dimension element whose name is value as string
	 * @return
	 */
	public Dimension[] getDimensionsFromValue(){
		String valueString = getValueString();
		if(isDimension()){
			if(!Util.isEmpty(valueString)){
				return new Dimension [] {new Dimension(valueString)};
			}
		}
		else if (isDimensions()){
			if (!Util.isEmpty(valueString)){
				String [] dims = Util.split(valueString, ",");
				Dimension [] d = new Dimension[dims.length];
				for (int i=0; i<dims.length; i++) { d[i] = new Dimension(dims[i]);}
				return d;
			}
				
				
		}
		return Dimension.EMPTY_ARRAY;
	}
	/**
	 * A null value or one whose text is empty gives the shared empty array; otherwise the value
	 * text is split on commas.
	 */
	public String[] getValueStrings() {
		if (value == null || Util.isEmpty(value.toString()))
			return Util.EMPTY_STRINGS;
		return Util.split(value.toString(), ",");
		
	}

	/**
	 * Joins the values with a bare comma, so {"A","B"} becomes "A,B". A null or empty array sets
	 * the value to null. The value is assigned directly, without the empty-string check in
	 * setValue.
	 */
	public void setValueStrings(String[] values) {
		if (values == null || Util.isEmpty(values)) {
			value = null;
		} else {
			StringBuilder builder = new StringBuilder();
			int len = values.length;
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					builder.append(",");
				}
				builder.append(values[i]);
			}

			value = builder.toString();
		}
		
	}
	
	public void clearDependencies() {
		if (dependencies != null) {
			dependencies.clear();
			dependencies = null;
		}
    }
 
	public void addDependency(TemplateDependency dep) {
		if (dependencies == null)
			dependencies = new ArrayList<TemplateDependency>();
		dependencies.add(dep);
	}

	 
	/**
	 * A null array leaves the list null, but an empty array leaves an empty non-null list;
	 * getDependencyCount returns 0 in both cases.
	 */
	public void setDependencies(TemplateDependency[] deps) {
		if (deps == null) {
			clearDependencies();
			return;
		}
		
		if(dependencies != null) {
			dependencies.clear();
		} else {
			dependencies = new ArrayList<TemplateDependency>();
		} 

		if (deps.length > 0) {
			for (int i = 0; i < deps.length; i++) {
				dependencies.add(deps[i]);
			}
		}
	}

	public TemplateDependency[] getDependencies() {
		if (dependencies==null){
			return TemplateDependency.EMPTY_ARRAY;
		}
		return dependencies.toArray(new TemplateDependency[dependencies.size()]);
	}
	
	public int getDependencyCount() {
		if(dependencies == null)
			return 0;
		return dependencies.size();
	}
	
	/**
	 * return TemplateDependency[] for given type
	 * @param type:  the dependency type, or -1 for all dependencies
	 * @return an array with TemplateDependency satisfied the type parameter
	 **/
	public TemplateDependency[] getDependencies(int type) {

		TemplateDependency[] dependenacies = getDependencies();
		if (dependenacies.length == 0)
			return dependenacies;

		List<TemplateDependency> list = ArrayListCache.getArrayList();

		try {
			for (int i = 0; i < dependenacies.length; i++) {

				if (type == -1 || dependenacies[i].isType(type))
					list.add(dependenacies[i]);

			}

			return list.toArray(new TemplateDependency[list.size()]);

		} finally {
			ArrayListCache.releaseList(list);
		}

	}
	
	/**
	 * Returns the DTP names of the matching dependencies, in list order, with -1 meaning every
	 * dependency.
	 */
	public String[] getDependantDTPS(int type){
		TemplateDependency[] dependenacies = getDependencies(type);

		if (dependenacies.length == 0)
			return Util.EMPTY_STRINGS;

		List<String> list = ArrayListCache.getArrayList();

		try {
			for (int i = 0; i < dependenacies.length; i++) {

				list.add(dependenacies[i].getDtpName());

			}

			return list.toArray(new String[list.size()]);

		} finally {
			ArrayListCache.releaseList(list);
		}

	}


	/**
	 * After CloneObject.cloneObject copies the object, the fields are set explicitly. The save
	 * point is the same reference, not a copy. The lists go through Util.cloneArrayList and the
	 * value through Util.cloneObject.
	 */
	public Object clone() {
		TemplatePrompt prt = CloneObject.cloneObject(this);
		
		prt.name = name;
		prt.type = type;
		prt.isPrompt = isPrompt;
		prt.savePointValue = savePointValue;
		

		prt.dimensions = Util.cloneArrayList(dimensions);
		prt.dependencies = Util.cloneArrayList(dependencies);
		
		prt.value = Util.cloneObject(value);

		return prt;

	}

	public String toString() {
		
		if (value != null)
			return value.toString();
		
		return "";
	}
	
	public String getValueString() {
		if (value != null)
			return value.toString();
		
		return "";
	}
	
	/**
	 * Unlike setValue, this stores an empty string as well.
	 */
	public void setValueString(String value) {
		this.value = value;
	}
	
	/**
	 * Six of the sixteen type codes can carry dimensions.
	 */
	public boolean canSupportDimensions(){
		switch(type){
			case MEMBER:
			case MEMBERS:
			case DIMENSION:
			case DIMENSIONS:
			case CUBESLICE:
			case CROSSDIMENSION:
				return true;
			default:
				return false;
		}
		
	}
	
	/**
	 * Keeps the list for Dimension, Dimensions, member range and cross dimension prompts only.
	 * Unlike canSupportDimensions, Member and Members fall to the default branch and lose their
	 * list here.
	 */
	public void normalizeDimensions(){
		switch(type){
			case DIMENSION:
			case DIMENSIONS:
				return;
			case CUBESLICE:
			case CROSSDIMENSION:
				return;
			default:
				dimensions = null;
				return;
		}
		
	}
	
	/**
	 * For Member and Members a non-null value takes priority over the dimensions. Member range and
	 * cross dimension prompts are formatted from getDimensions by MemberFormatter, and all other
	 * types print the value text.
	 */
	public String toString(IOutlineSource outline){
		switch(type){
			case MEMBER:
			case MEMBERS:
			    if(value != null)
			    	return value.toString();
				return MemberFormatter.formatMember(outline, getDimensions());
			case DIMENSION:
			case DIMENSIONS:
				return  Util.toString(value); 
			case CUBESLICE:
				return  MemberFormatter.formatRange(outline, getDimensions());
				
			case CROSSDIMENSION:
				return MemberFormatter.formatMember(outline, getDimensions());
			default:
				return getValueString();
		
		}
		
		
	}

	/**
	 * Builds a script assignment: the quoted name, ":=", and then a bracketed form chosen by type.
	 * The pooled buffer is turned into a string before the finally block releases it.
	 */
	public String toScript(){
		
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try{
		
			buf.append(Util.dQuoteString(getName()));
		
			buf.append(":=");

			//if the value field has a dtp , then use it as it is.
	
			String value = getValueString();

			// A value that is itself a DTP reference is written as "[[ value ]]", with spaces
			// inside the brackets, whatever the prompt type.
			if (TemplateHelper.isDTP(value)) {

				buf.append("[[");
				buf.append(" ");
				buf.append(value);
				buf.append(" ");
				buf.append("]]");

				return buf.toString();

			}

			switch (type) {
			// Members are written as "([[A,B]])" from the raw comma-separated value.
			case MEMBERS:
				
				buf.append("(");
				buf.append("[[");
				buf.append(getValueString());
				buf.append("]]");
				buf.append(")");

				return buf.toString() ;
				
				
			// Written as "([[Year.FY10]],[[Period.Jan]])". Pairs missing a name or a member are
			// skipped, so if every pair is skipped the result is "()". A null list breaks out to
			// the generic form below.
			case CUBESLICE:

				if (dimensions != null) {

					Dimension[] dims = getDimensions();
					
					buf.append("(");
					boolean first = true;
					
					for (Dimension dim :dims) {

						String dimName = dim.getName();
						String member = dim.getMemberString();

						if (Util.isEmpty(dimName) || Util.isEmpty(member)) continue;
						
						if (!first) {
							buf.append(",");	
						}
						
						buf.append("[[");
						buf.append(dimName);
						buf.append(".");
						buf.append(member);
						buf.append("]]");
						first = false;
						
					}
					
					buf.append(")");
					
					return buf.toString();
					
				} 
					

				break;

			// Written as one bracket pair joined by "->", for example "[[Year.FY10->Period.Jan]]".
			// A null list falls through to the generic form.
			case CROSSDIMENSION:

				if (dimensions != null) {

					Dimension[] dims = getDimensions();
					
					buf.append("[[");
					
				
					boolean first=true;
					for (Dimension dim: dims) {

						String dimName = dim.getName();
						String member = dim.getMemberString();

						if (Util.isEmpty(dimName) || Util.isEmpty(member)) continue;
						
						if (!first) buf.append("->");
												
						buf.append(dimName);
						buf.append(".");
						buf.append(member);
						
						first = false;
						
						
					}
					
					buf.append("]]");
					
					return buf.toString();
					
				}
				break;

			default:
				break;
			}

			buf.append("[[");

			String val = getValueString();
			
			if (val != null) {
				
				// A restricted-list value that contains "#MISSING" is wrapped in double quotes
				// before it is written.
				if (type == RESTRICTEDLIST && val.indexOf("#MISSING") >= 0)
					val = Util.dQuoteString(val);

				
				// A single backslash is doubled, and a pair that is already doubled is copied
				// unchanged. For example, a\b becomes a\\b, a\\b stays a\\b, and a trailing lone
				// backslash stays single. The default branch of applyValueFromMacro collapses each
				// pair back to one backslash.
				int len = val.length();

				for (int i = 0; i < len; i++) {

					char ch = val.charAt(i);
					buf.append(ch);
					
					if (ch == '\\') {
						
						if (++i < len) {
							
							ch = val.charAt(i);
							
							if (ch != '\\') buf.append('\\');
							buf.append(ch);
							
						}
						
						
					}
				}
			} 
			
			buf.append("]]");

			return buf.toString();
			
			
		}finally{
			StringBufferCache.releaseBuffer(buf);	
		}
		
		
		
	}
	
	/**
	 * A value whose text is non-empty means the prompt is not empty. Otherwise only cross
	 * dimension and member range prompts look at their dimensions, and every other type counts as
	 * empty.
	 */
	public boolean isEmpty(){
		
		if( value != null && !Util.isEmpty( value.toString()))
			return false;

		if(!isCrossDim() && !isMemberRange())
			return true;
		
		return isDimensionEmpty();
		
	}
	
	/**
	 * For Dimension and Dimensions types a named dimension is enough to count as filled. For other
	 * types the Dimension's own isEmpty must also return false.
	 */
	protected boolean isDimensionEmpty(){
		if (dimensions == null)
			return true;

		Dimension[] dims = getDimensions();
		for (Dimension dim: dims) {
			if (!Util.isEmpty(dim.getName())){
				if(isDimension() || isDimensions())
					return false;
				
				if(!dim.isEmpty())
					return false;
			}
		}
		
		return true;
		
	}
	
	
	/**
	 * Text values are replaced by the resolved text; other objects go through callApplyDTP. The
	 * dimensions list is passed as it is and the field is not reassigned. Returns this so that
	 * calls can be chained.
	 */
	public Object applyDTP(DTPContext dtpContext) {
		if (value != null) {
			if (value instanceof String) {
				value = TemplateHelper.applyDTP(dtpContext, value.toString());
				//Assume it can handle the replace text
			} else {
				value = TemplateHelper.callApplyDTP(dtpContext, value);
			}
		}
		if (dimensions != null)
			TemplateHelper.applyDTP(dtpContext, dimensions);
		return this;
	}
	

	/**
	 * The value and a copy of the dimensions array are scanned separately, and each is skipped
	 * when null.
	 */
	public void getVariablesUsed(VariableScanContext context)
			throws Exception {
		if (value != null) {
			VariableHelper.parseObjectForVariables(context, value);
		}
		if (dimensions != null) {			
			VariableHelper.parseObjectsForVariables(context, getDimensions());
		}
	}

	
	/**
	 * The value field takes the returned object, while the dimensions list is handed over without
	 * being reassigned.
	 */
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {	
		value = VariableHelper.callReplaceVariables(service, value, variables);
		VariableHelper.callReplaceVariables(service, dimensions, variables);
		return this;
	}
	
	/**
	 * The key is "isMandatory" here, but the read-only flag below uses "isreadOnly" with a
	 * lower-case r; stored properties must match these exact keys.
	 */
	public boolean isMandatory(){
		return PropertyUtil.getBooleanProperty(this, "isMandatory", false);
	}
	
	public void setMandatory(boolean isMandatory){
		PropertyUtil.setBooleanProperty(this, "isMandatory", isMandatory);
	}
	
	public boolean isReadOnly(){
		return PropertyUtil.getBooleanProperty(this, "isreadOnly", false);
	}
	
	public void setReadOnly(boolean isReadOnly){
		PropertyUtil.setBooleanProperty(this, "isreadOnly", isReadOnly);
	}
	
	/**
	 * Stores the raw text. Properties is a Hashtable, which throws on a null value, so the
	 * argument must not be null.
	 */
	public void setMandatory(String isMandatory){
		setProperty("isMandatory", isMandatory);
	}
	
	
	//keep the existing dimension values for the valid dimensions
	public void resetPromptValue(IDimension[] validDimensions){
		
		if (!Util.isEmpty(validDimensions)) {
			// Read before clearDimensions, so a list derived from the value is still available to
			// build the map.
			Dimension[] promptVal = getDimensions();
			Map<String, Dimension> dimMap = Dimension.createMap(promptVal);
			clearDimensions();
			for(int i=0; i<validDimensions.length; i++){
				Dimension dm = dimMap.get(validDimensions[i].getName());
				if(dm != null){
					this.addDimension(dm);
				} else {
					this.addDimension(new Dimension(validDimensions[i].getName()));
				}
			}

		} else {
			clearDimensions();
		}
		
		if(!isPrompt()){
			if(isDimension()){
				if (Util.isEmpty(validDimensions))
					setValue(null);
				else {
					String dimName = getValueString();
					
					for(int j=0; j<validDimensions.length; j++){
						// With valid dimensions Year and Period, a value of "year" is kept and
						// this method returns; a value of "Entity" matches nothing and is cleared
						// below.
						if(validDimensions[j].getName().equalsIgnoreCase(dimName)){
							return;
						}
					}
					
					setValue(null);
				
				}
			}else if(isDimensions()){
				
				if (Util.isEmpty(validDimensions))
					setValue(null);
				else {
					Dimension[] dims = getDimensionsFromValue();
					
					StringBuilder buf = StringBufferCache.getBuffer();

					// With valid dimensions Year and Period, the value "Year,Entity,Period" is
					// rebuilt as "Year,Period", keeping the order of the value.
					for(int i=0; i<dims.length; i++){
						String dimName = dims[i].getName();
						for(int j=0; j<validDimensions.length; j++){
							if(validDimensions[j].getName().equalsIgnoreCase(dimName)){
								if(buf.length()!= 0){
									buf.append(",");
								}
								buf.append(dimName);
								break;
							}
						}
					}
					setValue(buf.toString());
					StringBufferCache.releaseBuffer(buf);
				}
			
			}
		}
	}
	
	/**
	 * When the source is a TemplatePrompt, its DTP value is applied first and its dimensions are
	 * filtered into this prompt. Its value is then copied unless this prompt is a Dimension type
	 * or the source is empty. Any other non-null source is stored as its text, and a null source
	 * changes nothing. The state is logged at debug level in every case.
	 */
	public void copyPromptValue(Object srcPrompt, Map<String, TemplatePrompt> prompts, IOutlineSource outlineSrc) throws Exception {
		 
		try{
	    if(srcPrompt instanceof TemplatePrompt){

	    	TemplatePrompt prompt = (TemplatePrompt) srcPrompt;
		    boolean bSetValue=true;
		    
		    TemplateWizardHelper.applySourceDTPValue(prompt, prompts, outlineSrc);
			copyDimensions( prompt.getDimensions(),  prompts,  outlineSrc);
			
			if(isDimension()){
				bSetValue = false;
			}
				
			if(!prompt.isEmpty() && bSetValue){
				setValue(prompt.getValue());
			}
				
	    }else if (srcPrompt!=null){
				String srcValue = Util.toString(srcPrompt);
				setValue(srcValue);

	    }
		}finally{
			toLogger(logger);
		}
	}
	
	/**
	 * The parameter hides the field. The source Dimension objects are added by reference, in the
	 * order of the available dimensions, and any available dimension without a source entry gets
	 * an empty Dimension.
	 */
	public void copyDimensions( Dimension[] dimensions, Map<String, TemplatePrompt> prompts, IOutlineSource outlineSrc) throws Exception{
		
		Map<String, Dimension> dimMap = Dimension.addToMap(dimensions, new CHashMap<String, Dimension>());
		

		IDimension[] validDims = getAvailableDimensions(prompts, outlineSrc);
			
	
		clearDimensions();

		for (int i = 0; i < validDims.length; i++) {
			
			String dimName = validDims[i].getName();
			Dimension dm =  dimMap.get(dimName);
			
			if (dm != null) {
				addDimension(dm);
			} else {
				addDimension(new Dimension(dimName));
				
				
			}
			
			
		}
	}
	
	
	
	/**
	 * Starts from the outline's non-excluded dimensions, then applies dimension limits, then
	 * dependency rules; each step is skipped when it does not apply. outlineSrc must not be null.
	 */
	public IDimension[] getAvailableDimensions(Map<String, TemplatePrompt> prompts,IOutlineSource outlineSrc) throws Exception{
		
		IDimension[] validDims = outlineSrc.getNonExcludedDimensions();

		if (hasLimits())  validDims = TemplateWizardHelper.applyDimensionLimits(this, validDims);
		if (hasDependency())  validDims = TemplateWizardHelper.applyDependencyRules(this, validDims, prompts);
		
		return validDims;
		
	}
	
	/**
	 * Uses the upper-cased name, so names that differ only in case hash alike. The name must be
	 * non-null: it is null before setName and after dispose.
	 */
	public int hashCode() {
		return this.name.toUpperCase().hashCode();
	}
	
	 public boolean equals(Object o){
		if(o == this)
			return true;
		
	    if(!(o instanceof TemplatePrompt))
	    	return false;
	    	
	    return Util.compare(name, ((TemplatePrompt)o).name, true);

	 }

	/**
	 * Any object that is not a TemplatePrompt sorts as greater than this one.
	 */
	public int compareTo(Object o) {
		if(o == this)
			return 0;
		
	    if(!(o instanceof TemplatePrompt))
	    	return -1;
	    	
	    return Util.compareTo(name, ((TemplatePrompt)o).name, true);

	}

	
	/**
	 * Only the six dimension-capable types count, and only when the dependency list is non-empty.
	 */
	public boolean hasDependency(){
		
		boolean hasDependency= false;
		
    	switch(getType()){
    		case MEMBER:
    		case MEMBERS:
    		case DIMENSION:
    		case DIMENSIONS:
    		case CUBESLICE:
    		case CROSSDIMENSION:
    			
    			hasDependency = !Util.isEmpty(dependencies);
    			break;
    		default:
    			hasDependency = false;
    			
    	}

		return hasDependency;
		
    }
    
    /**
     * For the same six types, either a dimension_limit or a dim_type_limit property is enough.
     */
    public boolean hasLimits(){
    	
    	boolean hasLimits= false;
    	
    	switch(getType()){
    		case MEMBER:
    		case MEMBERS:
    		case DIMENSION:
    		case DIMENSIONS:
    		case CUBESLICE:
    		case CROSSDIMENSION:
    			hasLimits = !Util.isEmpty(getDimensionLimit()) || 
    						!Util.isEmpty(getDimensionTypeLimit());
    			break;
    		default:
    			hasLimits = false;
    			break;
    			
    	}

		return hasLimits;
		
    	
    	
    }
    
    /**
     * Dependency names are matched ignoring case, and only when hasDependency holds.
     */
    public boolean hasDependencyOn(String promptName){
    	
    	if(hasDependency()){
	    	for (int i=0; i<dependencies.size(); i++){
	    		TemplateDependency dep = dependencies.get(i);
	    		
	    		
	    		if(dep.getDtpName().equalsIgnoreCase(promptName)){
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    
    
    
    /**
     * Narrower than hasDependency: Member and Members are excluded here but accepted there.
     */
    public boolean canHaveDependency(){
    	boolean canHaveDependency = false;
    	switch(getType()){
    	
    		case DIMENSION:
    		case DIMENSIONS:
    		case CUBESLICE:
    		case CROSSDIMENSION:
    			canHaveDependency=true;
    			break;
    		
    		default:
    			canHaveDependency = false;
    	}
    	
    	
    	return canHaveDependency;
    }
    
    /**
     * "empty" and "Is Empty" return the emptiness test. "Is Dense" and "Is Sparse" look up the
     * value as a dimension name and give false when the outline is null or the name is not found.
     * "Is Available" and "Is Not Available" test whether getAvailableDimensions returns anything.
     * Boolean prompts compare texts, and any other case returns whether the prompt is filled.
     */
    public boolean evaluateCondition (Object condValue, IOutlineSource outlineSrc, Map<String, TemplatePrompt> prompts) throws Exception{
    	
    	boolean isEmpty = isEmpty();
    	
    	if( ("empty").equals(condValue) || ("Is Empty").equals(condValue)){
    		return isEmpty;
    	}

	    if(("Is Dense").equals(condValue) || ("Is Sparse").equals(condValue)){
			IDimension dim = null;
			if(outlineSrc!=null)
				dim =outlineSrc.findDimension(getValueString());
	    	
			if (dim != null) {
				if(("Is Dense").equals(condValue)){
					return dim.isDense();
				}
				
				return dim.isSparse();
			}
			return false;
	    }
	    
	    
	    if(("Is Available").equals(condValue) || ("Is Not Available").equals(condValue)){
			
			boolean empty= Util.isEmpty(getAvailableDimensions(prompts, outlineSrc));
			
			if(("Is Available").equals(condValue)) return !empty;
			else return empty;
			
			
		}
		
    	
	    if (isBoolean()){
	    	if(isEmpty || condValue==null){
	    		return false;
	    	}
	    	
	    	// condValue must equal the value's text; for example, "true" matches a value whose
	    	// toString is "true".
	    	return condValue.equals(this.value.toString());
	    	
	    }
	    
	    if (isDimension() && !isEmpty){
	    	if(("Is Dense").equals(condValue)){
	    		String value = Util.toString(getValue());
				IDimension dim = outlineSrc.findDimension(value);
				if(dim!=null)
					return dim.isDense();
				return false;
				
	    	}
	    	
	    	if(("Is Sparse").equals(condValue)){
	    		String value = Util.toString(getValue());
				IDimension dim = outlineSrc.findDimension(value);
				if(dim!=null)
					return dim.isSparse();
				
			}
	    }

	   
    	
    	return !isEmpty;
    }
    
    
    /**
     * Drops each dependency whose DTP name is not a key in the map and logs message 306 for it.
     * The index steps back after each removal so that the element moved into its slot is still
     * checked.
     */
    public void updateDependancies(Map<String, TemplatePrompt> mapPrompts){
    	if (Util.isEmpty(dependencies))return;
    	
    	
    	for (int i=0; i<dependencies.size(); i++){
    		TemplateDependency dep = dependencies.get(i);
    		TemplatePrompt dtp =  mapPrompts.get(dep.getDtpName());
    		if (dtp == null){
    			dependencies.remove(i);
    			i--;
    			GenericLogger.println (CalcManagerTraceMessages.getMessage(306, dep.getDtpName()), true);
    		}
    	}
    }
    
    /**
     * A value that refers to a DTP missing from the map is set to null, and a dimension member
     * text that does so is blanked; references to DTPs that exist are left as they are.
     */
    public void updateDefaultValue(Map<String, TemplatePrompt> mapPrompts){
    	
       if(value != null){
    	   String val = value.toString();
    	   if(TemplateHelper.isDTP(val) && mapPrompts.get(TemplateHelper.getNameFromDTP(val)) == null){
    		   value = null;
    	   }
       }
       
       if(dimensions != null){
    	   int count = dimensions.size();
    	   
    	   for(int i=0; i<count; i++){
    		   Dimension dm = dimensions.get(i);
        	   String member = dm.getMemberText();
        	   
        	   if(TemplateHelper.isDTP(member) && mapPrompts.get(TemplateHelper.getNameFromDTP(member)) == null){
        		  dm.setMember("");
        	   }
    	   }
    	   
       }
    	
    	
    }
    
	/**
	 * Keyed by getName. Under the Map contract a later prompt with the same key replaces an
	 * earlier one.
	 */
	public static Map<String, TemplatePrompt> fillMap(Map<String, TemplatePrompt> map,TemplatePrompt[] prompts){
		if(!Util.isEmpty(prompts)){
			for (int i = 0; i < prompts.length; i++) {
				TemplatePrompt prompt = prompts[i];
				map.put(prompt.getName(), prompt);
			}
		}
		return map;
	}
	
	public static Map<String, TemplatePrompt>  fillMap(Map<String, TemplatePrompt> map,List<TemplatePrompt> list){
		if(!Util.isEmpty(list)){
			for (TemplatePrompt prompt : list) {
				map.put(prompt.getName(), prompt);
			}
		}
		return map;
	}
	
	public static List<TemplatePrompt> fillList(List<TemplatePrompt> list,TemplatePrompt[] prompts){
		if(!Util.isEmpty(prompts)){
			for (int i = 0; i < prompts.length; i++) {
				TemplatePrompt prompt = prompts[i];
				list.add(prompt);
			}
		}
		return list;
	}
	
	/**
	 * The list indexes its entries by prompt name through TemplatePromptKeyGen.
	 */
	public static List<TemplatePrompt> createList(TemplatePrompt[] prompts){
		return fillList(new CHashList<String, TemplatePrompt>(new TemplatePromptKeyGen()), prompts);
	}

	public static Map<String, TemplatePrompt> createMap(TemplatePrompt[] prompts){
		return fillMap(new CHashMap(), prompts);
	}
	
	public static Map<String,TemplatePrompt> createMap(List<TemplatePrompt> list){
		return fillMap(new CHashMap(), list);
	}
	
	/**
	 * Unlike getPrompt, this uses a case-sensitive equals, and it returns null for an empty array
	 * or an empty name.
	 */
	public static TemplatePrompt findPrompt(TemplatePrompt[] prompts, String dtpName){
		if(Util.isEmpty(prompts) || Util.isEmpty(dtpName))
			return null;
		for (int i = 0; i < prompts.length; i++) {
			if (prompts[i].getName().equals(dtpName)) {
				return prompts[i];
			}
		}
		return null;
	}
	

	public boolean isSystemPrompt() {
		return PropertyUtil.getBooleanProperty(this, "is_system", false);
	}
	public void setSystemPrompt(boolean isSystem) {
		PropertyUtil.setBooleanProperty(this, "is_system", isSystem);
	}
	
	public void setSourceDTPName(String sourceDTPName){
		setProperty(DEFAULTSRCDTP, sourceDTPName);
	}
	/**
	 * Removes the key through the inherited Hashtable remove.
	 */
	public void removeSourceDTPName(){
		super.remove(DEFAULTSRCDTP);
	}
	public String getSourceDTPName(){
		return getProperty(DEFAULTSRCDTP);
	}
	public void setComment(String comment){
		setProperty("comment", comment);
	}
	public String getComment() {
		return getProperty("comment", "");
	}
	
	public void setHasDependentPrompts(boolean hasPrompts) {
		setProperty(HASDEPENDENTDTPS, hasPrompts ? "true" : "false");
	}
	
	public boolean hasDependentPrompts() {
		return PropertyUtil.getBooleanProperty(this, HASDEPENDENTDTPS, false);
	} 
	
	/**
	 * The value is shared by reference, while the dimension list goes through Util.cloneArrayList;
	 * the name, the type and the properties are not touched.
	 */
	public void resetDimValue (TemplatePrompt source){
		value = source.value;
		dimensions = Util.cloneArrayList(source.dimensions);
	}
	
	/**
	 * A null logger falls back to the class logger, and the message is built only when debug
	 * logging is on.
	 */
	public  void toLogger(CalcMgrLogger logger){
		logger = logger == null ? TemplatePrompt.logger : logger;
		if(logger.isDebugEnabled()){
			logger.logDebugMsg(toLogger());
		}
		
	}
	
	/**
	 * Picks message 57 when there is neither a value nor dimensions, 60 when there are both, 58
	 * when there is only a value, and 59 when there are only dimensions. Message 58 is given no
	 * value argument.
	 */
	public String toLogger(){
		boolean hasValue = !Util.isEmpty(Util.toString(value));
		boolean hasDims = !Util.isEmpty(dimensions);
		if(  !hasValue && !hasDims){
			return  CalcManagerTraceMessages.getMessage(57,new Object[] { getName(), getTypeString() } );
		} else if(hasValue && hasDims){
			return  CalcManagerTraceMessages.getMessage(60,new Object[] { getName(), getTypeString(), value, Util.arryToString(dimensions.toArray())});
		} else if(hasValue){
			return  CalcManagerTraceMessages.getMessage(58,new Object[] { getName(), getTypeString()});
		}else{
			
			return  CalcManagerTraceMessages.getMessage(59,new Object[] { getName(), getTypeString(), Util.arryToString(dimensions.toArray())});
		}
		
	}
	
	/**
	 * Only the first call takes a snapshot until commit or rollbackPrompt clears it. For example,
	 * with value A saved, changed to B, saved again (no effect) and changed to C, a rollback
	 * returns A.
	 */
	public void setSavePoint(){
		if (savePointValue == null)
			savePointValue = (TemplatePrompt)clone();
		
	}
	
	/**
	 * Restores only the value and the dimensions from the snapshot, then discards it; the
	 * properties and the type stay as they are now.
	 */
	public void rollbackPrompt(){
		if(savePointValue != null){
			resetDimValue(savePointValue);
			savePointValue = null;
		}
		
		
	}
	
	/**
	 * Collects the text between each "[[" and the next "]]". For "[[Year.FY10]],[[Period.Jan]]"
	 * the first pair spans index 0 to 11 and gives "Year.FY10"; the rest ",[[Period.Jan]]" gives
	 * "Period.Jan". Scanning stops at a "[[" that has no closing pair.
	 */
	private String[] getValues(String value){
		ArrayList<String> list = ArrayListCache.getArrayList();
		try {
		int index = -1;
		int index1 = -1;
		while((index = value.indexOf("[[")) >= 0){
			index1 = value.indexOf("]]");
			if(index1 >= 0){
				list.add(value.substring(index + "[[".length(), index1));
			} else{
				break;
			}
			
			value = value.substring(index1 + "]]".length());
		}
		 return list.toArray(new String[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}
	/**
	 * Reads a value back from script text, as written by toScript. The outer bracket pair is
	 * removed first, and a DTP reference is stored trimmed whatever the type. Otherwise each type
	 * strips its own wrapping.
	 */
	public void applyValueFromMacro(String value){
//	apply value from macro
		
		String valueTrimmed = value = Util.removeEnclosedString(value, "[[", "]]", true);
		
		if(TemplateHelper.isDTP(valueTrimmed)){
			valueTrimmed = valueTrimmed.trim();
			setValue(valueTrimmed);
			return;
		}
		
		switch(type){
		// Member values are double-quoted, except those starting with "{", "&" or "@".
		case MEMBER:
			value = Util.removeEnclosedString(value, "[[", "]]", true);
			if (!Util.isEmpty(value))
				setValue(dQuoteString(value));
			break;
		// Members values lose the surrounding brackets first and then the inner bracket pair.
		case MEMBERS:
			value = Util.removeEnclosedInBrackets(value);
			value = Util.removeEnclosedString(value, "[[", "]]", true);
			if (!Util.isEmpty(value))
			setValue(value);
			break;
		// Dimension values are stored without their double quotes.
		case DIMENSION:
			value = Util.removeEnclosedString(value, "[[", "]]", true);
			if (!Util.isEmpty(value))
			setValue(Util.removeDQuoteString(value));
			break;
		// Each bracket pair is split at its first dot, so "Year.FY.10" gives dimension Year and
		// member "FY.10". Pairs with no dot or an empty dimension name are dropped, and empty
		// input ends with a null list.
		case CUBESLICE: //member range
			if (!Util.isEmpty(value)){
				
				ArrayList<Dimension> list = ArrayListCache.getArrayList();
			
				String [] values = getValues(Util.removeEnclosedInBrackets(value));
				
				for (String val :values) {
					
					int index = val.indexOf(".");
					String dimension = null;
					String member = "";
					Dimension dm = null;
					if (index != -1) {

						dimension = val.substring(0, index);
						member = val.substring(index + 1);
						if (!Util.isEmpty(dimension)) {
							dm = new Dimension(dimension, member);
						}
					}

					if (dm != null)
						list.add(dm);
				}

				setDimensions(list.toArray(new Dimension[list.size()]));
				ArrayListCache.releaseList(list);
			}else{
				setDimensions(Dimension.EMPTY_ARRAY);
			}
			
			break;
		// Pairs are separated by "->" inside one bracket pair, for example
		// "[[Year.FY10->Period.Jan]]", and each is split at its first dot.
		case CROSSDIMENSION: //cross dimension
			if (!Util.isEmpty(value)){
				
				ArrayList<Dimension> list = ArrayListCache.getArrayList();
				
				value = Util.removeEnclosedString(value, "[[", "]]", true);
				
				String []  values = value.split("->");
				
				
				for (int i=0; i<values.length; i++) {
								
				
					String val = values[i].toString();
					
					
					int index = val.indexOf(".");
					String dimension = null;
					String member = "";
					Dimension dm = null;
					if (index != -1) {

						dimension = val.substring(0, index);
						member = val.substring(index + 1);
						if (!Util.isEmpty(dimension)) {
							dm = new Dimension(dimension, member);
						}
					}

					if (dm != null)
						list.add(dm);
				}

				setDimensions(list.toArray(new Dimension[list.size()]));
				ArrayListCache.releaseList(list);
			}else{
				setDimensions(Dimension.EMPTY_ARRAY);
			}
			break;
		// Other types lose the bracket pair and then have each doubled backslash collapsed to one,
		// so a\\b is stored as a\b. Empty text leaves the value as it was.
		default:
			value = Util.removeEnclosedString(value, "[[", "]]", true);
			
			if (!Util.isEmpty(value)){
				
				//checked for missing list
				if (type == RESTRICTEDLIST && value.indexOf("#MISSING") > 0)
					value =Util.removeDQuoteString(value);
				
				StringBuilder buf = StringBufferCache.getBuffer();
				int index = -1;
				while ((index=value.indexOf("\\\\"))!= -1) {
					buf.append(value.substring(0,index));
					buf.append('\\');
					value = value.substring(index + 2);
				}
				
				if (value.length() > 0)
					buf.append(value);
				
				if (buf.length() > 0) {
					setValue(buf.toString());
					
				} else
					setValue(value);
				
				StringBufferCache.releaseBuffer(buf);
			}
				
		}

	
	}

	/**
	 * Null, empty text and text starting with "{", "&" or "@" are returned unchanged; anything
	 * else is passed to Util.dQuoteString.
	 */
	private String dQuoteString(String text) {
		if(text ==null || text.isEmpty()||text.startsWith("{")||text.startsWith("&")||text.startsWith("@"))
			return text;
		return Util.dQuoteString(text);
	}
	
	/**
	 * Keeps the current state by discarding the snapshot, so a later rollbackPrompt does nothing.
	 */
	public void commit() {
		savePointValue = null;
	}
	
	/**
	 * Nulls the name along with the other fields, so hashCode and the name-based helpers must not
	 * be used on a disposed prompt.
	 */
	public void dispose() {

		if (dimensions != null) {
			dimensions.clear();
		}
		if (dependencies != null) {
			dependencies.clear();
			dependencies = null;
		}
		

		name = null;
		value = null;
		dimensions = null;
		dependencies = null;
		savePointValue = null;

	}
	
	/**
	 * Returns the first prompt whose name matches ignoring case; every prompt in the array must
	 * have a non-null name.
	 */
	public static TemplatePrompt getPrompt(TemplatePrompt[] prompts, String name){
		if(prompts != null){
			for (TemplatePrompt prompt : prompts) {
				if(prompt.getName().equalsIgnoreCase(name)){
					return prompt;
				}
			}
		}
		
		return null;
	}

	public static TemplatePrompt getPrompt(List<TemplatePrompt> list, String name){
		if(list != null){
			for (TemplatePrompt prompt : list) {
				if(prompt.getName().equalsIgnoreCase(name)){
					return prompt;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns -1 when no name matches or the array is null.
	 */
	public static int getPromptIndex(TemplatePrompt[] prompts, String name){
		if(prompts != null){
			for (int i = 0; i < prompts.length; i++) {
				if(prompts[i].getName().equalsIgnoreCase(name)){
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public static int getPromptIndex(List<TemplatePrompt> list, String name){
		if(list != null){
			for (int i = 0; i < list.size(); i++) {
				if(list.get(i).getName().equalsIgnoreCase(name)){
					return i;
				}
			}
		}
		
		return -1;
	}
	
	
	/**
	 * True as soon as one prompt has its isPrompt flag set.
	 */
	public static boolean hasPromptableDTPS(TemplatePrompt[] prompts){
		if(prompts != null){
			for (TemplatePrompt prompt : prompts) {
				if(prompt.isPrompt()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean hasPromptableDTPS(List<TemplatePrompt> list){
		if(list != null){
			for (TemplatePrompt prompt : list) {
				if(prompt.isPrompt()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Identity test against DEBUG_PROMPT; a missing key gives null and so false.
	 */
	public static boolean isDebug(Map<String, TemplatePrompt> prompts){
		TemplatePrompt prompt = prompts.get(TemplatePrompt.DEBUG_TEMPLATE);
		return prompt == DEBUG_PROMPT;
		
	}
	
	public static IKeyGenerator<String, TemplatePrompt> getKeyGen() {
		if (keyGen == null) {
			keyGen = new TemplatePromptKeyGen();
		}

		return keyGen;
	}

	/**
	 * Keys each prompt by its name; createList uses it to index its CHashList.
	 */
	public static class TemplatePromptKeyGen implements
			IKeyGenerator<String, TemplatePrompt> {

		public String generateKey(TemplatePrompt prompt) {
			return prompt.getName();
		}

	}



}
