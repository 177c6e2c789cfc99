/*
 * Runs LinkValidation end to end against a local HttpServer, with Tag pieces built directly and
 * options parsed from command-line arguments. The first test checks the codes each tag receives
 * and which links land in pagesToCheck. It also counts server hits to show that a link shared by
 * two tags is requested once. The second test allows two pages and runs one test at a time, then
 * checks that run returns well before the five-second time-out.
 */
package com.evrirex.validations.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.Validator;
import com.evrirex.options.PaidOption;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.Tag;
import com.evrirex.utils.PageReference;
import com.evrirex.validations.LinkValidation;
import com.evrirex.validations.problem.ValidationProblem;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The links of a page checked the way a validation run checks them: LinkValidation hands them to
 * the link testers, each link is asked for once, broken links are reported on every piece that
 * uses them, and good pages are queued to be followed.
 */
class LinkCheckTest {

	@Test
	void brokenLinksAreReportedAndGoodPagesQueued() throws Exception {
		// Atomic because the handler runs on the server's thread while the test thread reads the
		// count.
		AtomicInteger missingAsked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean missing = exchange.getRequestURI().getPath().equals("/site/missing.html");

			if (missing) {
				missingAsked.incrementAndGet();
			}

			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// Length -1 sends headers only; only /site/missing.html gets 404.
			exchange.sendResponseHeaders(missing ? 404 : 200, -1);
			exchange.close();
		});
		server.start();

		try {
			// The site ends in "/site", so relative hrefs resolve under it: "missing.html" becomes
			// the "/site/missing.html" path the handler matches.
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/site";
			CommandLineParser cl = new CommandLineParser(new PaidOption());
			cl.processArgs(new String[] {"-brokenlinks", "-pages", "0", "-linkmethod", "GET"});
			EntityEncoder ee = new EntityEncoder();
			ee.populateDefault();
			List<Piece> pieces = new ArrayList<Piece>();
			// In order: a good page, the same missing page from an a and from an img, a fragment
			// with no target, and a port on which no connection is expected to succeed.
			String[] tags = {"a href=\"next.html\"", "a href=\"missing.html\"", "img src=\"missing.html\"", "a href=\"#nowhere\"",
					"a href=\"http://127.0.0.1:1/other.html\""};

			for (int i = 0; i < tags.length; i++) {
				pieces.add(new Tag(tags[i], i + 1, ee, new HashSet<String>(), new HashSet<String>(), 0));
			}

			List<PageReference> pagesToCheck = new ArrayList<PageReference>();
			ConcurrentMap<String, List<ValidationProblem>> linksTested = new ConcurrentHashMap<String, List<ValidationProblem>>();
			// The start page is entered with an empty list, as if already tested.
			linksTested.put(site + "/index.html", new ArrayList<ValidationProblem>());
			new LinkValidation(cl, site + "/index.html", site, site, pagesToCheck, linksTested, ee, new Validator(), pieces).run();

			// Only the good page is queued; the broken link, the fragment and the failed link are
			// not.
			assertEquals(List.of(site + "/next.html"), pagesToCheck.stream().map(PageReference::getUrl).collect(Collectors.toList()));
			// The missing page is requested once although two tags use it, yet both tags get E404
			// below.
			assertEquals(1, missingAsked.get());
			assertEquals(List.of(), codes(pieces.get(0)));
			assertEquals(List.of("E404"), codes(pieces.get(1)));
			assertEquals(List.of("E404"), codes(pieces.get(2)));
			// The fragment needs no request and is reported as E049.
			assertEquals(List.of("E049"), codes(pieces.get(3)));
			// The failed connection is reported as P041.
			assertEquals(List.of("P041"), codes(pieces.get(4)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void testsNotStartedAtThePageLimitAreNotWaitedFor() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();

		try {
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/site";
			CommandLineParser cl = new CommandLineParser(new PaidOption());
			// With a limit of two pages and one test at a time, most of the eight link tests have
			// not started when the limit is reached.
			cl.processArgs(new String[] {"-pages", "2", "-linkmethod", "GET", "-timeout", "5", "-concurrency", "1"});
			EntityEncoder ee = new EntityEncoder();
			List<Piece> pieces = new ArrayList<Piece>();

			for (int i = 1; i <= 8; i++) {
				pieces.add(new Tag("a href=\"p" + i + ".html\"", i, ee, new HashSet<String>(), new HashSet<String>(), 0));
			}

			List<PageReference> pagesToCheck = new ArrayList<PageReference>();
			long start = System.currentTimeMillis();
			new LinkValidation(cl, site + "/index.html", site, site, pagesToCheck, new ConcurrentHashMap<String, List<ValidationProblem>>(),
					ee, new Validator(), pieces).run();

			// Queueing stops at two of the eight pages.
			assertEquals(2, pagesToCheck.size());
			// each test left in the queue used to be waited for until the 5 second time-out
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Problem numbers in the order the piece recorded them.
	 */
	private static List<String> codes(Piece piece) {
		List<String> codes = new ArrayList<String>();

		for (ValidationProblem problem : piece.getMessages()) {
			codes.add(problem.getCoreProblem().getProblemNumber());
		}

		return codes;
	}
}
