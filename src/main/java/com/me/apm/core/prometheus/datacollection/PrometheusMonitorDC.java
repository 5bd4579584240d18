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
	 * keep the parsed body. Callers set 400 back to false because it carries an error key.
	 */
	public default void handleAPIResponse(int responseCode, String response, PrometheusQueryResult result, boolean toParse) throws JsonParseException, Exception {
	    result.setResponseCode(responseCode);
	    if(responseCode == 200) {
	        result.setDcsuccess(true);
	        if(toParse) {
	            // A body that is valid JSON but not an object throws ClassCastException, not
	            // JsonParseException.
	            JsonObject jsonResp = (JsonObject) new JsonParser().parse(response);
	        	result.setJsonResponse(jsonResp);	            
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
