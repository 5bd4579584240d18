package com.me.helpdesk.factory;

import com.me.helpdesk.handler.CIHandler;
import com.me.helpdesk.handler.CITypeHandler;
import com.me.helpdesk.handler.RequestHandler;
import com.me.helpdesk.request.RequestObjectGenerator;

/**
 * The request handler, request builder and CI (type) handlers of the cloud service desk.
 */
public class HelpDeskFactory {

	private final RequestHandler requestHandler;
	private final RequestObjectGenerator reqObjGenerator = new RequestObjectGenerator();

	public HelpDeskFactory(String url, String authToken) {
		requestHandler = new RequestHandler(url, authToken);
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	public RequestObjectGenerator getReqObjGenerator() {
		return reqObjGenerator;
	}

	public CITypeHandler getCITypeHandler() {
		return new CITypeHandler(requestHandler);
	}

	public CIHandler getCIHandler() {
		return new CIHandler(reqObjGenerator);
	}
}
