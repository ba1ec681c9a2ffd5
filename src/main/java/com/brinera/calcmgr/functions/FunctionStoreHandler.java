/*
 * Builds a FunctionStore's functions, parameter lists, parameters and context categories from SAX
 * events. The static fnTagsMap turns each element name into a numeric id. startTagElement pushes
 * the current object on the objects stack and, for container elements, makes a new object current.
 * endTagElement pops the parent back and stores the ended element's text on it. A finished
 * Function is appended to its parent Functions, and a finished context is registered on the store.
 * The calcType field carries the type attribute of a calctype element from its start tag to its
 * end tag. dispose returns the pooled stack.
 */
package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FunctionStoreHandler extends XmlDefaultHandler {
	/**
	 * various object tag names...
	 */
	static final String FunctionStore = "FunctionStore";
	/**
	 * Same text as Name: this key reads the name attribute of the root element, while Name also
	 * maps to Name_ID so that a name child element can set a function or parameter name.
	 */
	static final String FunctionStoreNAME = "name";
	static final String Functions = "functions";
	static final String Function = "function";
	static final String Description = "description";
	static final String DescriptionLabel = "descriptionLabel";
	static final String Abbreviation = "abbreviation";
	static final String AbbreviationLabel = "abbreviationLabel";
	static final String Type = "type";
	static final String Category = "category";
	static final String ReturnType = "returntype";
	static final String FGPFlag = "flag";
	static final String JavaClassName = "java_classname";
	static final String ParameterList = "parameterlist";
	static final String Parameters = "parameters";
	/**
	 * le, sep and re are read both as attributes on parameterlist and as child elements of it; a
	 * child element ends later than the start tag, so its text overrides the attribute.
	 */
	static final String LeftEnclosure = "le";
	static final String Separator = "sep";
	static final String RightEnclosure = "re";
	static final String Parameter = "parameter";
	static final String ParameterType = "paramtype";
	static final String ParameterTypeValue = "paramvaluetype";
	static final String Prompt = "prompt";
	static final String DefaultDimensionTag = "dimension";
	static final String DimensionType = "dimensiontype";
	static final String Values = "values";
	static final String Value = "value";
	static final String Optional = "optional";
	static final String CanDefault = "candefault";
	static final String Repeatable = "repeatable";
	static final String Quoted = "quoted";
	/**
	 * Quoted, Array and EncloseWith have no entry in fnTagsMap, so only their attribute form on a
	 * parameter element is read.
	 */
	static final String Array = "array";
	static final String EnclosingText = "encloseWith";
	static final String Name = "name";
	/**
	 * YES is the value tested for attributes, where any other value gives false. NO and REQUIRED
	 * are tested against element text, where any other text gives true.
	 */
	static final String YES = "yes";
	static final String NO = "no";
	static final String REQUIRED = "Required";
	static final String Default = "default";
	static final String Contexts = "contexts";
	static final String Context = "context";
	static final String Include_Context = "includecontext";
	static final String Exclude_Context = "excludecontext";
	/**
	 * The calctype element's type attribute is compared with Exclude in endTagElement.
	 */
	static final String CalcType = "calctype";
	static final String Exclude = "exclude";
	static final String Include = "include";
	static final String Enabled = "enabled";
	
	/**
	 * local numeric identifiers for various elements...
	 */
	static final int FunctionStore_ID = 1;
	static final int Functions_ID = 2;
	static final int Function_ID = 3;
	static final int Description_ID = 4;
	static final int DescriptionLabel_ID = 5;
	static final int Abbreviation_ID = 6;
	static final int AbbreviationLabel_ID = 7;
	static final int Type_ID = 8;
	static final int Category_ID = 9;
	static final int ReturnType_ID = 10;
	static final int FGPFlag_ID = 11;
	static final int JavaClassName_ID = 12;
	static final int ParameterList_ID = 13;
	static final int Parameters_ID = 14;
	static final int LeftEnclosure_ID = 15;
	static final int Separator_ID = 16;
	static final int RightEnclosure_ID = 17;
	static final int Parameter_ID = 18;
	static final int ParameterType_ID = 19;
	static final int ParameterTypeValue_ID = 20;
	static final int Prompt_ID = 21;
	static final int DefaultDimensionTag_ID = 22;
	static final int DimensionType_ID = 23;
	static final int Values_ID = 24;
	static final int Value_ID = 25;
	static final int Optional_ID = 26;
	static final int CanDefault_ID = 27;
	static final int Repeatable_ID = 28;
	static final int Name_ID = 29;
	static final int Default_ID = 30;
	static final int Contexts_ID = 31;
	static final int Context_ID = 32;
	static final int Include_Context_ID = 33;
	static final int Exclude_Context_ID = 34;
	static final int CalcType_ID = 35;
		
	/**
	 * Default constructor with an empty store...
	 */
	public FunctionStoreHandler() {
		// The store gets an empty name and file, so any name comes from the parsed XML.
		this(new FunctionStore("", ""));
	}
		
	/**
	 * Constructor with the store...
	 * 
	 * @param store 
	 */
	public FunctionStoreHandler(FunctionStore store) {
		super(70);
		this.store = store;
		// Registers the tag names, so that getTagsID resolves element names to the ids used in the
		// switches.
		super.setTagsMap(fnTagsMap);
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid;				

		tagid = getTagsID(localName);			
		// Every start tag pushes exactly once and every end tag pops once, so the stack stays
		// balanced even for elements that never change curObject.
		objects.push(curObject);
		
		
		switch (tagid) {
			case FunctionStore_ID: {	
				// The name attribute replaces the store name only when it is present; an empty
				// value is still applied.
				curObject = store;
				
				String name = attributes.getValue(FunctionStoreNAME);
				if(name!=null) store.setName(name);
						
				break;
			}
			
			case Functions_ID: {
				FunctionStore store = (FunctionStore)curObject;
				// curObject is null when functions is the outermost element, so the handler's own
				// store is used instead.
				if(store==null) store = this.store;
				curObject = store.getFunctions();
				break;
			}
			
			case Function_ID: {		
				// getFunctionObject is the hook for supplying a Function subclass. Only
				// enabled="false", in any case, disables the function; enabled="no" leaves it
				// enabled.
				Function function = getFunctionObject(attributes);
				String s = attributes.getValue(Name);
				if(s!=null) function.name = s;
				s = attributes.getValue(Enabled);
				if(s!=null) function.disabled = "false".equalsIgnoreCase(s);
				curObject = function;

				break;
			}
			
			case ParameterList_ID: {			
				// Assumes the parent is a Function; the ParameterList is modified in place rather
				// than replaced.
				Function function = (Function)curObject;
				curObject = function.getParameterList();
				
				String s = attributes.getValue(LeftEnclosure);
				if(s!=null) function.getParameterList().setLeftEnclosure(s);

				s = attributes.getValue(RightEnclosure);
				if(s!=null) function.getParameterList().setRightEnclosure(s);

				s = attributes.getValue(Separator);
				if(s!=null) function.getParameterList().setSeparator(s);				
				break;
			}
			
			case Parameters_ID: {
				// curObject stays the ParameterList, so nested parameter elements still find their
				// list.
				break;
			}

			case Parameter_ID: {
				ParameterList list = (ParameterList)curObject;
				// The parameter is added to the list before its children are read, and they then
				// fill it in place. For example, optional="YES" gives true, and optional="true"
				// gives false.
				Parameter param = new Parameter();
				
				String s = attributes.getValue(Name);
				if(s!=null) param.setName(s);

				s = attributes.getValue(Optional);
				if(s!=null) param.setOptional(s.equalsIgnoreCase(YES));

				s = attributes.getValue(CanDefault);
				if(s!=null) param.setCanDefault(s.equalsIgnoreCase(YES));

				s = attributes.getValue(Repeatable);
				if(s!=null) param.setRepeatable(s.equalsIgnoreCase(YES));
				
				s = attributes.getValue(Quoted);
				if(s!=null) param.setQuoted(s.equalsIgnoreCase(YES));
				
				s = attributes.getValue(Array);
				if(s!=null) param.setArray(s.equalsIgnoreCase(YES));
								
				s = attributes.getValue(EnclosingText);
				if(s!=null) param.setEnclosingText(s);				
				
				list.addParameter(param);
				curObject = param;
				break;
			}
			
			case Context_ID: {
				String name = attributes.getValue(Name);
				String type = attributes.getValue(Type);
				// The ContextCategory is not attached to the store until its end tag, where its
				// text becomes the categories.
				curObject = new ContextCategory(name, type);
				super.resetText();				
				break;
			}
			
			case CalcType_ID: {
				// The attribute is kept in a field because endTagElement receives no attributes;
				// curObject is left as the enclosing Function.
				calcType = attributes.getValue(Type);
				super.resetText();
				break;
			}
			
			default: {
				// info : previous/currenet object is held by parent by default...				
				super.resetText();
				break;
			}
		}		
	}

	/**
	 * Method to get the underlying function object...
	 * @param attributes 
	 * 
	 * @return
	 */
	protected Function getFunctionObject(Attributes attributes) {
		// Ignores the attributes and returns a plain Function; subclasses can choose another type
		// from them.
		return new Function();
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endTagElement(String uri, String localName, String qName)
			throws SAXException {
		Object oldObject = curObject;
		
		int tagid = getTagsID(localName);
		// After the pop, curObject is the parent again and oldObject is what was current inside
		// the ending element. For a leaf, both are the same object. When a function element ends,
		// the Function is appended to the Functions it was nested in.
		curObject = objects.pop();
		
		// add a finished function to its parent function list...
		
		if(curObject instanceof Functions && oldObject instanceof Function) {
			((Functions)curObject).addFunction((Function)oldObject);
		}	
		
		// The switches dispatch on the parent's type. For example, description inside function is
		// applied to the Function, while description inside parameter is applied to the Parameter.
		if(curObject instanceof Function) {
			Function function = (Function)curObject;
			
			switch(tagid) {			
				case Name_ID: {
					// A name child element overrides the name attribute, because the child ends
					// after the start tag was read.
					function.name = getStringForNode();
					break;
				}
				
				case Description_ID: {
					function.description = getStringForNode();
					break;
				}
				
				case DescriptionLabel_ID: {
					function.setDescriptionLabel(getStringForNode());
					break;
				}
				
				case Abbreviation_ID: {
					function.abbreviation = getStringForNode();
					break;
				}
								
				case Type_ID: {
					function.type = getStringForNode();
					break;
				}
								
				case Category_ID: {
					function.category = getStringForNode();
					break;
				}
				
				case ReturnType_ID: {
					function.returnType = getStringForNode();
					break;
				}
				
				case FGPFlag_ID: {
					function.flag = getStringForNode();
					break;
				}
				
				case JavaClassName_ID: {
					function.java_classname = getStringForNode();
					break;
				}
								
				case DefaultDimensionTag_ID: {
					// Empty or missing text yields EMPTY_STRINGS instead of null, and the include
					// and exclude contexts below follow the same rule. For example, "Account,
					// Entity" gives ["Account","Entity"].
					function.dimensions = getCommaStrings(getStringForNode());
					if (function.dimensions == null)
					{
						function.dimensions = Util.EMPTY_STRINGS;
					}
					break;
				}
				
				case Include_Context_ID: {
					function.includeContext = getCommaStrings(getStringForNode());
					if(function.includeContext==null) function.includeContext = Util.EMPTY_STRINGS;					
					break;
				}
				
				case Exclude_Context_ID: {
					function.excludeContext = getCommaStrings(getStringForNode());
					if(function.excludeContext==null) function.excludeContext = Util.EMPTY_STRINGS;
					break;
				}
				
				case CalcType_ID: {
					// calcType holds the type attribute of this calctype element. When it compares
					// equal to "exclude", the listed calc types are excluded; any other outcome
					// sets them as included.
					if (Util.compare(calcType, Exclude, true))
					{
						function.setExcludeCalcTypes(getCommaStrings(getStringForNode()));
					}
					else
					{
						function.setIncludeCalcTypes(getCommaStrings(getStringForNode()));
					}
					break;
				}
			}
		} else if(curObject instanceof ParameterList) {
			ParameterList pList = (ParameterList)curObject;
		
			switch(tagid) {
				case LeftEnclosure_ID: {
					pList.setLeftEnclosure(getStringForNode());
					break;
				}
											
				case RightEnclosure_ID: {
					pList.setRightEnclosure(getStringForNode());
					break;
				}
											
				case Separator_ID: {
					pList.setSeparator(getStringForNode());
					break;
				}
			}		
		} else if(curObject instanceof Parameter) {
			Parameter parameter = (Parameter)curObject;
						
			switch(tagid) {
				case Name_ID: {
					parameter.setName(getStringForNode());
					break;
				}

				case Description_ID: {
					parameter.setDescription(getStringForNode());
					break;
				}
				
				case DescriptionLabel_ID: {
					parameter.setDescriptionLabel(getStringForNode());
					break;
				}

				case Abbreviation_ID: {
					parameter.setAbbreviation(getStringForNode());
					break;
				}
								
				case AbbreviationLabel_ID: {
					parameter.setAbbreviationLabel(getStringForNode());
					break;
				}
				
				case ParameterType_ID: {
					// Unlike the function's dimension lists, empty text here passes null on to the
					// setter.
					parameter.setTypes(getCommaStrings(getStringForNode()));
					break;
				}
				
				case ParameterTypeValue_ID: {
					parameter.setTypeValue(getStringForNode());
					break;
				}
				
				case Prompt_ID: {
					parameter.setPrompt(getStringForNode());
					break;
				}
				
				case DefaultDimensionTag_ID: {
					parameter.setDimensions(getCommaStrings(getStringForNode()));
					break;
				}
				
				case DimensionType_ID: {
					parameter.setDimensionTypes(getCommaStrings(getStringForNode()));
					break;
				}
				
				case Value_ID: {
					// Each value element appends one value, so several of them under values
					// accumulate in order.
					parameter.addValue(getStringForNode());
					break;
				}
				
				case Optional_ID: {
					// Text other than "Required" in any case makes the parameter optional. In the
					// same way, canDefault and repeatable are false only for "no".
					parameter.setOptional(!getStringForNode().equalsIgnoreCase(REQUIRED));
					break;
				}
				
				case CanDefault_ID: {
					parameter.setCanDefault(!getStringForNode().equalsIgnoreCase(NO));
					break;
				}
				
				case Repeatable_ID: {
					parameter.setRepeatable(!getStringForNode().equalsIgnoreCase(NO));
					break;
				}
				
				case Default_ID: {
					parameter.setDefaultVal(getStringForNode());
					break;
				}				
			}						
		} else if(tagid == Context_ID) {
			// Reached when the context's parent is none of the three types above, for example a
			// contexts container. oldObject is the ContextCategory created at its start tag, and
			// the store files it under its name through generateKey.
			ContextCategory ctxCgy = (ContextCategory)oldObject;
			ctxCgy.setCategories(getCommaStrings(getStringForNode()));
			store.setContextInfo(ctxCgy);
		}
	}

	/**
	 * Get the store...
	 * @return
	 */
	public FunctionStore getStore() {
		// Returns null when no functions were loaded, even if a name or contexts were set.
		if(store!=null && store.getFunctions()!=null && store.getFunctions().getFunctionCount() > 0) return store;
		return null;
	}

	/**
	 * Split comma separated text into trimmed strings...
	 * @param s
	 * @return
	 */
	private static String[] getCommaStrings(String s) {
		// StringTokenizer skips empty tokens, so "a,,b " yields ["a","b"]. The pooled list is
		// released only after toArray has copied its contents.
		if(Util.isEmpty(s)) return null;
		
		StringTokenizer tokensizer = new StringTokenizer(s, ",");		
		ArrayList<String> list = ArrayListCache.getArrayList();
		
		try {		
			while(tokensizer.hasMoreElements())
				list.add(tokensizer.nextElement().toString().trim());					
			return list.toArray(new String[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}		
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
	 */
	@Override
	public void setAttributes(Attributes attributes) {
		// Unlike the root start tag, an empty name is ignored here. Pushing the store and making
		// its Functions current lets function elements be read without a surrounding functions
		// element.
		String name = attributes.getValue(FunctionStoreNAME);
		if(!Util.isEmpty(name)) store.setName(name);			
		objects.push(store);
		curObject = store.getFunctions();				
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		if(objects!=null) {
			// Setting the field to null keeps a second dispose from releasing the same pooled
			// stack twice.
			ListStack.releaseList(objects);
			objects = null;
		}		
	}

	/**
	 * Tags that are valid in the file...
	 */
	static Map<String, Integer> fnTagsMap = new CHashMap<String, Integer>();

	static {				
		// add the id's to the tags map...
		fnTagsMap.put(FunctionStore, new Integer(FunctionStore_ID));		
		// Only mapped elements get ids. Attribute-only names such as enabled, quoted and
		// encloseWith are deliberately absent.
		fnTagsMap.put(Functions, new Integer(Functions_ID));
		fnTagsMap.put(Function, new Integer(Function_ID));		
		fnTagsMap.put(CalcType, new Integer(CalcType_ID));		
		fnTagsMap.put(ParameterList, new Integer(ParameterList_ID));
		fnTagsMap.put(Parameters, new Integer(Parameters_ID));
		fnTagsMap.put(Parameter, new Integer(Parameter_ID));
		fnTagsMap.put(Context, new Integer(Context_ID));
		
		fnTagsMap.put(Description, new Integer(Description_ID));
		fnTagsMap.put(DescriptionLabel, new Integer(DescriptionLabel_ID));
		fnTagsMap.put(Abbreviation, new Integer(Abbreviation_ID));
		fnTagsMap.put(Type, new Integer(Type_ID));
		fnTagsMap.put(Category, new Integer(Category_ID));
		fnTagsMap.put(ReturnType, new Integer(ReturnType_ID));
		fnTagsMap.put(FGPFlag, new Integer(FGPFlag_ID));
		fnTagsMap.put(JavaClassName, new Integer(JavaClassName_ID));
		fnTagsMap.put(DefaultDimensionTag, new Integer(DefaultDimensionTag_ID));
		fnTagsMap.put(Include_Context, new Integer(Include_Context_ID));
		fnTagsMap.put(Exclude_Context, new Integer(Exclude_Context_ID));		
		fnTagsMap.put(LeftEnclosure, new Integer(LeftEnclosure_ID));
		fnTagsMap.put(Separator, new Integer(Separator_ID));
		fnTagsMap.put(RightEnclosure, new Integer(RightEnclosure_ID));			
		fnTagsMap.put(Name, new Integer(Name_ID));
		fnTagsMap.put(AbbreviationLabel, new Integer(AbbreviationLabel_ID));
		fnTagsMap.put(ParameterType, new Integer(ParameterType_ID));
		fnTagsMap.put(ParameterTypeValue, new Integer(ParameterTypeValue_ID));
		fnTagsMap.put(Optional, new Integer(Optional_ID));
		fnTagsMap.put(CanDefault, new Integer(CanDefault_ID));
		fnTagsMap.put(Repeatable, new Integer(Repeatable_ID));
		fnTagsMap.put(Prompt, new Integer(Prompt_ID));		
		fnTagsMap.put(DimensionType, new Integer(DimensionType_ID));
		// values maps to an id that no switch handles, so it only resets the text and leaves the
		// Parameter current for its value children.
		fnTagsMap.put(Values, new Integer(Values_ID));
		fnTagsMap.put(Value, new Integer(Value_ID));
		fnTagsMap.put(Default, new Integer(Default_ID));
		fnTagsMap.put(Contexts, new Integer(Contexts_ID));		
	}	
	
	/**
	 * internal object stack...
	 */
	protected ListStack<Object> objects = ListStack.getList();
	
	/**
	 * current object...
	 */
	protected Object curObject = null;
	
	/**
	 * underlying store...
	 */
	protected FunctionStore store = null;
	
	/**
	 * local calc type...
	 */
	protected String calcType = null;
}
