package com.me.helpdesk.request;

import com.me.helpdesk.constants.HelpDeskConstants.SDPCloudCITypeField;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODJsonKeys;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;

import org.json.JSONObject;

/**
 * Builds the request of a composite's operation.
 */
public class RequestObjectGenerator {

	public HelpDeskRequest getHDRequest(ConfigurationItemComposite composite) {
		return switch (composite.getOperation()) {
		case add -> {
			// CIs are added one per request, so an add composite holds one CI
			ConfigurationItemType ciTypeObj = (ConfigurationItemType) composite.getAttribute("CI_TYPE_OBJ");
			yield new HelpDeskRequest("POST", "/api/v3/cmdb/" + ciTypeObj.getCiTypeFields().get(SDPCloudCITypeField.api_plural_name), new JSONObject().put(composite.getCiType(), composite.getCis().get(0).getFields()).toString(), null); //NO I18N
		}
		case zipUpload -> new HelpDeskRequest("POST", "/api/v3/cmdb/import", null, (String) composite.getAttribute("FILE_PATH")); //NO I18N
		case zipPoll -> new HelpDeskRequest("GET", "/api/v3/cmdb/import/" + composite.getAttribute("JOB_ID"), null, null); //NO I18N
		case zipImportHistory -> {
			JSONObject listInfo = new JSONObject().put(SDPODJsonKeys.start_index.toString(), composite.getAttribute(SDPODJsonKeys.start_index.toString()));
			yield new HelpDeskRequest("GET", "/api/v3/cmdb/import/" + composite.getAttribute("JOB_ID") + "/history", new JSONObject().put(SDPODJsonKeys.list_info.toString(), listInfo).toString(), null); //NO I18N
		}
		};
	}
}
