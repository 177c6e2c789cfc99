package com.evrirex.utils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookie handler of one run. It keeps the cookies of the run in memory only, starting with the
 * cookies given by the user (sent whatever the policy), and accepts the cookies that servers set
 * according to the run's policy:
 * <ul>
 * <li>ACCEPT_ALL: from any server;</li>
 * <li>ACCEPT_SERVER: only from the server that is asked (the default);</li>
 * <li>ACCEPT_SESSION: only session cookies (no expiry) from the server that is asked;</li>
 * <li>ACCEPT_NONE: none.</li>
 * </ul>
 * finish() ends the run: the cookies are dropped and the handler that was the default before
 * becomes the default again.
 */
public class TVCookieHandler extends CookieHandler {

	private static final String ACCEPT_ALL = "ACCEPT_ALL";
	private static final String ACCEPT_SERVER = "ACCEPT_SERVER";
	private static final String ACCEPT_SESSION = "ACCEPT_SESSION";
	private static final String ACCEPT_NONE = "ACCEPT_NONE";

	/**
	 * The cookie policies by display name; the values are the names the -cookiepolicy option
	 * takes.
	 */
	public static final Map<String, String> cookiePolicyMap;

	static {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("Accept all", ACCEPT_ALL);
		map.put("Accept from the server", ACCEPT_SERVER);
		map.put("Accept session cookies from the server", ACCEPT_SESSION);
		map.put("Accept none", ACCEPT_NONE);
		cookiePolicyMap = Collections.unmodifiableMap(map);
	}

	/**
	 * Session cookies from the server asked, in the manner of CookiePolicy.ACCEPT_ORIGINAL_SERVER.
	 */
	private static final CookiePolicy SESSION_POLICY = new CookiePolicy() {
		public boolean shouldAccept(URI uri, HttpCookie cookie) {
			return cookie.getMaxAge() == -1 && CookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie);
		}
	};

	private final CookieManager manager;
	private final CookieHandler previous;

	/**
	 * @param policy One of the values of cookiePolicyMap; anything else is taken as ACCEPT_SERVER
	 * @param cookies The user's cookies, each "name=value" optionally followed by attributes such as
	 * "; path=/docs" or "; domain=.example.com"
	 * @param url The first page of the run; cookies without a domain belong to its host
	 */
	public TVCookieHandler(String policy, List<String> cookies, String url) {
		previous = CookieHandler.getDefault();
		manager = new CookieManager(null, getPolicy(policy));

		URI uri = null;

		try {
			uri = new URI(url);
		} catch (Exception e) {
			GeneralUtils.LOGGER.fine("Cookies have no host: " + url);
		}

		if (cookies != null && uri != null) {
			for (String cookie : cookies) {
				addCookie(cookie, uri);
			}
		}
	}

	static CookiePolicy getPolicy(String policy) {
		if (ACCEPT_ALL.equals(policy)) {
			return CookiePolicy.ACCEPT_ALL;
		} else if (ACCEPT_NONE.equals(policy)) {
			return CookiePolicy.ACCEPT_NONE;
		} else if (ACCEPT_SESSION.equals(policy)) {
			return SESSION_POLICY;
		}

		return CookiePolicy.ACCEPT_ORIGINAL_SERVER;
	}

	private void addCookie(String cookie, URI uri) {
		if (cookie == null || cookie.trim().length() == 0) {
			return;
		}

		List<HttpCookie> parsed;

		try {
			parsed = HttpCookie.parse(cookie.trim());
		} catch (IllegalArgumentException e) {
			GeneralUtils.LOGGER.warning("Invalid cookie ignored: " + cookie);
			return;
		}

		for (HttpCookie httpCookie : parsed) {
			if (httpCookie.getDomain() == null && uri.getHost() != null) {
				httpCookie.setDomain(uri.getHost());
			}

			if (httpCookie.getPath() == null) {
				httpCookie.setPath("/");
			}

			// version 0 (Netscape) cookies are sent as plain name=value pairs
			httpCookie.setVersion(0);
			manager.getCookieStore().add(uri, httpCookie);
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		return manager.get(uri, requestHeaders);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		manager.put(uri, responseHeaders);
	}

	/**
	 * Ends the run: drops every cookie and puts back the handler that was the default before this
	 * one, if this one is still the default.
	 */
	public void finish() {
		manager.getCookieStore().removeAll();

		synchronized (CookieHandler.class) {
			if (CookieHandler.getDefault() == this) {
				CookieHandler.setDefault(previous);
			}
		}
	}
}
