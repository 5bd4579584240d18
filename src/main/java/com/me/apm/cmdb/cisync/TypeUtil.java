package com.me.apm.cmdb.cisync;

import com.me.helpdesk.constants.HelpDeskConstants.SDPCloudCITypeField;
import com.me.helpdesk.object.ConfigurationItemType;

public class TypeUtil {

	// The CI type of the given name; its CIs are addressed by the plural of the name
	public static ConfigurationItemType getConfigurationItemType(String ciType) {
		ConfigurationItemType ciTypeObj = new ConfigurationItemType();
		ciTypeObj.getCiTypeFields().put(SDPCloudCITypeField.name, ciType);
		ciTypeObj.getCiTypeFields().put(SDPCloudCITypeField.api_plural_name, ciType + "s");
		return ciTypeObj;
	}
}
