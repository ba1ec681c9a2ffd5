/*
 * Exposes one server object, created by reflection when the class loads, through static getters
 * and FilterView methods that forward to it. Each forwarding method first checks at run time
 * whether that object implements the interface it needs: FilterView, XMLInterface or
 * DeployInterface. If the check passes, the call is delegated; otherwise the method returns null,
 * an empty array or a new status object, or does nothing. The designer and resolver getters
 * instead call a no-argument method of the given name on the server by reflection and keep the
 * result only if it has the expected type. The server object is static state assigned only in the
 * static initializer, so if creation fails every call falls back to its default.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.SummaryBean;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.DeployInterface;
import com.brinera.calcmgr.interfaces.FilterView;
import com.brinera.calcmgr.interfaces.FunctionDesigner;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IPropertySettings;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IShortcutDesigner;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.RuleSetDesigner;
import com.brinera.calcmgr.interfaces.XMLInterface;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.xml.XmlImportStatus;

/**
 * Implements FilterView itself, so an instance can be handed to code expecting a FilterView while
 * the work is done by the shared server object.
 */
public class CalcMgrServerService implements FilterView { 

    /**
     * Shared by every instance and static method; it stays null when reflective creation fails,
     * which makes every instanceof check below false.
     */
    private static Object calcMgrServer  = null;
    /**
     * Loaded with Class.forName and built with newInstance, so the named class needs an accessible
     * no-argument constructor.
     */
    private static String serverClassName = "com.brinera.calcmgr.core.CalcMgrServer";

    static {
        // Throwable is caught so that a missing class or a failing constructor cannot make this
        // class fail to initialize; the error is only logged.
        try {
            calcMgrServer = (Object) 
              Class.forName(serverClassName).newInstance();

        } catch (Throwable t) { 
            GenericLogger.getLogger().logStackTrace(t);
        }
    }

    /**
     * Unlike the other getters, this returns the server object itself rather than something it
     * produces, so callers reach the FilterView implementation directly without this wrapper.
     */
    public static FilterView getFilterViewService() {
        if (calcMgrServer instanceof FilterView) return (FilterView)calcMgrServer;
        return null;       
    }
 
    public static com.brinera.calcmgr.interfaces.IRepositoryService getRepostoryService() {

        // The string must match the server's method name exactly, spelling included, or the
        // reflective call fails and this getter returns null.
        Object intf = getImplementationObject("getRepostoryService"); 
        if (intf instanceof com.brinera.calcmgr.interfaces.IRepositoryService)
            return (com.brinera.calcmgr.interfaces.IRepositoryService) intf;
        return null;
     
    }
   
    /**
     * Returns null rather than an empty array when the server is not a FilterView, so callers must
     * check for null.
     */
    public Object[] getChildren(IUserContext userCtx, ViewFilter filter) throws Exception {

        if (calcMgrServer instanceof FilterView) {
            return ((FilterView)calcMgrServer).getChildren(userCtx, filter);
        }
        return null;
    }

    /**
     * Null here means either that no server is available or that the server itself returned null;
     * the two cases are not told apart.
     */
    public ViewFilter getDefaultFilter(IUserContext userCtx, String key) throws Exception {

        if (calcMgrServer instanceof FilterView) {
            return ((FilterView)calcMgrServer).getDefaultFilter(userCtx, key);
        }
        return null;
    }

    /**
     * When no FilterView server exists, the filter is silently dropped and nothing reports it.
     */
    public void setDefaultFilter(IUserContext userCtx, String key, ViewFilter filter) {
 
        if (calcMgrServer instanceof FilterView)
            ((FilterView)calcMgrServer).setDefaultFilter(userCtx, key, filter);
    }

    /**
     * Exceptions thrown by the server propagate to the caller; without a server the call does
     * nothing.
     */
    public void deleteApplicationObjects(IUserContext userCtx, int productID, String appName) 
                throws Exception {

        if (calcMgrServer instanceof FilterView) 
            ((FilterView)calcMgrServer).deleteApplicationObjects(userCtx, productID, appName);
    }

    /**
     * Every reflective getter from here on follows the same pattern: fetch by method name, then
     * return the object only if it has the right type, else null.
     */
    public static RuleSetDesigner getRuleSetDesigner() {

        Object intf = getImplementationObject("getRuleSetDesigner");
        if (intf instanceof RuleSetDesigner)
            return (RuleSetDesigner) intf;

        return null;
    }
 
    /**
     * A server method that returns an object of the wrong type gives the same null as a missing
     * server.
     */
    public static com.brinera.calcmgr.interfaces.TemplateDesigner getTemplateDesigner() {

        Object intf =  getImplementationObject("getTemplateDesigner");
        if (intf instanceof com.brinera.calcmgr.interfaces.TemplateDesigner)
            return (com.brinera.calcmgr.interfaces.TemplateDesigner) intf;
        
        return null;
    }

    public static com.brinera.calcmgr.interfaces.RuleDesigner getRuleDesigner() {

        Object intf = getImplementationObject("getRuleDesigner");
        if (intf instanceof com.brinera.calcmgr.interfaces.RuleDesigner)
            return (com.brinera.calcmgr.interfaces.RuleDesigner) intf;

        return null;
    }
  
    public static com.brinera.calcmgr.interfaces.VariableDesigner getVariableDesigner() {

        Object intf = getImplementationObject("getVariableDesigner"); 
        if (intf instanceof com.brinera.calcmgr.interfaces.VariableDesigner)
            return (com.brinera.calcmgr.interfaces.VariableDesigner) intf;
        return null;
    }

    public static com.brinera.calcmgr.interfaces.ComponentDesigner getComponentDesigner() {

        Object intf = getImplementationObject("getComponentDesigner"); 
        if (intf instanceof com.brinera.calcmgr.interfaces.ComponentDesigner)
            return (com.brinera.calcmgr.interfaces.ComponentDesigner) intf;
        return null;
    }

    public static com.brinera.calcmgr.interfaces.FolderDesigner getFolderDesigner() {

        Object intf = getImplementationObject("getFolderDesigner");

        if (intf instanceof   com.brinera.calcmgr.interfaces.FolderDesigner)
            return   (com.brinera.calcmgr.interfaces.FolderDesigner) intf;

        return null;
    }

    /**
     * The method name looked up differs from the interface returned, IPropertySettings; only the
     * instanceof check ties the two together.
     */
    public static IPropertySettings getSettingsDesigner() {

        Object intf = getImplementationObject("getSettingsDesigner");
        if (intf instanceof IPropertySettings)
            return (IPropertySettings) intf;

        return null;
    }

    public static IShortcutDesigner getShortcutDesigner() {
 
        Object intf = getImplementationObject("getShortcutDesigner");
        if (intf instanceof IShortcutDesigner)
            return (IShortcutDesigner) intf;

       return  null;
    }

    /**
     * Looks up the view designer for deploying; the getter below, with a similar name, fetches a
     * different interface through a different server method.
     */
    public static com.brinera.calcmgr.interfaces.DeployViewDesigner getDeployDesigner() {

        Object intf = getImplementationObject("getDeployDesigner");
        if (intf instanceof com.brinera.calcmgr.interfaces.DeployViewDesigner)
            return (com.brinera.calcmgr.interfaces.DeployViewDesigner) intf;

        return null;
    }

    public static com.brinera.calcmgr.interfaces.DeployedViewDesigner getDeployedDesigner() {

        Object intf = getImplementationObject("getDeployedDesigner");
        if (intf instanceof com.brinera.calcmgr.interfaces.DeployedViewDesigner)
            return (com.brinera.calcmgr.interfaces.DeployedViewDesigner) intf;

        return null;
    }
  
    /**
     * Checks against the imported FunctionDesigner and casts to the fully qualified name; both
     * refer to the same interface.
     */
    public static FunctionDesigner getFunctionDesigner() {

        Object intf = getImplementationObject("getFunctionDesigner");
        if (intf instanceof FunctionDesigner)
            return (com.brinera.calcmgr.interfaces.FunctionDesigner) intf;

        return null;
    }

    public static com.brinera.calcmgr.interfaces.ObjectIDResolver getObjectResolver() {
 
        Object intf = getImplementationObject("getObjectResolver");
        if (intf instanceof com.brinera.calcmgr.interfaces.ObjectIDResolver)
            return (com.brinera.calcmgr.interfaces.ObjectIDResolver) intf;

        return null;
    }

    /**
     * Each FilterView method below has the same shape: delegate when the server is a FilterView,
     * otherwise return the fallback shown.
     */
    public CoreBean[] getCoreInfo(IUserContext userCtx, ViewFilter filter) {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).getCoreInfo(userCtx, filter);

        return null;
    }

    /**
     * The arrays are passed through unchanged; no lengths or contents are checked here.
     */
    public String[] deleteObjects(IUserContext userCtx, int types[], int[] ids, int[] pids, 
                                  String[] app, String[] plan) {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).deleteObjects(userCtx, types, ids, pids, app, plan);

        return null;
    }

    /**
     * Any Exception from the server's save propagates; null is returned only when no FilterView
     * server exists.
     */
    public CoreBean saveAs(IUserContext userCtx, int type, int id, String newName, String newDescription, String appName,
                           String planType, IApplicationService appServices) throws Exception {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).saveAs(userCtx, type, id, newName,
                                                      newDescription, appName, planType, appServices);

        return null;
    }

    /**
     * Any Exception thrown by Util.invokeMethod is swallowed and null is returned, so callers
     * cannot tell a missing method from a failing one or from a real null result.
     */
    static private Object getImplementationObject(String method) {

        try {
            return Util.invokeMethod(calcMgrServer, method); 
        } catch (Exception e) {}

        return null;
    }

    /**
     * Without an XMLInterface server, the caller gets a freshly constructed XmlImportStatus rather
     * than null, so the result can be used without a null check.
     */
    public static XmlImportStatus importXML(IUserContext userCtx, IApplicationService appServices, 
                                            Object objects[], int flags, IStatusMonitor monitor) throws Exception {
       
        if (calcMgrServer instanceof XMLInterface) 
            return ((XMLInterface)calcMgrServer).importXML(userCtx, appServices, objects, flags, monitor);
        return new XmlImportStatus();
    }

    /**
     * Returns the shared Util.EMPTY_STRINGS constant rather than null, so loops over the result
     * need no null check.
     */
    public String[] getApplications(int productID) {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).getApplications(productID);

        return Util.EMPTY_STRINGS;
    }

    public String[] getPlanTypes(int productID, String appName) {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).getPlanTypes(productID, appName);

        return Util.EMPTY_STRINGS;
    }

    /**
     * This overload returns IReference entries from getDeployObjectReferences; the one below takes
     * an extra appID and returns DeployObjectBean entries.
     */
    public static IReference[] getDeployObjects(IUserContext usrCtx, int productID, String appName, String appType) throws Exception{

         if (calcMgrServer instanceof DeployInterface)
             return ((DeployInterface)calcMgrServer).getDeployObjectReferences(usrCtx, productID, appName, appType);

        return IReference.EMPTY_ARRAY;
    }

    /**
     * The parameter order differs from getDeployObjectsInView below, where appID comes before
     * appName.
     */
    public static DeployObjectBean[] getDeployObjects(IUserContext usrCtx, int productID, String appName, 
                                                      int appID, String appType)
                   throws Exception {

        if (calcMgrServer instanceof DeployInterface) 
            return ((DeployInterface)calcMgrServer).getDeployObjects(usrCtx, productID, appName, appID, appType); 
         
        return DeployObjectBean.EMPTY_ARRAY;
    }

    /**
     * The whole array goes to the server in one call; without a DeployInterface server it is
     * ignored.
     */
    public static void addDeployObject(IUserContext usrCtx, DeployObjectBean[] dbean) throws Exception {
 
        if (calcMgrServer instanceof DeployInterface)
            ((DeployInterface)calcMgrServer).addDeployObject(usrCtx, dbean);
    }

    public static void removeDeployObject(IUserContext usrCtx, DeployObjectBean dbean) throws Exception{   
       if (calcMgrServer instanceof DeployInterface)
           ((DeployInterface)calcMgrServer).removeDeployObject(usrCtx, dbean);
    }

    /**
     * The two removeDeployObjects overloads remove either the given beans or every object matching
     * a type within the named application, as decided by the server.
     */
    public static void removeDeployObjects(IUserContext usrCtx, DeployObjectBean[] dbean) throws Exception {
         if (calcMgrServer instanceof DeployInterface)
            ((DeployInterface)calcMgrServer).removeDeployObjects(usrCtx, dbean);
    }

    public static void removeDeployObjects(IUserContext usrCtx, int type, String appName) throws Exception {

        if (calcMgrServer instanceof DeployInterface)
            ((DeployInterface)calcMgrServer).removeDeployObjects(usrCtx, type, appName);
    }
 
    /**
     * Falls back to the shared DeployObjectBean.EMPTY_ARRAY when no DeployInterface server is
     * present.
     */
    public static DeployObjectBean[] getDeployObjectsInView(IUserContext usrCtx, int productID, int appID, String appName, 
                                                      String appType)
                   throws Exception {

        if (calcMgrServer instanceof DeployInterface)
            return ((DeployInterface)calcMgrServer).getDeployObjectsInView(usrCtx, productID, appID, appName, appType);

        return DeployObjectBean.EMPTY_ARRAY;
    }

    /**
     * Same arguments as getDeployObjectsInView but delegates to the deployed-objects query.
     */
    public static DeployObjectBean[] getDeployedObjectsInView(IUserContext usrCtx, int productID, int appID, String appName,
                                                      String appType)
                   throws Exception {

        if (calcMgrServer instanceof DeployInterface) 
            return ((DeployInterface)calcMgrServer).getDeployedObjectsInView(usrCtx, productID, appID, appName, appType);

        return DeployObjectBean.EMPTY_ARRAY;
    }

    /**
     * Returns SummaryBean.EMPTY_ARRAY instead of null when no FilterView server exists.
     */
    public SummaryBean[] getSummary(IUserContext ctx, int productID, String appName) throws Exception {

        if (calcMgrServer instanceof FilterView)
            return ((FilterView)calcMgrServer).getSummary(ctx, productID, appName);

        return SummaryBean.EMPTY_ARRAY;
    }

    /**
     * Maps a numeric type code to one of the reflective getters. For example, 8 and 11 both give
     * getComponentDesigner() and 19 gives getTemplateDesigner(); any other code, including zero or
     * a negative one, returns null. Returning these types as CoreBeanDesigner compiles only
     * because each of those interfaces is a subtype of it.
     */
    public static CoreBeanDesigner getDesigner(int objectType) {

        switch(objectType) {

          case 1: 
            return getRuleDesigner();
          case 2: 
            return getRuleSetDesigner();         
          case 3: 
            return getVariableDesigner();
          case 8:
          case 11:
            return getComponentDesigner();
          case 13: 
            return getFolderDesigner();
          case 19: 
            return getTemplateDesigner();
          default:
            return null;
        } 
    }

    /**
     * The boolean flag is handed to setDeployStatus unchanged; the server decides what true and
     * false mean for the items.
     */
    public static void setDeployed(IUserContext ctx, IApplicationService appServices,
                                   int productID, String appName, int appid, Object[] items, boolean flag)
              throws Exception{

        if (calcMgrServer instanceof DeployInterface)
            ((DeployInterface)calcMgrServer).setDeployStatus(ctx, appServices, productID, appName, 
                                                             appid, items, flag);
    }

    /**
     * Delegates to the server method named setVaidateStatus, spelled as the interface declares it.
     */
    public static void setValidateStatus(IUserContext ctx, int productID, String appName,
                                         String planType, int objectId, int objectType,
                                         boolean valid) throws Exception
    {
        if (calcMgrServer instanceof DeployInterface)
            ((DeployInterface)calcMgrServer).setVaidateStatus(ctx, productID, appName,
                    planType, objectId, objectType, valid);  
    }

    /**
     * Does nothing without a DeployInterface server; exceptions from the server propagate.
     */
    public static void initializeReferenceApp(IUserContext ctx, IApplicationService appServices,
           IApplication anApp, IDatabase aplType) throws Exception
    {
        if (calcMgrServer instanceof DeployInterface) 
            ((DeployInterface)calcMgrServer).initializeReferenceApp(ctx, appServices, anApp, aplType);
    }
    /**
     * Does nothing without a DeployInterface server; exceptions from the server propagate.
     */
    public static void initializeHFMVariables(IUserContext ctx, IApplicationService appServices,
           String appName) throws Exception
    {
        if (calcMgrServer instanceof DeployInterface) 
            ((DeployInterface)calcMgrServer).initializeHFMVariables(ctx, appServices, appName);
    }

    /**
     * Returns null both when no FilterView server exists and when the server has no preference for
     * the key.
     */
    public String getUserPreference(IUserContext userCtx, String userId, String key) throws Exception {
	if (calcMgrServer instanceof FilterView)
	    return ((FilterView) calcMgrServer).getUserPreference(userCtx, userId, key);
	return null;
    }
        
    public void setUserPreference(IUserContext userCtx, String userId, String key, String preference) {
	if (calcMgrServer instanceof FilterView)
	   ((FilterView) calcMgrServer).setUserPreference(userCtx, userId, key, preference);
    }

    /**
     * Two overloads exist: this one names a specific userId, and the one below passes only the
     * context and key to the server.
     */
    public void deleteUserPreference(IUserContext userCtx, String userId, String key)  {
        if (calcMgrServer instanceof FilterView)
            ((FilterView) calcMgrServer).deleteUserPreference(userCtx, userId, key);
    }

    public void deleteUserPreference(IUserContext userCtx, String key) {
	if (calcMgrServer instanceof FilterView)
	   ((FilterView) calcMgrServer).deleteUserPreference(userCtx, key);
     }

}
