/*
 * The wrapped exception's trace is rendered to a string once, in the constructor. Each
 * printStackTrace override prints the adapter's class name and then that saved text, so the output
 * shows where the original was thrown rather than where it was wrapped. rethrow throws the stored
 * exception unchanged, checked or not. toString walks the cause chain through FrameworkException
 * details and nested adapters.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The ExceptionAdapter wraps an original exception in a runtime exception,
 * keeping the original exception and its stack trace.
 * 
 */
public class ExceptionAdapter extends RuntimeException {
	static final long serialVersionUID = 7921710190679516385L;

	private final String stackTrace;
	private Exception originalException;

	public ExceptionAdapter(Exception e) {
		// The message is the original's toString, its class name plus its message, not a
		// translated key.
		super(e.toString());

		originalException = e;

		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		stackTrace = sw.toString();
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps the two prints together when other threads write to the same
		// stream.
		synchronized (s) {
			s.print(this.getClass().getName() + ": ");
			s.print(stackTrace);
		}
	}

	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			s.print(this.getClass().getName() + ": ");
			s.print(stackTrace);
		}
	}

	public Exception getOriginalException() {
		return originalException;
	}

	public void rethrow() throws Exception {
		throw originalException;
	}

	public String toString() {
		StringBuilder buffer = StringBufferCache.getBuffer();

		try {
			// Convert cause chain into a string
			Throwable t = getOriginalException();
			
			FrameworkException fe;
			
			// Each FrameworkException adds code, args and class lines and moves on to its detail
			// cause, and the first plain exception adds its message and class and ends the walk.
			// For example, an adapter around a FrameworkException whose detail holds a
			// SQLException yields the three framework lines, then the SQLException's message and
			// class.
			while (t != null) {
				if (t instanceof FrameworkException) {
					fe = (FrameworkException) t;
					buffer.append("Error Code: " + fe.getErrorCode());
					buffer.append(ConfigurationManager.lineSeparator);
					buffer.append("Error Args: " + Util.arryToString(fe.getErrorArgs()));
					buffer.append(ConfigurationManager.lineSeparator);
					buffer.append("ClassName: " + t.getClass().getName());
					buffer.append(ConfigurationManager.lineSeparator);
					
					ExceptionDetail d = fe.getDetail();
					if (d != null) {
						t = d.getCause();
					} else {
						break;
					}
				} else if (t instanceof ExceptionAdapter) {
					t = ((ExceptionAdapter) t).getOriginalException();
					if (!(t instanceof FrameworkException)) {
						// Re-enters the loop with the unwrapped exception, so a plain one falls to
						// the last branch, another adapter is unwrapped again, and null ends the
						// walk.
						continue;
					}

					fe = (FrameworkException) t;
					buffer.append("Error Code: " + fe.getErrorCode());
					buffer.append(ConfigurationManager.lineSeparator);
					buffer.append("Error Args: " + Util.arryToString(fe.getErrorArgs()));
					buffer.append(ConfigurationManager.lineSeparator);
					buffer.append("ClassName: " + t.getClass().getName());
					buffer.append(ConfigurationManager.lineSeparator);

					ExceptionDetail ad = fe.getDetail();
					t = (ad != null) ? ad.getCause() : null;
				} else {
					buffer.append("Exception " + t.getLocalizedMessage());
					buffer.append(ConfigurationManager.lineSeparator);
					buffer.append("ClassName: " + t.getClass().getName());
					buffer.append(ConfigurationManager.lineSeparator);	
					break;
				}
			}
			
			return buffer.toString();
		} finally {
			StringBufferCache.releaseBuffer(buffer);
		}
	}
}
