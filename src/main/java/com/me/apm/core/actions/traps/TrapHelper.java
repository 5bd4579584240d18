/*
 * Maps trap versions "v1", "v2" and "v3" to their global trap status config key, and caches that
 * status as "enable" or "disable" through Constants.
 */
package com.me.apm.core.actions.traps;

import com.adventnet.appmanager.util.Constants;
import com.me.apm.core.actions.traps.response.TrapErrorCode;

public class TrapHelper {
	
	public static String getConfigKeyForGlobalTrapActionStatus(String version) {
		if (version == null) {
			// Checked first because switching on a null String throws NullPointerException.
			throw new TrapException(TrapErrorCode.INVALID_TRAP_VERSION.setInfo("version", version));
		}

		switch (version) {
		case "v1":
			return "globalv1trap";
		case "v2":
			return "globalv2trap";
		case "v3":
			return "globalv3trap";
		default:
			throw new TrapException(TrapErrorCode.INVALID_TRAP_VERSION.setInfo("version", version));
		}
	}

	public static void saveTrapActionStatusInCache(String version, boolean status) {
		String isEnabled = "disable";
		if (status) {
			isEnabled = "enable";
		}
		switch (version) {
		case "v1":
			Constants.setGlobalV1Trap(isEnabled);
			break;
		case "v2":
			Constants.setGlobalV2Trap(isEnabled);
			break;
		case "v3":
			Constants.setGlobalV3Trap(isEnabled);
			break;
		// Unknown versions leave the cache unchanged; a null version throws NullPointerException
		// at the switch.
		default:
			break;
		}
	}
}
