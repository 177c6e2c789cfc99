/*
 * Runs TestHttpLink directly against one shared HttpServer whose handler answers by path. The
 * codes it records under each link in linksTested are read back. The helper enters the link with
 * an empty list first and keeps the LinkResult, so tests can see whether and where a link is
 * followed. A set of "METHOD path" strings records what the server received, showing whether HEAD,
 * GET or both were sent. The server starts once for the class and stops after the last test.
 */
package com.evrirex.validations.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.options.PaidOption;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.LinkValidation;
import com.evrirex.validations.problem.ValidationProblem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HTTP link tests against a server on 127.0.0.1: status codes, redirects, the link method and
 * connection failures.
 */
class TestHttpLinkTest {

	private static HttpServer server;
	private static String site;
	/**
	 * Handler threads add to this set while the test thread clears and reads it, so it has to be
	 * concurrent.
	 */
	private static final Set<String> methodsSeen = ConcurrentHashMap.newKeySet();

	private ConcurrentMap<String, List<ValidationProblem>> linksTested;
	private LinkResult result;

	@BeforeAll
	static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", TestHttpLinkTest::handle);
		// A cached pool lets requests overlap, so a /slow handler that is still sleeping does not
		// hold up later requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Read after start, so the URL carries the port actually bound.
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * /ok.html, /image.gif: 200; /missing: 404; /broken: 500; /chain/N: N redirects then 200;
	 * /self: redirects to itself; /moved: 301 to /ok.html; /gone: 302 to /missing; /nohead: 405
	 * for HEAD; /slow: answers after 2 s.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Recorded before any path handling, for every request.
		methodsSeen.add(exchange.getRequestMethod() + " " + path);
		int status = 200;
		String type = "text/html; charset=UTF-8";

		if (path.startsWith("/chain/")) {
			// /chain/N redirects to /chain/N-1, so /chain/7 takes seven redirects to reach
			// /chain/0, which answers 200.
			int n = Integer.parseInt(path.substring("/chain/".length()));

			if (n > 0) {
				status = 302;
				exchange.getResponseHeaders().set("Location", "/chain/" + (n - 1));
			}
		} else if (path.equals("/self")) {
			status = 302;
			// An absolute Location pointing back at the same address, so the redirect never ends.
			exchange.getResponseHeaders().set("Location", site + "/self");
		} else if (path.equals("/moved")) {
			status = 301;
			// A relative Location, which resolves against /moved to /ok.html.
			exchange.getResponseHeaders().set("Location", "ok.html");
		} else if (path.equals("/gone")) {
			status = 302;
			exchange.getResponseHeaders().set("Location", "/missing");
		} else if (path.equals("/missing")) {
			status = 404;
		} else if (path.equals("/broken")) {
			status = 500;
		} else if (path.equals("/nohead") && exchange.getRequestMethod().equals("HEAD")) {
			status = 405;
		} else if (path.equals("/image.gif")) {
			type = "image/gif";
		} else if (path.equals("/slow")) {
			try {
				// Sleeps on a handler thread and ignores interruption.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		byte[] body = "<p>page</p>".getBytes();

		// HEAD responses carry no body, so length -1; other methods get the page body with its
		// exact length.
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}

		exchange.close();
	}

	private static CommandLineParser settings(String... args) throws Exception {
		CommandLineParser cl = new CommandLineParser(new PaidOption());
		cl.processArgs(args);
		return cl;
	}

	/**
	 * Tests the link as LinkValidation would (the link claimed first) and returns the codes
	 * recorded for it.
	 */
	private List<String> test(String link, CommandLineParser cl, boolean dontFollow) throws Exception {
		linksTested = new ConcurrentHashMap<String, List<ValidationProblem>>();
		// The link is entered before the call, so the codes recorded for it can be read back
		// afterwards.
		linksTested.put(link, new ArrayList<ValidationProblem>());
		EntityEncoder ee = new EntityEncoder();
		ee.populateDefault();
		String page = site + "/index.html";
		// Built only to be passed to TestHttpLink, with empty page and piece lists.
		LinkValidation lv = new LinkValidation(cl, page, site, site, new ArrayList<>(), linksTested, ee, null, new ArrayList<>());
		Tag tag = new Tag("a href=\"" + link + "\"", 1, ee, new HashSet<String>(), new HashSet<String>(), 0);
		result = new TestHttpLink(lv, link, page, tag, "href", site, dontFollow, linksTested, cl, 0).call();
		return codes(link);
	}

	private List<String> codes(String link) {
		return linksTested.get(link).stream().map(p -> p.getCoreProblem().getProblemNumber()).collect(Collectors.toList());
	}

	@Test
	void statusCodesBecomeLinkProblemsAndGoodPagesAreFollowed() throws Exception {
		CommandLineParser cl = settings("-brokenlinks");

		// A 404 gets E404, and a broken link returns no result.
		assertEquals(List.of("E404"), test(site + "/missing", cl, false));
		assertNull(result);
		assertEquals(List.of("E500"), test(site + "/broken", cl, false));

		// A good page is followed, and the server's content type is kept as sent.
		assertEquals(List.of(), test(site + "/ok.html", cl, false));
		assertEquals(site + "/ok.html", result.getLinkToFollow());
		assertEquals("text/html; charset=UTF-8", result.getContentType());

		// check-only links are never followed
		test(site + "/image.gif", cl, true);
		assertNull(result.getLinkToFollow());
		assertEquals("image/gif", result.getContentType());

		// without -brokenlinks a broken link is not reported
		assertEquals(List.of(), test(site + "/missing", settings("-showsuccess"), false));

		// with -validateerrors an error page is still followed
		assertEquals(List.of("E404"), test(site + "/missing", settings("-brokenlinks", "-validateerrors"), false));
		// With -validateerrors the 404 is reported and the page is still followed.
		assertEquals(site + "/missing", result.getLinkToFollow());
	}

	@Test
	void redirectsAreFollowedUpToSevenTimes() throws Exception {
		CommandLineParser cl = settings("-brokenlinks");

		// Seven redirects raise no problem, and the final address is the one followed.
		assertEquals(List.of(), test(site + "/chain/7", cl, false));
		assertEquals(site + "/chain/0", result.getLinkToFollow());
		// every address on the way is claimed, so it is not tested again
		assertTrue(linksTested.containsKey(site + "/chain/3"));

		// The eighth redirect goes past the limit: P047 and no result.
		assertEquals(List.of("P047"), test(site + "/chain/8", cl, false));
		assertNull(result);
		// A redirect back to itself gets P051, not the limit's P047.
		assertEquals(List.of("P051"), test(site + "/self", cl, false));

		// a redirect to a broken page is reported under both addresses
		assertEquals(List.of("E404"), test(site + "/gone", cl, false));
		// The redirect target holds its own E404 entry in the shared map.
		assertEquals(List.of("E404"), codes(site + "/missing"));

		// redirects are only reported with -reportredirects
		assertEquals(List.of(), test(site + "/moved", cl, false));
		assertEquals(site + "/ok.html", result.getLinkToFollow());
		assertEquals(List.of("W301"), test(site + "/moved", settings("-brokenlinks", "-reportredirects"), false));
	}

	@Test
	void linkMethodDecidesHowTheServerIsAsked() throws Exception {
		methodsSeen.clear();
		// By default HEAD is tried first and a GET follows after the 405, so the link passes.
		assertEquals(List.of(), test(site + "/nohead", settings("-brokenlinks"), false));
		assertTrue(methodsSeen.containsAll(Set.of("HEAD /nohead", "GET /nohead")));

		// With HEAD alone there is no GET afterwards, so the 405 is reported as E405.
		assertEquals(List.of("E405"), test(site + "/nohead", settings("-brokenlinks", "-linkmethod", "HEAD"), false));

		methodsSeen.clear();
		assertEquals(List.of(), test(site + "/nohead", settings("-brokenlinks", "-linkmethod", "GET"), false));
		// With GET alone, HEAD is never sent.
		assertEquals(Set.of("GET /nohead"), methodsSeen);
	}

	@Test
	void connectionFailuresAndTimeOutsAreP041() throws Exception {
		int closedPort;

		// The socket binds a free port and releases it when the block ends, so a connection to
		// that port is expected to be refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}

		assertEquals(List.of("P041"), test("http://127.0.0.1:" + closedPort + "/x.html", settings("-brokenlinks"), false));
		assertNull(result);

		CommandLineParser cl = settings("-brokenlinks", "-linkmethod", "GET");
		// Expected to expire before /slow answers, as the "Timed out" message below shows.
		cl.setTimeOut(300);
		assertEquals(List.of("P041"), test(site + "/slow", cl, false));
		assertEquals(ValidationProblem.CONNECTION_FAILURE_TEXT + "Timed out", linksTested.get(site + "/slow").get(0).getShortMessage());
	}

	@Test
	void aLinkThatTimedOutRecordsNothingMore() throws Exception {
		CommandLineParser cl = settings("-brokenlinks");
		linksTested = new ConcurrentHashMap<String, List<ValidationProblem>>();
		String link = site + "/missing";
		linksTested.put(link, new ArrayList<ValidationProblem>());
		EntityEncoder ee = new EntityEncoder();
		Tag tag = new Tag("a href=\"/missing\"", 1, ee, new HashSet<String>(), new HashSet<String>(), 0);
		// The LinkValidation and page are null, and the connection error is set before call runs.
		TestHttpLink testLink = new TestHttpLink(null, link, null, tag, "href", site, false, linksTested, cl, 0);

		// The start time stays 0 until call runs.
		assertEquals(0, testLink.getStartTime());
		testLink.setConnectionError("Timed out");
		// With an error already set, call returns null and records only P041, not the E404 the
		// server would send for /missing.
		assertNull(testLink.call());
		// call records a start time even when it does not make a request.
		assertTrue(testLink.getStartTime() > 0);
		assertEquals(List.of("P041"), codes(link));
	}
}
