/*
 * Gives a TVCookieHandler the Set-Cookie headers of one response and checks, for each policy,
 * which cookie names it returns for a later request. The handler is built from a policy name, the
 * user's own cookies and the site those cookies belong to. A second test installs the handler as
 * the default CookieHandler for real requests to a local server. It checks that cookies travel in
 * both directions and that finish() restores the previous default and stops sending cookies.
 */
package com.evrirex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The cookie policies, the user's cookies, and the end of a run.
 */
class TVCookieHandlerTest {

	private static final URI PAGE = URI.create("http://127.0.0.1:8000/a.html");
	/**
	 * OTHER is on the domain named in the third cookie.
	 */
	private static final URI OTHER = URI.create("http://example.com/b.html");
	/**
	 * A session cookie, a persistent one, and one for another domain.
	 */
	private static final Map<String, List<String>> SET_COOKIES = Map.of("Set-Cookie",
			List.of("s=1", "p=2; Expires=Fri, 01 Jan 2100 00:00:00 GMT", "o=3; Domain=example.com"));

	/**
	 * Requests the Cookie header and keeps only the names: each value is split on ';' and each
	 * pair on '='. No header gives an empty set.
	 */
	private static Set<String> sent(CookieHandler handler, URI uri) throws IOException {
		Set<String> names = new TreeSet<String>();
		List<String> cookies = handler.get(uri, Map.of()).get("Cookie");

		if (cookies != null) {
			for (String cookie : cookies) {
				for (String pair : cookie.split(";")) {
					names.add(pair.trim().split("=")[0]);
				}
			}
		}

		return names;
	}

	private static TVCookieHandler afterResponse(String policy) throws IOException {
		// u=0 is the user's own cookie for the local site, and put stores the three response
		// cookies for PAGE.
		TVCookieHandler handler = new TVCookieHandler(policy, List.of("u=0"), "http://127.0.0.1:8000/");
		handler.put(PAGE, SET_COOKIES);
		return handler;
	}

	@Test
	void policiesDecideWhichCookiesAreKept() throws IOException {
		// only ACCEPT_ALL keeps a cookie for another domain
		TVCookieHandler all = afterResponse("ACCEPT_ALL");
		assertTrue(sent(all, PAGE).containsAll(Set.of("u", "s", "p")));
		assertEquals(Set.of("o"), sent(all, OTHER));

		TVCookieHandler server = afterResponse("ACCEPT_SERVER");
		assertEquals(Set.of("u", "s", "p"), sent(server, PAGE));
		assertEquals(Set.of(), sent(server, OTHER));
		// An unknown policy name keeps no cookie for the other domain either.
		assertEquals(Set.of(), sent(afterResponse("not a policy"), OTHER));

		// The session policy keeps s but drops the persistent p.
		assertEquals(Set.of("u", "s"), sent(afterResponse("ACCEPT_SESSION"), PAGE));
		// the user's own cookies are sent whatever the policy
		assertEquals(Set.of("u"), sent(afterResponse("ACCEPT_NONE"), PAGE));
	}

	@Test
	void cookiesReachTheServerUntilTheRunEnds() throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpServer.createContext("/", exchange -> {
			// The server echoes the Cookie header it received as the body and sets a session
			// cookie on every response, so each fetch shows what earlier responses left behind.
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
			byte[] body = (cookie == null ? "" : cookie).getBytes();
			// An empty body is sent with length -1 so that no body is written.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		httpServer.start();
		String site = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
		// The current default is saved so that the finally block can restore it even when an
		// assertion fails.
		CookieHandler before = CookieHandler.getDefault();

		try {
			TVCookieHandler handler = new TVCookieHandler("ACCEPT_SERVER", List.of("user=me; path=/"), site);
			CookieHandler.setDefault(handler);

			// The first request carries only the user's cookie, without its path attribute.
			assertEquals("user=me", fetch(site + "one.html"));
			// The second request also carries the session cookie from the first response; the
			// order of cookies is not fixed, so only the names are compared, as a set.
			assertEquals(Set.of("session", "user"), Set.of(fetch(site + "two.html").split("; ")).stream()
					.map(c -> c.split("=")[0]).collect(java.util.stream.Collectors.toSet()));

			// finish puts the earlier default back, and afterwards the handler returns no cookies
			// for the site.
			handler.finish();
			assertEquals(before, CookieHandler.getDefault());
			assertEquals(Set.of(), sent(handler, URI.create(site)));
		} finally {
			CookieHandler.setDefault(before);
			httpServer.stop(0);
		}
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		try {
			return new String(connection.getInputStream().readAllBytes());
		} finally {
			connection.disconnect();
		}
	}
}
