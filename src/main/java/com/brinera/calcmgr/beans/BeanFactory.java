package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.interfaces.IApplicationReference;
import com.brinera.calcmgr.interfaces.IComponentReference;
import com.brinera.calcmgr.interfaces.IFolderReference;
import com.brinera.calcmgr.interfaces.IFormulaComponentReference;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IScriptComponentReference;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.ITemplateReference;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class to create different objects used in the application
 * 
 */
public class BeanFactory
{
	/**
	 * Maps a requested type to the class that is actually instantiated. Keys are often interfaces
	 * such as IRuleReference, which cannot be built directly. The concurrent map lets mappings be
	 * added while other threads create beans.
	 */
	static ConcurrentHashMap<Class<?>, Class<?>>	beanMapping	= new ConcurrentHashMap<Class<?>, Class<?>>();

	/**
	 * The class offers only static factory methods and is never instantiated.
	 */
	private BeanFactory()
	{

	}

	/**
	 * Add a custom mapping of a class to be overwritten.
	 * 
	 * @param keyClass
	 *            Key Class
	 * @param repClass
	 *            Replacement Class
	 */
	public static void addClassMapping( Class<?> keyClass, Class<?> repClass )
	{
		// A later mapping for the same key replaces the earlier one. It only affects beans created
		// afterwards.
		beanMapping.put( keyClass, repClass );
	}

	/**
	 * Create a plain Variable bean
	 * 
	 * @return Variable bean
	 */
	public static VariableBean createVariableBean()
	{
		return ( VariableBean ) BeanFactory.createObject( VariableBean.class );
	}

	/**
	 * Create a variable bean with a given name
	 * 
	 * @param name
	 *            Name of variable
	 * @return Variable Bean
	 */
	public static VariableBean createVariableBean( String name )
	{
		return ( VariableBean ) BeanFactory.createObject( VariableBean.class, name );
	}

	/**
	 * Create a new Rule Bean
	 * 
	 * @return RuleBean Bean
	 */
	public static RuleBean createRuleBean()
	{
		return ( RuleBean ) BeanFactory.createObject( RuleBean.class );
	}

	/**
	 * Create a rule bean with a given name
	 * 
	 * @param name
	 *            Name of Rule
	 * @return RuleBean Bean
	 */
	public static RuleBean createRuleBean( String name )
	{
		return ( RuleBean ) BeanFactory.createObject( RuleBean.class, name );
	}

	/**
	 * Create an Empty RuleReference Bean
	 * 
	 * @return RuleReference Bean
	 */
	public static IRuleReference createRuleReference()
	{
		// Interface keys depend on a registered mapping. Without one, createObject cannot
		// instantiate the interface and this returns null.
		return ( IRuleReference ) BeanFactory.createObject( IRuleReference.class );
	}

	/**
	 * Create a RuleReference Bean with ID, Name and Product
	 * 
	 * @param id
	 *            Rule ID
	 * @param name
	 *            Rule Name
	 * @param productID
	 *            Product ID
	 * @return RuleReference Bean
	 */
	public static IRuleReference createRuleReference( int id, String name, int productID )
	{
		return ( IRuleReference ) BeanFactory.createObject( IRuleReference.class, id, name, productID );
	}

	/**
	 * Create a RuleReference Bean with ID and Name
	 * 
	 * @param id
	 *            Rule ID
	 * @param name
	 *            Rule Name
	 * @return RuleReference Bean
	 */
	public static IRuleReference createRuleReference( int id, String name )
	{
		return ( IRuleReference ) BeanFactory.createObject( IRuleReference.class, id, name );
	}

	/**
	 * Create a RuleReference Bean with ID
	 * 
	 * @param id
	 *            Rule ID
	 * @return RuleReference Bean
	 */
	public static IRuleReference createRuleReference( int id )
	{
		return ( IRuleReference ) BeanFactory.createObject( IRuleReference.class, id );
	}

	/**
	 * Create a Plain Template Bean
	 * 
	 * @return Template Bean
	 */
	public static TemplateBean createTemplateBean()
	{
		return ( TemplateBean ) BeanFactory.createObject( TemplateBean.class );
	}

	/**
	 * Create a template bean with a name
	 * 
	 * @param name
	 *            Name of the Template
	 * @return Template Bean
	 */
	public static TemplateBean createTemplateBean( String name )
	{
		return ( TemplateBean ) BeanFactory.createObject( TemplateBean.class, name );
	}

	/**
	 * Create an empty Template Bean Reference
	 * 
	 * @return empty Template Bean Reference
	 */
	public static ITemplateBeanReference createTemplateBeanReference()
	{
		return ( ITemplateBeanReference ) BeanFactory.createObject( ITemplateBeanReference.class );
	}

	/**
	 * Create a Template Bean Reference with ID and Name
	 * 
	 * @param id
	 *            Id of Template
	 * @param name
	 *            Name of Template
	 * @return Template Bean Reference
	 */
	public static ITemplateBeanReference createTemplateBeanReference( int id, String name )
	{
		return ( ITemplateBeanReference ) BeanFactory.createObject( ITemplateBeanReference.class, id, name );
	}

	/**
	 * Create a Plain TemplateReferenceBean
	 * 
	 * @return TemplateReferenceBean
	 */
	public static TemplateReferenceBean createTemplateReferenceBean()
	{
		return ( TemplateReferenceBean ) BeanFactory.createObject( TemplateReferenceBean.class );
	}

	/**
	 * Create a Template Reference with ID and Name
	 * 
	 * @param id
	 *            ID of Template
	 * @param name
	 *            Name of Template
	 * @return Template Reference
	 */
	public static ITemplateReference createTemplateReference( int id, String name )
	{
		return ( ITemplateReference ) BeanFactory.createObject( ITemplateReference.class, id, name );
	}

	/**
	 * Create a TemplateRefence Bean with Product, Template ID and Name
	 * 
	 * @param productID
	 *            Product
	 * @param templateID
	 *            Template ID
	 * @param name
	 *            Name
	 * @return TemplateReference Bean
	 */
	public static TemplateReferenceBean createTemplateReferenceBean( int productID, int templateID, String name )
	{
		// Sets the template ID, not the bean ID, unlike the two-argument overload below.
		TemplateReferenceBean b = BeanFactory.createTemplateReferenceBean();
		b.setTemplateId( templateID );
		b.setProductID( productID );
		b.setName( name );
		return b;
	}

	/**
	 * Create a Template Reference with ID and Name
	 * 
	 * @param id
	 *            Id
	 * @param name
	 *            Name
	 * @return TemplateReference Bean
	 */
	public static TemplateReferenceBean createTemplateReferenceBean( int id, String name )
	{
		TemplateReferenceBean b = BeanFactory.createTemplateReferenceBean();
		b.setId( id );
		// A null name leaves the new bean with whatever name it starts with.
		if ( name != null )
		{
			b.setName( name );
		}
		return b;
	}

	/**
	 * Create an empty Rule Set Bean
	 * 
	 * @return Sequence Bean
	 */
	public static SequenceBean createRuleSetBean()
	{
		return ( SequenceBean ) BeanFactory.createObject( SequenceBean.class );
	}

	/**
	 * Create a Rule Set Bean with given name
	 * 
	 * @param name
	 *            Name of RuleSet
	 * @return Sequence Bean
	 */
	public static SequenceBean createRuleSetBean( String name )
	{
		return ( SequenceBean ) BeanFactory.createObject( SequenceBean.class, name );
	}

	/**
	 * Create a RuleSetRefence Bean
	 * 
	 * @return RuleSetRefence
	 */
	public static IRuleSetReference createRuleSetReference()
	{
		return ( IRuleSetReference ) BeanFactory.createObject( IRuleSetReference.class );
	}

	/**
	 * Create a RuleSetRefence with ID and Name
	 * 
	 * @param id
	 *            RuleSet ID
	 * @param name
	 *            RuleSet Name
	 * @return RuleSetRefence
	 */
	public static IRuleSetReference createRuleSetReference( int id, String name )
	{
		return ( IRuleSetReference ) BeanFactory.createObject( IRuleSetReference.class, id, name );
	}

	/**
	 * Create a RuleSetRefence with ID, Name and Product
	 * 
	 * @param id
	 *            RuleSet ID
	 * @param name
	 *            RuleSet Name
	 * @param productID
	 *            Product
	 * @return RuleSetRefence
	 */
	public static IRuleSetReference createRuleSetReference( int id, String name, int productID )
	{
		return ( IRuleSetReference ) BeanFactory.createObject( IRuleSetReference.class, id, name, productID );
	}

	/**
	 * Create a RuleSetRefence with ID
	 * 
	 * @param id
	 *            RuleSet ID
	 * @return RuleSetRefence
	 */
	public static IRuleSetReference createRuleSetReference( int id )
	{
		return ( IRuleSetReference ) BeanFactory.createObject( IRuleSetReference.class, id );
	}

	/**
	 * Create an Application Reference from Product ID, App ID and Name
	 * 
	 * @param productId
	 *            Product Identifier
	 * @param id
	 *            Application Identifier
	 * @param name
	 *            Application Name
	 * @return ApplicationReference
	 */
	public static IApplicationReference createApplicationReference( int productId, int id, String name )
	{
		// Built with new, so no class mapping and no pool name apply to application references.
		return new IApplicationReference( productId, id, name );
	}

	/**
	 * Create a ComponentRefence Bean
	 * 
	 * @return ComponentRefence
	 */
	public static IComponentReference createComponentReference()
	{
		return ( IComponentReference ) BeanFactory.createObject( IComponentReference.class );
	}

	/**
	 * Create a Folder Bean
	 * 
	 * @return FolderBean
	 */
	public static FolderBean createFolderBean()
	{
		return ( FolderBean ) BeanFactory.createObject( FolderBean.class );
	}

	/**
	 * Create a Folder Bean with Name
	 * 
	 * @param name
	 *            Folder Name
	 * @return FolderBean
	 */
	public static FolderBean createFolderBean( String name )
	{
		return ( FolderBean ) BeanFactory.createObject( FolderBean.class, name );
	}

	/**
	 * Create a Folder Reference Bean without ID and Name
	 * 
	 * @return FolderReference Bean
	 */
	public static IFolderReference createFolderReference()
	{
		return ( IFolderReference ) BeanFactory.createObject( IFolderReference.class );
	}

	/**
	 * Create a Folder Reference Bean with ID and Name
	 * 
	 * @param id
	 *            Folder ID
	 * @param name
	 *            Folder Name
	 * @return FolderReference Bean
	 */
	public static IFolderReference createFolderReference( int id, String name )
	{
		return ( IFolderReference ) BeanFactory.createObject( IFolderReference.class, id, name );
	}

	/**
	 * Create a Condition Component Bean
	 * 
	 * @return ConditionComponentBean
	 */
	public static ConditionComponentBean createConditionalComponentBean()
	{
		return ( ConditionComponentBean ) BeanFactory.createObject( ConditionComponentBean.class );
	}

	/**
	 * Create a Condition Component Bean with a name.
	 * 
	 * @param name
	 *            Name of the component
	 * @return ConditionComponentBean
	 */
	public static ConditionComponentBean createConditionalComponentBean( String name )
	{
		return ( ConditionComponentBean ) BeanFactory.createObject( ConditionComponentBean.class, name );
	}

	/**
	 * Create a formula bean
	 * 
	 * @return Formula Bean
	 */
	public static FormulaBean createFormualaBean()
	{
		return ( FormulaBean ) BeanFactory.createObject( FormulaBean.class );
	}

	/**
	 * Create a plain Formula Component Bean
	 * 
	 * @return FormulaComponentBean
	 */
	public static FormulaComponentBean createFormualaComponentBean()
	{
		return ( FormulaComponentBean ) BeanFactory.createObject( FormulaComponentBean.class );
	}

	/**
	 * Create a Log Info Bean
	 * 
	 * @return LogInfoBean
	 */
	public static LogInfoBean createLogInfoBean()
	{
		return ( LogInfoBean ) BeanFactory.createObject( LogInfoBean.class );
	}

	/**
	 * Create a formula Component Bean with name
	 * 
	 * @param name
	 *            Name of the Component
	 * @return FormulaComponentBean
	 */
	public static FormulaComponentBean createFormualaComponentBean( String name )
	{
		return ( FormulaComponentBean ) BeanFactory.createObject( FormulaComponentBean.class, name );
	}

	/**
	 * Create an Empty FormulaComponentReference Bean
	 * 
	 * @return FormulaComponentReference Bean
	 */
	public static IFormulaComponentReference createFormulaComponentReference()
	{
		return ( IFormulaComponentReference ) BeanFactory.createObject( IFormulaComponentReference.class );
	}

	/**
	 * Create a FormulaComponentReference Bean with ID and Name
	 * 
	 * @param id
	 *            ID of Component
	 * @param name
	 *            Name of Component
	 * @return FormulaComponentReference Bean
	 */
	public static IFormulaComponentReference createFormulaComponentReference( int id, String name )
	{
		return ( IFormulaComponentReference ) BeanFactory.createObject( IFormulaComponentReference.class, id, name );
	}

	/**
	 * Create a FormulaComponentReference Bean with ID, Name and Product
	 * 
	 * @param id
	 *            ID of Component
	 * @param name
	 *            Name of Component
	 * @param productID
	 *            product
	 * @return FormulaComponentReference Bean
	 */
	public static IFormulaComponentReference createFormulaComponentReference( int id, String name, int productID )
	{
		return ( IFormulaComponentReference ) BeanFactory.createObject( IFormulaComponentReference.class, id, name,
				productID );
	}

	/**
	 * Create a Loop Component
	 * 
	 * @return LoopComponentBean
	 */
	public static LoopComponentBean createLoopComponentBean()
	{
		return ( LoopComponentBean ) BeanFactory.createObject( LoopComponentBean.class );
	}

	/**
	 * Create a Member Block Component
	 * 
	 * @return MemberBlockComponentBean
	 */
	public static MemberBlockComponentBean createMemberBlockComponentBean()
	{
		return ( MemberBlockComponentBean ) BeanFactory.createObject( MemberBlockComponentBean.class );
	}



	/**
	 * Create a Loop Component Bean with name
	 * 
	 * @param name Name of the component
	 * @return LoopComponentBean
	 */
	public static LoopComponentBean createLoopComponentBean(String name)
	{
		return ( LoopComponentBean ) BeanFactory.createObject( LoopComponentBean.class,name);
	}

	/**
	 * Create a plain ScriptComponentBean
	 * @return ScriptComponentBean
	 */
	public static ScriptComponentBean createScriptComponentBean()
	{
		return ( ScriptComponentBean ) BeanFactory.createObject( ScriptComponentBean.class );
	}

	/**
	 * Create a plain ScriptComponentBean with a name
	 * @param name Name of Script
	 * @return ScriptComponentBean
	 */
	public static ScriptComponentBean createScriptComponentBean(String name)
	{
		return ( ScriptComponentBean ) BeanFactory.createObject( ScriptComponentBean.class,name);
	}
	
	/**
	 * Create a plain ASOAllocComponentBean
	 * @return ScriptComponentBean
	 */
	public static ScriptComponentBean createASOAllocComponentBean()
	{
		// Builds the same ScriptComponentBean type as createScriptComponentBean, so a mapping
		// registered for ScriptComponentBean applies here as well.
		return ( ScriptComponentBean ) BeanFactory.createObject( ScriptComponentBean.class );
	}

	/**
	 * Create a plain ASOAllocComponentBean with a name
	 * @param name Name of ASOAlloc
	 * @return ScriptComponentBean
	 */
	public static ScriptComponentBean createASOAllocComponentBean(String name)
	{
		return ( ScriptComponentBean ) BeanFactory.createObject( ScriptComponentBean.class,name);
	}

	/**
	 * Create a plain Script Reference Bean
	 * @return ScriptComponentReference Bean
	 */
	public static IScriptComponentReference createScriptComponentReference()
	{
		return ( IScriptComponentReference ) BeanFactory.createObject( IScriptComponentReference.class );
	}

	/**
	 * Create a plain Script Reference Bean with ID and Name
	 * @param id ID of Script
	 * @param name Name of Script
	 * @return Script Component Reference Bean
	 */
	public static IScriptComponentReference createScriptComponentReference(int id,String name)
	{
		return ( IScriptComponentReference ) BeanFactory.createObject( IScriptComponentReference.class,id,name );
	}

	/**
	 * Create a plain Script Reference Bean with ID, Name and Product
	 * @param id ID of Script
	 * @param name Name of Script
	 * @param productID ProductID
	 * @return Script Component Reference Bean
	 */
	public static IScriptComponentReference createScriptComponentReference(int id,String name,int productID)
	{
		return ( IScriptComponentReference ) BeanFactory.createObject( IScriptComponentReference.class,id,name,productID);
	}

	/**
	 * Convert CoreBean to a reference. Supports basic beans like Rule, RuleSet, Folder, Script and Formula
	 * @param bean Bean to be cast into a reference
	 * @return IReference 
	 */
	public static IReference createBeanReference(CoreBean bean)
	{
		IReference ref = null;
		// The first matching instanceof wins. If one of these bean classes extends another, the
		// subclass branch must stay above its parent. Script and formula references carry the
		// product ID; rule, rule set and folder references do not.
		if ( bean instanceof ScriptComponentBean )
		{
			ref = BeanFactory.createScriptComponentReference(bean.getId(),bean.getName(),bean.getProductID());
		}
		else if ( bean instanceof FormulaComponentBean )
		{
			ref = BeanFactory.createFormulaComponentReference(bean.getId(),bean.getName(),bean.getProductID());
		}
		else if ( bean instanceof RuleBean )
		{
			ref = BeanFactory.createRuleReference(bean.getId(),bean.getName());
		}
		else if ( bean instanceof SequenceBean )
		{
			ref = BeanFactory.createRuleSetReference(bean.getId(),bean.getName());
		}
		else if ( bean instanceof FolderBean )
		{
			ref = BeanFactory.createFolderReference(bean.getId(),bean.getName());
		}
		else
		{
			// Throw an error and dont process this bean.
			throw new CalcRuntimeException(2273);
		}
		// Reached only with a non-null ref, because unsupported types have already thrown. The
		// product type comes from getProductType here, while createReference uses getProductID.
		ref.setProductType(bean.getProductType());
		ref.setApplication(bean.getLocation());

		// Only one of calc type or plan type is copied: HFM beans get the calc type, all others
		// the plan type.
		if (bean.isHFM())
		{
			ref.setCalcType(bean.getCalcType());			
		}
		else
		{
			ref.setPlanType(bean.getPlanType());
		
		}
		return ref;
	}

	/**
	 * Create an Object of the given Class, using a registered replacement class if there is one
	 * 
	 * @param cl
	 *            Class of Object
	 * @return Object
	 */
	private static Object createObject( Class<?> cl )
	{
		// find out if we have a replacement class for it.
		Class<?> cl1 = beanMapping.get( cl );
		// A registered replacement is tried first. If constructing it without arguments fails, the
		// requested class itself is tried instead.
		if ( cl1 != null )
		{
			try
			{
				// Create new instance of class type
				Object object = cl1.newInstance();

				try
				{
					// Only replacement objects get a pool name. The call is reflective, so
					// replacement classes without a public setPoolName(String) still work; any
					// failure just leaves the object without a pool name.
					Class<?> cls[] = { String.class };
					Object arg[] = { ConfigurationManager.getDefaultPoolName() };
					object.getClass().getMethod( "setPoolName", cls ).invoke( object, arg );
				}
				catch ( Throwable t )
				{
					// Do nothing.
				}
				return object;
			}
			catch ( Throwable t )
			{
				// Do nothing.
			}
		}
		try
		{
			// Fails for interfaces and for classes without an accessible no-argument constructor.
			// Every failure becomes a null return, which the overloads below pass through.
			return cl.newInstance();
		}
		catch ( Throwable t )
		{
			return null;
		}
	}

	/**
	 * Create an object using the ID
	 * 
	 * @param cl
	 *            Class Type
	 * @param id
	 *            Identifier
	 * @return Object
	 */
	private static Object createObject( Class<?> cl, int id )
	{
		Object object = BeanFactory.createObject( cl );
		// A null object matches neither branch and is returned as null. An object that is both an
		// IReference and a CoreBean only gets the IReference setter.
		if ( object instanceof IReference )
		{
			( ( IReference ) object ).setID( id );
		}
		else if ( object instanceof CoreBean )
		{
			( ( CoreBean ) object ).setId( id );
		}
		return object;
	}

	/**
	 * Create an object using the Name
	 * 
	 * @param cl
	 *            Class Type
	 * @param name
	 *            Name
	 * @return Object
	 */
	private static Object createObject( Class<?> cl, String name )
	{
		Object object = BeanFactory.createObject( cl );
		if ( object instanceof IReference )
		{
			( ( IReference ) object ).setName( name );
		}
		else if ( object instanceof CoreBean )
		{
			( ( CoreBean ) object ).setName( name );
		}
		return object;
	}

	/**
	 * Create an object using the ID and Name
	 * 
	 * @param cl
	 *            Class Type
	 * @param id
	 *            Identifier
	 * @param name
	 *            Name
	 * @return Object
	 */
	private static Object createObject( Class<?> cl, int id, String name )
	{
		Object object = BeanFactory.createObject( cl );
		if ( object instanceof IReference )
		{
			( ( IReference ) object ).setID( id );
			( ( IReference ) object ).setName( name );
		}
		else if ( object instanceof CoreBean )
		{
			( ( CoreBean ) object ).setId( id );
			( ( CoreBean ) object ).setName( name );
		}
		return object;
	}

	/**
	 * Create an object using the ID, Name and Product
	 * 
	 * @param cl
	 *            Class Type
	 * @param id
	 *            Identifier
	 * @param name
	 *            Name
	 * @param product
	 *            Product
	 * @return Object
	 */
	private static Object createObject( Class<?> cl, int id, String name, int product )
	{
		// ID and name are set first by the three-argument overload. The product then goes to
		// setProductType on references but to setProductID on core beans.
		Object object = BeanFactory.createObject( cl, id, name );
		if ( object instanceof IReference )
		{
			( ( IReference ) object ).setProductType( product );
		}
		else if ( object instanceof CoreBean )
		{
			( ( CoreBean ) object ).setProductID( product );
		}
		return object;
	}

	/**
	 * Convert CoreBean to a reference
	 * @param bean Bean to be cast into a reference
	 * @return IReference, or null if the object type is not supported
	 */
	public static IReference createReference(CoreBean bean)
	{
		IReference ref = null;
		try
		{
			// The case labels are object type codes as named in their comments. Any other type
			// leaves ref null, and null is returned. A null bean throws here before any reference
			// is made.
			switch ( bean.getObjectType() )
			{
				case 1: // rule
					ref = BeanFactory.createRuleReference(bean.getId(),bean.getName());
					break;
				case 2: // rule set
					ref = BeanFactory.createRuleSetReference(bean.getId(),bean.getName());
					break;
				case 19: // template
					final ITemplateReference tref = BeanFactory.createTemplateReference(bean.getId(), bean.getName());
					ref = tref;
					break;
				case 13: // folder
					ref = BeanFactory.createFolderReference(bean.getId(),bean.getName());
					break;
				case 11: // formula component
					ref = BeanFactory.createFormulaComponentReference(bean.getId(), bean.getName(),bean.getProductID());
					break;
				case 8: // script component
					ref = BeanFactory.createScriptComponentReference(bean.getId(), bean.getName(),bean.getProductID());
					break;
				default:
					break;
			}
		}
		finally
		{
			// Runs even if building the reference throws, but only fills in data when a reference
			// exists. Plan type is always copied here, with no HFM check as in
			// createBeanReference.
			if ( ref != null )
			{
				ref.setProductType(bean.getProductID());
				ref.setApplication(bean.getLocation());
				ref.setPlanType(bean.getPlanType());
			}
		}
		return ref;
	}

	/**
	 * Create a new Bean with the type and name of the given bean and copy its core data.
	 * Only rule beans are supported; other types give null.
	 * @param bean Source bean
	 * 
	 * @return CoreBean
	 */
	public static CoreBean createBean(CoreBean bean)
	{
		CoreBean bn = null;
		try
		{
			// Only type 1 is handled. Every other type returns null without copying anything.
			switch ( bean.getObjectType() )
			{
				case 1: // rule
					bn = BeanFactory.createRuleBean(bean.getName());
					// copyCoreData is called on the source with the new rule bean as its argument,
					// after the name has already been taken from the source.
					bean.copyCoreData(bn);
					break;
			}
		}
		catch ( Throwable e )
		{
			throw e;
		}
		return bn;
	}
}
