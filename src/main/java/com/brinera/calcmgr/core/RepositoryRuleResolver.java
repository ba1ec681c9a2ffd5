package com.brinera.calcmgr.core;

import com.brinera.calcmgr.importer.RuleResolver;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;

/**
 * The importer.RuleResolver that the program creates for the import of HFM VB rules (parser/VBImport): the id, in
 * the repository, of the rule of an application and calc type that a VB rule calls by name.
 */
public class RepositoryRuleResolver implements RuleResolver {

	private final IUserContext context;
	private final IApplication application;
	private final String calcType;

	public RepositoryRuleResolver(IUserContext context, IApplication application, String calcType) {
		this.context = context;
		this.application = application;
		this.calcType = calcType;
	}

	/**
	 * @return the id of the rule of this name, or null when the repository has none
	 */
	public String getID(String key) {
		int id = CalcMgrServerService.getRuleDesigner().getIdFromName(context, application.getProductID(),
				application.getName(), calcType, key, null);
		return id > 0 ? String.valueOf(id) : null;
	}
}
