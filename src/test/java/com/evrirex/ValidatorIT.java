package com.evrirex;

import static com.evrirex.ValidatorRuns.assertProblem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The command line program, each run in its own JVM in the installation folder as a user would
 * start it: the free edition as it is, the paid edition through the test-only Editions.main.
 */
class ValidatorIT {

    private static final String DTD = "HTML 4.01 Strict";
    private static final String RESOURCES = "/com/evrirex/validator/";

    @TempDir
    Path tmp;

    private Path results;
    private HttpServer server;
    /** The POST requests the server was sent: path and body */
    private final List<String> posts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Output of the last run, stdout and stderr */
    private String output;

    @BeforeEach
    void setUp() throws IOException {
        results = Files.createDirectories(tmp.resolve("results"));
        ValidatorRuns.copyResources(RESOURCES, tmp, "page.html", "clean.html", "warnings.html", "errors.html",
                "index.html", "a.html", "b.html", "c.html", "form.html");
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void freeEditionRefusesTheCommandLine() throws Exception {
        int status = run(false, "-file", tmp.resolve("page.html").toString());

        assertEquals(1, status, output);
        assertTrue(output.contains("Command line operation not supported."), output);
    }

    @Test
    void localFileReportListsTheProblemsWithLineNumbers() throws Exception {
        int status = run(true, "-file", tmp.resolve("page.html").toString(), "-hideresults", "-dtd", DTD,
                "-accessibility", "AA2", "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertTrue(Files.isRegularFile(results.resolve("EvriRex.html")), output);
        assertPageProblems(ValidatorRuns.pageReport(results, "page", output));
    }

    @Test
    void servedPageReportGoesToStdout() throws Exception {
        int status = run(true, "-url", serve() + "page.html", "-hideresults", "-stdout", "-dtd", DTD,
                "-accessibility", "AA2", "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertTrue(Files.isRegularFile(results.resolve("EvriRex.html")), output);
        assertPageProblems(ValidatorRuns.pageReport(results, "page", output));
        assertPageProblems(output);
    }

    @ParameterizedTest
    @CsvSource({"clean.html, 0", "warnings.html, 2", "errors.html, 4", "page.html, 6"})
    void extendedStatusTellsErrorsAndWarnings(String page, int expected) throws Exception {
        int status = run(true, "-file", tmp.resolve(page).toString(), "-hideresults", "-extendedstatus",
                "-dtd", DTD, "-accessibility", "AA2", "-resultsfolder", results.toString());

        assertEquals(expected, status, output);
    }

    @Test
    void crawlFollowsLinksToTheGivenDepth() throws Exception {
        String site = serve();
        int status = run(true, "-url", site + "index.html", "-pages", "0", "-depth", "1", "-hideresults",
                "-dtd", DTD, "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertTrue(output.contains("Validating " + site + "index.html"), output);
        assertTrue(output.contains("Validating " + site + "a.html"), output);
        assertTrue(output.contains("Validating " + site + "c.html"), output);
        assertTrue(!output.contains("Validating " + site + "b.html"), output);
    }

    @Test
    void crawlStopsAtThePageLimit() throws Exception {
        String site = serve();
        int status = run(true, "-url", site + "index.html", "-pages", "2", "-hideresults",
                "-dtd", DTD, "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertEquals(List.of("Validating " + site + "index.html", "Validating " + site + "a.html"),
                output.lines().filter(l -> l.startsWith("Validating ")).collect(Collectors.toList()), output);
    }

    @ParameterizedTest
    @CsvSource({"-stopafterpg, 1, 1", "-stopafter, 2, 2"})
    void crawlStopsAtTheProblemLimits(String option, String limit, int pages) throws Exception {
        // every page of the site has one warning: it has no heading
        int status = run(true, "-file", tmp.resolve("index.html").toString(), "-pages", "0", option, limit,
                "-hideresults", "-accessibility", "AA2", "-dtd", DTD, "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertEquals(pages, output.lines().filter(l -> l.startsWith("Validating ")).count(), output);
    }

    @Test
    void crawlSubmitsTheGivenForm() throws Exception {
        String site = serve();
        int status = run(true, "-url", site + "form.html", "-pages", "0", "-action", "b.html", "-hideresults",
                "-dtd", DTD, "-resultsfolder", results.toString());

        assertEquals(0, status, output);
        assertTrue(output.contains("Validating " + site + "b.html"), output);
        assertEquals(List.of("/b.html q=hello&go=Go"), posts, output);
    }

    /**
     * The report of page.html: each problem is listed on the line it is on.
     */
    private void assertPageProblems(String report) {
        assertProblem(report, 8, "E621");  // img without the alt attribute that HTML 4.01 requires
        assertProblem(report, 10, "E600"); // blink: no such element in HTML 4.01
        assertProblem(report, 11, "E620"); // span has no colour attribute
        assertProblem(report, 12, "E604"); // b is not closed
        assertProblem(report, 13, "E610"); // ul without the li that it requires
        assertTrue(report.contains("\"strong\">E860 "), report); // WCAG 2: image without a text alternative
        assertTrue(report.contains("\"strong\">E884 "), report); // WCAG 2: blinking text
    }

    /**
     * Serves the test pages from the temporary folder on 127.0.0.1.
     *
     * @return the site's address, ending with '/'
     */
    private String serve() throws IOException {
        server = ValidatorRuns.serveFiles(tmp, posts);
        return ValidatorRuns.site(server);
    }

    /**
     * Runs the Validator in its own JVM in the installation folder.
     *
     * @return the exit status
     */
    private int run(boolean paid, String... args) throws Exception {
        ValidatorRuns.Outcome run = ValidatorRuns.run(tmp, paid, List.of(args));
        output = run.output();
        return run.status();
    }
}
