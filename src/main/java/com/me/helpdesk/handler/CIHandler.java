package com.me.helpdesk.handler;

import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.request.RequestObjectGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

public class CIHandler {

	private final RequestObjectGenerator reqObjGenerator;

	public CIHandler(RequestObjectGenerator reqObjGenerator) {
		this.reqObjGenerator = reqObjGenerator;
	}

	// One request per CI of the composite, keyed by the CI's resource id
	public Map<Long, HelpDeskRequest> getHelpDeskRequest(ConfigurationItemComposite ciComposite) {
		Map<Long, HelpDeskRequest> requests = new LinkedHashMap<>();
		for (ConfigurationItem ci : ciComposite.getCis()) {
			ConfigurationItemComposite ciRequest = new ConfigurationItemComposite(ciComposite.getCiType(), ciComposite.getOperation());
			ciRequest.setAttribute("CI_TYPE_OBJ", ciComposite.getAttribute("CI_TYPE_OBJ"));
			ciRequest.add(ci);
			requests.put(ci.getResourceId(), reqObjGenerator.getHDRequest(ciRequest));
		}
		return requests;
	}
}
