/*
 * Read-only JMX attributes for the session count, a state text and per-session SessionState
 * records.
 */
package com.brinera.calcmgr.common.mbeans;

public interface SessionManagerMXBean
{
	int getSessionCount();

	String getState();

	SessionState[] getSessions();
}
