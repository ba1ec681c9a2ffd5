/*
 * Extends the dimension-editor base service with lookups of members, properties, plan types and
 * dimension associations. Every lookup creates a new DimServerService bound to the inherited
 * server and forwards the call to it, so no service object is kept between calls. returnService
 * hands a web-service object back to the ConnectionManager pool under the type resolved from its
 * class name. The property-value searches copy QueryMember results into Member objects.
 * getDimensionProperties calls the multi-dimension property query by reflection and accepts two
 * result shapes.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.awb.web.common.DimensionServiceException;
import com.brinera.awb.web.dimeditor.PlanTypeInfo;
import com.brinera.awb.web.dimeditor.Service;
import com.brinera.awb.webservice.datatypes.Dimension;
import com.brinera.awb.webservice.datatypes.DimensionAssociation;
import com.brinera.awb.webservice.datatypes.ListType;
import com.brinera.awb.webservice.datatypes.Member;
import com.brinera.awb.webservice.datatypes.MultiMemberLocatorByName;
import com.brinera.awb.webservice.datatypes.MultiMemberLocatorByNameItem;
import com.brinera.awb.webservice.datatypes.PropertyCategory;
import com.brinera.awb.webservice.datatypes.PropertyValue;
import com.brinera.awb.webservice.datatypes.QueryMember;
import com.brinera.awb.webservice.datatypes.QueryResultSet;
import com.brinera.awb.webservice.datatypes.SessionInfo;
import com.brinera.awb.webservice.util.ConnectionManager;
import com.brinera.awb.webservice.util.ConnectionPoolFactory;
import com.brinera.bpm.web.common.BaseServiceException;
import com.brinera.bpm.webservice.util.Server;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;

import java.util.ArrayList;
import java.util.Locale;

public class BaseService extends com.brinera.awb.web.common.BaseService {
    public BaseService() {
    }

    public BaseService(Server server) {
        super(server);
    }

    /**
     * Return the web service (from inherited web service object)
     * @param service of type Object
     */
    @Override
    public void returnService(Object service) {
        // Nothing is returned to the pool while the inherited type is unset or the service is
        // null. Otherwise type is replaced with the type resolved from the object's runtime class,
        // so the pool key matches what is handed back. Failures are logged rather than thrown, so
        // a caller releasing in a finally block is not interrupted.
        if (type == null || service == null) {
            return;
        }

        String className = service.getClass().getName();
        try {
            type = ConnectionPoolFactory.getServiceTypeForWebService(className);
            ConnectionManager.getInstance().returnService(server, type, service);
        } catch(Exception ex) {
            GenericLogger.logStackTrace(ex);
        }
    }

    /**
     * Retrieves the direct members of a specified dimension.
     *
     * @param ssnID
     * @param libraryID
     * @param applicationID
     * @param dimensionID The dimension id.
     * @param parentID
     * @param memberID
     * @return Returns the direct member array of the parent specified by
     *         memberID.
     * @throws BaseServiceException
     */
    public Member[] getChildren(String ssnID, int libraryID, int applicationID, int dimensionID, int parentID, int memberID)
        throws BaseServiceException {
        // Arguments are forwarded unchanged, in the same order.
        return getDimEditorService().getChildren(ssnID, libraryID, applicationID, dimensionID, parentID, memberID);
    }

    /**
     * Enumerates the properties of a member/dimension.
     */
    public PropertyValue[] getProperties(String ssnID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID, String[] propertyNames)
        throws BaseServiceException {
        return getDimEditorService().getProperties(ssnID, libraryID, applicationID, dimensionID, memberID, parentID, propertyNames);
    }

    /**
     * Enumerates the plan types for an application.
     */
    public PlanTypeInfo[] getPlanTypesForApplication(String ssnID, int libraryID, int applicationID)
        throws BaseServiceException {
        return getDimEditorService().getPlanTypesForApplication(ssnID, libraryID, applicationID);
    }

    /**
     * Enumerates the property categories defined for a member.
     * @param ssnID sessionID
     * @param libraryID libraryID
     * @param applicationID applicationID
     * @param dimensionID dimensionID
     * @param memberID memberID
     * @param parentID
     * @return PropertyCategory[] propertyCategories
     * @throws DimensionServiceException
     */
    public PropertyCategory[] getPropertyCategoriesForMember(String ssnID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID)
        throws DimensionServiceException {
        return getDimEditorService().getPropertyCategoriesForMember(ssnID, libraryID, applicationID, dimensionID, memberID, parentID);
    }

    /**
     * Enumerates the member properties defined for a specified category.
     * @param ssnID sessionID
     * @param libraryID libraryID
     * @param applicationID applicationID
     * @param dimensionID dimensionID
     * @param memberID memberID
     * @param parentID
     * @param category
     * @return PropertyValue[] propertyValues
     * @throws DimensionServiceException
     */
    public PropertyValue[] getPropertiesByCategory(String ssnID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID, String category)
        throws DimensionServiceException {
        return getDimEditorService().getPropertiesByCategory(ssnID, libraryID, applicationID, dimensionID, memberID, parentID, category);
    }

    /**
     * Return the list of dimensions associated to a dimension.
     * @param ssnID
     * @param libraryID
     * @param applicationID
     * @param dimensionID
     * @param associationsBaseDimension
     * @return DimensionAssociation[] associations
     */
    public DimensionAssociation[] getAssociatedDimensions(String ssnID, int libraryID, int applicationID, int dimensionID, boolean associationsBaseDimension)
        throws DimensionServiceException {
        // The call maps to the service's enumAssociatedDimensions, and the boolean flag passes
        // through as given.
        return getDimEditorService().enumAssociatedDimensions(ssnID, libraryID, applicationID, dimensionID, associationsBaseDimension);
    }

    /**
     * Search dimensions by propertyName and propertyValue.
     * @param ssnID
     * @param wrkspcID
     * @param applicationID
     * @param propName
     * @param propValue
     * @return Dimension[] dimensions
     */
    public Dimension[] searchDimensionsByPropertyValue(String ssnID, int wrkspcID, int applicationID, String propName, String propValue)
        throws DimensionServiceException {
        return getDimEditorService().searchDimensionsByPropertyValue(ssnID, wrkspcID, applicationID, propName, propValue);
    }

    /**
     * Enumerate the dimension names by the provided dimension type names.
     * @param ssnID
     * @param libraryID
     * @param applicationID
     * @param types
     * @return Dimension[] dimensions
     */
    public Dimension[] enumDimensionsByDimensionClass(String ssnID, int libraryID, int applicationID, String[] types)
        throws DimensionServiceException {
        return getDimEditorService().enumDimensionsByDimensionClass(ssnID, libraryID, applicationID, types);
    }

    /**
     * A new wrapper is created on each call. Its returnService override pools services by their
     * runtime class, the same way as in this class.
     */
    private Service getDimEditorService() {
        return new DimServerService(server);
    }
    
    
    /**
     * Static, so it can open a session on any base service. It uses the token and the locale from
     * ResourceUtils and keeps only the session ID from the returned SessionInfo.
     */
    public static String getSessionID(com.brinera.awb.web.common.BaseService service, String token)
    throws Exception {
     SessionInfo sessionInfo = service.openSession(token, ResourceUtils.getLocale());
     return sessionInfo.getSessionID();
    }
    
    public Member[] validateMember(String sessionId, int libraryid, String appName, String planName, String dimension, String member) throws Exception {
        
        Service dimSrv = getDimEditorService();
        // The single dimension and member are wrapped into one-element arrays so the batch
        // validation call serves both overloads.
        return dimSrv.validateMembers(sessionId, libraryid, appName, planName, new String[]{dimension}, new String[]{member});
       }
    
    public Member[] validateMember(String sessionId, int libraryid, String appName, String planName, String dimension[], String member[]) throws Exception {
     
        Service dimSrv = getDimEditorService();
        // The two arrays are passed exactly as given.
        return dimSrv.validateMembers(sessionId, libraryid, appName, planName, dimension, member);
       }
    
    
    /** DimServer Extensions */
    public PropertyValue[][] getDimensionProperties(String sessionId, int libraryId, int applicationId, String planType, int[] dimensionId, String[] propertyNames) throws Exception{
    	// The locator carries the session, library and application. A plan name is set only when
    	// planType is non-empty.
    	MultiMemberLocatorByName multiMember = new MultiMemberLocatorByName();
    	multiMember.setSessionID(sessionId);
    	multiMember.setApplicationID(applicationId);
    	multiMember.setLibraryID(libraryId);
    	if(!Util.isEmpty(planType)) multiMember.setApplicationPlanName(planType);
    	
    	// There is one locator item per dimension ID, holding only that ID and no member names. An
    	// empty dimensionId array gives an empty item array.
    	MultiMemberLocatorByNameItem members[] = new MultiMemberLocatorByNameItem[dimensionId.length];
    	
	    for(int i=0; i<dimensionId.length; i++){
	 		members[i]= new MultiMemberLocatorByNameItem();
	 		members[i].setDimensionID(dimensionId[i]);	 	
	    }

	    multiMember.setMembers(members);
	    
	    Service dimSrv = getDimEditorService();
	    PropertyValue[][] propValues = null;
	    ArrayList<PropertyValue[]> propertyList = null;

	    try {
        	try{
				// The list is borrowed from ArrayListCache. The outer finally returns it on every
				// path, including the early return of a ready-made result.
				propertyList = ArrayListCache.getArrayList();
				
				// looked up by reflection; the result type differs between service versions
        		Object[] value = (Object[]) dimSrv.getClass()
	    					.getMethod("enumMultiDimensionPropertyValues",  new Class[]{MultiMemberLocatorByName.class, String[].class, Locale.class})
	    						.invoke(dimSrv, new Object[]{multiMember, propertyNames, ResourceUtils.getLocale()});
	    		
	    		// If the service already yields PropertyValue[][], it is returned as is and the
	    		// list goes unused.
	    		if(value instanceof PropertyValue[][]) return (PropertyValue[][]) value;
	    		
	    		// Otherwise each element must expose a no-argument getPropertyValue returning
	    		// PropertyValue[]. Rows keep the order of the service result.
	    		if(!Util.isEmpty(value)){
	    			for(int i=0; i<value.length; i++){
	    				Object values = value[i].getClass()
	    											.getMethod("getPropertyValue",  new Class[]{})
	    												.invoke(value[i], new Object[]{});
	    				
	    				propertyList.add((PropertyValue[]) values);
	    			}
	    		}
	    		
	    		// When the service result is empty, this is a zero-length array, not null.
	    		propValues = propertyList.toArray(new PropertyValue[propertyList.size()][]); 
        	}catch(NoSuchMethodError ex){
        		/* ignore */
        	}catch(Throwable t){
        		// Any other failure, including reflective lookup or invocation errors, is printed,
        		// and propValues stays null. A null return therefore signals a failed query, and a
        		// NoSuchMethodError also ends in null.
        		t.printStackTrace();
        	}
    	}finally{
    		ArrayListCache.releaseList(propertyList);
    	}
	    
    	return propValues;
    }
    
    
	public Member[]  getChildrenByPropertyValue(String ssnID, int libraryID, int applicationID, int dimensionID, int parentID, int memberID,
	 		String  propertyName, String propertyValue) throws BaseServiceException{
	   
	    // memberID is passed before parentID, the reverse of this method's own parameter order.
	    // The last two arguments are fixed.
	    QueryResultSet rs = getDimEditorService().getChildrenByPropertyValue(ssnID, libraryID, applicationID, dimensionID, memberID, parentID,
		 		propertyName, propertyValue, null, -1);
	    QueryMember[] qMembers = rs.getMembers();
	    
	    // Eight fields of each QueryMember are copied into a new Member at the same index. An
	    // empty result set gives an empty array.
	    Member[] members = new Member[qMembers.length];    	
	    for(int i = 0; i<members.length; i++){    		
	        QueryMember qMember = qMembers[i]; 
	        Member member = new Member();
	        members[i] = member;
	        member.setName(qMember.getName());
	        member.setParentID(qMember.getParentID());
	        member.setMemberID(qMember.getMemberID());
	        member.setLibraryID(qMember.getLibraryID());
	        member.setChildCount(qMember.getChildCount());
	        member.setDimensionID(qMember.getDimensionID());
	        member.setDefaultAlias(qMember.getDefaultAlias());
	        member.setDisplayByString(qMember.getDisplayByString());
	    }    	
        return members;
	}
	
	public Member[] searchMemberByPropertyValue(String sessionID, int libraryID, int dimensionID, int applicationID,
            int parentID, int memberID, String  propertyName, String propertyValue) throws DimensionServiceException {
	   
		// The value 1 is passed where the other overload passes maxMembers. The listing type is
		// fixed to Children, and the two trailing arguments are null.
		QueryResultSet rs = getDimEditorService().searchMemberByPropertyValue(sessionID, libraryID, dimensionID, applicationID,
	            parentID, memberID, propertyName, propertyValue, 1, ListType.Children, null, null);
	    QueryMember[] qMembers = rs.getMembers();
	    
	    Member[] members = new Member[qMembers.length];    	    	
	    for(int i = 0; i<members.length; i++){    		
	        QueryMember qMember = qMembers[i]; 
	        Member member = new Member();
	        members[i] = member;
	        member.setName(qMember.getName());
	        member.setParentID(qMember.getParentID());
	        member.setMemberID(qMember.getMemberID());
	        member.setLibraryID(qMember.getLibraryID());
	        member.setChildCount(qMember.getChildCount());
	        member.setDimensionID(qMember.getDimensionID());
	        member.setDefaultAlias(qMember.getDefaultAlias());
	        member.setDisplayByString(qMember.getDisplayByString());
	    }
    	
        return members;
	}
	
	public Member[] searchMemberByPropertyValue(String sessionID, int libraryID, int dimensionID, int applicationID, 
			int parentID, int memberID, String  propertyName, int maxMembers, String propertyValue) throws DimensionServiceException {
	   
		// Same conversion as the fixed-limit overload, but the caller's maxMembers is passed
		// through. Note that this overload's parameter order puts maxMembers before propertyValue.
		QueryResultSet rs = getDimEditorService().searchMemberByPropertyValue(sessionID, libraryID, dimensionID, applicationID,
	            parentID, memberID, propertyName, propertyValue, maxMembers, ListType.Children, null, null);
	    QueryMember[] qMembers = rs.getMembers();
	    
	    Member[] members = new Member[qMembers.length];    	    	
	    for(int i = 0; i<members.length; i++){    		
	        QueryMember qMember = qMembers[i]; 
	        Member member = new Member();
	        members[i] = member;
	        member.setName(qMember.getName());
	        member.setParentID(qMember.getParentID());
	        member.setMemberID(qMember.getMemberID());
	        member.setLibraryID(qMember.getLibraryID());
	        member.setChildCount(qMember.getChildCount());
	        member.setDimensionID(qMember.getDimensionID());
	        member.setDefaultAlias(qMember.getDefaultAlias());
	        member.setDisplayByString(qMember.getDisplayByString());
	    }
    	
        return members;
	}
	
	
}
