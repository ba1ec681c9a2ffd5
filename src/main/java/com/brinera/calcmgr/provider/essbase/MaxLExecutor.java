/*
 * Runs a MaxL script on an Essbase server through a new signed-on session and returns the script's
 * status and result set wrapped in a CMMaxlResultSet. The finally block disconnects from the
 * server and signs off whether execution succeeds or throws.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

public class MaxLExecutor 
{
  public CMMaxlResultSet executeMaxL(String user, String password, boolean isToken, String server, String maxlSource) throws EssException
  {
	  IEssbase ess = null;
	  IEssDomain dom = null;
	  IEssOlapServer olapSvr = null;

	  try 
	  {
		  ess = IEssbase.Home.create("11.1.2");
		  dom = ess.signOn(user, password, isToken, null, "Embedded");
		  olapSvr = dom.getOlapServer(server);
		  olapSvr.connect();
		  final IEssMaxlSession maxlSession = olapSvr.openMaxlSession(server);
		  final CMMaxlResultSet maxlResultSet = new CMMaxlResultSet(maxlSource);
		  // The status and the session's result set are both read here, before the finally block
		  // disconnects and signs off.
		  final boolean status = maxlSession.execute(maxlSource);
		  maxlResultSet.setStatus(status);
		  maxlResultSet.setResultSet(maxlSession.getResultSet());
		  return maxlResultSet;
	  }
	  finally
	  {
		  // Any disconnect failure is swallowed, so the sign-off below still runs.
		  try 
	      {
	        if (olapSvr != null && olapSvr.isConnected())
	          olapSvr.disconnect();
	      }
	      catch(Throwable t) 
	      {
	      }

	      if(ess!= null)
	      {
		      if (ess.isSignedOn())
		          ess.signOff();
	      }
	  }
  }
}
