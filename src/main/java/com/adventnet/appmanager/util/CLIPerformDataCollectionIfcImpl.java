/*
 * Wraps one JSch session to one host. initialize must run first and creates the session from the
 * properties. doAndGetResult then connects, runs each command in turn on its own exec channel of
 * that session, and disconnects whatever happened. Command output is written into the Vectors the
 * caller passed in, and any JSch or I/O failure becomes a fixed message text under the key
 * "ErrorMsg" rather than an exception.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs commands on a host over SSH: targetAddress, port, userName, password, TIMEOUT (seconds to
 * connect) and, when SNMPCOMMUNITY is keyBasedAuth, privateKey with the passphrase in password.
 */
public class CLIPerformDataCollectionIfcImpl {

	private JSch jsch;
	/**
	 * Both are set by initialize and used by doAndGetResult, so an instance serves the one host it
	 * was initialized for.
	 */
	private Session session;

	public void initialize(Properties props) throws JSchException {
		jsch = new JSch();
		// port must be numeric text, else NumberFormatException is thrown before any connection is
		// made.
		session = jsch.getSession(props.getProperty("userName"), props.getProperty("targetAddress"), Integer.parseInt(props.getProperty("port")));
		// No known_hosts is kept, so any host key is taken
		session.setConfig("StrictHostKeyChecking", "no");
		// With key-based auth no password is set on the session; the password property is then
		// read as the key's passphrase.
		if (!"keyBasedAuth".equals(props.getProperty("SNMPCOMMUNITY"))) {
			session.setPassword(props.getProperty("password"));
		}
	}

	/**
	 * Fills each command's Vector with its output lines, run in a terminal of its own so that
	 * output and errors come as a terminal shows them, and returns them keyed by command. When no
	 * session opens, the table holds only "ErrorMsg".
	 */
	public Hashtable<String, Object> doAndGetResult(Properties props, Hashtable<String, Vector<String>> commands) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		try {
			if ("keyBasedAuth".equals(props.getProperty("SNMPCOMMUNITY"))) {
				// The key is added just before connect, since JSch offers its identities during
				// authentication. The user name serves as the identity's name, and no public key
				// is given.
				jsch.addIdentity(props.getProperty("userName"), props.getProperty("privateKey").getBytes(), null, props.getProperty("password").getBytes());
			}
			// TIMEOUT is in seconds, e.g. "30" gives a 30000 ms connect timeout.
			session.connect(Integer.parseInt(props.getProperty("TIMEOUT")) * 1000);
			// Commands run one after another. A failure stops the loop, so finished commands stay
			// in the result beside "ErrorMsg" and later ones are missing.
			for (String command : commands.keySet()) {
				ChannelExec channel = (ChannelExec) session.openChannel("exec");
				channel.setCommand(command);
				channel.setPty(true);
				InputStream in = channel.getInputStream();
				// The stream is taken before connect so that no early output is lost; readAllBytes
				// returns once the remote command closes its output.
				channel.connect();
				String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				channel.disconnect();
				// Lines go into the caller's own Vector, after anything it already held. Empty
				// output still adds one empty line, while split drops the trailing empty lines of
				// other output.
				Vector<String> lines = commands.get(command);
				for (String line : output.split("\r?\n")) {
					lines.add(line);
				}
				result.put(command, lines);
			}
		} catch (JSchException | IOException e) {
			AMLog.debug("CLIPerformDataCollectionIfcImpl : doAndGetResult : " + props.getProperty("targetAddress") + " :: Exception : " + e);
			result.put("ErrorMsg", getErrorMsg(e));
		} finally {
			// Runs on success and on failure, so the session is never left open after the call.
			session.disconnect();
		}
		return result;
	}

	// The texts that callers match for a failed login, private key or connection; other failures keep their own message
	private static String getErrorMsg(Exception e) {
		// String.valueOf turns a null message into "null" so the checks below cannot throw.
		// Message checks come before cause checks, so a failed login wins over any cause.
		String message = String.valueOf(e.getMessage());
		if (message.startsWith("Auth fail") || message.startsWith("Auth cancel")) {
			return "Login Parameter incorrect";
		} else if (message.startsWith("Incorrect passphrase")) {
			return "problem creating RSA private key";
		} else if (message.startsWith("invalid privatekey")) {
			return "A suitable key format could not be found!";
		} else if (e.getCause() instanceof UnknownHostException) {
			return "UnknownHostException";
		} else if (e.getCause() instanceof SocketTimeoutException || message.startsWith("timeout")) {
			return "Connection timed out";
		} else if (e.getCause() instanceof ConnectException) {
			return "Connection refused: connect";
		}
		return message;
	}
}
