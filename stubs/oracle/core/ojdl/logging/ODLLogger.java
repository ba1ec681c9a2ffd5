package oracle.core.ojdl.logging;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Stand-in for the ODL logger of Oracle Diagnostic Logging, written from common/CalcMgrODLLogger: a
 * java.util.logging.Logger, found by name, with an optional message bundle, and the extra log calls that pass a
 * message id beside the message text, message parameters and supplemental attributes. Records go to the handlers of
 * java.util.logging (by default the console handler of the root logger).
 */
public class ODLLogger extends Logger {
	/*
	 * Strong references: java.util.logging keeps loggers only weakly, and a level set by name must stay.
	 */
	private static final Map<String, ODLLogger> loggers = new ConcurrentHashMap<String, ODLLogger>();

	protected ODLLogger(String name) {
		super(name, null);
	}

	public static ODLLogger getODLLogger(String name) {
		return getODLLogger(name, null);
	}

	/**
	 * The logger of that name, made on first use; the bundle is set when the logger has none yet and the bundle is
	 * found.
	 */
	public static synchronized ODLLogger getODLLogger(String name, String resourceBundleName) {
		ODLLogger logger = loggers.get(name);
		if (logger == null) {
			logger = new ODLLogger(name);
			if (!LogManager.getLogManager().addLogger(logger)) {
				logger.setParent(Logger.getLogger(""));
			}
			loggers.put(name, logger);
		}
		if (resourceBundleName != null && logger.getResourceBundle() == null) {
			try {
				logger.setResourceBundle(ResourceBundle.getBundle(resourceBundleName));
			}
			catch (MissingResourceException e) {
				// logs without a bundle
			}
		}
		return logger;
	}

	/**
	 * Logs the message text under its message id.
	 */
	public void log(Level level, String msgId, String msg) {
		log(level, msgId, msg, null, null, null);
	}

	/**
	 * Logs the message text under its message id, with the parameters of the text.
	 */
	public void log(Level level, String msgId, String msg, Object[] params) {
		log(level, msgId, msg, params, null, null);
	}

	/**
	 * Logs the message text under its message id, with the parameters of the text, supplemental attributes and an
	 * exception.
	 */
	public void log(Level level, String msgId, String msg, Object[] params, Map<String, String> attributes, Throwable thrown) {
		if (!isLoggable(level)) {
			return;
		}
		StringBuilder text = new StringBuilder();
		if (attributes != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				text.append('[').append(attribute.getKey()).append(": ").append(attribute.getValue()).append("] ");
			}
		}
		if (msg == null) {
			msg = msgId;
		}
		else if (msgId != null && !msgId.equals(msg)) {
			text.append(msgId).append(": ");
		}
		text.append(msg);
		LogRecord record = new LogRecord(level, text.toString());
		record.setLoggerName(getName());
		record.setSourceClassName(null); // the logger name tells the source
		record.setParameters(params);
		record.setThrown(thrown);
		record.setResourceBundle(getResourceBundle());
		log(record);
	}
}
