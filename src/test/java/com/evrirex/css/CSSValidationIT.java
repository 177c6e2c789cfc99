package com.evrirex.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.Validator;
import com.evrirex.options.Editions;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
        for (String file : new String[] {"style.html", "site.css", "other.css", "index.html"}) {
            try (InputStream is = CSSValidationIT.class.getResourceAsStream(file)) {
                Files.copy(is, tmp.resolve(file));
            }
        }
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
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = tmp.resolve(name);
            boolean found = !name.contains("..") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (name.endsWith(".css") ? "text/css" : "text/html") + "; charset=UTF-8");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (!head) {
                    os.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Runs the paid Validator in a new JVM in the installation folder; report is its output
     * without tags (the report itself with -stdout).
     *
     * @return its output
     */
    private String run(String... args) throws Exception {
        String installDir = System.getProperty("install.dir");
        assertTrue(installDir != null && new File(installDir).isDirectory(), "no installation folder: " + installDir);
        Path results = Files.createDirectories(tmp.resolve("results"));
        List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + Files.createDirectories(tmp.resolve("home")), "-cp",
                classPath(), Editions.class.getName(), "-hideresults", "-resultsfolder", results.toString()));
        command.addAll(Arrays.asList(args));
        Path log = tmp.resolve("output.txt");
        Process process = new ProcessBuilder(command).directory(new File(installDir)).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "Validator did not finish");
        String output = Files.readString(log, StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        report = output.replaceAll("<[^>]*>", "");
        return output;
    }

    private static String classPath() throws Exception {
        List<String> parts = new ArrayList<>();
        for (Class<?> c : new Class<?>[] {Validator.class, Editions.class,
                org.apache.commons.codec.binary.Base64.class, javax.activation.MimetypesFileTypeMap.class}) {
            String part = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            if (!parts.contains(part)) {
                parts.add(part);
            }
        }
        return String.join(File.pathSeparator, parts);
    }
}
