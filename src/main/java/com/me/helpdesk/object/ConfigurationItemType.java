package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants.SDPCloudCITypeField;

import java.util.EnumMap;
import java.util.Map;

public class ConfigurationItemType {

	private final Map<SDPCloudCITypeField, Object> ciTypeFields = new EnumMap<>(SDPCloudCITypeField.class);

	public Map<SDPCloudCITypeField, Object> getCiTypeFields() {
		return ciTypeFields;
	}
}
