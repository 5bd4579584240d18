package com.me.apm.core.prometheus.datacollection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.me.apm.core.prometheus.model.PrometheusQueryResult;

import java.util.HashMap;
import java.util.Map;

public interface PrometheusMonitorDC {
	public HashMap<String, PrometheusQueryResult> getData(Map<String, String> queries);
	public HashMap<String, PrometheusQueryResult> getData(Map<String, String> queries, String subEndpoint);
	
	/**
	 * Records the status and maps it to a message key. Only 200 and 400 set dcsuccess true and
	 * keep the parsed body. Callers set dcsuccess back to false for any error key: the 400 key, or
	 * the unexpected-error key of a 200 body that is not a JSON object.
	 */
	public default void handleAPIResponse(int responseCode, String response, PrometheusQueryResult result, boolean toParse) throws JsonParseException, Exception {
	    result.setResponseCode(responseCode);
	    if(responseCode == 200) {
	        result.setDcsuccess(true);
	        if(toParse) {
	            // The key stands until the body has been read as a JSON object, so a body that is not
	            // one (JsonParseException, or ClassCastException for valid JSON of another kind) fails.
	            result.setErrorMsg("am.addon.prometheus.dc.unexpectederror");
	            JsonObject jsonResp = (JsonObject) new JsonParser().parse(response);
	        	result.setJsonResponse(jsonResp);	            
	            result.setErrorMsg(null);
	        }
	    } else if (responseCode == 400){
            result.setDcsuccess(true);
            result.setErrorMsg("am.addon.prometheus.dc.api.status.400");
            if(toParse) {
            	JsonObject jsonResp = (JsonObject) new JsonParser().parse(response);
	        	result.setJsonResponse(jsonResp);	
            }
        } else if (responseCode == 401){
            result.setErrorMsg("am.addon.prometheus.dc.api.status.401");
        } else if (responseCode == 404){
            result.setErrorMsg("am.addon.prometheus.dc.api.status.404");
        } else if (responseCode == 500){
            result.setErrorMsg("eum.dc.errorcode.5405");
        } else if (responseCode == 503){
            result.setErrorMsg("eum.dc.errorcode.5415");
        } else if (responseCode == 615){
            result.setErrorMsg("am.addon.prometheus.dc.api.status.615");
        }
        else {
            result.setErrorMsg("am.addon.prometheus.dc.unexpectederror");
        }
	    
	}
}
