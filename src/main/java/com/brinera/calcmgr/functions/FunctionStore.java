package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.xml.SAXXmlFormatter;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamWriter;

/**
 * A named set of functions read from an XML resource, with optional context categories keyed by
 * name. The built-in stores are loaded once, when the class loads, and cached per locale.
 */
public class FunctionStore implements IKeyGenerator<String, ContextCategory>
{
	// empty array for convenience...
	public static final FunctionStore[] EMPTY_ARRAY = new FunctionStore[0];
	
	// store names...
	public static final String CALC_STORE_NAME = "Calcscript";
	public static final String HFM_STORE_NAME = "HFM";
	public static final String HFM_SYSTEM_LIST_NAME = "HFMSystemList";
	public static final String HFM_NATIVE_STORE_NAME = "HFMNative";
	public static final String FUSION_STORE_NAME = "FusionFunctions";
	
	// localized stores map...
	private static Map<String, CHashList<String, FunctionStore>> localizedMap = new HashMap<String, CHashList<String, FunctionStore>>();
	private static final String defKey = Locale.ENGLISH.toString();
	
	static {
		// The third argument marks the store for per-locale cloning and localizing; of the
		// built-in stores only the system list store is left unlocalized.
		FunctionStore[] stores = new FunctionStore[] {
			new FunctionStore(CALC_STORE_NAME, "CalcscriptFunctions", true),
			new FunctionStore(HFM_STORE_NAME, "HFMFunctions", true),
			new FunctionStore(HFM_SYSTEM_LIST_NAME, "HFMSystemList", false),
			new FunctionStore(HFM_NATIVE_STORE_NAME, "HFMFunctions_Native", true),
			new FunctionStore(FUSION_STORE_NAME, "FusionFunctions", true),
		};
		
		CHashList<String, FunctionStore> defMap = new CHashList<String, FunctionStore>();
		
		for(int i=0; i<stores.length; ++i) {
			// loadStore logs and swallows failures, so a store whose resource fails to parse is
			// still registered, possibly empty, with loaded still false.
			FunctionStore nextStore = loadStore(stores[i]);
			defMap.add(nextStore.getName(), nextStore);
		}
		
		localizedMap.put(defKey, defMap);
	}
	
	/**
	 * The functions of the store...
	 */
	protected Functions functions;

	/**
	 * Default constructor...
	 */
	public FunctionStore() {
		functions = new Functions(this);
	}
	
	/**
	 * Initialize with store name...
	 * @param name
	 */
	public FunctionStore(String name) {
		functions = new Functions(this);
		this.name = name;
	}
	
	/**
	 * Initialize with store name and source...
	 * @param name
	 * @param file
	 */
	public FunctionStore(String name, String file) {		
		functions = new Functions(this);
		this.name = name;
		this.file = file;		
	}
	
	/**
	 * Initialize with store name and source...
	 * @param name
	 * @param file
	 */
	public FunctionStore(String name, String file, boolean needToLocalize) {		
		functions = new Functions(this);
		this.name = name;
		this.file = file;
		this.needToLocalize = needToLocalize;
	}

	/**
	 * Set the store name...
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the store name...
	 * @return
	 */
	public String getName() {
		// Never returns null; the result is used as a map key.
		if(name==null) return "";		
		return name;		
	}
	
	/**
	 * Import XML of the given stream...
	 * @param stream could be Reader, InputStream or a string
	 * @throws Exception
	 */
	public void importXML(Object stream) throws Exception {
		try {		
			if(Util.isObjectEmpty(stream)) return;
			
			XmlDefaultHandler handler = getXMLHandler();			
			
			try {
				XmlUtil.parse(handler, stream);
				// loaded is set only when the parse does not throw. The handler is disposed and
				// the stream closed on every path, including the early return for empty input.
				loaded = true;
			} finally {
				handler.dispose();
			}
		} finally {
			FileUtils.closeStream(stream);
		}
	}
	
	/**
	 * Get the SAX2 handler...
	 * @return
	 */
	protected XmlDefaultHandler getXMLHandler() {
		return new FunctionStoreHandler(this);
	}
	
	/**
	 * Remove the disabled functions...
	 */
	public void removeDisabled() {
		for(int i=0; i<functions.getFunctionCount(); ++i) {
			Function aFunction = functions.getFunction(i);
			
			if(aFunction.isDisabled()) {
				functions.removeFunction(aFunction.getName());
				// Steps back after a removal so the next pass reads index i again and the entry
				// now there is checked too.
				i--;
			}
		}
	}

	/**
	 * Generate the xml...
	 * @return
	 * @throws Exception
	 */
	public String generateXML() throws Exception {
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = XmlUtil.getXMLWriter(writer);
		XmlUtil.startDocument(xmlWriter);
		generateXML(xmlWriter);
		XmlUtil.endDocument(xmlWriter);
		
		String xml = writer.toString();		
		StringBuilder buf = StringBufferCache.getBuffer();							
		SAXXmlFormatter formatter = new SAXXmlFormatter();
		
		try {
			formatter.format(xml, buf);				
			// The string is taken before the finally block hands the pooled buffer back.
			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);				
			formatter.dispose();
		}		
	}
	
	/**
	 * Generate the store xml...
	 * @param writer
	 * @throws Exception
	 */
	public void generateXML(XMLStreamWriter writer) throws Exception {		
		XmlUtil.createNode(writer, FunctionStoreHandler.FunctionStore);
		
		// The name attribute is written only when set, and the contexts element only when context
		// info exists.
		if(name!=null)
			XmlUtil.setAttribute(writer, FunctionStoreHandler.FunctionStoreNAME, name);
									
		functions.generateXML(writer);
		
		if(contextMap!=null) {		
			XmlUtil.createNode(writer, FunctionStoreHandler.Contexts);
			
			for(ContextCategory ctxCgy : contextMap)
				ctxCgy.generateXML(writer);				 
			
			XmlUtil.endNode(writer);			
		}
		
		XmlUtil.endNode(writer);
	}
	
	/**
	 * Get the functions for a store...
	 * @return
	 */
	public Functions getFunctions() {
		return functions;
	}

	/**
	 * Load the store from resources...
	 * @throws Exception
	 */
	protected void loadStore() throws Exception {
		// The path is relative to this class's package, e.g. file "HFMFunctions" reads
		// resources/HFMFunctions.xml beside FunctionStore.
		InputStream stream = FunctionStore.class.getResourceAsStream("resources/" + file + ".xml");
		importXML(stream);
	}

	/**
	 * Method to fetch functions for a dimension...
	 * @param dimension
	 * @param alias
	 * @param internalName
	 * @return
	 */
	public Function[] getFunctionsForDimension(String dimension, String alias, String internalName) {				
		return functions.getFunctionsForDimension(dimension, alias, internalName);
	}
	
	/**
	 * Set the context info...
	 * @param contexts
	 */
	public void setContextInfo(ContextCategory[] contexts) {
		if(contexts==null) return;
		
		for(ContextCategory nextCtxCgy : contexts)
			setContextInfo(nextCtxCgy);
	}

	/**
	 * Set the context info...
	 * @param context
	 */
	public void setContextInfo(ContextCategory context) {
		if(contextMap==null)
			contextMap = new CHashList<String, ContextCategory>(this);
		
		contextMap.add(context);
	}
	
	/**
	 * Is a category available in a given context ?
	 * @param context
	 * @param category
	 * @return
	 */
	public boolean isCategoryAvailable(String context, String category) {
		// With no context data, or an unknown context, every category counts as available.
		if(contextMap==null) return true;		
		ContextCategory ctxt = contextMap.getValue(context);
		if(ctxt==null) return true;
		return ctxt.isAvailable(category);
	}
	
	/**
	 * Get all the context categories...
	 * @return
	 */
	public ContextCategory[] getContextCategories() {
		// Returns null, not an empty array, when no context was ever set.
		if(contextMap==null) return null;

		return contextMap.toArray(new ContextCategory[contextMap.size()]);		
	}
	
	/**
	 * Localize the store functions...
	 * @param locale
	 */	
	protected void localize(Locale locale) {
		// get the resource bundle...
		String resourceName = new StringBuilder().append(FunctionStore.class.getPackage().getName()).append(".resources").append(".").append(file).toString();
		// For the Calcscript store the base name is
		// com.brinera.calcmgr.functions.resources.CalcscriptFunctions.
		ResourceBundle bundle = ResourceUtils.getBundle(resourceName, locale);
		
		functions.localize(bundle);
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IKeyGenerator#generateKey(java.lang.Object)
	 */
	public String generateKey(ContextCategory ctxtCgry) {
		return ctxtCgry.getName();
	}
		
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		FunctionStore store = CloneObject.cloneObject(this, false);
		
		store.functions = (Functions)functions.clone();
		// The copied Functions is repointed at the clone, so it does not refer back to this store.
		store.functions.store = store;
		store.name = name;
		store.file = file;
		store.loaded = loaded;
		// Assigned by reference, so the original and the clone share one context map.
		store.contextMap = contextMap;
		store.needToLocalize = needToLocalize;
		
		return store;
	}
	
	/**
	 * Say that do we need to localize or not this store ?
	 * @param needToLocalize
	 */
	public void setNeedToLocalize(boolean needToLocalize) {
		this.needToLocalize = needToLocalize;
	}
	
	/**
	 * Get the current locale...
	 * @return
	 */
	private static Locale getLocale() {
		Locale locale = ResourceUtils.getLocale();
		// Any English-language locale maps to null, so every English variant reads the prebuilt
		// English map without taking the lock.
		return locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) ? null : locale;
	}	
	
	/**
	 * Load the given store...
	 * @param store
	 * @return
	 */
	public static FunctionStore loadStore(FunctionStore store) {
		// A loaded store is returned as is, so this path reads a resource at most once per store.
		if(store.loaded) return store;
		
		try {
			store.loadStore();
		} catch(Exception e) {
			GenericLogger.logStackTrace(e);
		}
		
		return store;
	}

	/**
	 * Get the standard fn. store with the given name... 
	 * @param name
	 * @return
	 */
	public static FunctionStore getInstance(String name) {
		Locale locale = getLocale();
		
		if(locale==null)
			return localizedMap.get(defKey).getValue(name);		
		else {
			String key = locale.toString();
			CHashList<String, FunctionStore> storeMap = null;
			
			// Locale maps are built lazily under this lock, each copied from the English map.
			// Stores flagged needToLocalize are cloned before localizing so the English instances
			// stay untouched; the rest are the same objects in every map.
			synchronized(localizedMap) {				
				storeMap = localizedMap.get(key);			
				
				if(storeMap==null) {					
					CHashList<String, FunctionStore> defaultMap = localizedMap.get(defKey);
					localizedMap.put(key, storeMap = new CHashList<String, FunctionStore>());
					
					for(FunctionStore store : defaultMap) {						
						if(store.needToLocalize) {
							store = (FunctionStore)store.clone();							
							store.localize(locale);
						}
						
						storeMap.add(store.getName(), store);
					}
				}
			}
						
			return storeMap.getValue(name);
		}
	}

	/**
	 * Create a function store with the name and xml...
	 * @param name
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static FunctionStore createInstance(String name, String xml) throws Exception {
		FunctionStore store = new FunctionStore(name, "");
		store.importXML(xml);
		// Applied after the import, so a non-null caller name wins over any name attribute in the
		// XML; a null name keeps the XML one.
		if(name!=null) store.setName(name);
		return store;
	}
	
	/**
	 * Create a function store with the name and xml...
	 * @param name
	 * @param reader
	 * @return
	 * @throws Exception
	 */
	public static FunctionStore createInstance(String name, Reader reader) throws Exception {
		FunctionStore store = new FunctionStore(name, "");
		store.importXML(reader);
		// Same naming rule as the string overload.
		if(name!=null) store.setName(name);
		return store;
	}

	/**
	 * Fetch the HFM Native fn. store...
	 * @return
	 */
	public static FunctionStore getHFMNativeStore() {
		return getInstance(HFM_NATIVE_STORE_NAME);
	}

	/**
	 * Fetch the Calc. store...
	 * @return
	 */
	public static FunctionStore getCalcStore() {
		return getInstance(CALC_STORE_NAME);
	}

	/**
	 * Fetch the HFM store...
	 * @return
	 */
	public static FunctionStore getHFMStore() {
		return getInstance(HFM_STORE_NAME);
	}

	/**
	 * Fetch the HFMSystemList store
	 * @return
	 */
	public static FunctionStore getSysListStore() {
		return getInstance(HFM_SYSTEM_LIST_NAME);
	}

	/**
	 * Fetch the Fusion store
	 * @return
	 */
	public static FunctionStore getFusionStore() {
		return getInstance(FUSION_STORE_NAME);
	}

	/**
	 * Create a new empty function store with given name...
	 * @param name
	 * @return
	 */
	public static FunctionStore createEmptyStore(String name) {
		FunctionStore store = new FunctionStore(name);
		// Marked loaded so loadStore(store) returns it unchanged instead of reading a resource.
		store.loaded = true;
		return store;
	}
	
	/**
	 * Add the given store to the store cache...
	 * @param store
	 */
	public static void addStore(FunctionStore store) {
		// Adds to every locale map already built, the English one included, so locale maps created
		// later copy it too.
		synchronized(localizedMap) {
			Iterator<String> it = localizedMap.keySet().iterator();
			
			while(it.hasNext()) {
				String key = it.next();
				CHashList<String, FunctionStore> map = localizedMap.get(key);
				map.add(store.getName(), store);
			}
		}
	}
	
	/**
	 * Replace the Functions in the list in this Store...
	 * @param fns
	 */
	public void replace(Function[] fns) {
		if(Util.isEmpty(fns)) return;
		
		for(Function fn : fns)
			if(fn!=null)
				functions.replaceFunction(fn);
	}

	/**
	 * The name of the file
	 */
	private String file;
	
	/**
	 * The name of the store
	 */
	private String name;
		
	/**
	 * Say if the store is loaded or not...
	 */
	private boolean loaded = false;
	
	/**
	 * Indicates the fact that do we need to localize or not this store...
	 */
	private boolean needToLocalize = false;
	
	/**
	 * Context and associated categories map...
	 */
	private CHashList<String, ContextCategory> contextMap;
}
