/*
 * Declares one lookup that maps a key string to an ID.
 */
package com.brinera.calcmgr.importer;

public interface RuleResolver {
	String getID(String key);
}
