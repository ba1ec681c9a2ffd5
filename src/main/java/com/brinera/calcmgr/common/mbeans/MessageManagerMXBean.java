/*
 * Management interface exposing a single read-only Count attribute through JMX.
 */
package com.brinera.calcmgr.common.mbeans;

public interface MessageManagerMXBean
{

	int getCount();

}
