/*
 * Rewrites a VariableBean in place so it can be saved as a copy under a rule, a plan type
 * database, an application or no location at all. copyTo stores the bean in a field and may rename
 * it. It then works out a scope number from the destination's type and validates value type and
 * RTP use through the product's variable validator. Next it dispatches on the bean's kind and the
 * destination's kind. Each path checks the dimensions or smart lists the bean refers to against
 * the target and narrows or rebinds prompts. It then calls setupForSaveAs and sets location, plan
 * type and parent. The private helpers read the bean field, so they rely on copyTo having set it,
 * and one instance should not run two copies at once.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.DimensionNotFoundException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.Product;

import java.util.ArrayList;
import java.util.List;

public class VariableCopier 
{
	protected IApplicationService appService;
	/**
	 * Set by each copyTo call and read by every private helper.
	 */
	protected VariableBean bean;
	
	public VariableCopier(IApplicationService appService)
	{
		this.appService=appService;
	}

	public void copyTo(VariableBean bean, String newName, Object destination)throws Exception
	{

		this.bean=bean;

		// The rename happens before validation, so a copy that later throws still leaves the bean
		// renamed.
		if(newName!=null)
			this.bean.setName(newName);
		
		// Stays 14 when the destination is none of the three known types, null included. Otherwise
		// it becomes 1 for a rule, 22 for a database or 15 for an application. outline stays null
		// for a rule with no plan type and for any other destination.
		int scope=14;
		
		IOutlineSource outline=null;
		
		if(destination instanceof RuleBean)
		{
			RuleBean rb=(RuleBean)destination;
			scope = 1;
			if( !Util.isEmpty(rb.getPlanType()) )
				outline = appService.getPlanType(rb.getProductID(), rb.getLocation(), rb.getPlanType());
		}
		else if(destination instanceof IDatabase)
		{
			scope = 22;
			// Relies on the database or application object also being an IOutlineSource; the cast
			// throws otherwise.
			outline = (IOutlineSource)destination;
		}
		else if(destination instanceof IApplication)
		{
			scope = 15;		
			outline = (IOutlineSource)destination;
		}

		//Throw an exception if the copied variable cannot be persisted at this scope.
		
		if(!Product.getProduct(bean).getVariableValidator().isVariableValueTypesValidForScope(scope, bean.getValueType()))
		{
			// Thrown before any helper runs, so a value type not allowed at this scope leaves the
			// bean unchanged apart from the rename.
			throw new CalcRuntimeException(2180);
		}

		if(bean.isRTPVariable() && !Product.getProduct(bean).getVariableValidator().isRTPVariableValidForScope(outline, bean))
		{
			throw new CalcRuntimeException(2412);
		}

		// Plan type or rule variables go to copyRulePlanTypeToRulePlanType when the target is a
		// rule or database. Otherwise they go to copyRulePlanTypeToApplicationGlobal. Application
		// or global variables are handled inline for any other target and by
		// copyAppGlobalToPlanTypeRule for a rule or database.
		if((bean.isPlanTypeVariable() || bean.isRuleVariable()) && (destination instanceof RuleBean || destination instanceof IDatabase))
		{
			copyRulePlanTypeToRulePlanType(destination);
			return;
		}

		else if((bean.isPlanTypeVariable() || bean.isRuleVariable()))
		{
			copyRulePlanTypeToApplicationGlobal(destination);
			return;
		}
					
		else if(!(destination instanceof RuleBean) && !(destination instanceof IDatabase))
		{
			//Keeps only the range dimensions of the destination application, in its order
			if((bean.isMemberRange() || bean.isDataRange()) && destination instanceof IApplication)
				copyAppGlobalToAppGlobal(destination);
			
			// This inline tail repeats the end of copyRulePlanTypeToApplicationGlobal: clear the
			// plan type and parent, and keep only an application name as location.
			bean.setupForSaveAs();
			
			if(destination instanceof IApplication)
			{
				bean.setLocation(((IApplication)destination).getName());
			}
			else
			{
				bean.setLocation("");
			}
			
			bean.setPlanType("");
			bean.resetParent();
			return;
		}
		
		else
		{
			copyAppGlobalToPlanTypeRule(destination);
			return;
		}

	}
		
	private void copyRulePlanTypeToRulePlanType(Object destination)throws Exception
	{	
		RuleBean rule = null;
		IDatabase db = null;

		if(destination instanceof RuleBean)
		{
			rule = (RuleBean)destination;
			// The rule's product, location and plan type must resolve to a database; a missing one
			// aborts with PlanTypeNotFoundException before the bean changes.
			db = appService.getPlanType(rule.getProductID(), rule.getLocation(), rule.getPlanType());
			if(db == null) throw new PlanTypeNotFoundException(rule.getLocation(), rule.getPlanType());
		}
		else if(destination instanceof IDatabase)
			db = (IDatabase)destination;
		else
			return;

		//RULE VAR -> RULE DESTINATION
		if(bean.isEssbase()) 
		{
			//Only abort if rule to rule.
			if(rule != null) throw new CalcRuntimeException(2189);
		}
		else if(bean.isMember() || bean.isMembers() )
		{
			// A member variable's dimension must exist in the target database; an empty dimension
			// skips the check.
			String dimension = bean.getDimension();
			if(!Util.isEmpty(dimension))
			{
				IDimension dim = db.findDimension(dimension);
				if(dim == null)
					throw new DimensionNotFoundException(dimension);
			}
		}
		else if(bean.isCrossDim() || bean.isMemberRange())
		{
			VariablePrompt[] prompts = bean.getCellReference().getPrompts();
			if(!Util.isEmpty(prompts))
			{
				// Keeps only prompts whose dimension exists in the target; prompts with no
				// dimension are dropped too. Example: prompts on A, B and C against a database
				// holding A and B leave two prompts. The list returns to the cache right after
				// setPrompts, so the cell reference must not keep the list object itself.
				ArrayList<VariablePrompt> list = ArrayListCache.getArrayList(prompts.length);
				for(int i=0; i<prompts.length; i++)
				{
					VariablePrompt prompt = prompts[i];
					Dimension dm = prompt.getDimension();
					if(dm != null)
					{
						IDimension dim = db.findDimension(dm.getName());
						if(dim != null)
							list.add(prompt);
					}
				}
				bean.getCellReference().setPrompts(list);
				ArrayListCache.releaseList(list);
			}
		}
		else if(bean.isNumeric())
		{
			if(bean.getLimit() instanceof SmartListLimit)
			{
				SmartListLimit limit = (SmartListLimit)bean.getLimit();
				String name = limit.getName();
				if(!Util.isEmpty(name))
				{
					// The smart list name is looked up as a dimension of the whole application,
					// not only of the plan type.
					IDimension dim = db.getApplication().findDimension(name);
					if(dim == null)
						throw new DimensionNotFoundException(name);
					else
					{
						String[] values = limit.getValues();
						if(!Util.isEmpty(values))
						{
							for(int i=0; i<values.length; i++)
							{
								String value = values[i];
								if(dim.findMember(value) == null)
								{
									//Clear the smart list limit when one of its values is missing.
									limit.clear();
									// One missing value is enough to clear the whole limit, so the
									// loop stops there.
									break;
								}
							}
						}
					}
				}
			}
		}
		else if (bean.isDimension())
		{

			if(bean.getValue() != null)
			{
				String dimension = bean.getValue().toString();
				if(!Util.isEmpty(dimension))
				{
					IDimension dim = db.findDimension(dimension);
					if(dim == null) 
					{
						throw new DimensionNotFoundException(dimension);
					}
				}
			}
		}
		
		// RTP support is checked against the target plan type only after the kind-specific checks
		// have passed.
		if(bean.isRTPVariable() && !db.getApplication().supportRTP(db.getName(), bean.getValueType()))
		{						
			throw new CalcRuntimeException(2406);
		}
	
		// setupForSaveAs runs before the location fields are overwritten. The bean then takes the
		// database's application and plan type, and a rule's id and name when the target is a
		// rule.
		bean.setupForSaveAs();
		bean.setLocation(db.getApplicationName());
		bean.setPlanType(db.getName());

		if(rule != null)
		{
			bean.setRuleId(rule.getId());
			bean.setRuleName(rule.getName());
		}
		else bean.resetParent();
	}
	
	private void copyRulePlanTypeToApplicationGlobal(Object destination)throws Exception{

		// The source plan type, taken from the bean's current location, must still exist even
		// though the target is application-wide.
		IDatabase db = appService.getPlanType(bean.getProductID(), bean.getLocation(), bean.getPlanType());
		if(db == null) throw new PlanTypeNotFoundException(bean.getLocation(), bean.getPlanType());
				
		//RULE VAR -> APPLICATION GLOBAL 
		if(bean.isEssbase())
		{
			if(destination == null) throw new CalcRuntimeException(2132);
		}
		// This is a plain if, not an else if, so an Essbase bean that passes the null check still
		// goes through the kind checks below.
		if(bean.isMember() ||
				bean.isMembers() ||
				bean.isDimension() ||
				bean.isCrossDim() ||
				bean.isMemberRange() )
		{
			// Dimension-based kinds are switched to name mode for the application-level copy.
			bean.setNameMode();
		}
		else if( bean.isNumeric())
		{
			if(bean.getLimit() instanceof SmartListLimit)
			{
				SmartListLimit limit = (SmartListLimit)bean.getLimit();
				String name = limit.getName();
				if(!Util.isEmpty(name))
				{
					// A named smart list limit needs a destination, and an IApplication
					// destination must define that smart list. Any other non-null destination
					// passes unchecked.
					if(destination != null)
					{
						if(destination instanceof IApplication)
						{
							IApplication app = (IApplication)destination;
							if(app.getSmartList(name) == null)
								throw new CalcRuntimeException(2188, name);
						}						
					}
					else
						throw new CalcRuntimeException(2190);
				}
			}
		}
		
		bean.setupForSaveAs();
		
		if(destination instanceof IApplication)
		{
			bean.setLocation(((IApplication)destination).getName());
		}
		else
		{
			bean.setLocation("");
		}
		
		bean.setPlanType("");
		bean.resetParent();
	}
	
	private void copyAppGlobalToPlanTypeRule(Object destination)throws Exception
	{
		IDatabase db = null;
		RuleBean rule = null;
	
		if(destination instanceof RuleBean)
		{
			rule = (RuleBean)destination;
			db = appService.getPlanType(rule.getProductID(), rule.getLocation(), rule.getPlanType());
			if(db == null) throw new PlanTypeNotFoundException(rule.getLocation(), rule.getPlanType());
		}
		else if(destination instanceof IDatabase)
			db = (IDatabase)destination;
		else
			return;

		//APPLICATION GLOBAL -> RULE DESTINATION
		if(bean.isEssbase()) 
		{
			if(rule != null) throw new CalcRuntimeException(2132);
		}
		if(bean.isMember() || bean.isMembers() )
		{
			String dimension = null;
			// In name mode the dimension is looked up by name, otherwise by dimension type. Unlike
			// the rule-to-rule path, a missing dimension always throws here.
			boolean nameMode = bean.isNameMode();
			if(nameMode)
			{
				dimension = bean.getDimension();
			}
			else
			{
				dimension = bean.getDimensionType();
			}
			
			if(!Util.isEmpty(dimension))
			{
				IDimension dim = nameMode ? db.findDimension(dimension) : 
											db.findDimensionByType(dimension);
				if(dim != null)
				{
					// Binds the bean to the concrete dimension by name and clears the type and
					// input mode, so it no longer resolves by type.
					bean.setDimension(dim.getName());
					bean.setDimensionType(null);
					bean.setDimensionInputMode(null);
				}
				else throw new DimensionNotFoundException(dimension);
			}
		}
		else if(bean.isCrossDim() || bean.isMemberRange())
		{
			VariablePrompt[] prompts = bean.getCellReference().getPrompts();
			if(!Util.isEmpty(prompts))
			{
				ArrayList<VariablePrompt> list = ArrayListCache.getArrayList(prompts.length);
				boolean nameMode = bean.isNameMode();
				for(int i=0; i<prompts.length; i++)
				{
					VariablePrompt prompt = prompts[i];
					Dimension dim = prompt.getDimension();
					if(dim != null)
					{
						// Each kept prompt is renamed to the resolved dimension and its type is
						// blanked; prompts that cannot be resolved are dropped.
						IDimension idim = nameMode ? db.findDimension(dim.getName()) : 
													 db.findDimensionByType(dim.getType());
						if(idim != null)
						{
							dim.setName(idim.getName());
							dim.setType("");
							bean.setDimensionInputMode(null);
							list.add(prompt);
						}
					}
				}
				bean.getCellReference().setPrompts(list);
				ArrayListCache.releaseList(list);
			}
		}
		else if( bean.isNumeric())
		{
			if(bean.getLimit() instanceof SmartListLimit)
			{
				SmartListLimit limit = (SmartListLimit)bean.getLimit();
				String name = limit.getName();
				if(!Util.isEmpty(name))
				{
					IDimension dim = db.getApplication().findDimension(name);
					if(dim == null) throw new DimensionNotFoundException(name);
				}
			}
		}
		else if (bean.isDimension())
		{
			if(bean.getValue() != null)
			{
				boolean nameMode = bean.isNameMode();
				String dimension = bean.getValue().toString();
				if(!Util.isEmpty(dimension))
				{
					IDimension dim = nameMode ? db.findDimension(dimension) : 
												db.findDimensionByType(dimension);
					if(dim != null)
					{
						// The value is replaced by the resolved dimension name, so a type entered
						// in type mode becomes a real name.
						bean.setValue(dim.getName());
					}
					else throw new DimensionNotFoundException(dimension);
				}
			}
		}
		
		if(bean.isRTPVariable() && !db.getApplication().supportRTP(db.getName(), bean.getValueType()))
		{						
			throw new CalcRuntimeException(2406);
		}
		bean.setupForSaveAs();
		bean.setLocation(db.getApplicationName());
		bean.setPlanType(db.getName());

		if(rule != null)
		{
			bean.setRuleId(rule.getId());
			bean.setRuleName(rule.getName());
		}
		else bean.resetParent();
	}
	
	
	/**
	 * Repeats the caller's guards, so calling it with any other bean kind or destination leaves
	 * the range untouched.
	 */
	private void copyAppGlobalToAppGlobal(Object destination)throws Exception
	{
		if(!bean.isMemberRange() && !bean.isDataRange())
			return;
		
		if(!(destination instanceof IApplication))
			return;
		
		IApplication app = (IApplication)destination;

		// For a data range the list is narrowed further by orderDimensionsForDataRange.
		IDimension[] actualDims = app.filterExcludedDimensions(null);
		if(bean.isDataRange())
			actualDims = orderDimensionsForDataRange(actualDims);
		
		Dimension[] sourceDims = Dimension.getDimensions(bean.getRange());	

		ArrayList<Dimension> destDims = ArrayListCache.getArrayList(actualDims.length);
		
		// The result follows the destination's dimension order, and source dimensions the
		// destination lacks are dropped. Names match case-insensitively and only the first
		// matching source dimension is used. Example: application dimensions P, Q, R with source
		// range r, p, z give p, r, keeping the source objects.
		for(int i=0; i<actualDims.length; i++)
		{
			String dimName = actualDims[i].toString();
			for(int j=0; j<sourceDims.length; j++)
			{
				Dimension sourceDim = sourceDims[j];
				String sourceDimName = sourceDim.getName();
				if(dimName.equalsIgnoreCase(sourceDimName))
				{
					destDims.add(sourceDim);
					break;
				}
			}
		}
		
		// If no dimension matches, the range is rebuilt from an empty array.
		bean.setRange(Dimension.createDimensionsExpression(destDims.toArray(new Dimension[destDims.size()])));
	
		ArrayListCache.releaseList(destDims);
	}
	
	/**
	 * Keeps the input order and only removes dimensions that report isExcluded.
	 */
	private static IDimension[] orderDimensionsForDataRange(IDimension[] dims)
	{
		List<IDimension> dimsList = ArrayListCache.getArrayList(dims.length);
		try
		{
			for(IDimension dim : dims)
			{
				if(!dim.isExcluded())
				{
					dimsList.add(dim);
				}
			}
		
			// The array is copied out before the finally block returns the list to the cache.
			return dimsList.toArray(new IDimension[dimsList.size()]);
		}
		finally
		{
			ArrayListCache.releaseList(dimsList);
		}	
	}
}
