package com.brinera.css.common;

/**
 * Stand-in for a CSS principal (a user or a group), which security/ObjectPrivilege only passes back to the
 * provisioning API and to getRolesList.
 */
public interface CSSPrincipalIF {
}
