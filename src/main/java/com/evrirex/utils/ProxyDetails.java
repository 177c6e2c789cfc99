package com.evrirex.utils;

/**
 * The proxy settings of a run: the proxy's host and port (HTTP, or SOCKS when socks is set), its
 * user name and password, and the hosts reached without the proxy. Empty strings count as unset.
 */
public class ProxyDetails {

	private final boolean socks;
	private final String host;
	private final String port;
	private final String userName;
	private final String password;
	private final String noProxyFor;

	/**
	 * @param noProxyFor Hosts to reach directly, separated by commas, semicolons, '|' or spaces;
	 * a '*' matches any characters, e.g. "*.example.com, intranet"
	 */
	public ProxyDetails(boolean socks, String host, String port, String userName, String password, String noProxyFor) {
		this.socks = socks;
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.noProxyFor = noProxyFor;
	}

	public boolean isSocks() {
		return socks;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getNoProxyFor() {
		return noProxyFor;
	}

	/**
	 * True when a proxy host is given.
	 */
	public boolean hasProxy() {
		return host != null && host.trim().length() > 0;
	}
}
