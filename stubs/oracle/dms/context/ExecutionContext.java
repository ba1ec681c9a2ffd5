package oracle.dms.context;

import java.util.UUID;

/**
 * Stand-in for the execution context of Oracle DMS, as common/CalcMgrODLLogger uses it: the context of the current
 * thread, carrying an execution id (ECID) that is written out with wrap() and installed on a thread with unwrap().
 */
public class ExecutionContext {
	private static final ThreadLocal<ExecutionContext> current = new ThreadLocal<ExecutionContext>();

	private final String ecid;

	private ExecutionContext(String ecid) {
		this.ecid = ecid;
	}

	/**
	 * The context of the current thread; a new one with a new id when the thread has none.
	 */
	public static ExecutionContext get() {
		ExecutionContext context = current.get();
		if (context == null) {
			context = new ExecutionContext(UUID.randomUUID().toString());
			current.set(context);
		}
		return context;
	}

	public String wrap() {
		return ecid;
	}

	/**
	 * Installs the context of that id on the current thread; null removes it.
	 */
	public static void unwrap(String ecid) {
		if (ecid == null) {
			current.remove();
		}
		else {
			current.set(new ExecutionContext(ecid));
		}
	}
}
