/*
 * Checks imported objects against a target product, application and plan type, and can rewrite
 * their locations to match that target. fixProductAndLocation and validateLocation store the
 * target in fields and then call validate, which flattens nested arrays and lists. For each
 * object, validate resolves product, application and plan type through checkForProduct,
 * checkForApplication and checkForPlanType. When forceReset is set, it also replaces macros in
 * scripts. Problems are reported as ImportXMLException with a numeric code. validateNames is a
 * separate pass that only rejects beans with blank names.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.BeanChildrenIterator;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.LocationResetter;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.ImportXMLException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.MacroHelper;

import java.util.List;

public class XmlValidator
{	 
	protected IApplicationService appService = null;
	protected boolean validateApps;
	protected boolean validateNames;
	/**
	 * When true, a target application or plan type replaces whatever the object already names, and
	 * script macros are rewritten.
	 */
	protected boolean forceReset;
	/**
	 * -1 means no target product, so each object's own product id must be valid by itself.
	 */
	protected int product;
	/**
	 * Null when no target application was given. Empty strings are turned into null by the entry
	 * methods below.
	 */
	protected String application;
	protected String planType;
	protected IUserContext userContext;
	
	public XmlValidator( IUserContext userContext, IApplicationService appService)
	{
		this.appService = appService;
		this.userContext = userContext;
	}
	
	public boolean isValidateApps()
	{
		return validateApps;
	}
	
	public void setValidateApps( boolean validateApps)
	{
		this.validateApps = validateApps;
	}
	
	public boolean isValidateNames()
	{
		return validateNames;
	}
	
	public void setValidateNames( boolean validateNames)
	{
		this.validateNames = validateNames;
	}
	
	public boolean isForceReset()
	{
		return forceReset;
	}
	
	public void setForceReset( boolean force)
	{
		forceReset = force;
	}
	
	/**
	 * Always resolves against the target without looking up applications (validateApps is forced
	 * off). The caller decides whether existing locations are overwritten.
	 */
	public void fixProductAndLocation( int product, String application, String planType, boolean force, Object[] objects) throws Exception
	{
		this.product = product;
		this.application = returnNullIfEmpty( application);
		this.planType = returnNullIfEmpty( planType);
		this.forceReset = force;
		validateApps = false;
		validate( objects);
	}
	
	/**
	 * Always returns true. Any problem is reported by an ImportXMLException thrown from validate,
	 * not by the return value.
	 */
	public boolean validateLocation( int product, String application, String planType, boolean validateApps, Object[] objects) throws Exception
	{
		this.product = product;
		this.application = returnNullIfEmpty( application);
		this.planType = returnNullIfEmpty( planType);
		this.validateApps = validateApps;
		this.forceReset = false;
		validate( objects);
		return true;
	}
	
	private static String returnNullIfEmpty( String text)
	{
		return Util.isEmpty(text) ? null : text;
	}
	
	public void validateNames( Object[] objects)
	{
		if( Util.isEmpty( objects))
		{
			return;
		}
		
		for( int i=0; i<objects.length; i++)
		{
			Object object = objects[i];
			// Nested lists and arrays are walked recursively, and null entries are skipped.
			if( object instanceof List)
			{
				validateNames( (List)object);
			}
			else if( object instanceof Object[])
			{
				validateNames( (Object[]) object);
			}
			else
			{
				if( object != null)
				{
					validateName( object);
				}
			}
		}
	}
	
	protected void validateName( Object object)
	{
		if( object instanceof CoreBean)
		{
			CoreBean bean = (CoreBean)object;
			// The name is trimmed first, so a name made only of spaces is rejected with code 2170,
			// just like an empty one.
			if( bean.getName().trim().length() == 0)
			{
				throw new ImportXMLException(2170, RepoObjTypes.getObjectType( bean.getObjectType()));
			}
		}
	}
	/**
	 * Elements go straight to validateName, so a list or array nested inside a list is not walked
	 * and simply passes.
	 */
	public void validateNames( List<? extends Object> list)
	{
		if( Util.isEmpty( list))
		{
			return;
		}
		
		int count = list.size();		
		for( int i=0; i<count; i++)
		{
			validateName( list.get(i));
		}
	}
	
	/**
	 * Flattens nested arrays and lists to any depth before each leaf object reaches
	 * validate(Object).
	 */
	public void validate( Object[] objects) throws Exception
	{
		if( Util.isEmpty( objects))
		{
			return;
		}
		
		for( int i=0; i<objects.length; i++)
		{
			Object object = objects[i];
			if( object instanceof List)
			{
				validate( (List)object);
			}
			else if( object instanceof Object[])
			{
				validate( (Object[]) object);
			}
			else
			{
				if( object != null)
				{
					validate( object);
				}
			}
		}
	}
	
	public void validate( List<? extends Object> list) throws Exception
	{
		if( Util.isEmpty(list))
		{
			return;
		}
		
		int count = list.size();
		for( int i=0; i<count; i++)
		{
			// Each element goes straight to validate(Object), which has no branch for lists or
			// arrays, so such elements are ignored.
			this.validate( list.get(i));
		}
	}
	
	public void validate( Object object) throws Exception
	{
		if( object == null)
		{
			return;
		}
		
		// The emptiness checks read the target fields. The locals declared next shadow those
		// names, so below this point a plain application or planType means the value resolved for
		// this object, and this.application means the target.
		boolean isAppEmpty = Util.isEmpty( application);
		boolean isPlanEmpty = Util.isEmpty( planType);
		int product = -1;
		String application = null;
		String planType = null;
		
		if( object instanceof CoreBean)
		{
			CoreBean bean = (CoreBean) object;
			// Beans that may have no location get throwError false, and the exceptions caught
			// below are swallowed for them.
			boolean allowEmptyLocation = LocationResetter.canHaveEmptyLocation( bean);
			
			// A bean with product 0 takes the target product before validation, provided a target
			// is set.
			if( bean.getProductID() == 0 && this.product != -1)
			{
				bean.setProductID( this.product);
			}
			product = checkForProduct( bean.getProductID(), bean.getName());
			
			try
			{
				application = checkForApplication( product, bean.getName(), bean.getLocation(), !allowEmptyLocation);
			}
			catch( ImportXMLException e)
			{
				if( !allowEmptyLocation)
				{
					throw e;
				}
			}
			
			// Rule sets have no plan type; for them only the launch locations of their children are updated
			if( !bean.isRuleSet())
			{
				try
				{
					planType = checkForPlanType( product, application, bean.getName(), bean.getPlanType(), !allowEmptyLocation);
				}
				catch( ImportXMLException e)
				{
					if( !allowEmptyLocation)
					{
						throw e;
					}
				}
				
				// Macro replacement and prompt setup run only when a target application was
				// supplied. Replacement uses the resolved local application and plan type.
				if( !isAppEmpty)
				{
					if( bean instanceof ScriptComponentBean)
					{
						if( forceReset)
						{
							checkScriptComponent( (ScriptComponentBean) bean, application, planType);
						}
					}
					else if( bean instanceof RuleBean)
					{
						RuleBean rb = (RuleBean)bean;
						
						if( rb.isScript())
						{
							if( forceReset)
							{
								String script = rb.getScript();
								if( MacroHelper.hasMacros( script))
								{
									// Macros are replaced only if hasMacros finds them, so a
									// script without macros is never rewritten.
									script = MacroHelper.replaceMacros( script, application, planType);
									rb.setScript( script);
								}
							}
						}
						else
						{
							if( forceReset)
							{
								scanForMacros( rb, application, planType);
							}
						}
					}
					else if( bean instanceof TemplateBean && bean.isPlanning())// for now it has only planning type
					{
						TemplateBean tb = (TemplateBean) bean;
						
						// the template bean doesnt have the prompts until 
						// this call is done, we call it here so that when we enumerate through the macros for the template
						// we have the prompts, if they exist
						Product.getProduct( tb).initializePrompts( appService.getApplication( product, application), tb);
						
						if( forceReset)
						{
							scanForMacros( tb, application, planType);
						}
					}
				}
			}
			else if( bean.isPlanning() && !isAppEmpty)
			{
				// For a planning rule set with a target application, child references that launch
				// from the rule set's own location are pointed at the target application. Rule
				// references also get the target plan type, if one is set.
				Object[] objects = bean.getChildren();
				for( int i=0; i<objects.length; i++)
				{
					if( objects[i] instanceof IRuleSetReference)
					{
						IRuleSetReference rsRef = (IRuleSetReference) objects[i];
						String launchLocation = rsRef.getLaunchLocation();
						// Compares against the bean's location as read here, before
						// BeanUtils.setProduct is called further down.
						if( Util.compare( bean.getLocation(), launchLocation, true))
						{
							rsRef.setLaunchLocation( this.application);
						}
					}
					else if( objects[i] instanceof IRuleReference)
					{
						IRuleReference ruleRef = (IRuleReference) objects[i];
						String launchLocation = ruleRef.getLaunchLocation();
						if( Util.compare( bean.getLocation(), launchLocation, true))
						{
							ruleRef.setLaunchLocation( this.application);
							if( !Util.isEmpty(this.planType))
							{
								ruleRef.setLaunchPlanType( this.planType);
							}
						}
					}
				}
			}
			
			// The bean is updated only if at least one value was resolved. The product check below
			// runs in every case.
			if( product != -1 || application != null || planType != null)
			{
				BeanUtils.setProduct( userContext, bean, product, application, planType, forceReset);
			}
			checkValidObjectForProduct( bean);
			return;
		}
		else if( object instanceof DeployObjectBean)
		{
			DeployObjectBean bean = (DeployObjectBean) object;
			// Deploy objects resolve both the target and the source application with throwError
			// true, so a missing name with no target raises code 2168.
			bean.setProductId(checkForProduct( bean.getProductId(), bean.getName()));
			if( !isAppEmpty)
			{
				bean.setApplicationName(checkForApplication( bean.getProductId(), bean.getName(), bean.getApplicationName(), true));
				bean.setSourceApplication(checkForApplication( bean.getProductId(), bean.getName(), bean.getSourceApplication(), true));
				// Plan types are resolved only when a target plan type exists and the object is
				// not a rule set.
				if( !isPlanEmpty && !RepoObjTypes.isRuleSet(bean.getObjectType()))
				{
					bean.setPlanType(checkForPlanType( bean.getProductId(), bean.getApplicationName(), bean.getName(), bean.getPlanType(), true));
					bean.setSourcePlanType(checkForPlanType( bean.getProductId(), bean.getApplicationName(), bean.getName(), bean.getSourcePlanType(), true));
				}
			}
			return;
		}
		else if( object instanceof IShortcut)
		{
			IShortcut shortCut = (IShortcut) object;
			IReference ref = shortCut.getRef();
			// For a shortcut, the referenced object is resolved and updated, not the shortcut
			// itself.
			ref.setProductType(checkForProduct( ref.getProductType(), ref.getName()));
			if( !isAppEmpty)
			{
				ref.setApplication(checkForApplication( ref.getProductType(), ref.getName(), ref.getApplication(), true));
				if( !isPlanEmpty && !RepoObjTypes.isRuleSet(ref.getObjectType()))
				{
					ref.setPlanType(checkForPlanType( ref.getProductType(), ref.getApplication(), ref.getName(), ref.getPlanType(), true));
				}
			}
			return;
		}
		else if( object instanceof FunctionStore)
		{
			FunctionStore store = (FunctionStore)object;
			// An unnamed function store takes the upper-cased target application name, for example
			// "plan2" becomes "PLAN2". A store that already has a name is kept as it is.
			if( Util.isEmpty( store.getName()) && !isAppEmpty)
			{
				store.setName( this.application.toUpperCase());
			}
			return;
		}
	}
	
	private void checkScriptComponent( ScriptComponentBean sb, String application, String planType)
	{
		String script = sb.getScript();
		if( MacroHelper.hasMacros(script))
		{
			script = MacroHelper.replaceMacros( script, application, planType);
			sb.setScript( script);
		}
	}
	
	private void scanForMacros( CoreBean bean, final String application, final String planType)
	{
		// Walks the bean's child beans and applies the same macro replacement to each script
		// component found.
		BeanChildrenIterator it = new BeanChildrenIterator( userContext)
		{
			@Override
            protected int compareBeanTo( CoreBean bean) throws Exception
            {
				if( bean instanceof ScriptComponentBean)
				{
					checkScriptComponent( (ScriptComponentBean) bean, application, planType);
				}
				return 0;
            }
		};
		
		try
		{
			it.iterate( bean);
		}
		catch( Throwable t)
		{
			// Any failure during the walk, including an Error, is only logged, so macro
			// replacement may be left partly done.
			GenericLogger.logStackTrace(t);
		}
	}

	private int checkForProduct( int objectProduct, String name)
	{
		// With target product 2: an object id rejected by validateProductID resolves to 2, an
		// object id of 2 is kept, and any other valid id raises code 2171.
		if( product != -1)
		{
			if( !Product.validateProductID(objectProduct))
			{
				return product;
			}
			
			if( objectProduct != product)
			{
				throw new ImportXMLException(2171, new Object[] {name});
			}
		}
		else
		{
			if( !Product.validateProductID(objectProduct))
			{
				throw new ImportXMLException( 2172, name);
			}
		}
		return objectProduct;
	}
	
	private void checkValidObjectForProduct( CoreBean bean) throws Exception
	{
		IApplication application = null;
		try
		{
			if( this.application != null)
			{
				// Uses the target application when one is set, otherwise the bean's own location.
				// A failed lookup leaves application null, and the check is skipped.
				application = appService.getApplication( bean.getProductID(), this.application);
			}
			else
			{
				application = appService.getApplication( bean.getProductID(), bean.getLocation());
			}
		}
		catch( Exception e)
		{
			// Ignore, we can get here only if we do NOT have
			// a valid application or location; invalid params
			// for us to do any further validation here.
		}
		
		if( application != null)
		{
			boolean isValid = Product.getProduct( bean).checkValidObjectForApplication(application, bean);
			if( !isValid)
			{
				// Raised with code 2173 when the bean's product says this object type does not
				// belong in the resolved application.
				throw new ImportXMLException(2173, new Object[] {
					bean.getName(), 
					RepoObjTypes.getLocalizedName( bean.getObjectType()), 
					application.getName()});
			}
		}
	}
	
	private String checkForApplication( int productID, String name, String applicationName, boolean throwError) throws Exception
	{
		// Precedence: with forceReset and a target, the target wins. Otherwise, with validateApps,
		// the name is looked up and its stored spelling is returned (code 2169 if not found).
		// Otherwise the object's name is kept.
		if( !Util.isEmpty( applicationName))
		{
			if( application != null && forceReset)
			{
				return application;
			}
			
			if( validateApps && appService !=null)
			{
				IApplication application = appService.getApplication(productID, applicationName);
				if( application == null)
				{
					throw new ImportXMLException( 2169, new Object[] { applicationName, name});
				}
				return application.getName();
			}
			
			return applicationName;
		}
		
		// An object with no application falls back to the target. With no target either, it raises
		// code 2168 or returns null, depending on throwError.
		if( application != null)
		{
			return application;
		}
		
		if( throwError)
		{
			throw new ImportXMLException( 2168, name);
		}
		
		return null;
	}

	private String checkForPlanType( int productID, String application, String name, String planName, boolean throwError) throws Exception
	{
		// Products without plan-type support always resolve to null, so no plan-type errors can
		// occur for them.
		if( !Product.getProduct(productID).supportPlanTypes(-1))
		{
			return null;
		}
		
		if( !Util.isEmpty( planName))
		{
			if( planType != null && forceReset)
			{
				return planType;
			}
			
			if( validateApps && appService != null)
			{
				// The lookup uses the application passed in, which is the value already resolved
				// for this object, not the target field. A missing application or database raises
				// code 2174.
				IApplication app = appService.getApplication(productID, application);
				IDatabase db = null;
				if( app == null || (db = app.getDatabase( planName)) == null)
				{
					throw new ImportXMLException( 2174, new Object[] { planName, name});
				}
				return db.getName();
			}
			
			return planName;
		}
		
		if( planType != null)
		{
			return planType;
		}
		
		if( throwError)
		{
			throw new ImportXMLException( 2175, name);
		}
		
		return null;
	}
}
