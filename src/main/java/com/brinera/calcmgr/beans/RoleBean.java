/*
 * Empty marker class that implements Cloneable and declares no members.
 */
package com.brinera.calcmgr.beans;

public class RoleBean implements Cloneable {

}
