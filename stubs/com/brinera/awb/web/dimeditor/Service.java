package com.brinera.awb.web.dimeditor;

import com.brinera.awb.web.common.BaseService;
import com.brinera.awb.web.common.DimensionServiceException;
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
import com.brinera.awb.webservice.util.DimensionServer;
import com.brinera.awb.webservice.util.DimensionServer.App;
import com.brinera.awb.webservice.util.DimensionServer.Dim;
import com.brinera.awb.webservice.util.DimensionServer.Mbr;
import com.brinera.bpm.webservice.util.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the dimension-editor client of the EPMA dimension server, as provider/epma calls it: members,
 * properties, plan types, associated dimensions, searches by property value and member validation, answered from the
 * in-process DimensionServer. A member id of -1 is the top of the dimension; a dimension id of -1 in getProperties
 * asks for application properties.
 */
public class Service extends BaseService {
	public Service(Server server) {
		super(server);
	}

	/**
	 * The children of a member.
	 */
	public Member[] getChildren(String sessionID, int libraryID, int applicationID, int dimensionID, int parentID, int memberID) throws DimensionServiceException {
		Mbr member = member(sessionID, applicationID, dimensionID, memberID);
		Member[] members = new Member[member.children.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = toMember(member.children.get(i), libraryID, new Member());
		}
		return members;
	}

	/**
	 * The named properties (in the order asked; null value when unset) of an application (dimension -1), a
	 * dimension (member -1) or a member.
	 */
	public PropertyValue[] getProperties(String sessionID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID, String[] propertyNames) throws DimensionServiceException {
		App app = DimensionServer.getInstance().getApplication(sessionID, applicationID);
		PropertyValue[] values = new PropertyValue[propertyNames.length];
		for (int i = 0; i < values.length; i++) {
			String name = propertyNames[i];
			values[i] = new PropertyValue(name, dimensionID == -1 ? app.getProperty(name) : app.getDimension(dimensionID).getMember(memberID).getInheritedProperty(name));
		}
		return values;
	}

	public PlanTypeInfo[] getPlanTypesForApplication(String sessionID, int libraryID, int applicationID) throws DimensionServiceException {
		App app = DimensionServer.getInstance().getApplication(sessionID, applicationID);
		PlanTypeInfo[] planTypes = new PlanTypeInfo[app.planTypes.size()];
		for (int i = 0; i < planTypes.length; i++) {
			planTypes[i] = new PlanTypeInfo(app.planTypes.get(i)[0], app.planTypes.get(i)[1]);
		}
		return planTypes;
	}

	/**
	 * The categories of the member's own properties.
	 */
	public PropertyCategory[] getPropertyCategoriesForMember(String sessionID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID) throws DimensionServiceException {
		Set<String> categories = new LinkedHashSet<String>();
		for (String[] value : member(sessionID, applicationID, dimensionID, memberID).properties.values()) {
			categories.add(value[1]);
		}
		PropertyCategory[] list = new PropertyCategory[categories.size()];
		int i = 0;
		for (String category : categories) {
			list[i++] = new PropertyCategory(category);
		}
		return list;
	}

	/**
	 * The member's own properties of a category.
	 */
	public PropertyValue[] getPropertiesByCategory(String sessionID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID, String category) throws DimensionServiceException {
		List<PropertyValue> list = new ArrayList<PropertyValue>();
		for (Map.Entry<String, String[]> property : member(sessionID, applicationID, dimensionID, memberID).properties.entrySet()) {
			if (property.getValue()[1].equalsIgnoreCase(category)) {
				list.add(new PropertyValue(property.getKey(), property.getValue()[0]));
			}
		}
		return list.toArray(new PropertyValue[list.size()]);
	}

	/**
	 * The dimensions associated with a base dimension (this code asks only from the base dimension).
	 */
	public DimensionAssociation[] enumAssociatedDimensions(String sessionID, int libraryID, int applicationID, int dimensionID, boolean associationsBaseDimension) throws DimensionServiceException {
		App app = DimensionServer.getInstance().getApplication(sessionID, applicationID);
		List<DimensionAssociation> list = new ArrayList<DimensionAssociation>();
		for (String name : app.getDimension(dimensionID).associations) {
			Dim associated = app.getDimension(name);
			if (associated != null) {
				list.add(new DimensionAssociation(toDimension(associated, libraryID)));
			}
		}
		return list.toArray(new DimensionAssociation[list.size()]);
	}

	/**
	 * The dimensions whose property has the value (case ignored).
	 */
	public Dimension[] searchDimensionsByPropertyValue(String sessionID, int libraryID, int applicationID, String propertyName, String propertyValue) throws DimensionServiceException {
		List<Dimension> list = new ArrayList<Dimension>();
		for (Dim dimension : DimensionServer.getInstance().getApplication(sessionID, applicationID).dimensions) {
			if (propertyValue.equalsIgnoreCase(dimension.top.getProperty(propertyName))) {
				list.add(toDimension(dimension, libraryID));
			}
		}
		return list.toArray(new Dimension[list.size()]);
	}

	public Dimension[] enumDimensionsByDimensionClass(String sessionID, int libraryID, int applicationID, String[] dimensionClasses) throws DimensionServiceException {
		List<Dimension> list = new ArrayList<Dimension>();
		for (Dim dimension : DimensionServer.getInstance().getApplication(sessionID, applicationID).dimensions) {
			if (Arrays.asList(dimensionClasses).contains(dimension.dimensionClass)) {
				list.add(toDimension(dimension, libraryID));
			}
		}
		return list.toArray(new Dimension[list.size()]);
	}

	/**
	 * The children of a member whose (inherited) property has the value; at most maxMembers when above 0.
	 */
	public QueryResultSet getChildrenByPropertyValue(String sessionID, int libraryID, int applicationID, int dimensionID, int memberID, int parentID, String propertyName, String propertyValue, Object sort, int maxMembers) throws DimensionServiceException {
		Mbr member = member(sessionID, applicationID, dimensionID, memberID);
		List<QueryMember> list = new ArrayList<QueryMember>();
		for (Mbr child : member.children) {
			if ((maxMembers <= 0 || list.size() < maxMembers) && propertyValue.equalsIgnoreCase(child.getInheritedProperty(propertyName))) {
				list.add((QueryMember) toMember(child, libraryID, new QueryMember()));
			}
		}
		return new QueryResultSet(list.toArray(new QueryMember[list.size()]));
	}

	/**
	 * The members of the list (the children of the member) whose (inherited) property has the value.
	 */
	public QueryResultSet searchMemberByPropertyValue(String sessionID, int libraryID, int dimensionID, int applicationID, int parentID, int memberID, String propertyName, String propertyValue, int maxMembers, ListType listType, Object sort, Object filter) throws DimensionServiceException {
		return getChildrenByPropertyValue(sessionID, libraryID, applicationID, dimensionID, memberID, parentID, propertyName, propertyValue, sort, maxMembers);
	}

	/**
	 * The member of each name (or alias) in its dimension ("" = any dimension), valid for the plan type when one is
	 * given (property MemberValidFor&lt;plan type&gt; true); null for a name not found.
	 */
	public Member[] validateMembers(String sessionID, int libraryID, String applicationName, String planTypeID, String[] dimensions, String[] members) throws DimensionServiceException {
		App app = DimensionServer.getInstance().getApplication(sessionID, applicationName);
		Member[] result = new Member[members.length];
		for (int i = 0; i < members.length; i++) {
			for (Dim dimension : app.dimensions) {
				if (dimensions[i] == null || dimensions[i].isEmpty() || dimensions[i].equalsIgnoreCase(dimension.top.name)) {
					Mbr member = dimension.top.find(members[i]);
					if (member != null && (planTypeID == null || planTypeID.isEmpty() || "true".equalsIgnoreCase(member.getInheritedProperty("MemberValidFor" + planTypeID)))) {
						result[i] = toMember(member, libraryID, new Member());
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * For each dimension of the request, its named properties (found by provider/epma/BaseService through
	 * reflection).
	 */
	public PropertyValue[][] enumMultiDimensionPropertyValues(MultiMemberLocatorByName locator, String[] propertyNames, Locale locale) throws DimensionServiceException {
		MultiMemberLocatorByNameItem[] items = locator.getMembers();
		PropertyValue[][] values = new PropertyValue[items.length][];
		for (int i = 0; i < items.length; i++) {
			values[i] = getProperties(locator.getSessionID(), locator.getLibraryID(), locator.getApplicationID(), items[i].getDimensionID(), -1, -1, propertyNames);
		}
		return values;
	}

	private static Mbr member(String sessionID, int applicationID, int dimensionID, int memberID) throws DimensionServiceException {
		return DimensionServer.getInstance().getApplication(sessionID, applicationID).getDimension(dimensionID).getMember(memberID);
	}

	private static Member toMember(Mbr member, int libraryID, Member bean) {
		bean.setName(member.name);
		bean.setMemberID(member.id);
		bean.setParentID(member.parent == null ? -1 : member.parent.id);
		bean.setLibraryID(libraryID);
		bean.setDimensionID(member.dimension.top.id);
		bean.setChildCount(member.children.size());
		bean.setDefaultAlias(member.alias);
		bean.setDisplayByString(member.name);
		return bean;
	}
}
