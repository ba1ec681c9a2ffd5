// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.session;

import java.io.Serializable;

/**
 * Receives the server messages of a calculation, custom calculation or allocation. Levels: 2 information,
 * 3 warning, 4 and above error.
 */
public interface IEssCustomMessageHandler extends Serializable
{
	public int processMessage(int messageNumber, int messageLevel, String messageString);
}
