/*
 * Base of the coded framework errors. A constructor either keeps a raw message as its own error
 * code, or translates a code with its arguments through CalcManagerMessages. It normalizes the
 * arguments to an array and may record severity and cause in an ExceptionDetail. toString,
 * logExceptionDetail and getCompleteDetail follow that detail's cause through nested framework
 * exceptions and adapters.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerMessages;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class FrameworkException extends RuntimeException {
	private static final long serialVersionUID = -7964664978128349165L;
	/**
	 * One logger shared by every subclass, taken from GenericLogger when the class is loaded.
	 */
	protected static CalcMgrLogger logger = GenericLogger.getLogger();

	protected ExceptionDetail detail = null;
	protected String errorCode = null;
	protected Object[] errorArgs = null;
	
	protected String expText = null;

	public FrameworkException(String errorMessage) {
		super(errorMessage);
		// No translation here: the raw text serves as both message and error code.
		errorCode = errorMessage;
	}
	
	public FrameworkException(String errorCode, Object errorArgs) {
		super(CalcManagerMessages.getMessage(errorCode, errorArgs));

		this.errorCode = errorCode;
		setErrorArgs(errorArgs);
	}

	public FrameworkException(String errorCode, Object errorArgs, ExceptionSeverity severity, Throwable cause) {
		super(CalcManagerMessages.getMessage(errorCode, errorArgs));

		this.errorCode = errorCode;
		setErrorArgs(errorArgs);
		detail = new ExceptionDetail(severity, cause);
	}

	/**
	 * A single value is wrapped, so "x" becomes {"x"}; an Object[] is kept as the same array, and
	 * null leaves errorArgs null.
	 */
	private void setErrorArgs(Object errorArgs) {
		if (errorArgs != null) {
			if (errorArgs.getClass().isArray()) {
				this.errorArgs = (Object[]) errorArgs;
			} else {
				this.errorArgs = (new Object[] { errorArgs });
			}
		}
	}

	/**
	 * Returns a full stack trace rather than a one-line summary. It writes the class and message,
	 * each frame of this exception, then the detail cause's own printStackTrace output; for an
	 * ExceptionAdapter cause that output is its saved text.
	 */
	public String toString() {
		StringWriter swriter = new StringWriter();
		PrintWriter pwriter = new PrintWriter(swriter);

        String s = getClass().getName();
        String message = getLocalizedMessage();

        if (message != null) {
            pwriter.println(s + ": " + message);
        } else {
            pwriter.println(s);
        }

        // print each element of the stack trace to stream
        StackTraceElement[] trace = super.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            pwriter.println("\tat " + trace[i]);
        }

        if (detail != null && detail.getCause() != null) {
        	detail.getCause().printStackTrace(pwriter);
        }
        
        return swriter.toString();
	}

	public void logExceptionDetail() {
		if (detail != null) {
			Throwable t = detail.getCause();

			// Logs each cause in turn through framework details and adapter originals. It stops
			// after a plain Throwable or a framework exception without detail.
			while (t != null) {
				logger.logStackTrace(t);

				if (t instanceof FrameworkException) {
					ExceptionDetail d = ((FrameworkException) t).getDetail();
					if (d != null) {
						t = d.getCause();
					} else {
						break;
					}
				} else if (t instanceof ExceptionAdapter) {
					t = ((ExceptionAdapter) t).getOriginalException();
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Each cause in the chain adds "Detail:" with its localized message and a blank line; with no
	 * detail the result is the empty string.
	 */
	public String getCompleteDetail() {
		StringBuilder buffer = StringBufferCache.getBuffer();

		if (detail != null) {
			Throwable t = detail.getCause();

			while (t != null) {
				buffer.append("Detail:" + t.getLocalizedMessage());
				buffer.append(ConfigurationManager.lineSeparator
						+ ConfigurationManager.lineSeparator);

				if (t instanceof FrameworkException) {
					ExceptionDetail d = ((FrameworkException) t).getDetail();
					if (d != null) {
						t = d.getCause();
					} else {
						break;
					}
				} else if (t instanceof ExceptionAdapter) {
					t = ((ExceptionAdapter) t).getOriginalException();
				} else {
					break;
				}
			}
		}

		String result = buffer.toString();
		// The text is copied out before the buffer goes back to the cache.
		StringBufferCache.releaseBuffer(buffer);
		return result;
	}

	public Object[] getErrorArgs() {
		return errorArgs;
	}

	public ExceptionDetail getDetail() {
		return detail;
	}

	protected CalcMgrLogger getLogger() {
		return logger;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
}
