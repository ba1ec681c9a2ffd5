/*
 * Routes SAX parse events through a stack of nested handlers, so that each XML element can be
 * handled by a handler object made for it. The first startElement call creates a stack shared by
 * every handler in the parse and pushes the receiving handler as its root. Each start tag goes to
 * the handler on top, which may push a child handler from SAXHandlerFactory. When a child's last
 * open element closes, it is popped and its parent's endTagElement runs with redirectHandler
 * pointing at that child, so the parent can collect the child's result before the child is
 * disposed. Two static maps turn element and property names into integer ids.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler that subclasses extend by overriding the hooks startTagElement, endTagElement,
 * setAttributes, setProperty and setObject. Text and child handlers come from pools and are
 * returned in dispose.
 */
public class XmlDefaultHandler extends DefaultHandler {
    /**
     * Element name to tag id, filled once in the static block at class load and shared by all
     * instances. Lookups are case-sensitive.
     */
    private static HashMap<String, Integer> tagMap = new HashMap<String, Integer>();
    /**
     * Property name to property id, a separate id space from tagMap.
     */
    private static HashMap<String, Integer> propTagMap = new HashMap<String, Integer>();

    public static final int BINARYOP_NODE_TAG_ID = 1;
    public static final int UNARYOP_NODE_TAG_ID = 2;
    public static final int CELLREF_PROMPT_TAG_ID = 3;
    public static final int FORMULA_NODE_TAG_ID = 4;
    public static final int DEPLOY_OBJECT_NODE_TAG_ID = 5;
    public static final int SOURCE_NODE_TAG_ID = 6;
    public static final int FOLDER_ITEM_NODE_TAG_ID = 7;
    public static final int CONDITIONBLOCK_NODE_TAG_ID = 8;
    public static final int THEN_NODE_TAG_ID = 9;
    public static final int ELSE_NODE_TAG_ID = 10;
    public static final int LOGCONDITION_NODE_TAG_ID = 11;
    public static final int STD_DISPLAY_NODE_TAG_ID = 12;
    public static final int USE_VARIABLE_NODE_TAG_ID = 13;
    public static final int VAR_NAME_NODE_TAG_ID = 14;
    public static final int MEMBERS_NODE_TAG_ID = 15;
    public static final int MEMBER_NODE_TAG_ID = 16;
    public static final int PROPERTY_NODE_TAG_ID = 17;
    public static final int TEMPLATE_RESTRICTED_PROMPT_ITEM_ID = 18;
    public static final int RULE_SET_NODE_TAG_ID = 19;
    public static final int RULE_NODE_TAG_ID = 20;
    public static final int SCRIPT_PROP_TAG_ID = 21;
    public static final int SHORTCUT_NODE_TAG_ID = 22;
    public static final int SLICE_NODE_TAG_ID = 23;
    public static final int FUNCTION_PROP_TAG_ID = 24;
    public static final int CONSTANT_NODE_TAG_ID = 25;
    public static final int IF_PROP_TAG_ID = 26;
    public static final int LOOP_PROP_TAG_ID = 27;
    public static final int TEMPLATE_REF_NODE_TAG_ID = 28;
    public static final int COMPONENT_NODE_TAG_ID = 29;
    public static final int STEP_NODE_TAG_ID = 30;
    public static final int VARIABLE_REFERENCES_ID = 31;
    public static final int TEMPLATE_PROMPT_NODE_TAG_ID = 32;
    public static final int TEMPLATE_RESTRICTED_PROMPT_ID = 33;
    public static final int TEMPLATE_SLICE_PROMPT_ID = 34;
    public static final int DEPENDENCY_NODE_TAG_ID = 35;
    public static final int DIMENSION_NODE_TAG_ID = 36;
    public static final int TEMPLATE_NODE_TAG_ID = 37;
    public static final int TEMPLATE_WIZARD_STEP_TAG_ID = 38;
    public static final int TEMPLATE_PROMPTS_NODE_TAG_ID = 39;
    public static final int STATEMENT_NODE_TAG_ID = 40;
    public static final int USER_INP_NODE_TAG_ID = 41;
    public static final int VARIABLES_NODE_TAG_ID = 42;
    public static final int VALUE_PROP_TAG_ID = 43;
    public static final int LIMITS_NODE_TAG_ID = 44;
    public static final int CELLREF_PROMPTS_TAG_ID = 45;
    public static final int TEST_NODE_TAG_ID = 46;
    public static final int LOGINFO_NODE_TAG_ID = 47;
    public static final int VARIABLE_REFERENCE_ID = 48;
    public static final int EXPRESSION_NODE_TAG_ID = 49;
    public static final int ARGUMENT_NODE_TAG_ID = 50;
    public static final int FORMULAE_NODE_TAG_ID = 51;
    public static final int VARIABLE_NODE_TAG_ID = 52;
    public static final int FOLDER_NODE_TAG_ID = 53;
    public static final int DESTINATION_NODE_TAG_ID = 54;
    public static final int ERROR_ID = 55;
    public static final int WARNING_ID = 56;
    public static final int STATUS_TAG_ID = 57;
    public static final int ROOT_NAME_ID = 58;
    public static final int ERROR_NODE_TAG_ID = 59;
    public static final int MSG_NODE_TAG_ID = 60;
    public static final int GLOBAL_RANGE_NODE_TAG_ID = 61;
    public static final int TEMPLATE_WIZARD_TAG_ID = 62;
    public static final int USER_NODE_TAG_ID = 63;
    public static final int TEMPLATES_NODE_TAG_ID = 64;
    public static final int RULE_SETS_NODE_TAG_ID = 65;
    public static final int RULES_NODE_TAG_ID = 66;
    public static final int COMPONENTS_NODE_TAG_ID = 67;
    public static final int DEPLOY_OBJECTS_NODE_TAG_ID = 68;
    public static final int FOLDERS_NODE_TAG_ID = 69;
    public static final int FUNCTIONS_NODE_TAG_ID = 70;
    public static final int SHORTCUTS_NODE_TAG_ID = 71;
    public static final int MIGRATE_ID = 72;
    public static final int GLOB_SET_TAG_ID = 73;
    public static final int MEMBLOCK_TAG_ID = 74;
    public static final int PRE_PROCESS_TAG_ID = 75;
    public static final int POST_PROCESS_TAG_ID = 76;

    /**
     * Property ids restart at 1, so they overlap the element tag ids above; an id only has meaning
     * together with the map it came from, and 1 is both BINARYOP_NODE_TAG_ID and
     * PRODUCT_PROP_TAG_ID.
     */
    public static final int PRODUCT_PROP_TAG_ID = 1;
    public static final int APPLICATION_PROP_TAG_ID = 2;
    public static final int APP_ID_ATTR_ID = 3;
    public static final int PLAN_TYPE_ATTR_ID = 4;
    public static final int CALC_TYPE_ATTR_ID = 5;
    public static final int SOURCE_APPLICATION_ID = 6;
    public static final int SOURCE_PLANTYPE_ID = 7;
    public static final int COMMENTPROP_TAG_ID = 8;
    public static final int MIN_ID = 9;
    public static final int MAX_ID = 10;
    public static final int NAME_PROP_TAG_ID = 11;
    public static final int PROMPT_PROP_TAG_ID = 12;
    public static final int TYPE_PROP_TAG_ID = 13;
    public static final int RULENAME_NODE_TAG_ID = 14;
    public static final int ID_PROP_TAG_ID = 15;
    public static final int DESCRIPTION_PROP_TAG_ID = 16;
    public static final int DISPLAY_LBAEL_PROP_TAG_ID = 17;
    public static final int RULE_DISP_MODE_PROP_TAG_ID = 18;
    public static final int RULE_NODE_PRP_TAG_ID = 19;
    public static final int CAPTION_PROP_TAG_ID = 20;
    public static final int IMAGE_PROP_TAG_ID = 21;
    public static final int PROP_VALUE_TAG_ID = 22;
    public static final int PLANTYPE_ID_ATTR_ID = 23;
    public static final int OWNER_PROP_TAG_ID = 24;
    public static final int START_DATE_PROP_TAG_ID = 25;
    public static final int END_DATE_PROP_TAG_ID = 26;
    public static final int ARGUMENTS_NODE_TAG_ID = 27;
      
    /**
     * Shares the value 18 with RULE_DISP_MODE_PROP_TAG_ID, so both names resolve to the same
     * property id.
     */
    public static final int RULESET_DISP_MODE_PROP_TAG_ID = 18;

    static {
       // Keys must match the local or qualified element name exactly as SAX reports it.
       tagMap.put("biop", new Integer(BINARYOP_NODE_TAG_ID));
       tagMap.put("unop", new Integer(UNARYOP_NODE_TAG_ID));
       tagMap.put("cellref_prompt", new Integer(CELLREF_PROMPT_TAG_ID));
       tagMap.put("formula", new Integer(FORMULA_NODE_TAG_ID));
       tagMap.put("deployobject", new Integer(DEPLOY_OBJECT_NODE_TAG_ID));
       tagMap.put("source", new Integer(SOURCE_NODE_TAG_ID));
       tagMap.put("folderitem", new Integer(FOLDER_ITEM_NODE_TAG_ID));
       tagMap.put("conditionblock", new Integer(CONDITIONBLOCK_NODE_TAG_ID));
       tagMap.put("then", new Integer(THEN_NODE_TAG_ID));
       tagMap.put("else", new Integer(ELSE_NODE_TAG_ID));
       tagMap.put("log_condition", new Integer(LOGCONDITION_NODE_TAG_ID));
       tagMap.put("std_display", new Integer(STD_DISPLAY_NODE_TAG_ID));
       tagMap.put("use_variable", new Integer(USE_VARIABLE_NODE_TAG_ID));
       tagMap.put("variable_name", new Integer(VAR_NAME_NODE_TAG_ID));
       tagMap.put("members", new Integer(MEMBERS_NODE_TAG_ID));
       tagMap.put("member", new Integer(MEMBER_NODE_TAG_ID));
       tagMap.put("property", new Integer(PROPERTY_NODE_TAG_ID));
       tagMap.put("restricted_prompt_item", new Integer(TEMPLATE_RESTRICTED_PROMPT_ITEM_ID));
       tagMap.put("ruleset", new Integer(RULE_SET_NODE_TAG_ID));
       tagMap.put("rule", new Integer(RULE_NODE_TAG_ID));
       tagMap.put("script", new Integer(SCRIPT_PROP_TAG_ID));
       tagMap.put("shortcut", new Integer(SHORTCUT_NODE_TAG_ID));
       tagMap.put("slice", new Integer(SLICE_NODE_TAG_ID));
       tagMap.put("function", new Integer(FUNCTION_PROP_TAG_ID));
       tagMap.put("constant", new Integer(CONSTANT_NODE_TAG_ID));
       tagMap.put("if", new Integer(IF_PROP_TAG_ID));
       tagMap.put("loop", new Integer(LOOP_PROP_TAG_ID));
       tagMap.put("template_ref", new Integer(TEMPLATE_REF_NODE_TAG_ID));
       tagMap.put("component", new Integer(COMPONENT_NODE_TAG_ID));
       tagMap.put("step", new Integer(STEP_NODE_TAG_ID));
       tagMap.put("variable_references", new Integer(VARIABLE_REFERENCES_ID));
       tagMap.put("template_prompt", new Integer(TEMPLATE_PROMPT_NODE_TAG_ID));
       tagMap.put("restricted_prompt", new Integer(TEMPLATE_RESTRICTED_PROMPT_ID));
       tagMap.put("template_slice_prompt", new Integer(TEMPLATE_SLICE_PROMPT_ID));
       tagMap.put("dependency", new Integer(DEPENDENCY_NODE_TAG_ID));
       tagMap.put("dimension", new Integer(DIMENSION_NODE_TAG_ID));
       tagMap.put("template", new Integer(TEMPLATE_NODE_TAG_ID));
       tagMap.put("wizard_step", new Integer(TEMPLATE_WIZARD_STEP_TAG_ID));
       tagMap.put("template_prompts", new Integer(TEMPLATE_PROMPTS_NODE_TAG_ID));
       tagMap.put("statement", new Integer(STATEMENT_NODE_TAG_ID));
       tagMap.put("user_inp", new Integer(USER_INP_NODE_TAG_ID));
       tagMap.put("variables", new Integer(VARIABLES_NODE_TAG_ID));
       tagMap.put("value", new Integer(VALUE_PROP_TAG_ID));
       tagMap.put("limits", new Integer(LIMITS_NODE_TAG_ID));
       tagMap.put("cellref_prompts", new Integer(CELLREF_PROMPTS_TAG_ID));
       tagMap.put("test", new Integer(TEST_NODE_TAG_ID));
       tagMap.put("log_info", new Integer(LOGINFO_NODE_TAG_ID));
       tagMap.put("variable_reference", new Integer(VARIABLE_REFERENCE_ID));
       tagMap.put("expression", new Integer(EXPRESSION_NODE_TAG_ID));
       tagMap.put("argument", new Integer(ARGUMENT_NODE_TAG_ID));
       tagMap.put("formulae", new Integer(FORMULAE_NODE_TAG_ID));
       tagMap.put("variable", new Integer(VARIABLE_NODE_TAG_ID));
       tagMap.put("folder", new Integer(FOLDER_NODE_TAG_ID));
       tagMap.put("destination", new Integer(DESTINATION_NODE_TAG_ID));
	   // "Error" and "error" are different keys here, mapping to ERROR_ID (55) and
	   // ERROR_NODE_TAG_ID (59).
	   tagMap.put("Error", new Integer(ERROR_ID));
	   tagMap.put("Warning", new Integer(WARNING_ID));
	   tagMap.put("status", new Integer(STATUS_TAG_ID));
	   tagMap.put("HBRRepo", new Integer(ROOT_NAME_ID));
			  
	   tagMap.put("error", new Integer(ERROR_NODE_TAG_ID));	  
	   tagMap.put("message", new Integer(MSG_NODE_TAG_ID));
	   tagMap.put("globalrange", new Integer(GLOBAL_RANGE_NODE_TAG_ID));
	   tagMap.put("template_wizard", new Integer(TEMPLATE_WIZARD_TAG_ID));
	   tagMap.put("user", new Integer(USER_NODE_TAG_ID));
	   tagMap.put("templates", new Integer(TEMPLATES_NODE_TAG_ID));
	   tagMap.put("rulesets", new Integer(RULE_SETS_NODE_TAG_ID));
	   tagMap.put("rules", new Integer(RULES_NODE_TAG_ID));
	   tagMap.put("components", new Integer(COMPONENTS_NODE_TAG_ID));
	   tagMap.put("deployobjects", new Integer(DEPLOY_OBJECTS_NODE_TAG_ID));
	   tagMap.put("folders", new Integer(FOLDERS_NODE_TAG_ID));
	   tagMap.put("functions", new Integer(FUNCTIONS_NODE_TAG_ID));
	   tagMap.put("shortcuts", new Integer(SHORTCUTS_NODE_TAG_ID));
	   tagMap.put("migrate", new Integer(MIGRATE_ID));
	   tagMap.put("globalsettings", new Integer(GLOB_SET_TAG_ID));
	   tagMap.put("memberblock", new Integer(MEMBLOCK_TAG_ID));
	   tagMap.put("arguments", new Integer(ARGUMENTS_NODE_TAG_ID));	  
	   tagMap.put("preprocess", new Integer(PRE_PROCESS_TAG_ID));	  
	   tagMap.put("postprocess", new Integer(POST_PROCESS_TAG_ID));
	   
      propTagMap.put("product", new Integer(PRODUCT_PROP_TAG_ID));
      propTagMap.put("application", new Integer(APPLICATION_PROP_TAG_ID));      
      propTagMap.put("appid", new Integer(APP_ID_ATTR_ID));      
      propTagMap.put("plantype", new Integer(PLAN_TYPE_ATTR_ID));
      propTagMap.put("calctype", new Integer(CALC_TYPE_ATTR_ID));  
      propTagMap.put("source_application", new Integer(SOURCE_APPLICATION_ID));  
      propTagMap.put("source_plan_type", new Integer(SOURCE_PLANTYPE_ID));  
      propTagMap.put("comment", new Integer(COMMENTPROP_TAG_ID));  
      propTagMap.put("min", new Integer(MIN_ID));  
      propTagMap.put("max", new Integer(MAX_ID));      
      propTagMap.put("name", new Integer(NAME_PROP_TAG_ID)); 
      propTagMap.put("prompt", new Integer(PROMPT_PROP_TAG_ID)); 
      propTagMap.put("type", new Integer(TYPE_PROP_TAG_ID));
      propTagMap.put("rule_name", new Integer(RULENAME_NODE_TAG_ID));
      propTagMap.put("rule", new Integer(RULE_NODE_PRP_TAG_ID));
      propTagMap.put("id", new Integer(ID_PROP_TAG_ID));
      propTagMap.put("description", new Integer(DESCRIPTION_PROP_TAG_ID));
      propTagMap.put("display_label", new Integer(DISPLAY_LBAEL_PROP_TAG_ID));
      propTagMap.put("displayMode", new Integer(RULE_DISP_MODE_PROP_TAG_ID));
      // Replaces the "displayMode" entry put just above; both values are 18, so the map still
      // yields 18.
      propTagMap.put("displayMode", new Integer(RULESET_DISP_MODE_PROP_TAG_ID));
      propTagMap.put("caption", new Integer(CAPTION_PROP_TAG_ID));
      propTagMap.put("image", new Integer(IMAGE_PROP_TAG_ID));
      propTagMap.put("value", new Integer(PROP_VALUE_TAG_ID));
      propTagMap.put("plantype_id", new Integer(PLANTYPE_ID_ATTR_ID));
      propTagMap.put("owner", new Integer(OWNER_PROP_TAG_ID));
      propTagMap.put("startDate", new Integer(START_DATE_PROP_TAG_ID)); 
      propTagMap.put("endDate", new Integer(END_DATE_PROP_TAG_ID)); 
    }
    
    
    /**
     * Stack shared by this handler and all its descendants during one parse; the top entry
     * receives the next start tag and text. Null until the first startElement or until a parent
     * hands its stack over in setHandler.
     */
    protected ListStack<XmlDefaultHandler> childHandlers;
    /**
     * Set only while endElement calls this handler's endTagElement for a child that has just
     * finished, and reset to null right after; read through getHandler.
     */
    protected XmlDefaultHandler redirectHandler = null;
    /**
     * Pooled text buffer, borrowed lazily from StringBufferCache and returned in dispose.
     */
    protected StringBuilder buf = null;     
    /**
     * Tag id of the element whose attributes belong to this handler, or -1 when none is set or the
     * name is unknown.
     */
    protected int rootTag = -1;
    /**
     * Number of elements opened but not yet closed while this handler was on top; the handler is
     * popped when it drops back to 0.
     */
    protected int handlerCount = 0;
	/**
	 * Optional per-handler name to id map consulted before the static tagMap; children inherit it
	 * in setHandler.
	 */
	protected Map<String, Integer> tagsMap = null;
    protected static boolean debug = false;


    public XmlDefaultHandler() {
	}
	
	/**
	 * Resolves the name only through the static tagMap, because tagsMap is still null in a new
	 * instance; an unknown name gives -1.
	 */
	public XmlDefaultHandler(String rootTag) {
		this.rootTag = getTagID(rootTag);
	}

	public XmlDefaultHandler(int rootTag) {
		this.rootTag = rootTag;
	}
	
	protected void setTagsMap(Map<String, Integer> tagsMap) {
		this.tagsMap = tagsMap;
	}

	/**
	 * Unlike the string constructor, this looks in tagsMap first, so calling it after setTagsMap
	 * picks up any override.
	 */
	public void setRootTag(String tag) {
		rootTag = getTagsID(tag);
	}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Without namespace processing SAX may report an empty local name, so the qualified name
		// is used instead.
		if(localName == null || localName.isEmpty())
			localName = qName;

		// Later events go to whichever handler is on top of the shared stack.
		if(childHandlers != null ) {
			XmlDefaultHandler handler = this.childHandlers.peek();
			handler.startTagElement(uri, localName, qName, attributes);
			// Peeks again instead of reusing handler, because startTagElement may have pushed a
			// child; the count then goes to that child, which owns the element it was created for.
			this.childHandlers.peek().handlerCount++;
		} else {
			// First event of the parse: this handler becomes the root of a new pooled stack before
			// it handles its own start tag.
			childHandlers = ListStack.getList();
			childHandlers.push(this);
            startTagElement(uri, localName, qName, attributes);
			childHandlers.peek().handlerCount++;
		}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName == null || localName.isEmpty())
			localName = qName;

		// Only handlers above the root are popped; the root stays on the stack and is called
		// directly in the else branch.
		if(childHandlers.size() > 1) {
			XmlDefaultHandler handler = childHandlers.peek();
			// Decrements first; a handler with nested open elements of its own stays on top until
			// its outermost element closes.
			final boolean ignorePop = --handler.handlerCount > 0;
			// Popping before the calls below makes the parent the top again, so the peek at 297
			// returns it.
			if(!ignorePop)
				childHandlers.pop();
			handler.endTagElement(uri, localName, qName);
			if(!ignorePop) {
				XmlDefaultHandler parentHandler = childHandlers.peek();
				// Exposes the finished child to the parent for the length of this one callback;
				// for example, a closing property element lets the parent read its key and value
				// through getHandler.
				parentHandler.redirectHandler = handler;
				parentHandler.endTagElement(uri, localName, qName);
				parentHandler.redirectHandler = null;
				// Clears the child's reference to the shared stack first, so its dispose does not
				// release the stack the parent is still using.
				handler.childHandlers = null;
				handler.dispose();
			}
		} else 
			endTagElement(uri, localName, qName);		
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
		
		// Text always goes to the top handler, the one that owns the innermost open element.
		if(!childHandlers.isEmpty()) { 
			XmlDefaultHandler handler = childHandlers.peek();
			handler.handleCharacters(ch, start, length);
		}
    }


	/**
	 * SAX may split one text node across several calls, so chunks are appended rather than
	 * replacing the buffer.
	 */
	public void handleCharacters(char[] ch, int start, int length) {
		// Skipping zero-length chunks avoids borrowing a buffer when no text arrives.
		if(length == 0)
			return;
		if(buf == null) {
			buf = StringBufferCache.getBuffer();
		}

		buf.append(ch, start, length);
	}

	
	/**
	 * Default for string-based dispatch: every start tag, including this handler's own root tag,
	 * is offered to the factory as a possible child.
	 */
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		setHandler(localName, attributes);
	}

    /**
     * Id-based variant for subclasses: when the tag is this handler's root tag, its attributes
     * configure this handler and no child is pushed.
     */
    protected void startTagElement( String localName, int tagid, Attributes attributes) {
		if(this.rootTag == tagid) {
			// the root tag carries this handler's own attributes
			setAttributes(attributes);
			return;
		}

		setHandler(localName, attributes);
    }

    /**
     * Also runs in the parent during redirect, where localName is the child's closing element, so
     * a parent sees the property tag its child just finished.
     */
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
		if( localName.equals("property")) {
			handleEndProperty();
		}
    }

    protected void endTagElement(int tagid) throws SAXException {        
		if(tagid == PROPERTY_NODE_TAG_ID) {
			handleEndProperty();
		}
    }

	/**
	 * Only valid inside the redirect callback from endElement, since getHandler returns null at
	 * any other time, and only when the finished child is a PropertyTagHandler because of the
	 * cast. A property with an empty key is dropped.
	 */
	protected void handleEndProperty () {
		PropertyTagHandler handler = (PropertyTagHandler) getHandler();
		String key = handler.getKey();
		String value = handler.getValue();

		if(key.length() > 0) {
			setProperty(key, value);
		}
	}
	
	/**
	 * Hook for subclasses; the base class discards properties.
	 */
	protected void setProperty(String key, String value) {
    }

	/**
	 * Returns "" both when no text arrived and when the buffer was emptied by resetText.
	 */
	protected String getStringForNode () {
		if (buf != null && buf.length() != 0) {
			return buf.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Replaces any collected text instead of appending, borrowing a buffer first when none is held
	 * yet.
	 */
	protected void setStringForNode (final String text) {
		if(buf == null) {
			buf = StringBufferCache.getBuffer();
		} else {
			buf.setLength(0);
		}

		buf.append(text);
	}


	protected void resetText() {
		if(buf != null) {
			buf.setLength(0);
		}
	}


	protected void setHandler(String name, Attributes attributes) {
		setHandler(name, attributes, null);
	}

    /**
     * When the factory has no handler for the name, nothing is pushed and the current handler
     * keeps receiving the element's content.
     */
    protected void setHandler(String name, Attributes attributes, Object object) {
		XmlDefaultHandler handler = SAXHandlerFactory.getHandler(name);
		if(handler != null) {
			if(object != null) {
				// The object is passed before setAttributes runs, so the new handler can use it
				// while reading its attributes.
				handler.setObject(object);
			}

			setHandler(name, handler, attributes);
		}
    }

	protected void setHandler(String name, XmlDefaultHandler handler, Attributes attributes) {
		if(handler != null) {
			 // The child joins the same stack, so later start tags, text and end tags reach it
			 // until its element closes.
			 this.childHandlers.push(handler);                                          
			handler.childHandlers = this.childHandlers;
			handler.tagsMap = this.tagsMap;
			handler.setAttributes(attributes);
		}
    }
	
	/**
	 * Hook for subclasses; called once with the attributes of the element a handler was created or
	 * rooted for.
	 */
	public void setAttributes(Attributes attributes) {
    }

    protected XmlDefaultHandler getHandler() {
		return redirectHandler;
    }
    
    /**
     * Returns -1 when the seq attribute is missing or not an integer; see getInteger.
     */
    protected int getSeq (Attributes attributes) {
		return getInteger(attributes, "seq");
	}
    
	protected int getId (Attributes attributes) {
		return getInteger(attributes, "id");
	}
	
	/**
	 * Yields -1 when the product attribute is absent; otherwise the id is whatever
	 * Product.getProductId returns for that name.
	 */
	protected int getProductId (Attributes attributes) {
		String productName = attributes.getValue("product");
		if (productName != null) {
			return Product.getProductId(productName);
		}
		return -1;
	}
	
    protected String getName(Attributes attributes) {
	return attributes.getValue("name");
    }
    
    /**
     * A missing attribute gives null, which Integer.parseInt rejects, so both absent and
     * non-numeric values return -1; for example seq="7" gives 7 and seq="x" gives -1.
     */
    protected int getInteger(Attributes attributes, String key) {
		String text = attributes.getValue(key);
		try {                   
			return Integer.parseInt(text);  
		} catch (Throwable t) {
			return -1;
		}  
    }
    
	protected String getType(Attributes attributes) {
		return attributes.getValue("type");
    }

	protected String getProductName(Attributes attributes) {
	return attributes.getValue("product");
    }
    
    public String getApplication(Attributes attributes) {
	return attributes.getValue("application");
    }

    public String getPlanType(Attributes attributes) {
	return attributes.getValue("plantype");
    }

    public void setObject(Object object) {
	//add any code you want object to do in sub class
    }

	/**
	 * Accepts either a number or a type name: "3" parses straight to 3, "RuleSet" matches
	 * case-insensitively and gives 2, and an unknown name such as "shortcut" falls through to -1.
	 */
	protected int getObjectType(String objType) {
		try {
			return Integer.parseInt(objType); 
		} catch (NumberFormatException e) {
			if(objType.equalsIgnoreCase("rule")) {
				return 1;
			} else if(objType.equalsIgnoreCase("ruleset")) {
				return 2;
			} else if(objType.equalsIgnoreCase("folder")) {
				return 13;
			} else if(objType.equalsIgnoreCase("variable")) {
				return 3;
			} else if(objType.equalsIgnoreCase("template")) {
				return 19;
			}
		}
		return -1;
	}

    /**
     * Parses with this instance as the content handler, so it becomes the root of the handler
     * stack; input that Util.isObjectEmpty treats as empty is skipped without parsing.
     */
    public void importXML(Object xml) throws Exception {
		if (!Util.isObjectEmpty(xml)) {
			XmlUtil.parse(this, xml);
		}
	}

	/**
	 * Same as importXML but feeds the events to the given handler instead of this one.
	 */
	public void parseXML(ContentHandler handler, Object xml) throws SAXException, IOException {
		if (!Util.isObjectEmpty(xml)) {
			XmlUtil.parse(handler, xml);
		}
	}

	/**
	 * Lookup order is tagsMap first, then the static tagMap; a name found in neither gives -1.
	 */
	public int getTagsID(String tag) {	
		Integer id = null;
		if(tagsMap != null && (id = tagsMap.get(tag)) != null) {
			return (int) id;
		}
		return getTagID(tag);
	}

	/**
	 * Clears the open-element count so a pooled handler starts its next use at 0.
	 */
	protected void resetHandler() {
		handlerCount = 0;
	}

	/**
	 * Returns the pooled buffer and stack, then hands this instance back to SAXHandlerFactory. A
	 * child's stack reference is already null at this point because endElement clears it, so only
	 * the handler that created the stack releases it.
	 */
	public void dispose() {
		if(buf != null) {
			StringBufferCache.releaseBuffer(buf);
			buf = null;
		}

		if(this.childHandlers != null) {
			ListStack.releaseList(childHandlers);
			this.childHandlers = null;
		}

		SAXHandlerFactory.releaseHandler(this.getClass(), this);
		
		tagsMap = null;
		redirectHandler = null;
	}

    /**
     * Static lookup that ignores any per-instance tagsMap; unknown names give -1.
     */
    protected static int getTagID(String tag) {
		Integer id = tagMap.get(tag);
		if (id == null) {
			return -1;
		}
		return (int) id;
    }
    
    /**
     * Same as getTagID but over the property map; for example "owner" gives 24 and an unlisted
     * name gives -1.
     */
    public static int getPropertyID(String name) {
		Integer id = propTagMap.get(name);
		if (id == null) {
			return -1;
		}
		return (int) id;
    }

    /**
     * Flag is static, so it affects every handler instance at once.
     */
    public static void setDebug(boolean debug) {
		XmlDefaultHandler.debug = debug;
    }
}
