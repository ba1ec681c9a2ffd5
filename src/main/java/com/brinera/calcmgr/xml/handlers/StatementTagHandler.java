/*
 * Builds the object behind a statement element and keeps it in refObject. setAttributes first
 * creates a reference from the type, id and name attributes. When an if, loop, template-reference,
 * component or member-block child ends, its bean replaces refObject. A variable-usages child only
 * attaches usages to a rule reference already held. Properties are routed to refObject by its
 * runtime type, so they land on whichever object is current when the property arrives.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StatementTagHandler extends XmlDefaultHandler {

    /**
     * Starts as null and stays null when neither the attributes nor any child produce an object.
     */
    Object refObject;
    String type = "";
    /**
     * Stays -1 until setAttributes runs; setAttributes builds id-based references only when the
     * parsed id is above zero.
     */
    int id = -1;
    int seq = -1;

    public StatementTagHandler() {
        super(40);
    }

    public Object getObject() {
        return refObject;
    }
    
    public String getType() {
        return type;
    }
    
    public int getId() {
        return id;
    }
    
    public int getSeq() {
        return seq;
    }

    public void startTagElement(String uri, String localName, String qName,
            Attributes attributes) {

        int tagid = getTagID(localName);

        // if, loop, template reference, component, variable usages and member block children
        switch (tagid) {
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 74:
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }


    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {

        int tagid = getTagID(localName);

        switch (tagid) {
        case 26:
            {
                IfTagHandler h = (IfTagHandler)getHandler();
                refObject = h.getBean();
            }
            break;
        case 27:
            {
                LoopTagHandler h = (LoopTagHandler)getHandler();
                refObject = h.getBean();
            }
            break;
        case 28:
        {
            TemplateReferenceTagHandler h = (TemplateReferenceTagHandler)getHandler();
            refObject = h.getBean();
        }
        break;
        case 29:
            {
                ComponentTagHandler h = (ComponentTagHandler)getHandler();
                refObject = h.getBean();
                // Only a ComponentBean is marked unshared; any other bean from the component
                // handler is stored unchanged.
                if(refObject instanceof ComponentBean){
                	((ComponentBean)refObject).makeitUnshared();
                }
                
            }
            break;
		case 31:
			{
                VariableUsagesHandler h = (VariableUsagesHandler) getHandler();
                // Usages are attached only when refObject is already a rule reference, such as the
                // one setAttributes builds for type "rule". If refObject is anything else,
                // including a bean from an earlier child that replaced the reference, the usages
                // are not stored anywhere.
                if (refObject instanceof IRuleReference) {
                    IRuleReference ruleRef = (IRuleReference) refObject;
                    ruleRef.setVariableUsages(h.getUsages());
                }

			}
			break;
        case 74:
        {
            MemberBlockTagHandler h = (MemberBlockTagHandler)getHandler();
            refObject = h.getBean();
        }
        break;
		default:
            super.endTagElement(tagid);
        }
    }

    public void setAttributes(Attributes attributes) {
         
        type = getType(attributes);
        seq = getSeq(attributes);
        id = getId(attributes);

        // A null type leaves refObject untouched.
        if (type != null) {
        	//id > 0 使用ref 取得  reference bean 
            if (id > 0) {
                // For example, id 7 with kind "script" gives a script component reference with ID
                // 7. A missing or unrecognised kind falls back to a plain component reference.
                if (type.equals( "component" )) {

                    String kind = attributes.getValue( "kind" );
                    String name = attributes.getValue( "name" );
                    IReference ref = null;
                    if (kind != null) {
                        if (kind.equals( "formula" )) {
                            ref = BeanFactory.createFormulaComponentReference();
                        } else if (kind.equals( "script" )) {
                            ref = BeanFactory.createScriptComponentReference();
                        }
                    }
                    
                    if (ref == null) {
                        ref = BeanFactory.createComponentReference();
                    }
                    ref.setID( id );
                    if ( name != null ) {
                        ref.setName( name );
                    }
                    refObject = ref;
                    
                } else if (type.equals( "rule" )) {
                    String name = attributes.getValue( "name" );
                    IReference ref = BeanFactory.createRuleReference();
                    ref.setID( id );
                    if ( name != null ) {
                        ref.setName( name );
                    }
                    refObject = ref;
                    
                } else if (type.equals( "template" )) {
                    String name = attributes.getValue( "name" );
                    TemplateReferenceBean bean = BeanFactory.createTemplateReferenceBean(id, name);
                    refObject = bean;
                }
            } else {
            	//id <= 0
                 if (type.equals( "rule" )) {
                     String name = attributes.getValue( "name" );
                     IReference ref = BeanFactory.createRuleReference();
                     ref.setName( name );
                     refObject = ref;
                 } 
            }
        }
    }


    /*
     * 从属性标签取得参数信息
     */
    protected void setProperty(String key, String value) {
        // A refObject of neither type, including null, takes no property, and the value is
        // ignored.
        if (refObject instanceof IReference) {
            ((IReference) refObject).setProperty( key, value );
        } else if (refObject instanceof CoreBean) {
            ((CoreBean) refObject).setProperty( key, value );
        }
    }

    public void dispose(){
        // After this, getObject returns null.
        refObject = null;
        super.dispose();
    }

}
