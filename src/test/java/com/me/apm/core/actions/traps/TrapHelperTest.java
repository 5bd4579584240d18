/*
 * Checks that TrapHelper turns v1, v2 and v3 into their global config keys and rejects any other
 * version, and that saving a status sets the matching Constants field to enable or disable.
 */
package com.me.apm.core.actions.traps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.appmanager.util.Constants;
import com.me.apm.core.actions.traps.response.TrapErrorCode;

import org.junit.jupiter.api.Test;

class TrapHelperTest {

	@Test
	void configKeyOfEachVersionAndInvalidVersions() {
		assertEquals("globalv1trap", TrapHelper.getConfigKeyForGlobalTrapActionStatus("v1"));
		assertEquals("globalv2trap", TrapHelper.getConfigKeyForGlobalTrapActionStatus("v2"));
		assertEquals("globalv3trap", TrapHelper.getConfigKeyForGlobalTrapActionStatus("v3"));
		// Matching is case sensitive: V1 fails just as v4 does, and null gives the same
		// TrapException, whose error info carries the rejected version, null included.
		for (String version : new String[] {"v4", "V1", null}) {
			TrapException e = assertThrows(TrapException.class, () -> TrapHelper.getConfigKeyForGlobalTrapActionStatus(version));
			assertSame(TrapErrorCode.INVALID_TRAP_VERSION, e.getErrorCode());
			assertEquals(version, e.getErrorCode().getInfo().get("version"));
		}
	}

	@Test
	void statusOfEachVersionIsCached() {
		// The Constants fields are static, so the values set here stay visible to later tests in
		// the same JVM.
		TrapHelper.saveTrapActionStatusInCache("v1", true);
		TrapHelper.saveTrapActionStatusInCache("v2", false);
		TrapHelper.saveTrapActionStatusInCache("v3", true);
		assertEquals("enable", Constants.globalV1Trap);
		assertEquals("disable", Constants.globalV2Trap);
		assertEquals("enable", Constants.globalV3Trap);
		// An unknown version throws nothing and leaves the stored v1 and v3 values as they were.
		TrapHelper.saveTrapActionStatusInCache("v5", false);
		assertEquals("enable", Constants.globalV1Trap);
		assertEquals("enable", Constants.globalV3Trap);
	}
}
