/*
 * Wraps a ProxySelector that always answers with SYSTEM in a TVProxySelector and checks the first
 * proxy chosen for various URLs as setProxyDetails changes the run's proxy settings. Loopback
 * hosts go direct throughout. When a proxy host is set it is used, except for hosts in the
 * comma-separated no-proxy list. When the host is null, that list still applies and other hosts
 * get the wrapped selector's choice.
 */
package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Loopback and -noproxyfor hosts go direct; others use the run's proxy, or the wrapped selector.
 */
class TVProxySelectorTest {

	/**
	 * createUnresolved avoids a name lookup, and the expected proxies are built the same way so
	 * that they compare equal.
	 */
	private static final Proxy SYSTEM = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("system.proxy", 3128));

	private final TVProxySelector selector = new TVProxySelector(new ProxySelector() {
		public List<Proxy> select(URI uri) {
			return List.of(SYSTEM);
		}

		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		}
	});

	private Proxy select(String url) {
		// Only the first proxy in the returned list is checked.
		return selector.select(URI.create(url)).get(0);
	}

	@Test
	void choosesTheProxyForEachHost() {
		assertEquals(SYSTEM, select("http://www.example.com/"));
		assertEquals(Proxy.NO_PROXY, select("http://127.0.0.1:8080/"));
		assertEquals(Proxy.NO_PROXY, select("http://localhost/"));

		// A false first flag gives an HTTP proxy on the given port, and the wildcard entry matches
		// subdomains regardless of case.
		selector.setProxyDetails(new ProxyDetails(false, "proxy.example.com", "8888", null, null, "*.intranet.example, direct.example.com"));
		assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example.com", 8888)), select("https://www.example.com/"));
		assertEquals(Proxy.NO_PROXY, select("http://Wiki.Intranet.Example/"));
		assertEquals(Proxy.NO_PROXY, select("http://direct.example.com/"));
		// The IPv6 loopback address in brackets also goes direct.
		assertEquals(Proxy.NO_PROXY, select("http://[::1]:9000/"));

		// A true first flag gives a SOCKS proxy, and an empty port becomes 1080.
		selector.setProxyDetails(new ProxyDetails(true, "socks.example.com", "", null, null, ""));
		assertEquals(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.example.com", 1080)), select("http://www.example.com/"));

		// With no proxy host, listed hosts still go direct and other hosts fall back to the
		// wrapped selector.
		selector.setProxyDetails(new ProxyDetails(false, null, "", null, null, "www.example.com"));
		assertEquals(Proxy.NO_PROXY, select("http://www.example.com/"));
		assertEquals(SYSTEM, select("http://other.example.com/"));
	}
}
