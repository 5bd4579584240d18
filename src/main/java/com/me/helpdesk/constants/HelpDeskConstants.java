package com.me.helpdesk.constants;

import java.io.File;

public class HelpDeskConstants {

	private static final String WORKING_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + "working" + File.separator; //NO I18N

	// The CI files and files_list.txt of a bulk import, the zip of them, and the id of the import job being polled
	public static final String BULK_DATA_DIRECTORY = WORKING_DIRECTORY + "cmdb_bulkdata"; //NO I18N
	public static final String SDPCLOUD_ZIP_FILE_DIRECTORY = WORKING_DIRECTORY + "cmdb_zip"; //NO I18N
	public static final String SDPCLOUD_JOBID_FILE = WORKING_DIRECTORY + "cmdb_jobid.txt"; //NO I18N

	public enum Operation {
		add, zipUpload, zipPoll, zipImportHistory
	}

	public enum SDPODJsonKeys {
		status, start_index, list_info, has_more_rows, response_status
	}

	public enum SDPODResponseValues {
		COMPLETED, success
	}

	public enum SDPODCIJsonKeys {
		import_history, identifier_value, entity_id, meta, entity
	}

	public enum SDPCloudCITypeField {
		name, api_plural_name
	}
}
