package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.PrintBeanJSON;
import com.brinera.calcmgr.common.StringBufferCache;

import java.sql.SQLException;

/**
 * Framework error for SQL failures. When a SQLException is given, its vendor error code and
 * message are joined into causeMsg and logged, and getMessage appends them after the translated
 * text. Both throwException helpers always throw under code EPMCAL-00013, with the SQL text and
 * optionally a JSON dump of a bean as the argument.
 */
public class DatabaseException extends FrameworkException {
	static final long serialVersionUID = 7168504906566089284L;

	protected String causeMsg = null;
	
	/**
	 * Unlike the other constructors, this one neither stores a cause nor logs.
	 */
	public DatabaseException(String errorCode, Object errorArgs) {
		super(errorCode, errorArgs);
	}

	public DatabaseException(Object errorArgs, SQLException cause) {
		this("EPMCAL-00013", errorArgs, ExceptionSeverity.WARNING, cause);
	}	
	
	public DatabaseException(String errorCode, Object errorArgs, SQLException cause) {
		this(errorCode, errorArgs, ExceptionSeverity.WARNING, cause);
	}	
	
	public DatabaseException(String errorCode, Object errorArgs, ExceptionSeverity severity, SQLException cause) {
		super(errorCode, errorArgs, severity, cause);
		if (cause != null) {
			int vendorCode = cause.getErrorCode();
			causeMsg = "[Erorr Code: " + vendorCode + "]" + cause.getMessage();
			logger.warning(causeMsg);
		}
		logger.warning(errorCode, errorArgs, cause);
	}
	
	public String getMessage() {
		String message = super.getMessage();
		// With causeMsg set the result is the translated message followed by causeMsg in square
		// brackets; without a SQL cause it is the translated message alone.
		return causeMsg == null ? message : message + '['+ causeMsg + ']';
	}
	
	public static void throwException(SQLException e, String sql) throws DatabaseException {
		throw new DatabaseException("EPMCAL-00013", sql, e);
	}
	
	public static void throwException(SQLException e, String sql, Object object) throws DatabaseException {
		if (object == null)
			throw new DatabaseException("EPMCAL-00013", sql, e);
			
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try {
			buf.append(sql);
			// The bean's JSON form is appended right after the SQL. The message text is copied out
			// with toString before the finally block returns the buffer to the cache.
			PrintBeanJSON.debugBean(buf, object, true);
			
			throw new DatabaseException("EPMCAL-00013", buf.toString(), e);
		} finally {
			StringBufferCache.releaseBuffer(buf);
		}
	}
}
