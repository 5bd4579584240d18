/*
 * An immutable pair: SDPODCISyncUtil groups these by table, selects columnName from that table and
 * puts the value into the CI under fieldName.
 */
package com.me.apm.cmdb.cisync;

/**
 * A CI field and the column (of a table keyed by RESOURCEID) that fills it.
 */
public class FieldsMetadata {

	private final String columnName;
	private final String fieldName;

	public FieldsMetadata(String columnName, String fieldName) {
		this.columnName = columnName;
		this.fieldName = fieldName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
