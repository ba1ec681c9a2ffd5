package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds one RuleBean from a rule element. Statements are buffered with their sequence numbers and
 * added to the bean only when the rule element closes.
 */
public class RuleTagHandler extends XmlDefaultHandler{
	RuleBean bean;
	//use ArrayList to store statements so that they can be added to the 
	//rule bean based on the sequence number
	ArrayList<TagItem> list=ArrayListCache.getArrayList();
	
	public RuleTagHandler () {
		this(BeanFactory.createRuleBean());
	}
	public RuleTagHandler (RuleBean bean) {
		super(20);	// rule
		this.bean=bean;
	}
	
	public RuleBean getBean () {
		return bean;
	}

	/**
	 * These child tags are handled by whatever handler the tag name resolves to. ASO function is
	 * the exception: it always gets a new ASOFunctionTagHandler instance.
	 */
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
    	case 40:	// statement
    	case 21:	// script
    	case 31:	// variable references
    	case 61:	// global range
    	case 75:	// preprocess
    	case 76:	// postprocess
    		setHandler(localName,attributes);
    		break;
    	case 24:	// ASO function
    		setHandler(localName,new ASOFunctionTagHandler(),attributes);
    		break;
    	default:
    		super.startTagElement(localName, tagid, attributes);
    	}	
	}

	@SuppressWarnings("deprecation")
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	int tagid=getTagID(localName);

    	//add statements to bean after sorting them based on the statement sequence
		switch (tagid) {
			// Children are attached here, after every statement is known, so the sequence numbers
			// decide their order rather than document order. setProduct runs only if at least one
			// statement was collected.
			case 20:{	// rule
					if (list.size()>0) {
						TagItem item[]=TagItem.sort(list);
						for (int i=0;i<item.length;i++) {
							Object object = item[i].object;
							if ( object instanceof CoreBean ) {
								CoreBean bn = (CoreBean)object;
								// A child with no calc type of its own takes the rule's calc type.
								// The rule's attributes are set when its start tag is read, so the
								// value is already present here.
								if ( Util.isEmpty(bn.getCalcType()) ){
									bn.setCalcType(bean.getCalcType());
								}
							}
							bean.addChild(object);
						}
		    			
		    			BeanUtils.setProduct(InternalUserContext.getContext(), bean, bean.getProductID(), bean.getLocation(), bean.getPlanType(), false);
		    		}
				}
				break;
			case 21:{	// script
					// This cast depends on the factory mapping "script" to ScriptTagHandler.
					// Registering another class for that tag would throw ClassCastException here.
					ScriptTagHandler h = (ScriptTagHandler)getHandler();
					bean.setScript(h.getScript());
				}
	    		break;
			case 24:	// ASO function
				{
					ASOFunctionTagHandler h = (ASOFunctionTagHandler)getHandler();
					bean.addChild(h.getFunction());
				}
				break;
			case 75:{	// preprocess
				PrePostProcessingTagHandler h = (PrePostProcessingTagHandler)getHandler();
				// An empty command list leaves any value already on the bean unchanged.
				if ( !Util.isEmpty(h.getObjects()) ) {
					bean.setPreProcessCommands(h.getObjects());
				}
			}
			break;
			
			case 76:{	// postprocess
				PrePostProcessingTagHandler h = (PrePostProcessingTagHandler)getHandler();
				if ( !Util.isEmpty(h.getObjects()) ) {
					bean.setPostProcessCommands(h.getObjects());
				}
			}
			break;
			
			case 40:{	// statement
				StatementTagHandler h = (StatementTagHandler)getHandler();
					
				Object object = h.getObject();
				// A statement given inline is stored as is. Otherwise the statement is kept only
				// by its id.
				if (object!=null) {
					list.add(new TagItem(h.seq,object));
				} else {
					int id = h.getId();
					
					// ignore the statement if it has invalid or has no id
					if (id<=0)
						break;
	    			
					// add a placeholder for the statement and replace it with the
					// statement bean object when getting the formulas
					IReference ref = BeanFactory.createComponentReference();
					ref.setID(id);
					list.add(new TagItem(h.seq,ref));
				}
			}
				break;
			case 31:{	// variable references
					VariableUsagesHandler h = (VariableUsagesHandler)getHandler();
					bean.setVariableUsages(h.getUsages());
				}
				break;
			case 61:{	// global range
					GlobalRangeTagHandler h = (GlobalRangeTagHandler)getHandler();
					Slice slice=h.getSlice();
					bean.setGlobalRange(slice);
				}
				break;
			default:
				super.endTagElement(tagid);
		}
    }

	@Override
	protected void setProperty(String key, String value) {
		bean.setProperty(key,value);
	}
	@Override
	public void setAttributes(Attributes attributes) {
		XmlUtil.getBasicProperties(bean,attributes);
	}
	
	@Override
	public void dispose() {
		// Returns the pooled list to the cache. Setting the field to null means a second dispose
		// call does not release the list again.
		if (list!=null)
			ArrayListCache.releaseList(list);
		list=null;
		bean=null;

		super.dispose();
	}
	
}
