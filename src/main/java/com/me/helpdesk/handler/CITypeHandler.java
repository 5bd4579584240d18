package com.me.helpdesk.handler;

import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;

import java.util.Map;

import org.json.JSONObject;

public class CITypeHandler {

	private final RequestHandler requestHandler;

	public CITypeHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	// The service desk answers 200 both when it adds the type and when it has it already
	public HelpDeskResponse addConfigurationItemType(ConfigurationItemType ciTypeObj) throws Exception {
		JSONObject ciType = new JSONObject();
		for (Map.Entry<?, Object> field : ciTypeObj.getCiTypeFields().entrySet()) {
			ciType.put(field.getKey().toString(), field.getValue());
		}
		return requestHandler.sendRequest(new HelpDeskRequest("POST", "/api/v3/cmdb/ci_types", new JSONObject().put("ci_type", ciType).toString(), null)); //NO I18N
	}
}
