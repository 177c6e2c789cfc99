package com.evrirex.utils;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the credential requests of HTTP connections: servers get the user name and password
 * registered for their host and port, proxies the proxy user name and password of the run. A
 * request with nothing registered gets no answer, so the connection sees the 401 or 407.
 */
public class TVAuthenticator extends Authenticator {

	/**
	 * Server credentials keyed by "host:port" in lower case.
	 */
	private final Map<String, ServerCredentials> servers = new ConcurrentHashMap<String, ServerCredentials>();
	private volatile PasswordAuthentication proxyAuthentication;

	private static class ServerCredentials {
		private final PasswordAuthentication authentication;
		private final String realm;

		private ServerCredentials(PasswordAuthentication authentication, String realm) {
			this.authentication = authentication;
			this.realm = realm;
		}
	}

	/**
	 * Registers the credentials for the server of the url, replacing earlier ones for it. A null or
	 * empty user name removes them.
	 *
	 * @param userName The user name
	 * @param password The password (null counts as empty)
	 * @param url Any address on the server
	 * @param realm The realm the credentials are for, or null for any realm
	 */
	public void addServerAuthentication(String userName, String password, String url, String realm) {
		String key;

		try {
			URL u = new URL(url);
			key = key(u.getHost(), u.getPort() != -1 ? u.getPort() : u.getDefaultPort());
		} catch (MalformedURLException e) {
			GeneralUtils.LOGGER.fine("No server authentication for " + url);
			return;
		}

		if (userName == null || userName.length() == 0) {
			servers.remove(key);
		} else {
			servers.put(key, new ServerCredentials(
					new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray()), realm));
		}
	}

	/**
	 * Takes the proxy user name and password of the run; none (or null details) clears them.
	 */
	public void addProxyAuthentication(ProxyDetails proxyDetails) {
		if (proxyDetails == null || proxyDetails.getUserName() == null || proxyDetails.getUserName().length() == 0) {
			proxyAuthentication = null;
		} else {
			String password = proxyDetails.getPassword();
			proxyAuthentication = new PasswordAuthentication(proxyDetails.getUserName(),
					password == null ? new char[0] : password.toCharArray());
		}
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() == RequestorType.PROXY) {
			return proxyAuthentication;
		}

		String host = getRequestingHost();

		if (host == null && getRequestingSite() != null) {
			host = getRequestingSite().getHostAddress();
		}

		if (host == null) {
			return null;
		}

		ServerCredentials credentials = servers.get(key(host, getRequestingPort()));

		if (credentials == null || (credentials.realm != null && !credentials.realm.equals(getRequestingPrompt()))) {
			return null;
		}

		return credentials.authentication;
	}

	private static String key(String host, int port) {
		return host.toLowerCase(Locale.ENGLISH) + ':' + port;
	}
}
