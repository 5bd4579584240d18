package com.me.apm.core.prometheus.model;

/**
 * A Prometheus server added for data collection: how its HTTP API is reached and, for collection
 * through an SSH host, how that host is logged in to.
 */
public class Prometheus {

	private final String displayName;
	private final String serverUrl;
	private final ApiParams apiParams;
	private final SshParams sshParams;

	public Prometheus(String displayName, String serverUrl, ApiParams apiParams, SshParams sshParams) {
		this.displayName = displayName;
		this.serverUrl = serverUrl;
		this.apiParams = apiParams;
		this.sshParams = sshParams;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public ApiParams getApiParams() {
		return apiParams;
	}

	public SshParams getSshParams() {
		return sshParams;
	}

	// The HTTP API: url is the path the API is served under, "/" for the root
	public static class ApiParams {

		private final String host;
		private final int port;
		private final String url;
		private final String protocol;
		private final boolean basicAuth;
		private final String username;
		private final String password;

		public ApiParams(String host, int port, String url, String protocol, boolean basicAuth, String username, String password) {
			this.host = host;
			this.port = port;
			this.url = url;
			this.protocol = protocol;
			this.basicAuth = basicAuth;
			this.username = username;
			this.password = password;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getUrl() {
			return url;
		}

		public String getProtocol() {
			return protocol;
		}

		public boolean isBasicAuth() {
			return basicAuth;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}

	// The SSH host: sshConnectionTimeout is in seconds; privateKey is the key's text
	public static class SshParams {

		private final String sshHost;
		private final String sshUsername;
		private final String sshPassword;
		private final String prompt;
		private final int sshPort;
		private final int sshConnectionTimeout;
		private final boolean publicKeyAuth;
		private final String passphrase;
		private final String privateKey;

		public SshParams(String sshHost, String sshUsername, String sshPassword, String prompt, int sshPort, int sshConnectionTimeout, boolean publicKeyAuth, String passphrase, String privateKey) {
			this.sshHost = sshHost;
			this.sshUsername = sshUsername;
			this.sshPassword = sshPassword;
			this.prompt = prompt;
			this.sshPort = sshPort;
			this.sshConnectionTimeout = sshConnectionTimeout;
			this.publicKeyAuth = publicKeyAuth;
			this.passphrase = passphrase;
			this.privateKey = privateKey;
		}

		public String getSshHost() {
			return sshHost;
		}

		public String getSshUsername() {
			return sshUsername;
		}

		public String getSshPassword() {
			return sshPassword;
		}

		public String getPrompt() {
			return prompt;
		}

		public int getSshPort() {
			return sshPort;
		}

		public int getSshConnectionTimeout() {
			return sshConnectionTimeout;
		}

		public boolean isPublicKeyAuth() {
			return publicKeyAuth;
		}

		public String getPassphrase() {
			return passphrase;
		}

		public String getPrivateKey() {
			return privateKey;
		}
	}
}
