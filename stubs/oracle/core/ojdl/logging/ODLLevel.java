package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Stand-in for the ODL log levels of Oracle Diagnostic Logging, as common/CalcMgrODLLogger uses them: levels passed
 * wherever a java.util.logging.Level is expected (setLevel, isLoggable, log). TRACE is the most detailed level (the
 * entering/exiting traces), NOTIFICATION is the information level, INCIDENT_ERROR is above ERROR.
 */
public class ODLLevel extends Level {
	private static final long serialVersionUID = 1L;

	public static final ODLLevel INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1100);
	public static final ODLLevel ERROR = new ODLLevel("ERROR", Level.SEVERE.intValue());
	public static final ODLLevel WARNING = new ODLLevel("WARNING", Level.WARNING.intValue());
	public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", Level.INFO.intValue());
	public static final ODLLevel TRACE = new ODLLevel("TRACE", Level.FINEST.intValue());

	protected ODLLevel(String name, int value) {
		super(name, value);
	}
}
