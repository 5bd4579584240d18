package com.me.helpdesk;

import com.me.helpdesk.factory.HelpDeskFactory;

/**
 * The service desk named in the settings.
 */
public class HelpDesk {

	private final HelpDeskFactory helpDeskFactory;

	public HelpDesk(String url, String authToken) {
		helpDeskFactory = new HelpDeskFactory(url, authToken);
	}

	public HelpDeskFactory getHelpDeskFactory() {
		return helpDeskFactory;
	}
}
