/*
 * Looks up one monitor's display name by resource id on the shared AMConnectionPool connection.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

	public static String getDisplaynameforResourceID(String resourceId) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT DISPLAYNAME FROM AM_ManagedObject WHERE RESOURCEID = ?"); //NO I18N
			// resourceId must be numeric text, else NumberFormatException is thrown before the
			// query runs; the finally still closes the statement.
			ps.setLong(1, Long.parseLong(resourceId));
			rs = AMConnectionPool.executeQuery(ps);
			// No matching row gives null, and so does a NULL DISPLAYNAME.
			return rs.next() ? rs.getString("DISPLAYNAME") : null;
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
	}
}
