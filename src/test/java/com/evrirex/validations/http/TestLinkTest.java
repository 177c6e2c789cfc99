/*
 * Unit tests that pin down TestLink's two static predicates with pairs of URLs: sameHost takes a
 * link and an origin, and subPath takes the same two plus a flag that makes the path comparison
 * ignore case.
 */
package com.evrirex.validations.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The crawl's rules: which links are on the origin's host and which lie below the origin.
 */
class TestLinkTest {

	/**
	 * Host names match regardless of case, and the scheme need not match: an http link on explicit
	 * port 80 matches an https origin. File URLs match each other, while a different port,
	 * subdomain or scheme family gives false, as do an unparseable link and a null origin.
	 */
	@Test
	void sameHostComparesHostAndPort() {
		assertTrue(TestLink.sameHost("http://Example.COM/a.html", "http://example.com/b/c.html"));
		assertTrue(TestLink.sameHost("http://example.com:80/a", "https://example.com/b"));
		assertTrue(TestLink.sameHost("http://127.0.0.1:8080/a", "http://127.0.0.1:8080"));
		assertTrue(TestLink.sameHost("file:/tmp/a.html", "file:/home/b.html"));

		assertFalse(TestLink.sameHost("http://127.0.0.1:8080/a", "http://127.0.0.1:8081/a"));
		assertFalse(TestLink.sameHost("http://www.example.com/", "http://example.com/"));
		assertFalse(TestLink.sameHost("file:/tmp/a.html", "http://example.com/"));
		assertFalse(TestLink.sameHost("not a url", "http://example.com/"));
		assertFalse(TestLink.sameHost("http://example.com/", null));
	}

	@Test
	void subPathNeedsTheOriginsFolder() {
		String origin = "http://example.com/docs";

		assertTrue(TestLink.subPath("http://example.com/docs/a/b.html", origin, false));
		assertTrue(TestLink.subPath("http://EXAMPLE.com/docs/a.html?x=/other", origin, false));
		assertTrue(TestLink.subPath("http://example.com/docs", origin, false));
		assertTrue(TestLink.subPath("http://example.com/anything.html", "http://example.com", false));
		assertTrue(TestLink.subPath("file:/site/docs/a.html", "file:/site/docs", false));

		// The origin's folder is matched at a path segment boundary, so /docsold is not below
		// /docs even though it starts with the same characters.
		assertFalse(TestLink.subPath("http://example.com/docsold/a.html", origin, false));
		assertFalse(TestLink.subPath("http://example.com/a.html", origin, false));
		assertFalse(TestLink.subPath("http://other.com/docs/a.html", origin, false));
		assertFalse(TestLink.subPath("http://example.com:81/docs/a.html", origin, false));
		assertFalse(TestLink.subPath("file:/docs/a.html", origin, false));

		// the path's case only matters without -ignorecase
		assertFalse(TestLink.subPath("http://example.com/Docs/a.html", origin, false));
		assertTrue(TestLink.subPath("http://example.com/Docs/a.html", origin, true));
	}
}
