/*
 * Read-only JMX attributes giving the locale cache count and the language cache count.
 */
package com.brinera.calcmgr.common.mbeans;

public interface ResourceUtilStateMXBean
{

	int getLocaleCacheCount();

	int getLanguageCacheCount();
}
