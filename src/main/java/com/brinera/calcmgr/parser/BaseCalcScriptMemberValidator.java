package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.IMemberValidator;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Used to validate the members used in a parsed script
 * 
 */

public class BaseCalcScriptMemberValidator
{
	/**
	 * The member validator to use
	 */
	protected IMemberValidator memberValidator = null;

	/**
	 * The status monitor
	 */
	protected IStatusMonitor monitor = null;

	/**
	 * List of errors that occurred during validation
	 */
	protected List<ValidationException.Error> errorList = null;

	/**
	 * Creates an instance of BaseCalcScriptMemberValidator with no
	 * MemberValidator
	 */
	public BaseCalcScriptMemberValidator()
	{
		super();
	}

	/**
	 * Creates an instance of BaseCalcScriptMemberValidator
	 * 
	 * @param memberValidator
	 *            The member validator to use
	 */
	public BaseCalcScriptMemberValidator(IMemberValidator memberValidator)
	{
		super();
		this.memberValidator = memberValidator;
	}

	/**
	 * Gets the member validator
	 * 
	 * @return the member validator
	 */
	public IMemberValidator getMemberValidator()
	{
		return memberValidator;
	}

	/**
	 * Sets the member validator to use
	 * 
	 * @param memberValidator
	 *            the member validator
	 */
	public void setMemberValidator(IMemberValidator memberValidator)
	{
		this.memberValidator = memberValidator;
	}

	/**
	 * Sets the status monitor
	 * 
	 * @param monitor
	 *            the status monitor
	 */
	public void setMonitor(IStatusMonitor monitor)
	{
		this.monitor = monitor;
	}

	/**
	 * Updates the status for the status monitor.
	 * 
	 * @param completion
	 *            The percent completed.
	 * @param msg
	 *            The status message.
	 */
	protected void updateStatus(int completion, String msg)
	{
		if (monitor != null)
		{
			if (!Util.isEmpty(msg))
				monitor.setPercentCompleted(completion, msg);
			else
				monitor.setPercentCompleted(completion);
		}
	}

	/**
	 * Updates the status for the status monitor.
	 * 
	 * @param msg
	 *            The status message.
	 * 
	 */
	protected void updateStatus(String msg)
	{
		if (monitor != null && !Util.isEmpty(msg))
			monitor.setStatusMessage(msg);

	}

	/**
	 * Updates the status for the status monitor.
	 * 
	 * @param msgID
	 *            The status message ID.
	 */
	protected void updateStatus(int msgID)
	{
		if (monitor != null)
			monitor.setStatusMessage(CalcManagerStrings.getString(msgID));

	}

	/**
	 * Validates the parsed objects.
	 * 
	 * @param tokens
	 *            List of {@link ParserToken}
	 * @param showAllErrors
	 *            a boolean to determine whether to display all errors
	 *            <p>
	 *            <code>true</code> - continue validation even if an error was
	 *            found
	 *            <p>
	 *            <code>false</code> to stop validation when the first error is
	 *            found
	 * 
	 * @throws Exception
	 *             Exception caught during validation
	 */
	public void validate(ParserToken[] tokens, boolean showAllErrors) throws Exception
	{
		// With no tokens, the member validator is never called and no errors are recorded.
		if (Util.isEmpty(tokens))
			return;

		CHashList<String, ParserToken> tokenList = null;
		CHashList<String, String> memberList = new CHashList<String, String>();

		if (!showAllErrors)
		{
			// This lookup is built only when validation stops at the first error. It maps a member
			// name back to a token so the thrown error can carry a source position. Keys are made
			// exactly like the names below: trimmed, with double quotes removed.
			tokenList = new CHashList<String, ParserToken>(new IKeyGenerator<String, ParserToken>()
			{
				public String generateKey(ParserToken token)
				{
					return Util.removeDQuoteString(token.toString().trim(), true);
				}
			});
		}

		String member = null;
		for (ParserToken token : tokens)
		{
			member = Util.removeDQuoteString(token.toString().trim(), true);
			if (tokenList != null)
				tokenList.add(member, token);

			// All names go into one list that is handed to the member validator in a single call.
			memberList.add(member, member);
		}

		String[] members = memberList.toArray(new String[memberList.size()]);

		updateStatus(CalcManagerStrings.getString(3218, String.valueOf(members.length)));
		// The member validator must be set before this call. The no-argument constructor leaves it
		// null.
		String[] invMembers = memberValidator.getInvalidMembers(null, members);

		try
		{
			if (!Util.isEmpty(invMembers))
			{
				ParserToken token;
				for (String invalidMember : invMembers)
				{
					if (!showAllErrors)
					{
						// Only an invalid name that maps to a token is thrown. A name with no
						// matching token is passed over, and the loop goes on to the next one.
						token = tokenList.getValue(invalidMember);
						if (token != null)
							throw new ParsingException(getInvalidMemberMessage(invalidMember), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(),
									true);
					}
					else
					{
						// When all errors are shown, every token is compared, ignoring case. Each
						// occurrence of an invalid member gets its own error, so the cost is
						// tokens times invalid members.
						for (ParserToken t : tokens)
						{
							member = Util.removeDQuoteString(t.toString().trim(), true);
							if (invalidMember.equalsIgnoreCase(member))
								addMessage(t, getInvalidMemberMessage(invalidMember));
						}
					}
				}
			}
		}
		finally
		{
			// Runs even when the first-error ParsingException is thrown, so both lists are always
			// disposed.
			if (tokenList != null)
				tokenList.dispose();

			memberList.dispose();
		}
	}

	/**
	 * Gets messages returned during validation.
	 * 
	 * @return the messages returns during validation
	 */
	public String getMessage()
	{
		// Returns null if no error was ever added. Otherwise the messages are joined with
		// newlines. Errors build up across validate calls, and only dispose drops them.
		if (errorList != null)
		{
			StringBuilder msg = new StringBuilder();
			for (ValidationException.Error error : errorList)
			{
				if (msg.length() != 0)
					msg.append("\n");

				msg.append(error.getMessage());
			}

			return msg.toString();
		}

		return null;
	}

	/**
	 * Gets errors returned during validation.
	 * 
	 * @return the errors returned during validation
	 */
	public ValidationException.Error[] getErrors()
	{
		// Returns null rather than an empty array when there are no errors.
		if (!Util.isEmpty(errorList))
			return errorList.toArray(new ValidationException.Error[errorList.size()]);

		return null;
	}

	/**
	 * Adds a message to the message list
	 * 
	 * @param token
	 *            the ParserToken that is associated with this message
	 * @param message
	 *            the error message
	 */
	protected void addMessage(ParserToken token, String message)
	{
		// Null or empty messages are dropped. The list is created on the first kept error, so it
		// stays null until then.
		if (message != null && message.length() > 0)
		{
			ValidationException.Error error = new ValidationException.Error(message, token);

			if (errorList == null)
				errorList = new ArrayList<ValidationException.Error>();
			errorList.add(error);
		}
	}

	/**
	 * Gets the message for an invalid member.
	 * 
	 * @param member
	 *            the invalid member
	 * 
	 * @return the message for an invalid member
	 */
	protected String getInvalidMemberMessage(String member)
	{
		return CalcManagerStrings.getString(2155, member);
	}

	/**
	 * Releases the references held by this validator.
	 */
	public void dispose()
	{
		memberValidator = null;
		errorList = null;
	}
}
