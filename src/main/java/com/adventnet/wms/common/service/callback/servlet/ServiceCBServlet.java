package com.adventnet.wms.common.service.callback.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import com.adventnet.wms.common.service.callback.ServiceCBManager;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.Hashtable;

/**
 * Serves scn/sendservicecb: the callback engine's request carries an event as its wrapped form,
 * which is rebuilt and handed to ServiceCBManager together with the response to answer it with.
 */
public class ServiceCBServlet implements WCPServlet {

	@Override
	public void service(WCPRequest req, WCPResponse res) throws Exception {
		// The data must unwrap to a Hashtable. Anything else throws ClassCastException, which
		// service passes on.
		WMSServiceCBEvent event = new WMSServiceCBEvent((Hashtable) HttpDataWraper.getObject(req.getData()));
		// The response is not written here; it goes along with the event.
		ServiceCBManager.add(event, res);
	}
}
