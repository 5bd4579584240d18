package com.me.helpdesk.parser;

import com.me.helpdesk.HelpDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class HelpDeskConfParser {

	// The service desk of conf/helpdesk.properties: url (scheme, host and port) and authtoken
	public static HelpDesk getHelpDesk() throws Exception {
		Properties helpDeskProps = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + "conf" + File.separator + "helpdesk.properties")) { //NO I18N
			helpDeskProps.load(in);
		}
		return new HelpDesk(helpDeskProps.getProperty("url"), helpDeskProps.getProperty("authtoken"));
	}
}
