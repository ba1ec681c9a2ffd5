/*
 * Acts as a match key for VariableBean objects: equals and compareTo report whether a candidate
 * bean fits the stored criteria. A comparator built from a bean matches by id alone. Otherwise it
 * filters on product, upper-case name, parent, location, plan type, rule membership, variable type
 * and value types. A value of -1 or null turns a criterion off. Every instance returns the same
 * hash, so hashing never separates two comparators.
 */
package com.brinera.calcmgr.beans;

import java.util.Comparator;

public class VariableBeanComparator implements Comparator<Object>, Comparable<Object> {

    /**
     * Computed once from the class name and shared by every instance.
     */
    private static final int hashCode = VariableBeanComparator.class.getName().hashCode();
    
    /**
     * Filters only when greater than zero, so both 0 and -1 accept any product.
     */
    protected int productID = -1;
    protected String application = null;
	protected int variableType = -1;
	protected String planType = null;
	protected int parentId= -1;
	protected int parentType = -1;
	protected String variableName = null;
	protected boolean includeRuleVariables = false;
	protected int[] valueTypes = null;
	
	/**
	 * When set, compare checks only the id and ignores every other field.
	 */
	protected VariableBean bean = null;
	
	public VariableBeanComparator() {
		
	}
	
	/**
	 * Stores only the location fields for the bean's kind: parent id and type for a rule variable,
	 * application and plan type for a plan type variable, application alone for an application
	 * variable. The bean must not be null. Because this.bean is set, matching still goes by id
	 * alone.
	 */
	public VariableBeanComparator(VariableBean bean) {
		this.bean = bean;
		productID = bean.getProductID();
		if(bean.isRuleVariable()) {
			parentId = bean.getParentId();
			parentType = bean.getParentType();
		}
		else if(bean.isPlanTypeVariable()) {
			application = bean.getLocation();
			planType = bean.getPlanType();
		}
		else if(bean.isApplicationVariable()) {
			application = bean.getLocation();
		}
		variableType = bean.getVariableType();
		variableName = bean.getUpperName();
		valueTypes = new int[]{bean.getValueType()};
	}
	
   public VariableBeanComparator(int productID, String appName, String planType, int varType, int parentId, int parentType, String name, int[] valueTypes) {
		
		this.productID = productID;
		application =  appName;
		variableType = varType;
		this.planType = planType;
		this.parentId = parentId;
		this.parentType = parentType;
		// Upper-cased because compare uses a case-sensitive equals against getUpperName.
		variableName = (name != null)?name.toUpperCase():null;
		this.valueTypes = valueTypes;
	}
	
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// A match maps to 0 and anything else to -1; it never returns a positive value, so it acts
		// as a match test rather than an ordering.
		if (compare(o))
			return 0;
		return -1;
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// A true result needs obj to be a VariableBean that passes compare.
		return compare(obj);
	}
	
	private boolean compare(Object obj)
	{
		if (obj == null) return false;
		if (!(obj instanceof VariableBean)) return false;
		VariableBean bean = (VariableBean) obj;
		
		if(this.bean != null) {
			// Example: a comparator built from a bean with id 42 matches any VariableBean whose
			// getId is 42, whatever its name or location.
			return (this.bean.getId() == bean.getId());
		}
		
		if(productID > 0 && bean.getProductID() != productID)
			return false;
		
		// Name
		if(variableName != null && !bean.getUpperName().equals(variableName))
			return false;
		
		// The parent filter needs both parentId and parentType. When it applies, the location,
		// plan type and includeRuleVariables checks are skipped. Example: parent 7 of type 2
		// matches any bean under that parent whose variable type and value types fit.
		if(parentId != -1 && parentType != -1){
			if(bean.getParentId() == parentId && bean.getParentType() == parentType){
				
				if(variableType != -1 && bean.getVariableType() != variableType)
					return false;
				
				return bean.isOfValueType(valueTypes);
			}
			return false;
		}
		
		// When the application or plan type filter is set, the bean's own value must be non-null,
		// because equalsIgnoreCase is called on it.
		String location = bean.getLocation();
		String planType = bean.getPlanType();
		
		// Location
		if(application != null && !location.equalsIgnoreCase(application))
			return false;
		
		// PlanType
		if(this.planType != null && !planType.equalsIgnoreCase(this.planType))
			return false;
		
		// Unless includeRuleVariables is set, beans with parentId above 0 are excluded. Only the
		// setter can turn this flag on.
		if(!includeRuleVariables && bean.getParentId() > 0)
			return false;
		
		// Variable Type
		if(variableType != -1 && bean.getVariableType() != variableType)
			return false;
				
		// Value Type
		return bean.isOfValueType(valueTypes);
	}
	
	// Getter / Setters
	
	public int getProductID() {
		return productID;
	}

	public void setProductID(int productID) {
		this.productID = productID;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public int getVariableType() {
		return variableType;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getParentType() {
		return parentType;
	}

	public void setParentType(int parentType) {
		this.parentType = parentType;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		// Upper-cases the name the same way the full constructor does, so compare stays
		// consistent.
		this.variableName = (variableName != null)?variableName.toUpperCase():null;
	}

	public boolean isIncludeRuleVariables() {
		return includeRuleVariables;
	}

	public void setIncludeRuleVariables(boolean includeRuleVariables) {
		this.includeRuleVariables = includeRuleVariables;
	}
	
	public int hashCode() {
		// Every instance returns the same value, so any two comparators collide in a hash table.
		return hashCode;
	}
	
}
