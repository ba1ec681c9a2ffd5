// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.domain;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssOlapServer;

/**
 * The signed-on session: gives servers and cube views.
 */
public interface IEssDomain
{
	public IEssOlapServer getOlapServer(String serverName) throws EssException;

	public IEssCubeView openCubeView(String viewName, String server, String application, String database) throws EssException;
}
