package com.evrirex.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.ValidatorRuns;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * CSS validation through the command line program of the paid edition, run in its own JVM in the
 * installation folder: each problem is reported at its line with its code.
 */
class CSSValidationIT {

    @TempDir
    Path tmp;

    private HttpServer server;
    /** The report written to stdout, without its tags */
    private String report;

    @BeforeEach
    void setUp() throws Exception {
        ValidatorRuns.copyResources("/com/evrirex/css/", tmp, "style.html", "site.css", "other.css", "index.html");
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"1", "2.1", "3"})
    void styleElementProblemsAreReportedAtTheirLinesForEachLevel(String level) throws Exception {
        run("-stdout", "-file", tmp.resolve("style.html").toString(), "-css", level);

        assertProblem(6, "E776 Unknown property: colr");
        assertProblem(7, "E777 Invalid value for the property 'color': 12px. Allowed: &lt;color&gt;");
        assertProblem(8, "E756");
        assertProblem(9, "W776 A vendor extension has been used: -moz-box-sizing");
        assertEquals(!level.equals("3"), has(9, "E776 Unknown property: border-radius"), report);
        assertProblem(10, "E702");
        assertProblem(14, "E777"); // the style attribute
    }

    @Test
    void cssPageIsValidatedOnItsOwnWithItsBrokenLinks() throws Exception {
        String site = serve();
        run("-stdout", "-url", site + "site.css", "-css", "2.1", "-brokenlinks");

        assertProblem(2, "E404");
        assertProblem(5, "E725");
        assertProblem(6, "E404"); // url(missing.png)
        assertProblem(6, "E776 Unknown property: colr");
        assertTrue(!has(3, "E404"), report);
    }

    @Test
    void crawlValidatesTheStyleSheetsItReaches() throws Exception {
        String site = serve();
        String output = run("-url", site + "index.html", "-css", "3", "-pages", "0");

        assertTrue(output.contains("Validating " + site + "site.css"), output);
        assertTrue(output.contains("Validating " + site + "other.css"), output);
    }

    private void assertProblem(int line, String problem) {
        assertTrue(has(line, problem), "line " + line + ": " + problem + "\n" + report);
    }

    private boolean has(int line, String problem) {
        return Pattern.compile("(?m)^\\s*" + line + " " + Pattern.quote(problem)).matcher(report).find();
    }

    /**
     * Serves the test files from the temporary folder on 127.0.0.1.
     *
     * @return the site's address, ending with '/'
     */
    private String serve() throws Exception {
        server = ValidatorRuns.serveFiles(tmp, null);
        return ValidatorRuns.site(server);
    }

    /**
     * Runs the paid Validator in a new JVM in the installation folder; report is its output
     * without tags (the report itself with -stdout).
     *
     * @return its output
     */
    private String run(String... args) throws Exception {
        Path results = Files.createDirectories(tmp.resolve("results"));
        List<String> all = new ArrayList<>(List.of("-hideresults", "-resultsfolder", results.toString()));
        all.addAll(Arrays.asList(args));
        ValidatorRuns.Outcome run = ValidatorRuns.run(tmp, true, all);
        assertEquals(0, run.status(), run.output());
        report = run.output().replaceAll("<[^>]*>", "");
        return run.output();
    }
}
