/*
 * Declares repository operations: querying beans and children by filter, deleting one or many
 * objects, save-as copies, a designer per object kind, listing applications and plan types for a
 * product, gathering deployable references and summaries, and updating validation and deploy
 * status. It extends ObjectIDResolver, so implementations also act as that resolver.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.BeanFilter;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.SummaryBean;

import java.util.List;
import java.util.Map;

public interface IRepositoryService extends ObjectIDResolver {

    List<CoreBean> getBeans(IUserContext userContext, BeanFilter filter, List<CoreBean> list);

    List<Object> getChildren(IUserContext userContext, BeanFilter filter, List<Object> list)
        throws Exception;

    boolean deleteObject(IUserContext userContext, int objectType, int objectId)
        throws Exception;

    /**
     * Unlike deleteObject, this declares no checked exception and returns an array of strings
     * instead of a boolean.
     */
    String[] deleteObjects(IUserContext userContext, int[] objectIds, int[] objectTypes,
        int[] parentIds, String[] names, String[] locations);

    CoreBean saveAs(IUserContext userContext, int objectType, int objectId,
        String name, String planType, String parent, String newName,
        IApplicationService applicationService)
        throws Exception;

    RuleDesigner getRuleDesigner();

    RuleSetDesigner getRuleSetDesigner();

    VariableDesigner getVariableDesigner();

    ComponentDesigner getComponentDesigner();

    FolderDesigner getFolderDesigner();

    TemplateDesigner getTemplateDesigner();

    DeployViewDesigner getDeployViewDesigner();

    DeployedViewDesigner getDeployedViewDesigner();

    IPropertySettings getSettingsDesigner();

    IShortcutDesigner getShortcutDesigner();

    FunctionDesigner getFunctionDesigner();

    /**
     * Generic lookup by object type, alongside the typed getters above.
     */
    CoreBeanDesigner getBeanDesigner(int objectType);

    String[] getApplications(int productId);

    String[] getPlanTypes(int productId, String application);

    IReference[] getDeployObjects(IUserContext context, int productId, String application,
        String planType) throws Exception;

    SummaryBean[] getSummary(IUserContext userContext, int productId, String Application)
        throws Exception;

    void objectModified(IUserContext userContext, Map<CoreBean, CoreBean> modifiedObjects, CoreBean bean);

    /**
     * Status is a boolean here, while IReference stores validation status as an int property.
     */
    void setVaidateStatus(IUserContext userContext, int productId, String application,
        String planType, int objectType, int objectId, boolean status) throws Exception;

    /**
     * The objects to update arrive as an untyped Object array together with an int validation
     * error mode.
     */
    void setDeployStatus(IUserContext userContext,
        IApplicationService applicationService, int productId, String application,
        int validationErrorMode, Object[] deployObject, boolean isDeployed) throws Exception;

    void deleteApplicationObjects(IUserContext userContext, int productID, String application) throws Exception;

}
