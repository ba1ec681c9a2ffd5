// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.session.IEssCustomMessageHandler;

/**
 * A handle on an Essbase server; connect() signs the user on to it.
 */
public interface IEssOlapServer
{
	public void connect() throws EssException;

	public boolean isConnected() throws EssException;

	public void disconnect() throws EssException;

	public String getName() throws EssException;

	public IEssOlapApplication getApplication(String appName) throws EssException;

	public IEssIterator getApplications() throws EssException;

	public IEssOlapUser getOlapUser(String userName) throws EssException;

	public IEssIterator getOlapUsers(String application, String database, String provider, boolean all) throws EssException;

	/** Server substitution variables, rows [name, value, application, database]. */
	public String[][] getSubstitutionVariables() throws EssException;

	/** Server custom functions and macros, rows [name, spec, comment, kind ("cdf" or "cdm")]. */
	public String[][] getCDM_CDF() throws EssException;

	public void createCDF(String name, String javaSpec, int flags, String spec, String comment) throws EssException;

	public void deleteCDF(String name) throws EssException;

	public IEssMaxlSession openMaxlSession(String sessionId) throws EssException;

	public void setMessageHandler(IEssCustomMessageHandler handler) throws EssException;
}
