package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ConditionFormulae;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XMLHandler to deal with FORMULAE tag
 * 
 *
 */
public class FormualeTagHandler extends XmlDefaultHandler {
    
    /**
     * the formula bean that we are populating
     */
    protected FormulaComponentBean bean = null;

    /**
     * Constructs an instance of this handler
     */
    public FormualeTagHandler() {
        // With no bean given, one is created the first time it is needed.
        this(null);
    }

    /**
     * Constructs an instance of this handler
     * 
     * @param bean FormulaComponentBean
     */
    public FormualeTagHandler(FormulaComponentBean bean) {
        super(51);
        this.bean = bean;
    }

    /**
     * Constructs an instance of this handler
     * 
     * @param bean FormulaComponentBean
     * @param childrenOnly  This parameter has no effect.
     */
    public FormualeTagHandler(FormulaComponentBean bean, boolean childrenOnly) {
        super(51);
        this.bean = bean;
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {

        int tagid = getTagID(localName);
        switch (tagid) {
            case 8:
            case 46:
                setHandler(localName, attributes);
                break;
                
            // This nested tag's attributes are applied to the same bean as the outer tag's, so it
            // can overwrite them.
            case 29:
                setAttributes(attributes);
                break;
            
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endTagElement(String uri, String localName, String qName) throws SAXException {

        int tagid = getTagID(localName);
        switch (tagid) {
            // Tag 29 is handled entirely here and never reaches the base class.
            case 29:
                return;

            case 46:
            {
                // The child is checked with instanceof rather than cast, so any other handler type
                // is ignored.
                XmlDefaultHandler handler = super.getHandler();
				if (handler instanceof TestTagHandler) {
				   TestTagHandler h = (TestTagHandler)handler;
				   getFormulaBean().setCondition(h.getCondition());
				}
            }
                return;

            case 8:
            {
                ConditionBlockTagHandler handler = (ConditionBlockTagHandler)getHandler();
                if (handler != null) {
                   if (handler.getCondFormule() != null) {//Adding condition block to formula
                      ConditionFormulae  formuale = handler.getCondFormule();
                      // Condition blocks that are null or empty are not added.
                      if (formuale != null  && !formuale.isEmpty()) {
                          getFormulaBean().addChild(formuale);
                      }
                   }
                }
            }
                break;
                
            default:
                super.endTagElement(tagid);
        }
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
     */
    protected void setProperty(String key, String value) {
        getFormulaBean().setProperty(key, value);
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
     */
    public void setAttributes(Attributes attributes) {
        XmlUtil.getBasicProperties(getFormulaBean(), attributes);
    }

    /** 
     * Returns the bean that is being populated
     * 
     * @return formulaBean 
     */
    public FormulaComponentBean getBean() {
        // May return null if no bean was supplied and nothing was parsed; getFormulaBean creates
        // one lazily instead.
        return bean;
    }
    
    /**
     * @return instance of FormulaComponentBean
     */
    private FormulaComponentBean getFormulaBean(){
        if(bean == null)
            bean = BeanFactory.createFormualaComponentBean();
        return bean;
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setObject(java.lang.Object)
     */
    public void setObject(Object object) {
        // Objects of any other type are ignored and the current bean is kept.
        if (object instanceof FormulaComponentBean) {
            this.bean = (FormulaComponentBean) object;
        }
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#resetHandler()
     */
    protected void resetHandler() {
        // Drops the current bean, including one given to the constructor, so the next element
        // fills a new one.
        bean = null;
        super.resetHandler();
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
        super.dispose();
        bean = null;
    }
}
