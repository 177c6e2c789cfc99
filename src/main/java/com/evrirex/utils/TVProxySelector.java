package com.evrirex.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Chooses the proxy for each connection. Loopback addresses and the hosts of the run's
 * "no proxy for" list are always reached directly. Otherwise the proxy given in the run's
 * ProxyDetails is used, and without one the choice is left to the selector this one wraps (the
 * system's, when system proxies are on).
 */
public class TVProxySelector extends ProxySelector {

	private static final int DEFAULT_HTTP_PROXY_PORT = 80;
	private static final int DEFAULT_SOCKS_PROXY_PORT = 1080;
	private static final List<Proxy> DIRECT = Collections.singletonList(Proxy.NO_PROXY);

	private final ProxySelector defaultSelector;
	private volatile ProxyDetails proxyDetails;

	public TVProxySelector(ProxySelector defaultSelector) {
		this.defaultSelector = defaultSelector;
	}

	public ProxySelector getDefaultSelector() {
		return defaultSelector;
	}

	/**
	 * Sets the proxy settings of the next run; null clears them.
	 */
	public void setProxyDetails(ProxyDetails proxyDetails) {
		this.proxyDetails = proxyDetails;
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI can't be null.");
		}

		String host = uri.getHost();
		ProxyDetails details = proxyDetails;

		if (host == null || isLoopback(host) || (details != null && noProxyFor(host, details.getNoProxyFor()))) {
			return DIRECT;
		}

		if (details != null && details.hasProxy()) {
			int port = details.isSocks() ? DEFAULT_SOCKS_PROXY_PORT : DEFAULT_HTTP_PROXY_PORT;

			try {
				port = Integer.parseInt(details.getPort().trim());
			} catch (Exception e) {
				// no port or not a number: the default port of the proxy type
			}

			return Collections.singletonList(new Proxy(details.isSocks() ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
					InetSocketAddress.createUnresolved(details.getHost().trim(), port)));
		}

		return defaultSelector != null ? defaultSelector.select(uri) : DIRECT;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		if (defaultSelector != null) {
			defaultSelector.connectFailed(uri, sa, ioe);
		}
	}

	private static boolean isLoopback(String host) {
		host = host.toLowerCase(Locale.ENGLISH);

		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}

		return host.equals("localhost") || host.startsWith("127.") || host.equals("::1") || host.equals("0:0:0:0:0:0:0:1");
	}

	/**
	 * True when the host matches an entry of the list, ignoring case; '*' in an entry matches any
	 * characters.
	 */
	static boolean noProxyFor(String host, String list) {
		if (list == null) {
			return false;
		}

		host = host.toLowerCase(Locale.ENGLISH);

		for (String entry : list.toLowerCase(Locale.ENGLISH).split("[,;|\\s]+")) {
			if (entry.length() > 0) {
				String regex = ("\\Q" + entry + "\\E").replace("*", "\\E.*\\Q");

				if (Pattern.matches(regex, host)) {
					return true;
				}
			}
		}

		return false;
	}
}
