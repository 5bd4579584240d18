package com.me.apm.cmdb.cisync;

/**
 * Sends the server's monitors to a service desk as configuration items (CIs).
 */
public interface CISyncHandler {

	// modTime: monitors changed at or after this time (ms) are sent, 0 sends all; masId: the server's id
	void processData(long modTime, int masId);
}
