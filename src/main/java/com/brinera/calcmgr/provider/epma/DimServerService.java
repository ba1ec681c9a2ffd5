/*
 * Dimension-editor Service bound to one server. Its returnService hands a web-service object back
 * to the ConnectionManager pool, keyed by the type resolved from the object's runtime class name.
 * Nothing happens when the inherited type or the object is null, and failures are logged rather
 * than thrown.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.awb.web.dimeditor.Service;
import com.brinera.awb.webservice.util.ConnectionManager;
import com.brinera.awb.webservice.util.ConnectionPoolFactory;
import com.brinera.bpm.webservice.util.Server;
import com.brinera.calcmgr.common.GenericLogger;

public class DimServerService extends Service {
    public DimServerService(Server server) {
        super(server);
    }

    /**
     * Return the web service (from inherited web service object)
     * @param service of type Object
     */
    @Override
    public void returnService(Object service) {
        if (type == null || service == null) {
            return;
        }

        String className = service.getClass().getName();
        try {
            type = ConnectionPoolFactory.getServiceTypeForWebService(className);
            ConnectionManager.getInstance().returnService(server, type, service);
        } catch(Exception ex) {
            GenericLogger.logStackTrace(ex);
        }
    }
}
