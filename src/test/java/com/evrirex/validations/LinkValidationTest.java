/*
 * Exercises LinkValidation.excludedFolders through a helper that builds a LinkValidation for one
 * origin and keeps only the links it excludes. Settings come from arguments parsed by a fresh
 * CommandLineParser. One test drives the -excludepath, -includepath, -ignorecase and -followbelow
 * options. The other serves a robots.txt from a local HttpServer and loads it with
 * FileUtils.readRobots before filtering.
 */
package com.evrirex.validations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrirex.options.PaidOption;
import com.evrirex.parser.CommandLineParser;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The crawl's path rules: -excludepath/-includepath patterns and robots.txt, as
 * LinkValidation.excludedFolders applies them to the links of a page.
 */
class LinkValidationTest {

	/**
	 * No server listens here in the pattern test, so exclusion is decided from the URL text alone.
	 */
	private static final String SITE = "http://127.0.0.1:8765";

	/**
	 * The links among the given ones that the rules exclude.
	 */
	private static List<String> excluded(CommandLineParser cl, String origin, String... links) {
		EntityEncoder ee = new EntityEncoder();
		// The start page is origin plus "/index.html", and the origin fills both site arguments;
		// the empty collections and null suffice because only excludedFolders is called.
		LinkValidation lv = new LinkValidation(cl, origin + "/index.html", origin, origin, new ArrayList<>(),
				new ConcurrentHashMap<>(), ee, null, new ArrayList<>());
		// The stream filter keeps input order, so each expected list follows the order in which
		// the links are passed.
		return Arrays.stream(links).filter(lv::excludedFolders).collect(Collectors.toList());
	}

	private static CommandLineParser settings(String... args) throws Exception {
		// A new parser per call keeps the options of one assertion from leaking into the next.
		CommandLineParser cl = new CommandLineParser(new PaidOption());
		cl.processArgs(args);
		return cl;
	}

	@Test
	void pathPatternsMatchFromTheSiteRootOrTheStartingFolder() throws Exception {
		// patterns are regular expressions from the host (with its port), an include pattern wins
		assertEquals(List.of(SITE + "/private/a.html", SITE + "/old/x/b.pdf"),
				excluded(settings("-pages", "0", "-excludepath", "/private/", "-excludepath", "/old/.*\\.pdf",
						"-includepath", "/private/open"), SITE,
						SITE + "/private/a.html", SITE + "/private/open.html", SITE + "/Private/a.html",
						SITE + "/old/x/b.pdf", SITE + "/old/x/b.html", SITE + "/docs/private/c.html",
						"http://127.0.0.1:9999/private/a.html"));
		// -ignorecase: any case of the path
		assertEquals(List.of(SITE + "/Private/a.html"),
				excluded(settings("-pages", "0", "-excludepath", "/private/", "-ignorecase"), SITE, SITE + "/Private/a.html"));
		// -followbelow: from the starting page's folder
		assertEquals(List.of(SITE + "/docs/private/c.html"),
				excluded(settings("-pages", "0", "-excludepath", "/private/", "-followbelow"), SITE + "/docs",
						SITE + "/private/a.html", SITE + "/docs/private/c.html"));
		// local files: the pattern is the file's path
		assertEquals(List.of("file:/site/private/a.html"),
				excluded(settings("-pages", "0", "-excludepath", "/site/private/"), "file:/site",
						"file:/site/private/a.html", "file:/site/a.html"));
	}

	@Test
	void robotsRulesForAllOrForEvriRexExcludePaths() throws Exception {
		String robots = String.join("\n", "User-agent: OtherBot", "Disallow: /other/", "",
				"User-agent: *", "Disallow: /private/", "Disallow: /*.pdf", "Allow: /private/open", "",
				"User-agent: EvriRex", "Disallow: /drafts/", "");
		// Port 0 lets the system choose a free port, which is read back below to build the site
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/robots.txt", exchange -> {
			byte[] body = robots.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		try {
			String site = "http://127.0.0.1:" + server.getAddress().getPort();
			CommandLineParser cl = settings("-pages", "0", "-userobots");
			// The rules must be fetched before filtering, since excludedFolders applies what
			// readRobots loaded for this parser.
			FileUtils.readRobots(site + "/index.html", cl, site);

			assertEquals(List.of(site + "/private/a.html", site + "/docs/a.pdf", site + "/drafts/b.html"),
					excluded(cl, site, site + "/private/a.html", site + "/private/open.html", site + "/docs/a.pdf",
							site + "/drafts/b.html", site + "/other/c.html", site + "/a.html"));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
