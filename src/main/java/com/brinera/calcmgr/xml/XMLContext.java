package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

import org.w3c.dom.Document;

/**
 * Class that holds the context to use when serializing/deserializing between calculation
 * database objects such as business rules, system formulas, scripts and variable sets.
 * 
 *
 */
public class XMLContext {
	
	/**
	 * The CalcMgrSession to use. 
	 */
	protected CalcMgrSession session;
	
	/**
	 * The ObjectIDResolver to use. 
	 */
	protected ObjectIDResolver resolver;
	
	/**
	 * The IFixResolver to use. 
	 */
	protected IFixResolver fixer;
	
	/**
	 * Should the IDs or Names of the objects be used. 
	 */
	protected boolean normalizeID;
	
	/**
	 * Used to specify if the requested data is design time or runtime data.
	 */
	protected int type;
	
	/**
	 * Used to specify which product has specified the request.
	 */
	protected int productId;
	
	/**
	 * Optional monitor or notifier.
	 */
	protected IStatusMonitor monitor;
	
	/**
	 * Document to use.
	 */
	protected Document doc;
	
	/**
	 * Default Constructor. 
	 */
	public XMLContext(){
		// -1 marks type and productId as not set, and callers that never set them read -1.
		this.session 	= null;
		this.resolver	= null;
		this.fixer		= null;
		this.normalizeID= false;
		this.type 		= -1;
		this.productId	= -1;
		this.monitor	= null;
		this.doc 		= null;
	}
	
	/**
	 * Constructor. 
	 */
	public XMLContext(CalcMgrSession session){
		// Each constructor runs the default one first, so anything it does not set keeps the
		// default value.
		this();
		this.setSession(session);
	}
	
	/**
	 * Constructor. 
	 */
	public XMLContext(CalcMgrSession session, ObjectIDResolver resolver){
		this();
		this.setSession(session);
		this.setResolver(resolver);
	}
	
	/**
	 * Constructor. 
	 */
	public XMLContext(CalcMgrSession session, ObjectIDResolver resolver, boolean normalizeID, int exportType, int productId){
		// The exportType argument is stored as the value returned by getType.
		this();
		this.setSession(session);
		this.setResolver(resolver);
		this.setNormalizeID(normalizeID);
		this.setProductId(productId);
		this.setType(exportType);
	}
	
	/**
	 * Constructor. 
	 */
	public XMLContext(CalcMgrSession session, ObjectIDResolver resolver, IFixResolver fixer, boolean normalizeID, int exportType, int productId){
		// The fix resolver is set only through this constructor or setFixResolver; the other
		// constructors leave it null.
		this();
		this.setSession(session);
		this.setResolver(resolver);
		this.setFixResolver(fixer);
		this.setNormalizeID(normalizeID);
		this.setProductId(productId);
		this.setType(exportType);
	}
	
	/**
	 * Return the CalcMgrSession to use. 
	 * @return the CalcMgrSession to use. 
	 */
	public CalcMgrSession getSession() {
		return session;
	}
	
	/**
	 * Sets the CalcMgrSession to use. 
	 * @param session 	the CalcMgrSession to use.
	 */
	public void setSession(CalcMgrSession session) {
		this.session = session;
	}
	
	/** 
	 * Returns the ObjectIDResolver to use. 
	 * @return the ObjectIDResolver to use.
	 */
	public ObjectIDResolver getResolver() {
		return resolver;
	}
	
	/** 
	 * Sets the ObjectIDResolver to use. 
	 * @param resolver the ObjectIDResolver to use.
	 */
	public void setResolver(ObjectIDResolver resolver) {
		this.resolver = resolver;
	}
	
	/** 
	 * Returns the IFixResolver to use. 
	 * @return the IFixResolver to use.
	 */
	public IFixResolver getFixResolver() {
		return fixer;
	}

	/**
	 * Sets the IFixResolver to use. 
	 * @param fixr the IFixResolver to use.
	 */
	public void setFixResolver(IFixResolver fixr) {
		this.fixer = fixr;
	}

	/** 
	 * Returns true if the objects names or IDs (RTPs, variables, formula IDs, etc) should be used.
	 * @return true if the objects names or IDs (RTPs, variables, formula IDs, etc) should be used.
	 */
	public boolean isNormalizeID() {
		return normalizeID;
	}
	
	/** 
	 * Sets whether or not to use the objects names or IDs (RTPs, variables, formula IDs, etc).
	 * @param normalizeID whether or not to use the objects names or IDs (RTPs, variables, formula IDs, etc).
	 */
	public void setNormalizeID(boolean normalizeID) {
		this.normalizeID = normalizeID;
	}
	
	/** 
	 * Returns the type of data (design or runtime) to use.
	 * @return the type of data (design or runtime) to use.
	 */
	public int getType() {
		return type;
	}
	
	/** 
	 * Sets the type of data (design or runtime) to use.
	 * @param type the type of data (design or runtime) to use.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/** 
	 * Returns the product ID of the product that initiated the request.
	 * @return the product ID of the product that initiated the request.
	 */
	public int getProductId() {
		return productId;
	}
	
	/** 
	 * Sets the product ID of the product that initiated the request.
	 * @param productId the product ID of the product that initiated the request.
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/** 
	 * Returns the optional monitor or notifier.
	 * @return the optional monitor or notifier.
	 */
	public IStatusMonitor getMonitor() {
		return monitor;
	}
	
	/** 
	 * Sets the optional monitor or notifier.
	 * @param monitor the optional monitor or notifier.
	 */
	public void setMonitor(IStatusMonitor monitor) {
		// No constructor sets the monitor, so it stays null unless set here.
		this.monitor = monitor;
	}
	
	/** 
	 * Returns the document to use.
	 * @return the document to use.
	 */
	public Document getDoc() {
		return this.doc;
	}
	
	/**
	 * Sets the document to use.
	 * @param doc the document to use.
	 */
	public void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * Clear all object references.
	 */
	public void release(){
		// Drops object references only. normalizeID, type and productId keep their values and can
		// still be read after release.
		this.session 	= null;
		this.resolver	= null;
		this.fixer		= null;
		this.monitor	= null;
		this.doc		= null;
	}
}
