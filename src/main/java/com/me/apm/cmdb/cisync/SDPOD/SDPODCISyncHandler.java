/*
 * Pushes monitored resources to a cloud help desk as configuration items in one bulk upload, then
 * records which CI id each resource received. processData reads the eligible rows and groups them
 * by CI type into batches. It writes one JSON file per resource into the bulk data directory, plus
 * a list of the file names, then zips that directory and uploads the zip. The upload returns a job
 * id, which is saved to a file and polled by a timer thread every 30 seconds. Once the job
 * completes, the import history is read page by page and each successful resource id and CI id
 * pair replaces its row in AM_CMDB_CI.
 */
package com.me.apm.cmdb.cisync.SDPOD;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.cmdb.cisync.CISyncHandler;
import com.me.apm.cmdb.cisync.FieldsMetadata;
import com.me.apm.cmdb.cisync.TypeUtil;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.parser.HelpDeskConfParser;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.me.helpdesk.response.record.Record;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Holds no fields. Per-run state lives in locals, and the polling and history steps are static, so
 * they run on the timer thread without the instance.
 */
public class SDPODCISyncHandler implements CISyncHandler{
	
	//Fetches the eligible MOs for CI insertion, writes one json file per CI (processed in batches of at most 30 CIs per CI type)
    //Once all the files are created zip them and send it to SDPCloud account via 'Bulk Import API'
	@Override
	public void processData(long modTime, int masId) {
        PreparedStatement ps=null;
        try {
        	//Query for fetching the eligible MOs
        	ps=SDPODCISyncUtil.getQuery(modTime, 0L);
        	AMLog.logCiSync("SDPODCISyncHandler.processData() | Query to fetch eligible MOs: "+ps.toString());
        	// The statement is closed in createFilesForZipAPI's finally block, so it must not be
        	// used again here.
        	String zipFilePath = createFilesForZipAPI(ps);
        	if(zipFilePath != null) {
	        	//Process bulk API
	        	processZipAPI(zipFilePath);
        	} else {
        		AMLog.logCiSync("SDPODCISyncHandler.processData() | Zip file creation failed | Number of JSON files created may be zero or an exception might have occurred duirng files creation");
        	}
        }catch(Exception e){
        	// Only failures from building the query reach this point, because the later steps
        	// catch their own exceptions.
        	e.printStackTrace();
        }
	}
	
	/**
	 * Builds the JSON files from the result rows and returns the zip path. It returns null when no
	 * file was listed, zipping failed or any step threw. Rows of one APM_TYPE are expected to
	 * arrive together: a type that reappears after another type starts a fresh composite and
	 * batch.
	 */
	private String createFilesForZipAPI(PreparedStatement ps) {
    	String zipFilePath = null;
    	ResultSet rs=null;
        try{
            rs = AMConnectionPool.executeQuery(ps);
        	//resIdCIMap maps the resource id to its CI for the current batch
            String ciApmType=null,ciHdType=null;
            ConfigurationItemComposite ciComposite=null;
            Map<Long,ConfigurationItem> resIdCIMap = new HashMap<>();
            
            String prevCiName = null;
            Map<String,List<FieldsMetadata>> fieldsMetaData =null;
            // The directory is emptied first because zipFiles packs everything it finds there, so
            // files from an earlier run would otherwise be uploaded again.
            File dir = new File(HelpDeskConstants.BULK_DATA_DIRECTORY);
            if(dir.exists()) {
            	FileUtils.cleanDirectory(dir);
            } else {
            	dir.mkdir();
            }
            // Collects the names of the JSON files written, one per line, for files_list.txt.
            StringBuffer filesList = new StringBuffer();
            int countOfCis=0;//Each batch holds at most 30 CIs
            while(rs.next())
            {
                String currentCiType = rs.getString("APM_TYPE");
                // A new type flushes the pending batch of the previous type. Resetting ciApmType
                // makes the block below start the new type with the current row, so that row is
                // not lost.
                if(ciApmType!=null && !ciApmType.equals(currentCiType)){
                    SDPODCISyncUtil.addFieldsData(fieldsMetaData,resIdCIMap);
                    createJSONFilesForCiComposite(ciComposite, filesList);
                    ciApmType=null; prevCiName=null;
                }
                else if(ciApmType != null && ciApmType.equals(currentCiType)){
                    ConfigurationItem ci=SDPODCISyncUtil.getCI(rs.getString("CINAME"),rs.getString("MOTYPE"),ciHdType,rs.getLong("RESOURCEID"),rs.getLong("CIID"));
                    // A full batch is flushed before the current CI joins, and the current CI
                    // opens the next batch with a count of 1. For 65 rows of one type this gives
                    // batches of 30, 30 and 5.
                    if(countOfCis==30){
                    	SDPODCISyncUtil.addFieldsData(fieldsMetaData,resIdCIMap);
            			createJSONFilesForCiComposite(ciComposite, filesList);
            			
            			// The composite and map are reused across batches, so clearing them keeps
            			// already written CIs from being sent again.
            			ciComposite.getCis().clear(); resIdCIMap.clear();
            			countOfCis = 1;
            			ciComposite.add(ci);
            			resIdCIMap.put(rs.getLong("RESOURCEID"), ci);
                    }else{
                        ciComposite.add(ci);
                        countOfCis++;
                        resIdCIMap.put(rs.getLong("RESOURCEID"), ci);
                    }
                    // Only the name of the last non-renamed CI is compared, and case is ignored.
                    // Rows "db" then "DB" with resource 42 turn the second into "DB_42", and a
                    // third "db" is still compared against "db".
                    if(prevCiName.equalsIgnoreCase(ci.getCiName())){
                        String newCIName = ci.getCiName()+"_"+rs.getLong("RESOURCEID");
                        ci.setCiName(newCIName);
                        ci.addMandatoryField("NAME", newCIName);
                    } else {
                        prevCiName = ci.getCiName();
                    }
                }
                
                // Runs for the first row and for the row right after a type change.
                if(ciApmType==null){
                    //first CI of a CI type: create the composite and load the field metadata for the type
                    ciApmType = currentCiType;
                    ciHdType = rs.getString("HD_TYPE");
                    ciComposite=new ConfigurationItemComposite(ciHdType,HelpDeskConstants.Operation.add);
                    // Metadata is fetched once per type and reused for every batch of that type.
                    fieldsMetaData=SDPODCISyncUtil.getFieldsMetaInfo(ciApmType,ciHdType);
                    ConfigurationItem ci=SDPODCISyncUtil.getCI(rs.getString("CINAME"),rs.getString("MOTYPE"),ciHdType,rs.getLong("RESOURCEID"),rs.getLong("CIID"));
                    countOfCis=1;
                    ciComposite.add(ci);
                    // After a flush the map may still hold the previous type's CIs, so it is
                    // emptied before the first CI of the new type is put.
                    resIdCIMap.clear();
                    if(prevCiName != null && prevCiName.equalsIgnoreCase(ci.getCiName())){
                        String newCIName = ci.getCiName()+"_"+rs.getLong("RESOURCEID");
                        ci.setCiName(newCIName);
                        ci.addMandatoryField("NAME", newCIName);
                    } else {
                        prevCiName = ci.getCiName();
                    }
                    resIdCIMap.put(rs.getLong("RESOURCEID"), ci);
                }
            }
            // The loop flushes only on a type change or a full batch, so the last batch is written
            // here. With no rows, ciApmType stays null and nothing is flushed.
            if(ciApmType != null) {
            	SDPODCISyncUtil.addFieldsData(fieldsMetaData,resIdCIMap);
	            createJSONFilesForCiComposite(ciComposite,filesList);
            }
            if(filesList.length()>0) {
		        // The list file is written into the bulk directory, so it becomes one more entry
		        // in the zip.
		        updateFileList(filesList.toString());
		        filesList.setLength(0);
	        	AMLog.logCiSync("SDPODCISyncHandler.createFilesForZipAPI() | JSON Files created, going to ZIP them");
	            zipFilePath = zipFiles();
	            AMLog.logCiSync("SDPODCISyncHandler.createFilesForZipAPI() | Zipped the JSON files, File path: "+zipFilePath);
            }
        }catch(Exception e) {
        	e.printStackTrace();
        	AMLog.logCiSync("SDPODCISyncHandler.createFilesForZipAPI() | Exception occurred: "+e.getMessage());
        	return null;
        }finally {
        	// Runs on every path, including the early return, so the caller's statement is always
        	// closed here.
        	AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return zipFilePath;
	}
	
	/**
	 * Uploads the zip as a multipart request. On success it saves the returned job id to a file
	 * and starts polling.
	 */
	private void processZipAPI(String zipFilePath) {
		try {
			AMLog.logCiSync("SDPODCISyncHandler.processZipAPI() | SDPCloud ZIP File path: "+zipFilePath);
			ConfigurationItemComposite bulkApiComp = new ConfigurationItemComposite(null, HelpDeskConstants.Operation.zipUpload);
			bulkApiComp.setAttribute("FILE_PATH", zipFilePath);
			HelpDeskResponse bulkProcess = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler().sendMultiPartRequest(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getReqObjGenerator().getHDRequest(bulkApiComp));
			// Only the first record of the response decides the upload outcome.
			Record zipResponse = bulkProcess.getRecords().get(0);
			if(zipResponse.isRecordSuccess()) {
				String jobId = zipResponse.getAttribute("id").toString();
				AMLog.logCiSync("SDPODCISyncHandler.processZipAPI() | ZIP file uploaded | Job id received: "+jobId);
				File jobFile = new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE);
				jobFile.createNewFile();
				//Store the job id
				Writer output = new BufferedWriter(new FileWriter(HelpDeskConstants.SDPCLOUD_JOBID_FILE));
				output.append(jobId);
				output.close();
				AMLog.logCiSync("SDPODCISyncHandler.processZipAPI() | Job id file created | Starting the Poll job");
				// Polling runs on its own timer thread, so this call returns right after
				// scheduling.
				startPollJob(Long.parseLong(jobId));
		    } else {
		    	AMLog.logCiSync("SDPODCISyncHandler.processZipAPI() | Failed to upload ZIP file | Response received from SDP Cloud: "+bulkProcess.toString());
		    }
			// Cleanup runs whether or not the upload succeeded, so the next run starts from an
			// empty directory with no old zip.
			FileUtils.cleanDirectory(new File(HelpDeskConstants.BULK_DATA_DIRECTORY));
			new File(zipFilePath).delete();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs only the job id and returns once the timer is scheduled. Each tick asks the help desk
	 * for the job status.
	 */
	public static void startPollJob(final long jobId) {
		Timer jobStatusTimer = new Timer("SDPOD_ZIP_API");
		TimerTask jobStatusTask = new TimerTask() {
		    @Override
		    public void run() {
				// A new composite is built on each tick. After COMPLETED its operation is
				// switched, so the same JOB_ID attribute also drives the import history requests.
				ConfigurationItemComposite dummyComp = new ConfigurationItemComposite(null, HelpDeskConstants.Operation.zipPoll);
				dummyComp.setAttribute("JOB_ID", jobId);
				Record jobStatusRecord = null;
				try {
					jobStatusRecord = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler().sendRequest(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getReqObjGenerator().getHDRequest(dummyComp)).getRecords().get(0);
					if(jobStatusRecord.isRecordSuccess()) {
						String currentStatus = (String) jobStatusRecord.getAttribute(HelpDeskConstants.SDPODJsonKeys.status.toString());
						AMLog.logCiSync("SDPODCISyncHandler.startPollJob() | TimerTask | Current status of ZIP upload task(id: "+jobId+") is "+currentStatus);
						// Any status other than COMPLETED is only logged, and the next tick asks
						// again.
						if(HelpDeskConstants.SDPODResponseValues.COMPLETED.toString().equals(currentStatus)) {
							//Get the import history and populate the DB accordingly
							dummyComp.setOperation(HelpDeskConstants.Operation.zipImportHistory);
							SDPODCISyncHandler.getImportHistoryAndUpdate(dummyComp);
							// Cancelling the timer ends its thread along with this task
							jobStatusTimer.cancel();
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The first poll runs after 10 seconds, then every 30 seconds. The timer is cancelled
		// only when the status is COMPLETED, so failed requests or any other status keep it
		// polling.
		jobStatusTimer.scheduleAtFixedRate(jobStatusTask, 10*1000, 30*1000);
		AMLog.logCiSync("SDPODCISyncHandler.startPollJob() | Timer task scheduled | Current time " + new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Reads the import history in pages of 100 starting at index 1 (1, 101, 201 and so on) while
	 * has_more_rows is true. A page is retried up to three times in a row.
	 */
	private static void getImportHistoryAndUpdate(ConfigurationItemComposite dummyComp) {
		int startIndex = 1, failedTries = 0;
		boolean hasMoreRows = false, needRetry = false;
		PreparedStatement deleteStmt = null, insertStmt = null;
		AMLog.logCiSync("SDPODCISyncHandler.getImportHistoryAndUpdate() | Going to fetch import history from SDP Cloud");
		do {
			dummyComp.setAttribute(HelpDeskConstants.SDPODJsonKeys.start_index.toString(), startIndex);
			try {
				HelpDeskResponse hdResponse = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getRequestHandler().sendRequest(HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getReqObjGenerator().getHDRequest(dummyComp));
				// A 404 or 401 status counts as a failed try. The third consecutive failure ends
				// the loop with needRetry still set.
				if(hdResponse.getStatusCode() == 404 || hdResponse.getStatusCode() == 401) {
					needRetry = true;
					if(++failedTries == 3) {
						break;
					}
					// In a do-while, continue jumps to the loop condition. needRetry keeps the
					// loop running, and skipping the index step makes it request the same page
					// again after the one-minute wait.
					Thread.sleep(60*1000);
					//retry the same page
					continue;
				} else {
					needRetry = false;
					Record record = hdResponse.getRecords().get(0);
					List<Record> recordList = (List<Record>) record.getAttribute(HelpDeskConstants.SDPODCIJsonKeys.import_history.toString());
					hasMoreRows = (boolean) ((Record)record.getAttribute(HelpDeskConstants.SDPODJsonKeys.list_info.toString())).getAttribute(HelpDeskConstants.SDPODJsonKeys.has_more_rows.toString());
					// Each page gets its own statements, which the finally block closes at the end
					// of the iteration.
					deleteStmt = AMConnectionPool.getPreparedStatement("DELETE FROM AM_CMDB_CI WHERE RESOURCEID=?");
					insertStmt = AMConnectionPool.getPreparedStatement("INSERT INTO AM_CMDB_CI (RESOURCEID, CIID) VALUES(?,?)");
					for(Record ci : recordList) {
						String ciResponseStatus = (String) ci.getAttribute(HelpDeskConstants.SDPODJsonKeys.response_status.toString());
						// response_status arrives as JSON text and is parsed to read its status.
						// Only entries whose status equals success are stored.
						if(HelpDeskConstants.SDPODResponseValues.success.toString().equals(new JSONObject(ciResponseStatus).getString(HelpDeskConstants.SDPODJsonKeys.status.toString()))) {
							// identifier_value is taken as the resource id and entity_id as the CI
							// id, both parsed from their string form.
							long resId = Long.parseLong(ci.getAttribute(HelpDeskConstants.SDPODCIJsonKeys.identifier_value.toString()).toString()), ciId = Long.parseLong(ci.getAttribute(HelpDeskConstants.SDPODCIJsonKeys.entity_id.toString()).toString());
							deleteStmt.setLong(1, resId);
							deleteStmt.addBatch();
							insertStmt.setLong(1, resId);
							insertStmt.setLong(2, ciId);
							insertStmt.addBatch();
						} else {
							AMLog.logCiSync("SDPODCISyncHandler.getImportHistoryAndUpdate() | Unable to add a CI, Record: "+ci.toString());
						}
					}
					// Deletes run before inserts, so each stored resource ends up with one row
					// holding the new CI id.
					deleteStmt.executeBatch();
					insertStmt.executeBatch();
					// Resetting the count after a stored page means the three-try limit counts
					// consecutive failures on one page.
					failedTries = 0;
				}
			}catch(Exception e) {
				// Parse, database and request errors count toward the same three-try limit as 404
				// and 401.
				e.printStackTrace();
				needRetry = true;
				if(++failedTries == 3) {
					break;
				}
				//retry the same page
				continue;
			}finally {
				AMConnectionPool.closePreparedStatement(deleteStmt);
				AMConnectionPool.closePreparedStatement(insertStmt);
			}
			// Only reached after a page was stored, and the step is always 100.
			startIndex = startIndex + 100;
		} while (hasMoreRows || needRetry);
		if(needRetry) {
			// A page failed three times in a row: the job id file is kept, so the import history can be fetched later
			AMLog.logCiSync("SDPODCISyncHandler.getImportHistoryAndUpdate() | Import history of the page from "+startIndex+" could not be fetched or stored, stopping");
			return;
		}
		AMLog.logCiSync("SDPODCISyncHandler.getImportHistoryAndUpdate() | Import history process completed");
		// The job id file is removed only after every page was stored.
		new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE).delete();
	}

	/**
	 * Registers the composite's CI type with the help desk. Only if that returns status 200 does
	 * it write one JSON file per resource id from the generated requests; otherwise the batch
	 * produces no files.
	 */
	private void createJSONFilesForCiComposite(ConfigurationItemComposite ciComposite, StringBuffer filesList) throws Exception {
        //creates add/update request object for each ci and builds the json input data for each add/update request. the json can be
        //retrieved from the request object using getInputData()
        ConfigurationItemType ciTypeObj = TypeUtil.getConfigurationItemType(ciComposite.getCiType());
        // Stored on the composite before the requests are built from it.
        ciComposite.setAttribute("CI_TYPE_OBJ", ciTypeObj);
        HelpDeskResponse typeHandlerResponse = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getCITypeHandler().addConfigurationItemType(ciTypeObj);
        if(typeHandlerResponse.getStatusCode() == 200) {
	        Map<Long, HelpDeskRequest> listOfRequests = HelpDeskConfParser.getHelpDesk().getHelpDeskFactory().getCIHandler().getHelpDeskRequest(ciComposite);
	        Iterator<Long> itr = listOfRequests.keySet().iterator();
	        while(itr.hasNext())
	        {
	        	long resId=itr.next();
	        	// Files are named by resource id, so a resource that appears twice in a run
	        	// overwrites its earlier file.
	        	String filePath = HelpDeskConstants.BULK_DATA_DIRECTORY+File.separator+resId+".json";
	        	JSONObject inputData = new JSONObject(listOfRequests.get(resId).getInputData());
	        	// Each request body gets a meta.entity entry set to the type's API plural name,
	        	// which tells the bulk import what entity the file is for.
	        	inputData.put(HelpDeskConstants.SDPODCIJsonKeys.meta.toString(), new JSONObject().put(HelpDeskConstants.SDPODCIJsonKeys.entity.toString(), ciTypeObj.getCiTypeFields().get(HelpDeskConstants.SDPCloudCITypeField.api_plural_name)));
	        	createJSONFile(filePath, inputData);
	        	// The name is listed even if createJSONFile failed, because that method only
	        	// prints its errors.
	        	filesList.append(resId).append(".json").append("\n");
	        }
        } else {
        	AMLog.logCiSync("SDPODCISyncHandler.createJSONFilesForCiComposite() | Couldn't add/update configuration item type, hence skipping file creation process for CI Type : "+ciComposite.getCiType());
        }
	}
	
	/**
	 * Packs every file of the bulk directory as a flat entry in APM_CMDB.zip, replacing any
	 * earlier zip, and returns its absolute path. It returns null when the directory is empty or
	 * writing fails.
	 */
	private String zipFiles() {
		File zipFileDirectory = new File(HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY);
		if(!zipFileDirectory.exists()) {
			zipFileDirectory.mkdir();
		}
		File zip = new File(HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY + File.separator + "APM_CMDB.zip");
		ZipOutputStream zipOut = null;
		try {
			if(zip.exists()) {
				zip.delete();
			}
			zip.createNewFile();
			zipOut = new ZipOutputStream(new FileOutputStream(zip));
			// listFiles returns null if the directory cannot be read. Reading its length then
			// throws, and the catch returns null.
			File[] files = new File(HelpDeskConstants.BULK_DATA_DIRECTORY).listFiles();
			int filesCount = files.length;
			AMLog.logCiSync("SDPODCISyncHandler.zipFiles() | Number of files created: "+filesCount);
			// The finally block still closes the stream, leaving an empty zip on disk while null
			// is returned.
			if(filesCount == 0) {
				return null;
			}
			for(File file : files) {
				zipOut.putNextEntry(new ZipEntry(file.getName()));
				byte[] bytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
				zipOut.write(bytes, 0, bytes.length);
				zipOut.closeEntry();
			}
		}catch(Exception e) {
			e.printStackTrace();
			AMLog.logCiSync("SDPODCISyncHandler.zipFiles() | Exception occurred while creating ZIP file | Exception: "+e.getMessage());
			return null;
		}finally {
			if(zipOut != null) {
				try {
					// Closing writes the zip's central directory, so the returned path points to a
					// complete archive only after this runs.
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		return zip.getAbsolutePath();
	}

	/**
	 * Writes the JSON text to the path, replacing any existing content. IO errors are printed, not
	 * thrown.
	 */
	private void createJSONFile(String path, JSONObject inputData) {
		File file =null;
		FileWriter fileWriter=null;
		try {
			file = new File(path);
			file.createNewFile();
			fileWriter=new FileWriter(file);
			fileWriter.write(inputData.toString());
			// The finally block closes the writer a second time, which FileWriter allows.
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fileWriter!=null){
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Overwrites files_list.txt in the bulk directory with the given text. IO errors are printed,
	 * not thrown.
	 */
	private void updateFileList(String data){
		FileWriter writer = null;
		try {
			String filePath = HelpDeskConstants.BULK_DATA_DIRECTORY + File.separator + "files_list.txt";
			File listFile = new File(filePath);
			if(!listFile.exists()){
				listFile.createNewFile();
			}
			writer = new FileWriter(new File(filePath));
			writer.write(data);
			writer.close();
		}catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
