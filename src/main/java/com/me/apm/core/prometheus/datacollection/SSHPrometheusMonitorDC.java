/*
 * Runs the queries with curl on a remote host reached over SSH, so the Prometheus API is called
 * from that host instead of from this process. One curl command is built per query, and all of
 * them run in a single doAndGetResult batch keyed by command text. Each query finds its output
 * again through the map from query name to command. When a command has no output, the batch's
 * ErrorMsg is matched against known SSH failures. Otherwise curl's own error text is checked, and
 * failing that, the last output line gives the HTTP status and the first line the body for
 * handleAPIResponse. Outcomes are stored as message keys plus localized text on each result.
 */
package com.me.apm.core.prometheus.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.CLIPerformDataCollectionIfcImpl;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.google.gson.JsonParseException;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.me.apm.core.prometheus.model.Prometheus;
import com.me.apm.core.prometheus.model.PrometheusQueryResult;

import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class SSHPrometheusMonitorDC implements PrometheusMonitorDC {
	
	private Prometheus prometheus;
		
	public SSHPrometheusMonitorDC(Prometheus prometheus) {
		this.prometheus = prometheus;
	}

	@Override
	public HashMap<String, PrometheusQueryResult> getData(Map<String, String> queries) {
		return getData(queries, "/api/v1/query?query=");
	}

	@Override
	public HashMap<String, PrometheusQueryResult> getData(Map<String,String> queries, String subEndpoint) {
		HashMap<String, PrometheusQueryResult> dcResult = new HashMap<>();
		Map<String, String> sshCommands = new HashMap<>();
		// Keyed by the command string, so two queries with identical text share one entry, and
		// sshCommands points both names at the same output.
		Hashtable<String, Vector<String>> commandsList = new Hashtable<String, Vector<String>>();
		
		try {
			String host = prometheus.getApiParams().getHost();
			int port = prometheus.getApiParams().getPort();
			String username = prometheus.getApiParams().getUsername();
			String password = prometheus.getApiParams().getPassword();
			boolean isBasicAuthEnabled = prometheus.getApiParams().isBasicAuth();
			boolean isSslEnabled = "https".equals(prometheus.getApiParams().getProtocol());
			
			Properties cliProps = getSSHProperties(prometheus);
			
			String endpointUrl = prometheus.getApiParams().getUrl();
			endpointUrl = "/".equals(endpointUrl) ? "" : endpointUrl;
			// The full URL is built here because curl runs on the SSH host, which resolves and
			// connects to the Prometheus host itself.
			String url = URLDatacollectorUtil.getCompleteUrl(host, port, isSslEnabled, endpointUrl + subEndpoint);
			// The readiness endpoint returns plain text, so its body is not parsed as JSON
			boolean toParseResponse = !"/-/ready".equals(subEndpoint);
			
			for(String key: queries.keySet()) {
				String curl = getCurlCmd(queries.get(key), url, isBasicAuthEnabled, username, password);
				commandsList.put(curl, new Vector<>());
				
				sshCommands.put(key, curl);
			}
			CLIPerformDataCollectionIfcImpl cliDC = new CLIPerformDataCollectionIfcImpl();
			cliDC.initialize(cliProps);
			Hashtable<?, ?> cliCommandsResult = cliDC.doAndGetResult(cliProps, commandsList);
					
			for(String queryName: queries.keySet()) {
				PrometheusQueryResult result = new PrometheusQueryResult();
				try {
					String cliResultStr;
					// A null lookup means this command produced no output. The batch-level
					// ErrorMsg is then read, and if it is absent String.valueOf yields the text
					// "null", which reaches the final else branch.
					Vector<?> cliResult = (Vector<?>) cliCommandsResult.get(sshCommands.get(queryName));
					if(cliResult == null) {
						String sshError = String.valueOf(cliCommandsResult.get("ErrorMsg"));
						if("Login Parameter incorrect".equalsIgnoreCase(sshError) || sshError.contains("Assertion failed")
								|| sshError.contains("problem creating RSA private key") || sshError.contains("A suitable key format could not be found!")) {
							result.setErrorMsg("am.addon.prometheus.dc.ssh.invalid.logincredentials");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.invalid.logincredentials", new String[] {prometheus.getSshParams().getSshHost(), prometheus.getDisplayName()}));
							// Assertion and RSA key errors override the credential key set just
							// above with the passphrase key. The other two matches keep the
							// credential key.
							if(sshError.contains("Assertion failed") || sshError.contains("problem creating RSA private key")) {
								result.setErrorMsg("am.webclient.discovery.host.invalid.passphrase.text");
								result.setI18nErrorMsg(FormatUtil.getString("am.webclient.discovery.host.invalid.passphrase.text"));
							}
						}else if("UnknownHostException".equalsIgnoreCase(sshError)){
							result.setErrorMsg("am.webclient.jdk15.unknownhosterror.text");
							result.setI18nErrorMsg(FormatUtil.getString("am.webclient.jdk15.unknownhosterror.text", new String[] {prometheus.getSshParams().getSshHost()}));
						}else if(sshError.contains("Connection timed out")) {
							result.setErrorMsg("am.addon.prometheus.dc.ssh.connection.timeout");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.connection.timeout", new String[] {prometheus.getSshParams().getSshHost(), prometheus.getDisplayName()}));
						}else if(sshError.contains("Connection refused: connect")) {
							result.setErrorMsg("am.addon.prometheus.dc.ssh.connection.refused");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.connection.refused", new String[] {prometheus.getSshParams().getSshHost(), prometheus.getDisplayName()}));
						}else {
							// Unrecognized SSH error text is stored as is, as both the key and the
							// displayed message.
							result.setErrorMsg(sshError);
							result.setI18nErrorMsg(sshError);
						}
						dcResult.put(queryName, result);
						// Skips the shared put below, since this result is already stored.
						continue;
					} else {
						// Vector.toString gives text like "[line1, line2]", which is used only for
						// the substring checks below.
						cliResultStr = cliResult.toString();						
					}
					
					if( cliResultStr.contains("'curl' not found") || cliResultStr.contains("'curl' is not recognized")) {
						result.setErrorMsg("am.addon.prometheus.dc.ssh.curl.notfound");
						result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.curl.notfound"));
					} else if (cliResultStr.contains("curl:")) {
						// Newer curl ends a refused connection with "Couldn't connect to server" in place of "Connection refused"
						if(cliResultStr.contains("Failed to connect") && (cliResultStr.contains("Connection refused") || cliResultStr.contains("connect to server"))) {
							result.setErrorMsg("am.addon.prometheus.dc.ssh.localapi.connection.failed");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.localapi.connection.failed", new String[] {prometheus.getServerUrl(), prometheus.getSshParams().getSshHost(), prometheus.getDisplayName()}));
						} else if(cliResultStr.contains("Could not resolve host")) {
							result.setErrorMsg("am.addon.prometheus.dc.ssh.localapi.connection.failed");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.ssh.localapi.connection.failed", new String[] {prometheus.getServerUrl(), prometheus.getSshParams().getSshHost(), prometheus.getDisplayName()}));
						} else if(cliResultStr.contains("curl: (35) error")) {
							result.setErrorMsg("am.addon.prometheus.dc.api.status.615");
							result.setI18nErrorMsg(FormatUtil.getString("am.addon.prometheus.dc.api.status.615", new String[] {prometheus.getServerUrl()}));
						}
					}else {
						// The last line carries the HTTP status written by curl's -w option
						String responseCodeStr = (String) cliResult.lastElement();
						// With the -w suffix from getCurlCmd, a last line of "ResponseCode=200"
						// yields 200. A non-numeric tail throws NumberFormatException, which the
						// per-query catch absorbs, and the result is then stored with no response
						// fields set.
						int responseCode = Integer.parseInt(responseCodeStr.substring(responseCodeStr.indexOf("=")+1));
						// Only the first output line is taken as the response body.
						String response = (String) cliResult.firstElement();
					
                        try {
                    		handleAPIResponse(responseCode, response, result, toParseResponse);
						} catch (JsonParseException e) {
							AMLog.debug("Prometheus Query Error : "+"{Name="+queryName+",Query="+queries.get(queryName)+",Error='"+response+"'" );
							e.printStackTrace();
                        } catch (Exception e) {
							AMLog.debug("PrometheusSSHTool : Exception : "+e.getMessage());
						}
						
                        // As in the HTTP collector, any error key, the 400 key included, clears
                        // dcsuccess and is rendered with the server URL and display name.
                        String errorKey = result.getErrorMsg();
                        if (errorKey != null) {
                            result.setDcsuccess(false);
                            result.setI18nErrorMsg(FormatUtil.getString(errorKey, new String[]{prometheus.getServerUrl(), prometheus.getDisplayName()}));
                            result.setResponseCode(responseCode);
                        }
                        if("am.addon.prometheus.dc.unexpectederror".equals(result.getErrorMsg())) {
                            AMLog.debug("PrometheusAPITool : UnexpectedError :: QueryName : "+queryName+" :: Errorcode : "+result.getResponseCode()+ " :: response : "+response );
                        }                        
					}
				} catch (Exception e) {
					// A failure for one query is only printed, and its partly filled result is
					// still stored below, so every query reached in this loop gets an entry.
					e.printStackTrace();
				}
				dcResult.put(queryName, result);
			}
		} catch (Exception e) {
			// A failure before this loop, such as in the batch run, returns an empty map.
			AMLog.debug("PrometheusSSHTool : getData() : Exception :: "+e.getMessage());
			e.printStackTrace();
		}
		
		return dcResult;
	}
	
	/**
	 * Builds, for example, curl -H "Authorization: Basic <base64 of user:pwd>" "<url><encoded
	 * query>" -w "\nResponseCode=%{http_code}\n". The header appears only when auth is required,
	 * and the bytes come from getBytes in the platform default charset.
	 */
	private static String getCurlCmd(String query, String url, boolean authRequired, String uname, String pwd) {
		StringBuilder curl = new StringBuilder("curl");
		if(authRequired) {
			String credentials = uname + ":" + pwd;
			String encoding = Base64.getEncoder().encodeToString(credentials.getBytes()); 
			curl.append( " -H \"Authorization: Basic " + encoding + "\"");
		}
        curl.append( " ");
		curl.append(toUrlArgument(url + EnterpriseUtil.encodeString(query)));
		// The written status line lets the parser read the code from the last output element
		// without touching the body.
		curl.append(" -w \"\\nResponseCode=%{http_code}\\n\"");
		return curl.toString();
	}
	
	// Wraps the URL in double quotes and percent-encodes the characters that a shell still interprets inside them
	private static String toUrlArgument(String url) {
		StringBuilder arg = new StringBuilder("\"");
		for (char c : url.toCharArray()) {
			// Each such character becomes a percent sign and two hex digits, so "a$b" becomes
			// "a%24b" and a newline (0x0A) becomes "%0A".
			if (c == '"' || c == '$' || c == '`' || c == '\\' || c == '!' || c < 0x20 || c == 0x7f) {
				arg.append(String.format("%%%02X", (int) c));
			} else {
				arg.append(c);
			}
		}
		return arg.append('"').toString();
	}
	
	/**
	 * With key-based auth, the passphrase goes under the "password" property, next to privateKey
	 * and SNMPCOMMUNITY set to keyBasedAuth. Without it, the SSH password goes under "password".
	 * An exception part way through is logged, and the partly filled properties are still
	 * returned.
	 */
	private static Properties getSSHProperties(Prometheus prometheus) {
		Properties cliProps = new Properties();
		try {
			
			cliProps.setProperty("targetAddress", prometheus.getSshParams().getSshHost());
			cliProps.setProperty("userName", prometheus.getSshParams().getSshUsername());
			cliProps.setProperty("prompt", prometheus.getSshParams().getPrompt());
			cliProps.setProperty("MODE", "SSH");
			cliProps.setProperty("port", String.valueOf(prometheus.getSshParams().getSshPort()));
			cliProps.setProperty("TIMEOUT", String.valueOf(prometheus.getSshParams().getSshConnectionTimeout()));
			cliProps.setProperty("loginPrompt", "login:");
			cliProps.setProperty("passwordPrompt", "password:");
			cliProps.setProperty("removeCmdPrompt", "true");
			if(prometheus.getSshParams().isPublicKeyAuth()) {
				cliProps.setProperty("SNMPCOMMUNITY", "keyBasedAuth");
				cliProps.setProperty("password", prometheus.getSshParams().getPassphrase());
                cliProps.setProperty("privateKey", prometheus.getSshParams().getPrivateKey());
                cliProps.setProperty("description", "");
			}else {
				cliProps.setProperty("password", prometheus.getSshParams().getSshPassword());
			}
		} catch (Exception e) {
			AMLog.debug("PrometheusSSHTool : getSSHProperties : Exception ::"+e.getMessage());
			e.printStackTrace();
		}
		return cliProps;
	}

}
