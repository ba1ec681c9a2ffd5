package oracle.core.ojdl.logging;

import java.util.logging.StreamHandler;

/**
 * Stand-in for the ODL log handler: only the type of common/CalcMgrODLLogger.setODLHandler(ODLHandler), which hands
 * it to ODLLogger.addHandler. A java.util.logging handler.
 */
public class ODLHandler extends StreamHandler {
}
