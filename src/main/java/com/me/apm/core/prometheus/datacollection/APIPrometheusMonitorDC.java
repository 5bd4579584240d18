/*
 * Sends each named query straight to a Prometheus server over HTTP and returns a map from query
 * name to PrometheusQueryResult. Host, port, protocol, the optional Basic auth header and the
 * proxy settings are worked out once and reused for each request. Each response goes through the
 * interface's handleAPIResponse. Then the collector's own error keys can replace the result's key,
 * and any remaining key becomes a localized message with dcsuccess false. A failure outside the
 * per-query handling is logged, and the results gathered so far are returned.
 */
package com.me.apm.core.prometheus.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.google.gson.JsonParseException;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.me.apm.core.prometheus.model.Prometheus;
import com.me.apm.core.prometheus.model.PrometheusQueryResult;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class APIPrometheusMonitorDC implements PrometheusMonitorDC {

	private Prometheus prometheus;
	
	public APIPrometheusMonitorDC(Prometheus prometheus) {
		this.prometheus = prometheus;
	}
				
	@Override
	public HashMap<String, PrometheusQueryResult> getData(Map<String, String> queries) {

		return getData(queries, "/api/v1/query?query=");
	}

	@Override
	public HashMap<String, PrometheusQueryResult> getData(Map<String,String> queries, String subEndpoint) {
		HashMap<String, PrometheusQueryResult> dcResult = new HashMap<String, PrometheusQueryResult>();
		URLDatacollectorUtil urlDC = new URLDatacollectorUtil((AMLog.getLogLevel() == 4));
		try {
			String host = prometheus.getApiParams().getHost();
			int port = prometheus.getApiParams().getPort();
			String endpointUrl = prometheus.getApiParams().getUrl();
			String user = null, pwd = null;
			boolean isSslEnabled = "https".equals(prometheus.getApiParams().getProtocol());
			
			// With Basic auth on, the credentials go into a prebuilt Authorization header on the
			// shared collector, and user and pwd are also passed to each getData call; otherwise
			// both stay null.
			if(prometheus.getApiParams().isBasicAuth()) {
				user = prometheus.getApiParams().getUsername();
				pwd = prometheus.getApiParams().getPassword();
				
				String credentials = user + ":" + pwd;
				String encoding = Base64.getEncoder().encodeToString(credentials.getBytes()); 
					
				Map<String,String> headerMap = new HashMap<>();
				headerMap.put("Authorization", "Basic "+encoding);
				urlDC.setHeaders(headerMap);
			}
			
			// The proxy lookup depends only on the host, so it runs once and its properties serve
			// every query.
			Properties proxyProps = ProxyUtil.proxyCheck(host);
			boolean isProxyRequired = Boolean.parseBoolean(proxyProps.getProperty("isProxyRequired"));
			
			// The readiness endpoint returns plain text, so its body is not parsed as JSON
			boolean toParseResponse = !"/-/ready".equals(subEndpoint);
			
			// A bare "/" is dropped so the path avoids a double slash: "/" +
			// "/api/v1/query?query=" would give "//api/v1/query?query=".
			endpointUrl = "/".equals(endpointUrl) ? "" : endpointUrl;
				
			for(String queryName: queries.keySet()) {
				PrometheusQueryResult result = new PrometheusQueryResult();
				String url = endpointUrl + subEndpoint + EnterpriseUtil.encodeString(queries.get(queryName));
		
				HashMap<String, Object> apiResponse = urlDC.getData(host, port, isSslEnabled, user, pwd, url, isProxyRequired, proxyProps);
				// A missing or non-numeric response code throws here, and the outer catch then
				// ends the loop, so later queries get no entry in the returned map.
				int responseCode = Integer.parseInt((String) apiResponse.get("responsecode"));
				String response = (String) apiResponse.get("htmlresponse");
				
				
                try {
            		handleAPIResponse(responseCode, response, result, toParseResponse);
				} catch (JsonParseException e) {
					AMLog.debug("Prometheus Query Error : "+"{Name="+queryName+",Query="+queries.get(queryName)+",Error='"+response+"'" );
					e.printStackTrace();
					
                } catch (Exception e) {
					AMLog.debug("PrometheusSSHTool : Exception : "+e.getMessage());
				}
				
                // When the collector reports one of the listed error keys, it replaces whatever
                // key handleAPIResponse set, even a null one left by a 200.
                String errmsg = (String) apiResponse.get("error");
                if (errmsg != null) {
                    switch (errmsg) {
                        case "eum.dc.errorcode.5301":
                        case "eum.dc.errorcode.5401":
                        case "eum.dc.errorcode.5402":
                        case "eum.dc.errorcode.5306":
                        case "eum.dc.errorcode.5314":
                            result.setErrorMsg("am.addon.prometheus.dc.api.connection.failed");
                            break;
                    }
                }
				
                String errorKey = result.getErrorMsg();
                // Any error key, the 400 key included, turns dcsuccess false and is rendered with
                // the server URL and display name as message arguments.
                if (errorKey != null) {
                    result.setDcsuccess(false);
                    result.setI18nErrorMsg(FormatUtil.getString(errorKey, new String[]{prometheus.getServerUrl(), prometheus.getDisplayName()}));
                    result.setResponseCode(responseCode);
                }
                if("am.addon.prometheus.dc.unexpectederror".equals(result.getErrorMsg())) {
                    AMLog.debug("PrometheusAPITool : UnexpectedError :: QueryName : "+queryName+" :: Errorcode : "+result.getResponseCode()+ " :: response : "+response );
                }
                
                dcResult.put(queryName, result);
			}
		} catch (Exception e) {
			AMLog.debug("PrometheusAPITool : getData : Exception :: "+e.getMessage());
			e.printStackTrace();
		}
		
		return dcResult;
	}

}
