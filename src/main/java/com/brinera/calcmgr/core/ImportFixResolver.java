package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.MemberResolver;

/**
 * The IFixResolver that the program creates over an outline for the import of calc scripts (parser/Import) and of
 * HFM VB rules (parser/VBImport): the dimension of a member, of a variable (a member or member range variable of
 * the repository) and of a short HFM dimension name ("A#", "C1#"), and the dimensions. The outline is a plan type
 * or database, or an application without plan types (HFM). Members and variables are resolved by
 * metadata/MemberResolver, variables through the repository's variable designer, which also says which variables
 * are in scope (IVariableResolver, read by parser/VBImport); substitution variables by the OutlineFixResolver.
 */
public class ImportFixResolver implements IFixResolver, IVariableResolver {

	private final MemberResolver resolver = new MemberResolver();
	private final IUserContext context;
	private final String locationSubtype;

	/**
	 * @param planType the plan type or database, or null for an application without plan types
	 * @param locationSubtype the plan type or calc type whose variables are in scope
	 */
	public ImportFixResolver(IUserContext context, IApplication application, IDatabase planType,
			String locationSubtype) {
		this.context = context;
		this.locationSubtype = locationSubtype;
		resolver.setUserContext(context);
		resolver.setObjectResolver(CalcMgrServerService.getObjectResolver());
		if (planType != null) {
			resolver.setPlanType(planType);
		} else {
			resolver.setApplication(application);
		}
	}

	public String getDimensionForMember(String member) {
		return resolver.getDimensionForMember(member);
	}

	/**
	 * The dimension of a substitution variable (&amp;name) of a plan type by the OutlineFixResolver of its outline,
	 * of a variable of the repository ({name}) by the MemberResolver.
	 */
	public String getDimensionForVariable(String variable) {
		if (variable.startsWith("&") && resolver.getPlanType() != null) {
			return new OutlineFixResolver(resolver.getPlanType()).getDimensionForVariable(variable);
		}
		return resolver.getDimensionNameForVariable(variable);
	}

	/** Not called by the imports. */
	public String getTemplatePromptXML(int templateID) {
		return null;
	}

	public String[] getDimensions() {
		try {
			IDimension[] dimensions = resolver.getOutlineSrc().getDimensions();
			String[] names = new String[dimensions.length];
			for (int i = 0; i < dimensions.length; i++) {
				names[i] = dimensions[i].getName();
			}
			return names;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The dimension whose abbreviation (the HFM symbol, "A#" or "C1#") is the given one, with or without the "#";
	 * "" when none is.
	 */
	public String getDimensionForShortDim(String shortDimension) {
		String symbol = shortDimension.trim();
		if (!symbol.endsWith("#")) {
			symbol += "#";
		}
		try {
			for (IDimension dimension : resolver.getOutlineSrc().getDimensions()) {
				if (symbol.equalsIgnoreCase(dimension.getAbrrevation())) {
					return dimension.getName();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Whether a variable of this name is in the scope of the application and plan type (or calc type).
	 */
	public boolean variableInScope(String name) {
		VariableDesigner designer = CalcMgrServerService.getVariableDesigner();
		IApplication application = resolver.getApplication();
		return designer.getVariableInScope(context, application.getProductID(), application.getName(),
				locationSubtype, -1, -1, VariableHelper.getNameFromVariable(name), true) != null;
	}
}
