/*
 * Runs the validator's command line against a site served by a JDK HttpServer and checks what it
 * reports and what reaches the server. Before each test the handler serves a fixed map of pages
 * plus a robots.txt, a 500, a 302 to /a.html and a Basic-protected /auth/ folder, logging every
 * request; after each test the server stops. Each test calls run, then checks the exit status, the
 * validated pages, the page reports or the logged requests.
 */
package com.evrirex;

import static com.evrirex.ValidatorRuns.assertProblem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paid edition's command line over a small site served on 127.0.0.1, each run in its own JVM
 * in the installation folder: the whole-site crawl with its broken links, redirects and excluded
 * paths, HTTP Basic authentication, and the cookies and user agent sent.
 */
class CrawlIT {

    /**
     * Opens every page with two lines, the doctype and then the head through body, so the k-th
     * line joined into a page lands on line k+2 of the served page.
     */
    private static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" "
            + "\"http://www.w3.org/TR/html4/strict.dtd\">\n<html><head><title>Page</title></head><body>\n";
    /**
     * The Authorization value demanded under /auth/; the crawl passes -user bob -password secret,
     * so its requests must produce exactly this.
     */
    private static final String CREDENTIALS = "Basic "
            + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path tmp;

    private HttpServer server;
    private String site;
    /** Each request the server was sent: method, path, then its Cookie and User-Agent headers */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String output;

    @BeforeEach
    void startSite() throws IOException {
        Map<String, String> pages = Map.of(
                "/index.html", String.join("\n",
                        "<p><a href=\"a.html\">a</a></p>",
                        "<p><a href=\"missing.html\">missing</a></p>",
                        "<p><a href=\"error.html\">error</a></p>",
                        "<p><a href=\"moved.html\">moved</a></p>",
                        "<p><a href=\"#nowhere\">anchor</a></p>",
                        "<p><img src=\"" + tmp.resolve("none.png").toUri() + "\" alt=\"none\"></p>",
                        "<p><a href=\"private/p.html\">private</a></p>",
                        "<p><a href=\"robots/r.html\">robots</a></p>",
                        "<p><a href=\"auth/secret.html\">secret</a></p>"),
                "/a.html", "<p><a href=\"deep/b.html\">b</a></p>",
                "/deep/b.html", "<p>b</p>",
                "/private/p.html", "<p>p</p>",
                "/robots/r.html", "<p>r</p>",
                "/auth/secret.html", "<p>secret</p>");
        // A missing header is logged as the text null, since getFirst returns null for it.
        server = ValidatorRuns.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Cookie")
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // Unknown paths get 404 and an empty body; the checks below override only the status,
            // so a refused /auth/ page still carries its markup with its 401.
            int status = pages.containsKey(path) ? 200 : 404;
            String body = pages.containsKey(path) ? DOCTYPE + pages.get(path) + "\n</body></html>\n" : "";
            // The crawl passes -userobots, which keeps /robots/r.html out of the crawl.
            if (path.equals("/robots.txt")) {
                status = 200;
                body = "User-agent: *\nDisallow: /robots/\n";
            } else if (path.equals("/error.html")) {
                status = 500;
            } else if (path.equals("/moved.html")) {
                // Relative Location to a page that index also links directly, so the redirect adds
                // no page to the validated set.
                status = 302;
                exchange.getResponseHeaders().set("Location", "/a.html");
            } else if (path.startsWith("/auth/")
                    && !CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // Any request under /auth/ without the exact Basic credentials is refused with a
                // challenge.
                status = 401;
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"site\"");
            }
            ValidatorRuns.respond(exchange, status, "text/html", body.getBytes(StandardCharsets.UTF_8));
        });
        site = ValidatorRuns.site(server);
    }

    @AfterEach
    void stopSite() {
        server.stop(0);
    }

    @Test
    void crawlValidatesEveryLinkedPageAndReportsBrokenLinksOnTheirLines() throws Exception {
        Path results = Files.createDirectories(tmp.resolve("results"));
        int status = run("-url", site + "index.html", "-pages", "0", "-brokenlinks", "-reportredirects", "-showsuccess",
                "-excludepath", "/priv.*/", "-userobots", "-user", "bob", "-password", "secret", "-hideresults",
                "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        // index links a.html and auth/secret.html, and a.html links deep/b.html; -excludepath cuts
        // /private/, robots.txt cuts /robots/, and the other links fail.
        Set<String> validated = Set.of(site + "index.html", site + "a.html", site + "deep/b.html", site + "auth/secret.html");
        // Compares the set of addresses printed after "Validating ", so their order and any
        // repeats do not matter.
        assertEquals(validated, output.lines().filter(l -> l.startsWith("Validating "))
                .map(l -> l.substring("Validating ".length())).collect(Collectors.toSet()), output);
        // the excluded pages are at most tested as links
        assertTrue(requests.stream().noneMatch(r -> r.startsWith("GET /priv") || r.startsWith("GET /robots/")),
                requests.toString());

        String index = null;
        for (Path page : ValidatorRuns.pageReports(results, "")) {
            String report = Files.readString(page, StandardCharsets.UTF_8);
            if (report.contains(site + "index.html")) {
                index = report;
            }
        }
        assertTrue(index != null, output);
        assertProblem(index, 4, "E404");
        assertProblem(index, 5, "E500");
        assertProblem(index, 6, "W302");
        assertProblem(index, 7, "E049");
        // The img points to none.png in the temporary folder, which is never created, so the file
        // link fails.
        assertProblem(index, 8, "E044");
        // the summary lists every page validated, and the problems of the first
        String summary = Files.readString(results.resolve("EvriRex.html"), StandardCharsets.UTF_8);
        for (String page : validated) {
            assertTrue(summary.contains("'>" + page + "</a>"), page + " in " + summary);
        }
        // Four errors: E404, E500, E049 and E044; the W302 is a warning and is not counted here.
        assertTrue(summary.contains("4 Errors:  Link (4)"), summary);
    }

    @Test
    void aPageBehindBasicAuthenticationNeedsTheUserAndPassword() throws Exception {
        Path results = Files.createDirectories(tmp.resolve("results"));
        String page = site + "auth/secret.html";

        // Without -user and -password the server answers 401, and the run must end with status 1
        // and name that status.
        assertEquals(1, run("-url", page, "-hideresults", "-resultsfolder", results.toString()), output);
        assertTrue(output.contains("401"), output);
    }

    @Test
    void cookiesAndIdentityReachTheServer() throws Exception {
        Path results = Files.createDirectories(tmp.resolve("results"));
        int status = run("-url", site + "a.html", "-brokenlinks", "-cookie", "flavour=choc", "-identity", "Firefox",
                "-hideresults", "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        // the page itself and the link it has
        assertEquals(List.of("/a.html", "/deep/b.html"), requests.stream().map(r -> r.split(" ")[1]).distinct()
                .collect(Collectors.toList()), requests.toString());
        // Each request must carry the -cookie value and a Firefox user agent for -identity
        // Firefox; the pattern's fields follow the order the handler logs them in.
        for (String request : requests) {
            assertTrue(Pattern.matches("\\S+ \\S+ flavour=choc Mozilla/5\\.0 .* Firefox/.*", request), request);
        }
    }

    /**
     * Runs the paid edition's Validator in its own JVM in the installation folder.
     *
     * @return the exit status
     */
    private int run(String... args) throws Exception {
        // Keeps the output so every assertion can show it on failure.
        ValidatorRuns.Outcome run = ValidatorRuns.run(tmp, true, List.of(args));
        output = run.output();
        return run.status();
    }
}
