/*
 * Gathers what a sync sends to the service desk. getQuery yields the statement whose rows name
 * each monitor with its type pair and CI id, and each row becomes a ConfigurationItem through
 * getCI. For a batch of those items keyed by resource id, getFieldsMetaInfo tells which columns of
 * which tables fill the CI fields of the batch's type pair, and addFieldsData reads those columns
 * into the items. All statements run on the shared AMConnectionPool connection.
 */
package com.me.apm.cmdb.cisync.SDPOD;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.me.apm.cmdb.cisync.FieldsMetadata;
import com.me.helpdesk.object.ConfigurationItem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDPODCISyncUtil {

	/**
	 * The monitors of a mapped type changed at or after modTime (AM_ManagedObject.MODIFIEDTIME),
	 * with their CI id (0 when not yet synced), of every server: masId is not read. Rows are
	 * grouped by APM_TYPE with equal CI names (ignoring case) adjacent.
	 */
	public static PreparedStatement getQuery(long modTime, long masId) throws Exception {
		// The inner join drops types with no mapping and repeats a monitor once for each HD_TYPE
		// its type maps to. The LEFT JOIN keeps monitors with no AM_CMDB_CI row. CINAME falls back
		// from DISPLAYNAME to RESOURCENAME to ''.
		String query = "SELECT m.APM_TYPE, m.HD_TYPE, COALESCE(mo.DISPLAYNAME, mo.RESOURCENAME, '') AS CINAME, mo.TYPE AS MOTYPE, mo.RESOURCEID, ci.CIID" //NO I18N
				+ " FROM AM_ManagedObject mo JOIN AM_CMDB_CITYPE_MAPPING m ON m.APM_TYPE = mo.TYPE LEFT JOIN AM_CMDB_CI ci ON ci.RESOURCEID = mo.RESOURCEID" //NO I18N
				+ " WHERE mo.MODIFIEDTIME >= ?" //NO I18N
				+ " ORDER BY m.APM_TYPE, LOWER(COALESCE(mo.DISPLAYNAME, mo.RESOURCENAME, '')), mo.RESOURCEID"; //NO I18N
		// The caller owns the statement and must execute and close it.
		PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
		// Rows with a NULL MODIFIEDTIME never match, even for modTime 0.
		ps.setLong(1, modTime);
		return ps;
	}

	// The fields of the CI type keyed by the table that holds their values
	public static Map<String, List<FieldsMetadata>> getFieldsMetaInfo(String apmType, String hdType) throws Exception {
		Map<String, List<FieldsMetadata>> fieldsMetaData = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT TABLENAME, COLUMNNAME, HD_FIELD FROM AM_CMDB_FIELDS_MAPPING WHERE APM_TYPE = ? AND HD_TYPE = ?"); //NO I18N
			ps.setString(1, apmType);
			ps.setString(2, hdType);
			rs = AMConnectionPool.executeQuery(ps);
			while (rs.next()) {
				// Rows of one TABLENAME collect into one list, so addFieldsData reads each table
				// once; e.g. columns c1 and c2 of AM_X give {AM_X=[c1, c2]}, and no rows give an
				// empty map.
				fieldsMetaData.computeIfAbsent(rs.getString("TABLENAME"), table -> new ArrayList<>()).add(new FieldsMetadata(rs.getString("COLUMNNAME"), rs.getString("HD_FIELD")));
			}
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return fieldsMetaData;
	}

	// Reads each table's columns for the batch's resources and sets them as the CIs' fields
	public static void addFieldsData(Map<String, List<FieldsMetadata>> fieldsMetaData, Map<Long, ConfigurationItem> resIdCIMap) throws Exception {
		for (Map.Entry<String, List<FieldsMetadata>> table : fieldsMetaData.entrySet()) {
			// RESOURCEID is selected first so that each row read back can be matched to its CI.
			StringBuilder columns = new StringBuilder("RESOURCEID"); //NO I18N
			for (FieldsMetadata field : table.getValue()) {
				columns.append(", ").append(field.getColumnName());
			}
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				// There is one placeholder per CI, so resIdCIMap must not be empty: with no ids
				// the clause would be IN ().
				ps = AMConnectionPool.getPreparedStatement("SELECT " + columns + " FROM " + table.getKey() + " WHERE RESOURCEID IN (" + DBQueryUtil.getQuestionMarkForIN(resIdCIMap.size()) + ")"); //NO I18N
				int index = 1;
				// Ids are bound in the map's key order, one per placeholder, starting at 1.
				for (long resId : resIdCIMap.keySet()) {
					ps.setLong(index++, resId);
				}
				rs = AMConnectionPool.executeQuery(ps);
				while (rs.next()) {
					// Every RESOURCEID read back was bound above, so a CI is always found. Several
					// rows for one resource overwrite its fields, and the last row read wins.
					ConfigurationItem ci = resIdCIMap.get(rs.getLong("RESOURCEID"));
					for (FieldsMetadata field : table.getValue()) {
						// getString gives null for SQL NULL, so such a field is stored with a null
						// value.
						ci.getFields().put(field.getFieldName(), rs.getString(field.getColumnName()));
					}
				}
			} finally {
				AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
			}
		}
	}

	// A CI of a synced monitor carries the id it was given, so that it is imported onto that CI
	public static ConfigurationItem getCI(String ciName, String moType, String hdType, long resId, long ciId) {
		ConfigurationItem ci = new ConfigurationItem(resId);
		ci.setCiName(ciName);
		// The name goes both onto the CI and into its mandatory NAME field.
		ci.addMandatoryField("NAME", ciName);
		// ciId is 0 when the monitor had no AM_CMDB_CI row, and then no "id" is added.
		if (ciId > 0) {
			ci.getFields().put("id", String.valueOf(ciId));
		}
		return ci;
	}
}
