package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CalcManagerMessages;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;

import java.util.ArrayList;

/**
 * Collects user messages per thread. All adds are controlled by one global switch.
 */
public class MessageManager
{
	/**
	 * One switch for all threads. When it is false, adds are ignored, but messages already
	 * collected can still be read and cleared.
	 */
	private static boolean enabled = false;

	/**
	 * Each thread gets its own list the first time it calls get(), so no list is shared between
	 * threads.
	 */
	private static final ThreadLocal<ArrayList<String>> messageList = new ThreadLocal<ArrayList<String>>()
			{
		@Override
		protected ArrayList<String> initialValue()
		{
			return new ArrayList<String>();
		}
			};


	/**
	 * Add the message to the thread based message queue.
	 * 
	 * @param messageKey
	 *            as key  Value 
	 */
	public static void addMessage(String messageKey)
	{
		// When disabled, the message text is never looked up or formatted.
		if (enabled)
			addThreadMessage(CalcManagerMessages.getMessage(messageKey));
	}

	/**
	 * Add the message with parameter to the thread based message queue.
	 * 
	 * @param messageKey
	 *            as key value
	 * @param params
	 *            as objects
	 */
	public static void addMessage(String messageKey, Object params)
	{
		if (enabled)
			addThreadMessage(CalcManagerMessages.getMessage(messageKey, params));
	}
	
	public static void addMessage(int messageKey)
	{
		if (enabled)
			addThreadMessage(CalcManagerStrings.getString(messageKey));
	}

	public static void addMessage(int messageKey, Object params)
	{
		if (enabled)
			addThreadMessage(CalcManagerStrings.getString(messageKey, params));
	}

	/**
	 * Add the message to the thread based message queue.
	 * 
	 * @param message
	 *            as plain value
	 */
	public static void addMessageText(String message)
	{
		if (enabled)
			addThreadMessage(message);
	}

	/**
	 * Add the message to a thread based message queue.
	 * 
	 * @param message
	 *            the message
	 */
	public static void addThreadMessage(String message)
	{
		if (enabled)
		{
			ArrayList<String> list = messageList.get();
			list.add(message);
		}
	}

	/**
	 * Clear the messages.
	 */
	public static void clearMessages()
	{
		ArrayList<String> list = messageList.get();
		if (list != null)
			list.clear();
	}

	/**
	 * Removes the messages.
	 */
	public static void removeMessages()
	{
		ArrayList<String> list = messageList.get();
		if (list != null)
		{
			list.clear();
			// Removing the thread's entry means the next get() creates a fresh list, so nothing
			// carries over on a reused thread.
			messageList.remove();
		}
	}

	/**
	 * Retrieve the messages.
	 * 
	 * @return a concatenation of all messages
	 */
	public static String retrieveMessages()
	{
		// Reads the messages and then removes them.
		String msg = getMessages();
		removeMessages();
		return msg;
	}

	/**
	 * Reads but does not remove the messages.
	 * 
	 * @return the messages
	 */
	public static String getMessages()
	{
		ArrayList<String> list = messageList.get();
		if (list == null || list.isEmpty())
			return null;
		String[] messages = list.toArray(new String[list.size()]);
		String message = Util.arryToString(messages, "\n");
		if (message == null || message.length() <= 0)
			return null;
		return message;
	}

	/**
	 * Sets the enabled.
	 * 
	 * @param enabled
	 *            the enabled to set
	 */
	public static void setEnabled(boolean enabled)
	{
		MessageManager.enabled = enabled;
	}

	/**
	 * Checks if is enabled.
	 * 
	 * @return the enabled
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}
}
