package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.InvalidDimensionException;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.interfaces.IStatusMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Used to validate the functions used in a parsed script
 * 
 */

public class CalcScriptFunctionValidator
{
	/**
	 * a CalcScriptParseHelper currently parsing
	 */
	protected CalcScriptParseHelper parser;

	/**
	 * The function context to use
	 */
	protected IFunctionHandlerContext functionContext;

	/**
	 * List of errors that occurred during validation
	 */
	protected List<ValidationException.Error> errorList = null;

	/**
	 * The user function store
	 */
	protected FunctionStore userFunctionStore;

	/**
	 * The status monitor
	 */
	protected IStatusMonitor monitor = null;

	/**
	 * The function store
	 */
	protected FunctionStore calcStore = FunctionStore.getCalcStore();

	/**
	 * Creates an instance of CalcScriptFunctionValidator.
	 */
	public CalcScriptFunctionValidator()
	{
		super();
	}

	/**
	 * Creates an instance of CalcScriptFunctionValidator.
	 * 
	 * @param parser
	 *            A CalcScriptParseHelper
	 * @param functionContext
	 *            The function context to use
	 */
	public CalcScriptFunctionValidator(CalcScriptParseHelper parser, IFunctionHandlerContext functionContext)
	{
		super();
		this.parser = parser;
		this.functionContext = functionContext;
	}

	/**
	 * Gets a CalcScriptParseHelper
	 * 
	 * @return the CalcScriptParseHelper
	 * 
	 * @see CalcScriptParseHelper
	 */
	public CalcScriptParseHelper getParser()
	{
		return parser;
	}

	/**
	 * Sets CalcScriptParseHelper to use for validation
	 * 
	 * @param parser
	 *            the CalcScriptParseHelper
	 */
	public void setParser(CalcScriptParseHelper parser)
	{
		this.parser = parser;
	}

	/**
	 * Gets the user function store
	 * 
	 * @return the user function store
	 * 
	 * @see FunctionStore
	 */
	public FunctionStore getUserFunctionStore()
	{
		return userFunctionStore;
	}

	/**
	 * Sets the user function store
	 * 
	 * @param store
	 *            the user function store
	 * 
	 * @see FunctionStore
	 */
	public void setUserFunctionStore(FunctionStore store)
	{
		this.userFunctionStore = store;
	}

	/**
	 * Gets the plan type level functions
	 * 
	 * @return the function store
	 * 
	 * @see FunctionStore
	 */
	public FunctionStore getPlanTypeFunctionStore()
	{
		return calcStore;
	}

	/**
	 * Sets the plan type level functions
	 * 
	 * @param store
	 *            the function store
	 * 
	 * @see FunctionStore
	 */
	public void setPlanTypeFunctionStore(FunctionStore store)
	{
		this.calcStore = store;
	}

	/**
	 * Gets the function context
	 * 
	 * @return the function context
	 * 
	 * @see IFunctionHandlerContext
	 */
	public IFunctionHandlerContext getFunctionContext()
	{
		return functionContext;
	}

	/**
	 * Sets the function context
	 * 
	 * @param functionContext
	 *            the function context
	 * 
	 * @see IFunctionHandlerContext
	 */
	public void setFunctionContext(IFunctionHandlerContext functionContext)
	{
		this.functionContext = functionContext;
	}

	/**
	 * Validates functions in the parsed calc script
	 * 
	 * @param showAllErrors
	 *            a boolean to determine whether to display all errors
	 *            <p>
	 *            <code>true</code> - continue validation even if an error was
	 *            found
	 *            <p>
	 *            <code>false</code> to stop validation when the first error is
	 *            found
	 * 
	 * @throws ParsingException
	 *             the first error found when not showing all errors
	 */
	public void validate(boolean showAllErrors)
	{
		// The parser must be set before this call.
		validate(parser.getFunctionTokens(true), showAllErrors);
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
	 * 
	 * @throws ParsingException
	 *             the first error found when not showing all errors
	 */
	public void validate(ParserToken[] tokens, boolean showAllErrors)
	{
		// tokens must not be null. Only an empty array returns early.
		if (tokens.length == 0)
			return;

		ParserToken token;
		Function function;
		// The store is read once, so the whole loop uses the same plan-type store.
		FunctionStore calcStore = this.calcStore;

		for (int i = 0; i < tokens.length; i++)
		{
			token = tokens[i];
			// The cast is outside the try. A token whose object is not a Function throws
			// ClassCastException straight to the caller.
			function = (Function) token.getObject();

			try
			{
				updateStatus(CalcManagerStrings.getString(3219, function.toString()));
				calcStore.getFunctions().validate(function, functionContext);
			}
			catch (InvalidParametersException e)
			{
				// In first-error mode the error is thrown with the token position. Otherwise it is
				// recorded, and the loop goes on to the next token.
				if (!showAllErrors)
					throw new ParsingException(getMessage(e), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
				else
					addMessage(token, getMessage(e));
			}
			catch (InvalidMemberException e)
			{
				if (!showAllErrors)
					throw new ParsingException(e.getMessage(), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
				else
					addMessage(token, e.getMessage());
			}
			catch (InvalidDimensionException e)
			{
				if (!showAllErrors)
					throw new ParsingException(e.getMessage(), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
				else
					addMessage(token, e.getMessage());
			}
			catch (ObjectNotExistsException e)
			{
				// ObjectNotExistsException means the plan-type store does not know the function.
				// Without a user store, it is reported as an invalid function.
				if (userFunctionStore == null)
				{
					if (!showAllErrors)
						throw new ParsingException(getInvalidFunctionMessage(function.getName()), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
					else
						addMessage(token, getInvalidFunctionMessage(function.getName()));
				}
				else
				{
					try
					{
						// The user store is the fallback. An unknown function is reported only
						// after both stores reject it.
						userFunctionStore.getFunctions().validate(function, functionContext);
					}
					catch (InvalidParametersException e1)
					{
						if (!showAllErrors)
							throw new ParsingException(getMessage(e1), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
						else
							addMessage(token, getMessage(e1));
					}
					catch (ObjectNotExistsException e1)
					{
						if (!showAllErrors)
							throw new ParsingException(getInvalidFunctionMessage(function.getName()), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(),
									true);
						else
							addMessage(token, getInvalidFunctionMessage(function.getName()));
					}
					catch (Exception e1)
					{
						// Member or dimension errors from the user store end up here and keep
						// their own message.
						if (!showAllErrors)
							throw new ParsingException(e1.getMessage(), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
						else
							addMessage(token, e1.getMessage());
					}
				}
			}
			catch (Exception e)
			{
				// Catches only exceptions from the try. A ParsingException thrown inside an
				// earlier catch clause is not caught here and reaches the caller.
				if (!showAllErrors)
					throw new ParsingException(e.getMessage(), token.getBegLine(), token.getBegColumn(), token.getEndLine(), token.getEndColumn(), true);
				else
					addMessage(token, e.getMessage());
			}
		}
	}

	/**
	 * Gets messages returned during validation.
	 * 
	 * @return the messages returns during validation
	 */
	public String getMessage()
	{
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
		// An exception with a null or empty message adds no entry. Entries build up across
		// validate calls until dispose.
		if (message != null && message.length() > 0)
		{
			ValidationException.Error error = new ValidationException.Error(message, token);

			if (errorList == null)
				errorList = new ArrayList<ValidationException.Error>();
			errorList.add(error);
		}
	}

	/**
	 * Gets the message of an InvalidParametersException
	 * 
	 * @param e
	 *            the InvalidParametersException
	 * @return the message
	 * 
	 * @see InvalidParametersException
	 */
	public String getMessage(InvalidParametersException e)
	{
		// Uses the localized text. Subclasses can override this to change parameter error
		// messages.
		return e.getLocalizedMessage();
	}

	/**
	 * Gets message for an invalid function
	 * 
	 * @param functionName
	 *            the function name
	 * 
	 * @return the message
	 */
	public String getInvalidFunctionMessage(String functionName)
	{
		return CalcManagerStrings.getString(2161, functionName);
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
	 * Releases the references held by this validator.
	 */
	public void dispose()
	{
		monitor = null;
		parser = null;
		functionContext = null;
		errorList = null;
		userFunctionStore = null;
	}
}
