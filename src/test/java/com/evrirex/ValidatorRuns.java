package com.evrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrirex.options.Editions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test-only: runs the Validator in its own JVM in the installation folder (install.dir) as a user
 * would start it, with a home private to the test, and what those runs need: the test pages, a
 * site served on 127.0.0.1, and the reports they write.
 */
public final class ValidatorRuns {

    /** Exit status and output (stdout and stderr) of a run */
    public record Outcome(int status, String output) {
    }

    private ValidatorRuns() {
    }

    /**
     * @return the installation folder
     */
    public static Path installDir() {
        String installDir = System.getProperty("install.dir");
        assertTrue(installDir != null && new File(installDir).isDirectory(), "no installation folder: " + installDir);
        return Path.of(installDir).toAbsolutePath().normalize();
    }

    /**
     * Runs the Validator, free or paid (through the test-only Editions.main), from the classes of
     * the program, of the tests and of the libraries, with tmp/home as its home.
     */
    public static Outcome run(Path tmp, boolean paid, List<String> args) throws Exception {
        return run(installDir(), tmp, paid, args);
    }

    /**
     * Runs the Validator as run(tmp, paid, args) does, but with the folder install as its
     * installation (working) folder.
     */
    public static Outcome run(Path install, Path tmp, boolean paid, List<String> args) throws Exception {
        return run(install, Files.createDirectories(tmp.resolve("home")), classPath(Validator.class, Editions.class,
                org.apache.commons.codec.binary.Base64.class, javax.activation.MimetypesFileTypeMap.class),
                paid ? Editions.class : Validator.class, args);
    }

    /**
     * Runs the main class in a new JVM whose working folder is the installation folder; its output
     * goes to output.txt in home.
     */
    public static Outcome run(Path home, String classPath, Class<?> main, List<String> args) throws Exception {
        return run(installDir(), home, classPath, main, args);
    }

    /**
     * Runs the main class in a new JVM whose working folder is install; its output goes to
     * output.txt in home.
     */
    public static Outcome run(Path install, Path home, String classPath, Class<?> main, List<String> args)
            throws Exception {
        Process process = start(install, home, true, classPath, main, args);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "Validator did not finish");
        return new Outcome(process.exitValue(), Files.readString(home.resolve("output.txt"), StandardCharsets.UTF_8));
    }

    /**
     * Starts the main class in a new JVM, headless or not, whose working folder is dir and whose
     * home is home; its output goes to output.txt in home.
     */
    public static Process start(Path dir, Path home, boolean headless, String classPath, Class<?> main,
            List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=" + headless, "-Duser.home=" + home, "-cp", classPath, main.getName()));
        command.addAll(args);
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("output.txt").toFile()).start();
    }

    /**
     * @return the folders and jars the classes were loaded from, as a class path
     */
    public static String classPath(Class<?>... classes) throws Exception {
        List<String> parts = new ArrayList<>();
        for (Class<?> c : classes) {
            String part = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            if (!parts.contains(part)) {
                parts.add(part);
            }
        }
        return String.join(File.pathSeparator, parts);
    }

    /**
     * Copies test resources of a resource folder (such as "/com/evrirex/css/") into a folder.
     */
    public static void copyResources(String resourceFolder, Path to, String... names) throws IOException {
        for (String name : names) {
            try (InputStream is = ValidatorRuns.class.getResourceAsStream(resourceFolder + name)) {
                Files.copy(is, to.resolve(name));
            }
        }
    }

    /**
     * @return the page reports of a results folder whose names start with prefix
     */
    public static List<Path> pageReports(Path results, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(results.resolve("Results"))) {
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
    }

    /**
     * @return the text of the one page report whose name starts with prefix (output: the run's)
     */
    public static String pageReport(Path results, String prefix, String output) throws IOException {
        List<Path> pages = pageReports(results, prefix);
        assertEquals(1, pages.size(), pages + "\n" + output);
        return Files.readString(pages.get(0), StandardCharsets.UTF_8);
    }

    /**
     * The first problem of a piece follows its line number.
     */
    public static void assertProblem(String report, int line, String code) {
        assertTrue(Pattern.compile("(?m)\\s" + line + " <span><a id=\"p\\d+\"></a>.*\"strong\">" + code + " ")
                .matcher(report).find(), code + " on line " + line + " in " + report);
    }

    /**
     * Starts a server on 127.0.0.1 at a free port whose handler answers every request.
     */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Starts a server of the files of a folder (.css as text/css, the rest as HTML).
     *
     * @param posts gets the path and body of each POST request, unless null
     */
    public static HttpServer serveFiles(Path folder, List<String> posts) throws IOException {
        return serve(exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (posts != null && "POST".equals(exchange.getRequestMethod())) {
                posts.add("/" + name + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            Path file = folder.resolve(name);
            boolean found = !name.contains("..") && Files.isRegularFile(file);
            respond(exchange, found ? 200 : 404, name.endsWith(".css") ? "text/css" : "text/html",
                    found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * @return the address of the server's site, ending with '/'
     */
    public static String site(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Sends the status and, but to a HEAD request, the body of that content type in UTF-8.
     */
    public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (!head) {
                os.write(body);
            }
        }
    }
}
