/*
 * Read-only view of a stored calculation object: identity and naming, audit fields, lock and edit
 * state, product and location, free-form properties, deployment and validation status, and type
 * checks. setLockedBy is its only mutator.
 */
package com.brinera.calcmgr.interfaces;

import java.sql.Timestamp;

public abstract interface ICoreBean
{
  public abstract boolean isType(int type);
  
  public abstract int getId();
  
  public abstract String getName();
  
  public abstract String getUpperName();
  
  public abstract String getDescription();
  
  public abstract String getComment();
  
  public abstract String getCaption();
  
  public abstract String getModifiedBy();
  
  /**
   * Modification and creation times each come in two forms, a long and a Timestamp, so callers can
   * use either without converting.
   */
  public abstract long getLastModified();
  
  public abstract Timestamp getModifiedTimestamp();
  
  public abstract boolean getNeedsValidationStatusUpdate();
  
  public abstract long getCreateDate();
  
  public abstract Timestamp getCreateTimestamp();
  
  public abstract String getLockedBy();
  
  public abstract void setLockedBy(String lockedBy);
  
  /**
   * isLocked, isEditable and isOpenForEditing are separate queries; how they relate to getLockedBy
   * and getOpenForEditingBy is left to the implementation.
   */
  public abstract boolean isLocked();
  
  public abstract boolean isEditable();
  
  public abstract int getProductID();
  
  public abstract String getProductType();
  
  public abstract int getObjectType();
  
  public abstract String getLocation();
  
  public abstract String getPlanType();
  
  public abstract String getScopeName();
  
  public abstract String getScopeLocation();
  
  public abstract String getImageName();
  
  public abstract String getProperty(String key);
  
  public abstract String getProperty(String key, String defaultValue);
  
  public abstract boolean isOpenForEditing();
  
  public abstract String getOpenForEditingBy();
  
  public abstract String getOwner();
  
  public abstract boolean isShared();
  
  /**
   * Deployment and validation come as raw int codes, with named boolean checks such as isValid,
   * isNotValidated, isInValid and isDeployed alongside them.
   */
  public abstract int getDeployedStatus();
  
  public abstract int getValidateStatus();
  
  public abstract boolean isValid();
  
  public abstract boolean isNotValidated();
  
  public abstract boolean isInValid();
  
  public abstract boolean isDeployed();
  
  public abstract boolean isHFM();
  
  public abstract boolean isPlanning();
  
  public abstract boolean isEssbase();
  
  public abstract String getCalcType();
  
  /**
   * These is* type checks sit beside isType(int) and getObjectType, giving named tests for common
   * object kinds.
   */
  public abstract boolean isVariable();
  
  public abstract boolean isRule();
  
  public abstract boolean isTemplate();
  
  public abstract boolean isRuleSet();
  
  public abstract boolean isScript();
  
  public abstract boolean isFormula();
  
  public abstract boolean isComponent();
}
